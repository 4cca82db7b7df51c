/*
 * Lays out visible children in a single row. Each child takes its preferred width, or the parent
 * width when that is -1, and is placed after the previous child, separated by the larger of the
 * previous right margin and its own left margin. A child is centered vertically when it fits, and
 * otherwise shrunk to the parent height minus its top and bottom margins. After the pass, a
 * resizeToContent parent gets a preferred width that includes the last right margin, and the
 * tallest child's height plus margins; any change invalidates its layout. nextFocus moves by list
 * position for left and right only.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

/**
 * Places visible children left to right with the same margin collapsing as the vertical layout.
 */
public class HorizontalLayout implements LayoutStrategy {

	@Override
	public void layoutChildren(View2 view) {
		ObjectList subs = view.getSubViews();

		if (subs != null) {
			int count = subs.size();

			double width = 0;
			double margin = 0;
			double maxSubHeightWithPadding = 0;
			
			for (int i = 0; i < count; i++) {
				View2 child = (View2) subs.elementAt(i);

				// visibility 2 means gone
				if (child.visible == 2)
					continue;

				double cy;
				double oldHeight = child.height;
				double cx;
				double oldWidth = child.width;

				// -1 as a preferred size means filling the parent along that axis.
				cy = Screen.roundToPixel(child.preferredHeight);
				if (-1 == child.preferredHeight)
					cy = Screen.roundToPixel(view.height);
				cx = Screen.roundToPixel(child.preferredWidth);
				if (-1 == child.preferredWidth)
					cx = Screen.roundToPixel(view.width);

				// TODO - clean up suspicious margin code (overwite when global
				// margin is greater?)
				double layoutMargin = Screen.roundToPixel(child.getMarginLeft());
				// Margins collapse. Example: a previous right margin of 8 and a left margin of 4
				// leave a gap of 8.
				if (margin < layoutMargin)
					margin = layoutMargin;

				double nx = width + margin;
				child.x = nx;
				child.width = cx;

				width = nx + cx;
				margin = Screen.roundToPixel(child.getMarginRight());

				layoutMargin = Screen.roundToPixel(child.getMarginTop());
				double bottomMargin = Screen.roundToPixel(child.getMarginBottom());
				// When the child is too tall, it is shrunk and sits at its top margin. Otherwise
				// it is centered and margins are ignored. Example: parent height 50 and child
				// height 20 give y = 15.
				if (cy + layoutMargin + bottomMargin > view.height) {
					cy = view.height
							- layoutMargin
							- bottomMargin;
				} else {
					layoutMargin = (view.height - cy) / 2;
				}

				child.height = cy;
				child.y = layoutMargin;

				// A child is laid out again only when marked dirty or resized.
				if (child.layoutDirty || child.width != oldWidth
						|| child.height != oldHeight)
					child.layout();
				
				// Uses the unrounded preferredHeight, so a -1 child adds only its margins.
				if (maxSubHeightWithPadding < (child.preferredHeight + child.getMarginTop() + child.getMarginBottom()))
					maxSubHeightWithPadding = (child.preferredHeight + child.getMarginTop() + child.getMarginBottom());
			}

			boolean invalid = false;
			if (maxSubHeightWithPadding > 0 && view.resizeToContent && view.preferredHeight != maxSubHeightWithPadding) {
				view.preferredHeight =  maxSubHeightWithPadding;
				invalid = true;
			}
			
			// The trailing margin is included, so the row reserves the last child's right margin.
			if (view.resizeToContent && width + margin != view.preferredWidth) {
				view.preferredWidth = width + margin;

				invalid = true;
			}

			if (invalid)
				view.invalidateLayout();
		}
	}

	/**
	 * With no selection, cpos is -1: left returns null and right returns the first child. Any
	 * other direction, or moving past either end, returns null.
	 */
	@Override
	public View2 nextFocus(View2 parentView, View2 currentSelection,
			int directionFlags) {
		ObjectList subs = parentView.getSubViews();
		int cpos = -1;

		if (currentSelection != null)
			cpos = subs.indexOf(currentSelection);

		// direction flags: 4 left, 8 right
		switch (directionFlags) {
		case 4:
			if (cpos > 0)
				return ((View2) subs.elementAt(cpos - 1));
			break;

		case 8:
			if (cpos + 1 < subs.size())
				return ((View2) subs.elementAt(cpos + 1));
			break;
		}

		return null;
	}

};
