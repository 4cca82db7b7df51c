/*
 * Runnable that shows the shared view's controls with timeout 0; StartPlaybackTask posts it, and
 * failures are logged.
 */
package com.jallador.m2active.client.android.hal;

import android.util.Log;

class ShowControlsNowTask
		implements Runnable {
	final AndroidVideo video;

	ShowControlsNowTask(AndroidVideo video) {
		this.video = video;
	}

	public void run() {
		try {
			video.showVideoControls(0);
		} catch (Exception e) {
			Log.e("video", "error showing video controls", e);
		}
	}
}
