/*
 * Runnable that makes the owner's wrapped view visible, undoing HideViewTask's GONE.
 */
package com.jallador.m2active.client.android.hal;

import android.view.View;

class ShowViewTask implements Runnable {
	final ViewWrapper owner;
	
	ShowViewTask(ViewWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.view.setVisibility(View.VISIBLE);
	}
	
}
