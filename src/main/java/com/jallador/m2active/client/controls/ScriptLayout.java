/*
 * Lays children out by first calling the view's script method layoutSubViews, which positions
 * them, and then running layout on each child that is not gone. Focus navigation picks, among
 * children lying strictly in the requested direction from the current selection's origin, the one
 * whose origin is nearest by squared distance.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.BaseOperation;

public class ScriptLayout extends BaseOperation implements LayoutStrategy {

	public static final void register() {
		registerClass("ScriptLayout", ScriptLayout.class);
		commitClass();
	}

	public ScriptLayout() {
		super("ScriptLayout");
	}

	@Override
	public void layoutChildren(View2 view) {
		// The script call runs first, so children are laid out with the bounds it assigned.
		runMethodOnObject(view, "layoutSubViews", null);

		ObjectList subs = view.getSubViews();

		if (subs != null) {
			int count = subs.size();

			for (int i = 0; i < count; i++) {
				View2 sub = (View2) subs.elementAt(i);

				// visibility 2 means gone
				if (sub.visible == 2)
					continue;

				sub.layout();
			}
		}
	}

	@Override
	public View2 nextFocus(View2 parentView, View2 currentSelection,
			int directionFlags) {
		double x = 0;
		double y = 0;
		View2 result = null;

		ObjectList subs = parentView.getSubViews();

		// direction flags: 1 up, 2 down, 4 left, 8 right
		if (currentSelection != null) {
			x = currentSelection.x;
			y = currentSelection.y;
		} else if (directionFlags == 1) {
			y = parentView.height;
		} else if (directionFlags == 4) {
			x = parentView.width;
		}

		if (subs != null) {
			double minVal = Double.MAX_VALUE;
			for (int i = 0; i < subs.size(); i++) {
				View2 sub = (View2) subs.elementAt(i);

				boolean inRange = false;

				if (directionFlags == 1 && sub.y < y)
					inRange = true;
				else if (directionFlags == 2 && sub.y > y)
					inRange = true;
				else if (directionFlags == 4 && sub.x < x)
					inRange = true;
				else if (directionFlags == 8 && sub.x > x)
					inRange = true;

				if (inRange) {
					// Squared distance between origins. Example: (0,0) to (3,4) gives 25. On a tie
					// the earlier child is kept.
					double val = (Math.max(x, sub.x) - Math.min(x, sub.x))
							* (Math.max(x, sub.x) - Math.min(x, sub.x))
							+ (Math.max(y, sub.y) - Math.min(y, sub.y))
							* (Math.max(y, sub.y) - Math.min(y, sub.y));

					if (result == null || val < minVal) {
						minVal = val;
						result = sub;
					}
				}
			}
		}
		return result;
	}
}
