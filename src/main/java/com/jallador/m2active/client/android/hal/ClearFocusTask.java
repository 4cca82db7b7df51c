/*
 * Runnable that clears focus on the owner's wrapped view when run.
 */
package com.jallador.m2active.client.android.hal;

class ClearFocusTask implements Runnable {
	final ViewWrapper owner;
	
	ClearFocusTask(ViewWrapper owner) {
		this.owner = owner;
	}

	public void run() {
		owner.view.clearFocus();
	}
	
}
