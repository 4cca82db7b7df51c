/*
 * Runnable that requests input focus for the owner's wrapped view when run.
 */
package com.jallador.m2active.client.android.hal;

class FocusViewTask implements Runnable {
	final ViewWrapper owner;
	
	FocusViewTask(ViewWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.view.requestFocus();
	}
	
}
