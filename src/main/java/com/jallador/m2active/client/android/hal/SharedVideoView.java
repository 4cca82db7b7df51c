/*
 * Process-wide VideoView singleton whose media controller is anchored to the platform screen. It
 * sends the back key to the attached AndroidVideo's close and hands out its surface holder through
 * SurfaceHolderWrapper.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.Platform;

public class SharedVideoView
extends VideoView {
	private static SharedVideoView instance = null;
	
	private SharedVideoView(Context context) {
		super(context);
		controller = new MediaController(M2ActiveClient.getInstance());
		controller.setAnchorView((AndroidScreen) Platform.getInstance().getScreen());
		setMediaController(controller);
	}
	
	/**
	 * The first call creates the view with the given context and fill-parent layout; later calls
	 * ignore the context and return that same view.
	 */
	public static synchronized SharedVideoView getInstance(Context context) {
		if (instance == null) {
			instance = new SharedVideoView(context);
			instance.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}
		return instance;
	}
	
	private MediaController controller = null;
	
	public MediaController getController() {
		return controller;
	}
	
	private AndroidVideo video = null;
	
	
	public void setVideo(AndroidVideo video) {
	  this.video = video;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back is always consumed, even with no video attached; every other key goes to VideoView.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (video != null) video.close();
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}
	
	@Override
	public SurfaceHolder getHolder() {
		return SurfaceHolderWrapper.wrap(super.getHolder());
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		// The wrapped holder is refreshed; the base configuration handler is not called.
		SurfaceHolderWrapper.wrap(getHolder()).refresh();
	}

}
