/*
 * When preparation finishes, starts the static shared video view rather than the given player,
 * then posts the task that shows its controls with a 3000 timeout.
 */
package com.jallador.m2active.client.android.hal;

import android.media.MediaPlayer;

import com.jallador.m2active.client.android.M2ActiveClient;

class PreparedListener
		implements MediaPlayer.OnPreparedListener {
	final AndroidVideo video;

	PreparedListener(AndroidVideo video) {
		this.video = video;
	}

	public void onPrepared(MediaPlayer m) {
		AndroidVideo.sharedView.start();
		M2ActiveClient.activeClient.handler.post(video.showControlsDelayed);
	}
}
