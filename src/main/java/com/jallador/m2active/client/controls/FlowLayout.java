/*
 * Stacks the visible children of a container top to bottom, giving each its preferred size (or the
 * container's when it is -1) and centering it horizontally. Vertical gaps collapse adjacent
 * margins to the larger one. Children past the container's bottom edge are not placed. With
 * resizeToContent set, the container's preferred height follows the stacked height and its layout
 * is invalidated. nextFocus moves to the previous or next child in list order.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.AnimatorModule;

/**
 * The flow layout places the children of a container
 * beneath each other. Each child gets its preferred
 * height and width (or the size of the container if
 * none is set) and is centered horizontally.
 *
 */
public class FlowLayout implements LayoutStrategy {

    /**
     * Constructor
     */
    public FlowLayout() {
        super();
    }
    /**
     * @see LayoutStrategy#layoutChildren(View2)
     */
	@Override
	public void layoutChildren(View2 container) {
		View2 child;
		double yPos = 0.0D;
		double previousMargin = 0.0D;
		double margin;
		double width;
		double height;
		double x;
		double y;
		double oldWidth;
		double oldHeight;
		double maxHeight = container.height;
		double maxWidth = container.width;
		
		ObjectList children = container.getSubViews();
		if (children != null) {
			int i;
			int count = children.size();

			for (i=0; i<count; i++) {
				// Once the stack reaches the bottom edge, the remaining children keep their old
				// bounds.
				if (yPos >= maxHeight) {
					break;
				}
				child = (View2) children.elementAt(i);
				if (child.visible != 2) {
					oldWidth = child.width;
					oldHeight = child.height;

					height = Screen.roundToPixel(child.preferredHeight);
					if (-1.0D == child.preferredHeight) {
					    height = Screen.roundToPixel(maxHeight);
					}
					width = Screen.roundToPixel(child.preferredWidth);
					if (-1.0 == child.preferredWidth) {
					    width = Screen.roundToPixel(maxWidth);
					}
					
					margin = Screen.roundToPixel(child.getMarginTop());
					// Collapses margins: a previous bottom margin of 8 and this top margin of 5
					// give a gap of 8, not 13.
					if (previousMargin < margin) {
						previousMargin = margin;
					}
					y = yPos + previousMargin;
					
					if (AnimatorModule.getInstance().hasPendingAnimations()) {
						child.rawset("y", new Double(y));
						child.rawset("height", new Double(height));
					}
					else {
						child.y = y;
						// On the direct path the last child is clipped to the container, e.g. y
						// 450 and height 50 in a 480 high container give height 30; yPos still
						// advances by the full height.
						if (y + height > maxHeight) {
							child.height = maxHeight - y;
						}
						else {	
							child.height = height;
						}
					}
					yPos = y + height;
					previousMargin = Screen.roundToPixel(child.getMarginBottom());

					// From here y holds the left margin and x the right margin; y then becomes the
					// child's x.
					y = Screen.roundToPixel(child.getMarginLeft());
					x = Screen.roundToPixel(child.getMarginRight());
					// A child too wide for the container and its margins is shrunk and sits at its
					// left margin; otherwise it is centered, e.g. width 200 in 320 gives x 60 with
					// margins ignored.
					if (width + x + y > container.width) {
					    width = container.width - x - y;
					}
					else {
					    y = (container.width - width)/ 2.0;
					}
					/*
					 * Assign dimension
					 */
					if (AnimatorModule.getInstance().hasPendingAnimations()) {
						child.rawset("x", new Double(y));
						child.rawset("width", new Double(width));
					}
					else {
						child.width = width;
						child.x = y;
					}
					if (child.layoutDirty || child.width != oldWidth || child.height != oldHeight) {
						child.layout();
					}

				}
			}
			
		    // The stacked height includes the last child's bottom margin.
		    if (container.resizeToContent && yPos + previousMargin != container.preferredHeight) {
		        container.preferredHeight = yPos + previousMargin;
		        container.invalidateLayout();
		    }
			
			
		}
	}
	
    /**
     * @see Blender#nextFocus(View2, View2, int)
     */
    @Override
    public View2 nextFocus(View2 container, View2 current, int direction) {
        ObjectList children = container.getSubViews();
        // idx stays -1 without a current child, so moving down (2) picks the first child and
        // moving up (1) returns null.
        int idx = -1;
        
		if (current != null) {
		    idx = children.indexOf(current);
		}

		switch (direction) {
		    case 1:
		        if (idx > 0) {
		            return (View2) children.elementAt(idx - 1);
		        }
                return null;
		    case 2:
		        if (idx < children.size() - 1) {
		            return (View2) children.elementAt(idx + 1);
		        }
		        return null;
		}
		
		return null;
    }

}
