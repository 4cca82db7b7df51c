package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

/**
 * Lays children out left to right and gives every visible child an equal share of any leftover
 * width.
 */
public class HorizontalDistributedBoxLayout implements LayoutStrategy
{
@Override
public void layoutChildren(final View2 v)
{
	final ObjectList views = v.getSubViews();
	if ( views != null )
	{
		final int size = views.size();
		double requiredWidth = 0, lastMargin = 0;
		int visibleCount = 0;
		for(int i = 0; i < size; ++i)
		{
			final View2 vv = (View2)views.elementAt(i);
			// Views with visibility 2 take no part in the layout
			if ( vv.visible == 2 ) continue;

			/////// Horizontal Placement ///////
			{
				final double left = Screen.roundToPixel(vv.getMarginLeft());
				// Adjacent margins collapse: the gap is the larger of the previous right margin
				// and this left margin. For example, right 4 and left 6 give a gap of 6.
				if ( lastMargin < left ) lastMargin = left;

				requiredWidth += lastMargin + vv.preferredWidth;
				lastMargin = Screen.roundToPixel(vv.getMarginRight());
				++visibleCount;
			}
		}
		requiredWidth += lastMargin; // Add right margin of last widget

		// Distribute any extra space evenly across visible
		// widgets.  If we're short on space, just push widgets
		// past the right edge of the parent.
		double extraSize = (v.width - requiredWidth) / visibleCount;
		if ( extraSize < 0.0 ) extraSize = 0.0;
		double x = 0;
		lastMargin = 0;
		for(int i = 0; i < size; ++i)
		{
			final View2 vv = (View2)views.elementAt(i);
			if ( vv.visible == 2 ) continue;

			final double oldWidth = vv.width, oldHeight = vv.height;

			/////// Vertical Placement ///////
			double height = Screen.roundToPixel(vv.preferredHeight);
			// A preferred size of -1 fills the parent's size.
			if ( -1.0 == vv.preferredHeight ) { height = Screen.roundToPixel(v.height); }
			double top = Screen.roundToPixel(vv.getMarginTop());
			final double bottom = Screen.roundToPixel(vv.getMarginBottom());
			// If the child does not fit, it shrinks to fit between its margins. Otherwise it is
			// centred vertically and the top margin is ignored.
			if ( height + top + bottom > v.height ) { height = v.height - top - bottom; }
			else { top = (v.height - height) / 2; }
			vv.height = height;
			vv.y = top;

			/////// Horizontal Placement ///////
			double outerWidth = Screen.roundToPixel(vv.preferredWidth+extraSize);
			if ( -1.0 == vv.preferredWidth ) outerWidth = Screen.roundToPixel(v.width);

			// Left margin is applied between widgets.  If it's bigger than the right margin
			// of the previous widget, set the cursor forward.
			final double left = Screen.roundToPixel(vv.getMarginLeft());
			if ( lastMargin < left ) lastMargin = left;
			final double childX = lastMargin + x;

			vv.x = childX;
			vv.width = outerWidth;
			x = childX + outerWidth;
			lastMargin = Screen.roundToPixel(vv.getMarginRight());

			// A child is re-laid out only when flagged or when its size changed.
			if ( vv.layoutDirty || vv.width != oldWidth || vv.height != oldHeight ) vv.layout();
		}

		// The inequality check avoids invalidating again once preferredWidth already matches the
		// content.
		if ( v.resizeToContent && (x + lastMargin) != v.preferredWidth )
		{
			System.out.println("Setting size for view with hash "+v.hashCode()+" to "+x);
			v.preferredWidth = x + lastMargin;
			v.invalidateLayout();
		}
	}
}

@Override
public View2 nextFocus(final View2 v, final View2 c, final int direction)
{
	final ObjectList views = v.getSubViews();
	int index = -1;
	// indexOf counts hidden children too. With c null the index is -1, so direction 8 returns the
	// first child and direction 4 returns null.
	if ( c != null ) index = views.indexOf(c);

	switch ( direction )
	{
		case 4:
			if ( index > 0 ) return (View2)views.elementAt(index - 1);
			break;
		case 8:
			if ( index < views.size() - 1 ) return (View2)views.elementAt(index + 1);
			break;
	}

	return null;
}
}
