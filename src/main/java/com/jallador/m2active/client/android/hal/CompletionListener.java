/*
 * When playback ends, notifies the video view with code 3, then closes the AndroidVideo, which
 * stops and releases the shared player.
 */
package com.jallador.m2active.client.android.hal;

import android.media.MediaPlayer;
import android.util.Log;

class CompletionListener
		implements MediaPlayer.OnCompletionListener {
	final AndroidVideo video;

	CompletionListener(AndroidVideo video) {
		this.video = video;
	}

	public void onCompletion(MediaPlayer mp) {
		Log.i("video", "@@@@@@@@@@@@@@@@@@@@@@@@@ end of playback!!");
		video.videoView.notifyVideoView(3);
		video.close();
	}
}
