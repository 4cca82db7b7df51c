/*
 * Centers each subview of a view that is not hidden and sizes it, and picks a neighbouring subview
 * by list order for focus moves. layoutChildren writes x, y, width and height and then calls the
 * child's own layout, so nested layouts run inside this pass. nextFocus uses only the order of the
 * subview list, not geometry.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.AnimatorModule;

public class CenterLayout implements LayoutStrategy {

    // Center every visible child element and size it
    // (a preferred size of -1 fills the view minus margins),
    // then lay it out
    public void layoutChildren(View2 view) {
        ObjectList children = view.getSubViews();
        double centerX = view.width / 2.0d;
        double centerY = view.height / 2.0d;
        if (children != null) {
            int size = children.size();
            for (int j = 0; j < size; j++) {
                View2 vb = (View2)children.elementAt(j);
                // Children whose visible value is 2 are skipped entirely and keep their old
                // position and size.
                if (vb.visible == 2) {
                    continue;
                }
                // Size object
                double useWidth = Screen.roundToPixel(vb.preferredWidth);
                if (vb.preferredWidth == -1.0) {
                    useWidth = Screen.roundToPixel(view.width - vb.marginLeft - vb.marginRight);
                }
                double useHeight = Screen.roundToPixel(vb.preferredHeight);
                if (vb.preferredHeight == -1.0) {
                    useHeight = Screen.roundToPixel(view.height - vb.marginTop - vb.marginBottom);
                }
                // Example: view width 100, preferredWidth -1 and margins 5 and 5 give useWidth 90,
                // so newX = 50 - 45 = 5.
                double newX = centerX - useWidth / 2.0d;
                double newY = centerY - useHeight / 2.0d;
                // While animations are pending, the position is written through rawset instead of
                // the fields. Width and height are written directly in both cases.
                if (AnimatorModule.getInstance().hasPendingAnimations()) {
                    vb.rawset("x", new Double(newX));
                    vb.rawset("y", new Double(newY));
                }
                else {
                    vb.x = newX;
                    vb.y = newY;
                }
                vb.width = useWidth;
                vb.height = useHeight;

                vb.layout();
            }
        }
    }

    public View2 nextFocus(View2 view,
                       View2 v,
                       int keyPressed) {
        ObjectList objects = view.getSubViews();
        // With no current view the index stays -1. Codes 2 and 8 then return the first subview of
        // a non-empty list, and codes 1 and 4 return null.
        int index = -1;
        if (v != null) {
            index = objects.indexOf(v);
        }
        switch (keyPressed) {
        case 1:
        case 4:
            if (index > 0) {
                return
                    (View2)objects.elementAt(index - 1);
            }
            break;
        case 2:
        case 8:
            if (index < objects.size() - 1) {
                return
                    (View2)objects.elementAt(index + 1);
            }
            break;
        default:
            break;
        }
        // At either end of the list, and for any other key code, no neighbour is chosen and null
        // is returned.
        return null;
    }

}
