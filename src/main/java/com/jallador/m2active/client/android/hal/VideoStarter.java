package com.jallador.m2active.client.android.hal;

import android.net.Uri;
import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;

/**
 * Runnable that hands this video to the shared view, wires touch, click and player listeners, and
 * then posts the start task to the client handler.
 */
class VideoStarter implements Runnable {
	final AndroidVideo video;
	
	VideoStarter(AndroidVideo video) {
		this.video = video;
	}
	
	
	public void run() {
		video.externalPlayback = true;
		AndroidVideo.controls = SharedVideoView.getInstance(M2ActiveClient.activeClient);
		AndroidVideo.controls.setVideo(video);
		View v = AndroidVideo.controls;

		// The touch listener goes on the parent when one exists, so touches anywhere in the
		// container reach it.
		if (AndroidVideo.controls.getParent() != null &&
				AndroidVideo.controls.getParent() instanceof View) {
			v = (View) AndroidVideo.controls.getParent();
		}

		v.setOnTouchListener(new VideoTouchListener(this));

		AndroidVideo.controls.setOnClickListener(new VideoClickListener(this));

		Uri uri = Uri.parse(video.source);

		AndroidVideo.controls.setVideoURI(uri);
		AndroidVideo.controls.setOnErrorListener(video.errorListener);
		AndroidVideo.controls.setOnPreparedListener(video.preparedListener);
		AndroidVideo.controls.setOnCompletionListener(video.completionListener);
		M2ActiveClient.activeClient.handler.post(video.startRunnable);
	}
    
}
