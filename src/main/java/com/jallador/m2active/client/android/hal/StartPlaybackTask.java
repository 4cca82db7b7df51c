/*
 * Switches the activity to full-screen landscape with the static shared video view as its screen.
 * It then starts that view and posts the task that shows its controls. The requested orientation
 * is saved into video.orientation before landscape is forced.
 */
package com.jallador.m2active.client.android.hal;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.Platform;

class StartPlaybackTask
		implements Runnable {
	final AndroidVideo video;

	StartPlaybackTask(AndroidVideo video) {
		this.video = video;
	}

	public void run() {
		AndroidScreen screen = (AndroidScreen) Platform.getInstance().getScreen();
		video.orientation = screen.getOrientation();

		M2ActiveClient.getInstance().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		M2ActiveClient.activeClient
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// AndroidVideo.sharedView must be set before this runs. Otherwise the calls below throw.
		M2ActiveClient.getInstance().changeScreen(AndroidVideo.sharedView);

		// The view fills its parent, centred vertically, and takes focus so key events reach it.
		AndroidVideo.sharedView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL));
		AndroidVideo.sharedView.requestFocus();

		Log.i("video", "@@@@@@@@@@@@@@@@@@@@@@@@@@@ AV-start!");

		AndroidVideo.sharedView.start();
		video.videoState = 3;
		// Marking it active lets AndroidVideo.configurationChanged forward configuration changes
		// to it.
		AndroidVideo.activeSharedView = AndroidVideo.sharedView;

		M2ActiveClient.activeClient.handler.post(video.showControlsNow);
	}
}
