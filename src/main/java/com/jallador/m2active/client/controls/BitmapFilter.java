/*
 * Contract for turning a source bitmap plus a color into a derived bitmap.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.platform.Bitmap2;

public interface BitmapFilter {
	public Bitmap2 apply(Bitmap2 source, int color);
}
