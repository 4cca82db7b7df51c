/*
 * SurfaceView for video output that sets its holder to push buffers and registers itself as the
 * holder's callback; all three callbacks are empty, so surface lifecycle events are ignored.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView
extends SurfaceView
implements SurfaceHolder.Callback	{
	private SurfaceHolder holder;
	
	public VideoSurfaceView(Context context) {
		super(context);
		holder = getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	}


 }
