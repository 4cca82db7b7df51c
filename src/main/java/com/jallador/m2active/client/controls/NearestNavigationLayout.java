/*
 * layoutChildren keeps each child's position and only re-lays out the children whose visible value
 * is not 2. nextFocus chooses, among siblings lying strictly beyond the origin in direction 1, 2,
 * 4 or 8, the one whose x/y is nearest by squared distance.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

public class NearestNavigationLayout implements LayoutStrategy
{
public NearestNavigationLayout() {}

@Override
public void layoutChildren(final View2 v)
{
	final ObjectList views = v.getSubViews();
	if ( views != null )
	{
		final int size = views.size();
		for(int i = 0; i < size; ++i)
		{
			final View2 c = (View2)views.elementAt(i);
			if ( c.visible != 2 ) c.layout();
		}
	}
}

@Override
public View2 nextFocus(final View2 v, final View2 c, final int direction)
{
	View2 found = null;
	final ObjectList views = v.getSubViews();

	// Default search starts at bottom-left or top right depending on
	// main navigation direction
	double originX, originY;
	// With no current child, direction 1 searches up from the bottom-left, direction 4 searches
	// left from the far right, and every other direction starts at (0, 0).
	if ( c != null )
	{
		originX = c.x;
		originY = c.y;
	}
	else if ( direction == 1 )
	{
		originX = 0;
		originY = Double.MAX_VALUE;
	}
	else if ( direction == 4 )
	{
		originX = Double.MAX_VALUE;
		originY = 0;
	}
	else
		originX = originY = 0;

	if ( views != null )
	{
		double minDist = Double.MAX_VALUE;
		for(int i = 0; i < views.size(); ++i)
		{
			final View2 vv = (View2)views.elementAt(i);
			// Comparisons are strict, so c itself and siblings level with the origin are never
			// chosen.
			final boolean isSiblingInDirection = direction == 1 && vv.y < originY ||
										direction == 2 && vv.y > originY ||
										direction == 4 && vv.x < originX ||
										direction == 8 && vv.x > originX;
			if ( isSiblingInDirection )
			{
				// Find the nearest item in the given direction.
				final double xDif = Math.max(originX, vv.x) - Math.min(originX, vv.x);
				final double yDif = Math.max(originY, vv.y) - Math.min(originY, vv.y);
				// The squared distance keeps the ordering without a square root: from (0, 0)
				// heading 2, (10, 5) scores 125 and beats (3, 20) at 409. Ties keep the earlier
				// sibling.
				final double dist = xDif*xDif + yDif*yDif;
				if ( found == null || dist < minDist )
				{
					minDist = dist;
					found = vv;
				}
			}
		}
	}
	return found;
}
}
