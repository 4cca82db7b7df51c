/*
 * Runnable that hides the shared video view's controller; anything thrown is logged rather than
 * passed on.
 */
package com.jallador.m2active.client.android.hal;

import android.util.Log;

class HideControlsNowTask
		implements Runnable {
	final AndroidVideo video;

	HideControlsNowTask(AndroidVideo video) {
		this.video = video;
	}

	public void run() {
		try {
			video.hideVideoControls();
		} catch (Exception e) {
			Log.e("video", "error showing video controls", e);
		}
	}
}
