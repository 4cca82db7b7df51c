/*
 * Wraps one Android Bitmap for the platform layer. Pixel sizes come straight from it, and
 * millimetre sizes divide by the shared AndroidScreen.scaleFactor. Every getGraphics call builds a
 * fresh AndroidGraphics on a new Canvas over the same pixels.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Graphics;

/**
 * A Bitmap2 over an Android bitmap. Sizes are reported in millimetres (pixels / scaleFactor).
 */
public class AndroidBitmap extends Bitmap2 {

	Bitmap bitmap;

	public AndroidBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** A canvas drawing into this bitmap; the bitmap must be mutable. */
	public Canvas getLowLevelCanvas() {
		return new Canvas(bitmap);
	}

	public int getPixelsWidth() {
		return bitmap.getWidth();
	}

	public int getPixelsHeight() {
		return bitmap.getHeight();
	}

	public Graphics getGraphics() {
		return new AndroidGraphics(getLowLevelCanvas());
	}

	public double getWidth() {
		// For example, at a scaleFactor of 10, a 250-pixel-wide bitmap reports 25.0 mm.
		return bitmap.getWidth() / AndroidScreen.scaleFactor;
	}

	public double getHeight() {
		return bitmap.getHeight() / AndroidScreen.scaleFactor;
	}

	public void cleanup() {
		// After recycling, isValid turns false and the pixels must not be drawn again.
		bitmap.recycle();
	}

	public boolean isValid() {
		return bitmap != null && !bitmap.isRecycled();
	}
}
