/*
 * Toggles the shared video's media controller on touch: if it is showing, it posts the immediate
 * hide task; otherwise it posts the delayed show task. It returns false, so the event is not
 * consumed and the view's own touch handling, including clicks, still runs.
 */
package com.jallador.m2active.client.android.hal;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;

class VideoTouchListener implements View.OnTouchListener {
	final VideoStarter owner;
	
	VideoTouchListener(VideoStarter owner) {
		this.owner = owner;
	}
	
	public boolean onTouch(View v, final MotionEvent event) {
		Log.i("video", "@@@@@@@@@@@@@@@@@@@@@ ouch " + AndroidVideo.sharedView.getController().isShowing());
		if (AndroidVideo.sharedView.getController().isShowing()) { 
			M2ActiveClient.activeClient.handler.post(owner.video.hideControlsNow);
		} else {
			M2ActiveClient.activeClient.handler.post(owner.video.showControlsDelayed);
		}
        return false;
	}
}
