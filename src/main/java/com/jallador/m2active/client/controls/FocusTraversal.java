/*
 * Picks which subview of the active view takes focus next, relative to the last focused one.
 * Directions 1 and 4 step backward and 2 and 8 step forward. With no previous focus, backward
 * starts at the last subview and forward at the first; null means focus does not move.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

public class FocusTraversal implements Blender {

    protected static final FocusTraversal INSTANCE = new FocusTraversal();

    @Override
    public View2 nextFocus(View2 activeViewRef, View2 lastActiveViewRef,
	    int direction) {

	ObjectList subviews = activeViewRef.getSubViews();
	// Stays -1 when there is no previous focus or it is not a subview, so a forward step then
	// yields index 0.
	int currentFocusIndex = -1;
	if (lastActiveViewRef != null) {
	    currentFocusIndex = subviews.indexOf(lastActiveViewRef);
	}

	switch (direction) {

	// move to the previous subview
	case 1:
	case 4:
	    if (currentFocusIndex > 0) {
		return (View2) subviews.elementAt(currentFocusIndex - 1);
	    } else if (lastActiveViewRef == null) {
		if (subviews.size() != 0) {
		    return (View2) subviews.elementAt(subviews
			    .size() - 1);
		}
	    }
	    break;
	// move to the next subview
	case 2:
	case 8:
	    if (currentFocusIndex < subviews.size() - 1) {
		return (View2) subviews.elementAt(currentFocusIndex + 1);
	    } else if (lastActiveViewRef == null) {
		if (subviews.size() != 0) {
		    return (View2) subviews.elementAt(0);
		}
	    }
	    break;
	}
	return null;
    }
}
