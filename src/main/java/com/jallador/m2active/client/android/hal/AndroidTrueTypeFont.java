/*
 * Loads a TrueType typeface from the app's assets and measures, lays out and draws text with a
 * TextPaint. Pixel results are converted to millimetres by dividing by AndroidScreen.scaleFactor.
 * layoutText wraps a StaticLayout in a TextLayoutInfo that holds rotation and vertical offset.
 * drawTextBlock, getLayedoutHeight and offsetInLayedoutText take that opaque object back. Text
 * size comes from AndroidScreen.horizontalDpi, so a font built before setDPI has run gets size 0.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.controls.ImageListener;
import com.jallador.m2active.client.controls.TextOffset;
import com.jallador.m2active.client.platform.Font;

public class AndroidTrueTypeFont
		implements AndroidFont {
	protected int color;
	float size;
	String fontName;
	Paint.FontMetrics fm;
	private TextPaint paint = new TextPaint();
	Typeface typeface;
	boolean antiAliased;

	private AndroidTrueTypeFont() {
	}

	/**
	 * Result of layoutText: the StaticLayout, the rotation in degrees, and the pixel shift from
	 * the top of the box that is applied when drawing.
	 */
	private static class TextLayoutInfo {
		float rotation;
		StaticLayout layout;
		int topOffset;
	}

	public AndroidTrueTypeFont(String fontName, double fontSize,
			boolean antiAliased) {
		this.fontName = fontName;
		typeface = Typeface.createFromAsset(M2ActiveClient.activeClient
				.getAssets(), fontName + ".ttf");

		paint.setTypeface(typeface);
		// Points to pixels at 72 points per inch; 12 pt at 160 dpi is 160/72 times 12, about 26.7
		// px.
		paint.setTextSize((float) (AndroidScreen.horizontalDpi / 72.0
				* fontSize));
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(this.color);
		paint.setAlpha(0xFF);
		fm = paint.getFontMetrics();

		color = 0;
		this.size = (float) fontSize;
		this.antiAliased = antiAliased;
	}

	public int coordinateToCharacterPosition(String text, double x) {
		// x becomes pixels, and breakText counts how many leading characters fit in that width; 10
		// mm at 6.299 px/mm gives a 62.99 px limit.
		return paint.breakText(text, true, (float) (x * AndroidScreen.scaleFactor),
				null);
	}

	public Font deriveColoredInstance(int color) {
		// The private constructor skips the asset load. Typeface and metrics are shared, and the
		// pixel text size is copied as is.
		AndroidTrueTypeFont colored = new AndroidTrueTypeFont();
		colored.typeface = typeface;
		colored.fm = fm;

		colored.paint.setTypeface(colored.typeface);
		colored.paint.setTextAlign(Paint.Align.LEFT);
		colored.paint.setTextSize(paint.getTextSize());
		colored.paint.setColor(color);
		colored.paint.setAlpha(0xFF);
		colored.paint.setAntiAlias(true);
		colored.paint.setSubpixelText(true);

		colored.color = color;
		colored.antiAliased = this.antiAliased;
		colored.size = size;
		colored.fontName = fontName;

		return colored;
	}

	public double getBaseline() {
		// FontMetrics.top lies above the baseline and is negative, so this returns a negative
		// distance in millimetres.
		return fm.top / AndroidScreen.scaleFactor;
	}

	public double getFontHeight() {
		// Span from the top to the bottom of the font's extent, in millimetres.
		return (-fm.top + fm.bottom) / AndroidScreen.scaleFactor;
	}

	public String getFontName() {
		return this.fontName;
	}

	public double getLayedoutHeight(Object layedoutText) {
		TextLayoutInfo lt = (TextLayoutInfo) layedoutText;
		return lt.layout.getHeight() / AndroidScreen.scaleFactor;
	}

	public double getSize() {
		return size;
	}

	public boolean hasFinishedLoading() {
		return true;
	}

	public TextOffset offsetInLayedoutText(Object layedoutText,
			int positionInString) {
		TextLayoutInfo lt = (TextLayoutInfo) layedoutText;

		// Offsets and lines are in layout characters and pixels; the results are divided down to
		// millimetres.
		int line = lt.layout.getLineForOffset(positionInString);
		float top = lt.layout.getLineTop(line);

		// An empty line after a trailing newline is moved up by the bottom
		// padding
		if (lt.layout.getText().length() != 0) {
			char eolChar = lt.layout.getText()
					.charAt(lt.layout.getText().length() - 1);

			if (eolChar == '\n' && lt.layout.getLineWidth(line) == 0) {
				top -= lt.layout.getBottomPadding();
			}
		}

		// Horizontal caret position for the offset, in layout pixels.
		float x = lt.layout.getSecondaryHorizontal(positionInString);

		return new TextOffset(x / AndroidScreen.scaleFactor,
				top / AndroidScreen.scaleFactor);
	}

	public void setFontLoaderListener(ImageListener fontLoader) {
	}

	public double stringHeight(String text) {
		// Ignores the text and returns one line's height, the same as getFontHeight.
		return (-fm.top + fm.bottom) / AndroidScreen.scaleFactor;
	}

	public double stringWidth(String text) {
		return paint.measureText(text) / AndroidScreen.scaleFactor;
	}

	public void drawTextBlock(Canvas canvas, Object layedoutText, int x, int y) {
		TextLayoutInfo lt = (TextLayoutInfo) layedoutText;
		// Moves to the box origin plus topOffset, rotates about that point and draws. Rotation and
		// translation are then undone in reverse, so the canvas keeps its prior transform for
		// later drawing.
		canvas.translate(x, lt.topOffset + y);

		canvas.rotate(lt.rotation);
		lt.layout.draw(canvas);
		canvas.rotate(-lt.rotation);

		canvas.translate(-x, -(lt.topOffset + y));
	}

	public Object layoutText(String text, double width, double height,
			int textAlignmentFlags) {
		// Millimetres to pixels, rounded to nearest: 30 mm times 6.299 plus 0.5 is 189.47, which
		// gives 189.
		return layoutText(text,
				(int) (width * AndroidScreen.scaleFactor + 0.5),
				(int) (height * AndroidScreen.scaleFactor + 0.5),
				textAlignmentFlags);
	}

	public Object layoutText(String text, int width, int height,
			int textAlignmentFlags) {
		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		// Bit 0x8 wins over 0x1; with neither, alignment stays normal.
		if ((textAlignmentFlags & 0x8) != 0) {
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
		} else if ((textAlignmentFlags & 0x1) != 0) {
			alignment = Layout.Alignment.ALIGN_CENTER;
		}

		float rotate = 0;
		// Bit 0x2000 is checked before 0x1000; with neither, there is no rotation.
		if ((textAlignmentFlags & 0x2000) != 0) {
			rotate = 270f;
		}
		else if ((textAlignmentFlags & 0x1000) != 0) {
			rotate = -90f;
		}

		TextLayoutInfo lt = new TextLayoutInfo();
		lt.rotation = rotate;

		// with flag 0x100 the layout is widened to fit the whole text
		int layoutWidth = width;
		if (((textAlignmentFlags & 0x100)
				!= 0 && (textAlignmentFlags & 0x80)
				!= 0)
				|| (textAlignmentFlags & 0x100) != 0) {
			// This only widens. Text measuring 250 px in a 200 px box gets a layout width of 250;
			// narrower text keeps the box width.
			if (Math.ceil(paint.measureText(text)) > width) {
				layoutWidth = (int) Math.ceil(paint.measureText(text));
			}
		}

		// with flag 0x80 the text is ellipsized at the end
		if ((textAlignmentFlags & 0x80) != 0)
		{
			// Ellipsizing uses the original width even when the layout was widened.
			lt.layout = new StaticLayout(text, 0, text.length(), paint, layoutWidth,
					alignment, 1f, 0f, true, TextUtils.TruncateAt.END, width);
		} else
		{
			lt.layout = new StaticLayout(text, paint, layoutWidth, alignment, 1f, 0f,
					true);
		}

		// 0x10 lifts the text by the top padding, and 0x2 centres it: box 100, layout 40 gives 30.
		// 0x20 aligns the bottom, negative when the text is taller. With none, the offset stays 0.
		if ((textAlignmentFlags & 0x10) != 0) {
			lt.topOffset = -lt.layout.getTopPadding();
		} else if ((textAlignmentFlags & 0x2) != 0) {
			lt.topOffset = (int) (height / 2.0 - lt.layout.getHeight() / 2.0 + 0.5);
		} else if ((textAlignmentFlags & 0x20) != 0) {
			lt.topOffset = height - lt.layout.getHeight();
		}

		int lines = lt.layout.getLineCount();
		boolean singleLine = lines <= 1;
		boolean fitsHeight = lt.layout.getLineBottom(lines - 1) < height;
		// text that does not fit is cut to the lines that do fit and laid out
		// again
		if (text != null && !singleLine && !fitsHeight
				&& (textAlignmentFlags & 0x100) == 0) {
			// Counts characters over the first line and each later line whose bottom is still
			// inside the box, then drops one more. That prefix is laid out again, and recursion
			// repeats until the text fits or is one line.
			int sum = paint.breakText(text, 0, text.length(), true, lt.layout
					.getLineWidth(0), null);
			for (int i = 1; i < lines && lt.layout.getLineBottom(i) < height; i++) {
				sum += paint.breakText(text, sum, text.length(), true,
						lt.layout.getLineWidth(i), null);
			}

			if (sum > 0) {
				sum--;
			}
			return layoutText(text.substring(0, sum), width, height,
					textAlignmentFlags);
		}

		return lt;
	}

	public void renderToCanvas(Canvas canvas, String text, int x, int y,
			int width, int height, int textAlignmentFlags) {
		// The text is laid out anew on every call; nothing is cached.
		drawTextBlock(canvas, layoutText(text, width, height, textAlignmentFlags), x, y);
	}

}
