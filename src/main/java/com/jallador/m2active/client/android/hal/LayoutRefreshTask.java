/*
 * Runnable that reapplies the view's own layout params, asks for a new layout pass and starts the
 * layout animation; the cast needs the view to be a ViewGroup.
 */
package com.jallador.m2active.client.android.hal;

import android.view.ViewGroup;

class LayoutRefreshTask implements Runnable {
	final ViewWrapper owner;
	
	LayoutRefreshTask(ViewWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.view.setLayoutParams(owner.view.getLayoutParams());
		owner.view.requestLayout();
		((ViewGroup) owner.view).startLayoutAnimation();
	}
	
}
