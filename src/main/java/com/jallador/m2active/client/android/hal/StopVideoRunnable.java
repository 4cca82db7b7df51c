/*
 * Tears down fullscreen video on the UI thread in a fixed order. It stops the shared player,
 * clears the fullscreen flag, restores the orientation stored in the AndroidVideo, puts the client
 * screen back and finally clears activeSharedView.
 */
package com.jallador.m2active.client.android.hal;

import android.view.WindowManager;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.Platform;

/**
 * Ends fullscreen playback on the UI thread: stops the controls view, leaves fullscreen, restores
 * the orientation saved by StartPlaybackTask and puts the client's screen back.
 */
class StopVideoRunnable implements Runnable {
	final AndroidVideo video;

	StopVideoRunnable(AndroidVideo video) {
		this.video = video;
	}

	public void run() {
		// When there is no shared view nothing is stopped, but the window, orientation and screen
		// are restored anyway.
		if (AndroidVideo.sharedView != null) {
			AndroidVideo.sharedView.stopPlayback();
		}
		M2ActiveClient.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((AndroidScreen) Platform.getInstance().getScreen()).setOrientation(video.orientation);
		M2ActiveClient.getInstance().restoreScreen();
		AndroidVideo.activeSharedView = null;
	}
}
