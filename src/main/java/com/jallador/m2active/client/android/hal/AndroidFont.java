/*
 * Declares the font operations that AndroidGraphics calls with its Canvas: layoutText prepares a
 * block once, drawTextBlock draws it, and renderToCanvas lays out and draws in one step.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Canvas;

import com.jallador.m2active.client.platform.Font;

/**
 * A font that lays out and draws text in device pixels on an Android Canvas.
 */
public interface AndroidFont extends Font {

	public void drawTextBlock(Canvas canvas, Object layedoutText, int x, int y);

	public Object layoutText(String text, int width, int height, int textAlignmentFlags);

	public void renderToCanvas(Canvas canvas, String text, int x, int y,
			int width, int height, int textAlignmentFlags);
}
