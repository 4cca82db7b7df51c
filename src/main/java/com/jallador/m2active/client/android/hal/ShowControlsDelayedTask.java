/*
 * Runnable that shows the shared view's controls with a 3000 timeout; PreparedListener posts it,
 * and failures are logged.
 */
package com.jallador.m2active.client.android.hal;

import android.util.Log;

class ShowControlsDelayedTask
		implements Runnable {
	final AndroidVideo video;

	ShowControlsDelayedTask(AndroidVideo video) {
		this.video = video;
	}

	public void run() {
		try {
			video.showVideoControls(3000);
		} catch (Exception e) {
			Log.e("video", "error showing video controls", e);
		}
	}
}
