/*
 * On a click on the shared video view, posts the video's delayed show-controls task to the client
 * handler unless the controller is already showing.
 */
package com.jallador.m2active.client.android.hal;

import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;

class VideoClickListener implements View.OnClickListener {
	final VideoStarter owner;
	
	VideoClickListener(VideoStarter owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		if (!AndroidVideo.sharedView.getController().isShowing()) {
			M2ActiveClient.activeClient.handler.post(owner.video.showControlsDelayed);
		}
    }
}
