/*
 * Runnable that creates the MediaPlayer shared by all AndroidVideo instances and this video's
 * surface view, each only if still null, then marks the video initialized.
 */
package com.jallador.m2active.client.android.hal;

import android.media.MediaPlayer;

import com.jallador.m2active.client.android.M2ActiveClient;

class PlayerInitializer implements Runnable {
		final AndroidVideo video;
		
		PlayerInitializer(AndroidVideo video) {
			this.video = video;
		}
		
		public void run() {
			if (AndroidVideo.player == null) {
				AndroidVideo.player = new MediaPlayer();
			}
			if (video.surfaceView == null) {
				video.surfaceView = new VideoSurfaceView(M2ActiveClient.activeClient);
			}
			video.initialized = true;
		}
	}
