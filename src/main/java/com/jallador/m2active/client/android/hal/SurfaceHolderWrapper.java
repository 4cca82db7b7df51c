/*
 * A SurfaceHolder that forwards every interface method unchanged to the wrapped holder. Its one
 * addition is refresh, which returns the surface to layout-driven sizing. wrap never nests
 * wrappers, so refresh always reaches the real holder in one step.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * A SurfaceHolder that hands every call to the wrapped one; refresh() makes the surface follow
 * the view's layout size again (after a rotation).
 */
class SurfaceHolderWrapper implements SurfaceHolder {
	private final SurfaceHolder holder;

	/**
	 * Private, so instances come only from wrap.
	 */
	private SurfaceHolderWrapper(SurfaceHolder holder) {
		this.holder = holder;
	}

	/** The holder itself if it is already wrapped. */
	static SurfaceHolderWrapper wrap(SurfaceHolder holder) {
		// Without this check a second wrap would build a wrapper around a wrapper, and every
		// forwarded call would go through one more layer.
		return (holder instanceof SurfaceHolderWrapper) ? (SurfaceHolderWrapper) holder : new SurfaceHolderWrapper(holder);
	}

	void refresh() {
		// This undoes an earlier setFixedSize, so the surface takes the view's new size after a
		// rotation.
		holder.setSizeFromLayout();
	}

	public void addCallback(Callback callback) {
		holder.addCallback(callback);
	}

	public void removeCallback(Callback callback) {
		holder.removeCallback(callback);
	}

	public boolean isCreating() {
		return holder.isCreating();
	}

	public void setType(int type) {
		holder.setType(type);
	}

	public void setFixedSize(int width, int height) {
		// The fixed size stays in force until refresh or setSizeFromLayout is called.
		holder.setFixedSize(width, height);
	}

	public void setSizeFromLayout() {
		holder.setSizeFromLayout();
	}

	public void setFormat(int format) {
		holder.setFormat(format);
	}

	public void setKeepScreenOn(boolean screenOn) {
		holder.setKeepScreenOn(screenOn);
	}

	/**
	 * Every canvas locked here must go back through unlockCanvasAndPost before the next lock.
	 */
	public Canvas lockCanvas() {
		return holder.lockCanvas();
	}

	public Canvas lockCanvas(Rect dirty) {
		return holder.lockCanvas(dirty);
	}

	public void unlockCanvasAndPost(Canvas canvas) {
		holder.unlockCanvasAndPost(canvas);
	}

	public Rect getSurfaceFrame() {
		return holder.getSurfaceFrame();
	}

	public Surface getSurface() {
		return holder.getSurface();
	}
}
