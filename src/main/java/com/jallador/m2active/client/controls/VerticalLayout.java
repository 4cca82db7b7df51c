/*
 * Stacks visible children top to bottom. Each child takes its preferred height, or, when that is
 * -1, a height of 1 under a resizeToContent parent and the parent height otherwise. Vertical gaps
 * are the larger of the previous bottom margin and the child's top margin. Children are centered
 * horizontally when they fit with their side margins, and otherwise shrunk to fit inside them.
 * While animations are pending, positions and sizes go through rawset instead of direct field
 * writes. A resizeToContent parent's preferred height is then updated, including the last bottom
 * margin.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.AnimatorModule;

public class VerticalLayout implements LayoutStrategy {

	@Override
	public void layoutChildren(View2 view) {
		ObjectList subs = view.getSubViews();

		if (subs != null) {
			int count = subs.size();

			double height = 0;
			double margin = 0;
			
			for (int i = 0; i < count; i++) {
				View2 child = (View2) subs.elementAt(i);

				// visibility 2 means gone
				if (child.visible == 2)
					continue;

				double cy;
				double oldHeight = child.height;
				double cx;
				double oldWidth = child.width;

				cy = Screen.roundToPixel(child.preferredHeight);
				if (-1 == child.preferredHeight)
					if (view.resizeToContent)
						cy = Screen.roundToPixel(1);
					else
						cy = Screen.roundToPixel(view.height);
				
				cx = Screen.roundToPixel(child.preferredWidth);
				if (-1 == child.preferredWidth)
					cx = Screen.roundToPixel(view.width);
				
				// todo - clean up suspicious margin code (overwite when global
				// margin is greater?)
				double layoutMargin = Screen.roundToPixel(child.getMarginTop());
				// Collapsing margins. Example: a previous bottom margin of 6 and a top margin of
				// 10 give a gap of 10.
				if (margin < layoutMargin)
					margin = layoutMargin;

				double ny = height + margin;

				if (AnimatorModule.getInstance().hasPendingAnimations()) {
					child.rawset("y", new Double(ny));
					child.rawset("height", new Double(cy));
				} else {
					child.y = ny;
					child.height = cy;
				}

				height = ny + cy;
				margin = Screen.roundToPixel(child.getMarginBottom());

				layoutMargin = Screen.roundToPixel(child.getMarginLeft());
				double rightMargin = Screen.roundToPixel(child.getMarginRight());
				// Centering ignores the side margins. Example: parent width 100 and child width 60
				// give x = 20.
				if (cx + rightMargin + layoutMargin > view.width) {
					cx = view.width
							- rightMargin
							- layoutMargin;
				} else {
					layoutMargin = (view.width - cx) / 2;
				}

				if (AnimatorModule.getInstance().hasPendingAnimations()) {
					child.rawset("x", new Double(layoutMargin));
					child.rawset("width", new Double(cx));
				} else {
					child.width = cx;
					child.x = layoutMargin;
				}

				// Only dirty or resized children are laid out again.
				if (child.layoutDirty || child.width != oldWidth
						|| child.height != oldHeight)
					child.layout();
			}

			if (view.resizeToContent && height + margin != view.preferredHeight) {
				view.preferredHeight = height + margin;

				view.invalidateLayout();
			}
		}
	}

	/**
	 * With no selection, up returns null and down returns the first child when the list is
	 * non-empty. Any other direction returns null.
	 */
	@Override
	public View2 nextFocus(View2 parentView, View2 currentSelection,
			int directionFlags) {
		ObjectList subs = parentView.getSubViews();
		int cpos = -1;

		if (currentSelection != null)
			cpos = subs.indexOf(currentSelection);

		// direction flags: 1 up, 2 down
		switch (directionFlags) {
		case 1:
			if (cpos > 0)
				return (View2) subs.elementAt(cpos - 1);
			break;

		case 2:
			if (cpos < subs.size() - 1)
				return (View2) subs.elementAt(cpos + 1);
			break;
		}

		return null;
	}

};
