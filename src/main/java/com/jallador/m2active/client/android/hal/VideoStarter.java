/*
 * Runnable that plays the video's source in the process-wide SharedVideoView. It marks external
 * playback and attaches touch and click listeners. It sets the URI and the video's error, prepared
 * and completion listeners, then posts the video's start task to the client handler instead of
 * starting playback here.
 */
package com.jallador.m2active.client.android.hal;

import android.net.Uri;
import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;

class VideoStarter implements Runnable {
	final AndroidVideo video;
	
	VideoStarter(AndroidVideo video) {
		this.video = video;
	}
	
	
	public void run() {
		video.externalPlayback = true;
		AndroidVideo.sharedView = SharedVideoView.getInstance(M2ActiveClient.activeClient);
		AndroidVideo.sharedView.setVideo(video);
		View v = AndroidVideo.sharedView;

		// The touch listener goes on the parent view when the shared view has one, otherwise on
		// the shared view itself.
		if (AndroidVideo.sharedView.getParent() != null &&
				AndroidVideo.sharedView.getParent() instanceof View) {
			v = (View) AndroidVideo.sharedView.getParent();
		}

		v.setOnTouchListener(new VideoTouchListener(this));

		AndroidVideo.sharedView.setOnClickListener(new VideoClickListener(this));

		Uri uri = Uri.parse(video.source);

		AndroidVideo.sharedView.setVideoURI(uri);
		AndroidVideo.sharedView.setOnErrorListener(video.errorListener);
		AndroidVideo.sharedView.setOnPreparedListener(video.preparedListener);
		AndroidVideo.sharedView.setOnCompletionListener(video.completionListener);
		M2ActiveClient.activeClient.handler.post(video.startRunnable);
	}
    
}
