/*
 * Runnable that hides the owner's view with GONE, so it also gives up its layout space.
 */
package com.jallador.m2active.client.android.hal;

import android.view.View;

class HideViewTask implements Runnable {
	final ViewWrapper owner;
	
	HideViewTask(ViewWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.view.setVisibility(View.GONE);
	}
	
}
