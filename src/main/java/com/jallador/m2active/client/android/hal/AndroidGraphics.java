/*
 * Turns the client's drawing calls into Canvas operations. Geometry in millimetres passes through
 * px() into one reused RectF or Path. Each shape rebuilds the one shared Paint through fill() or
 * stroke() from the current colours, line width and antialias flag. pushState and popState pair a
 * Canvas save with a snapshot of those settings, while setCanvas and setClip return to a base save
 * level so clips do not pile up. The text calls need the current font to be an AndroidFont.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.Graphics;

import java.util.Stack;

/**
 * Graphics on an Android Canvas. Coordinates and sizes arrive in millimetres and are multiplied
 * by AndroidScreen.scaleFactor. Style bit 1 strokes with the foreground colour, bit 2 fills with
 * the background colour.
 */
public class AndroidGraphics implements Graphics {

	private Canvas canvas;
	/**
	 * Save level taken in setCanvas or setClip. Restoring to it undoes every clip, translation and
	 * pushed save made since.
	 */
	private int baseSaveCount;
	/**
	 * Running sum of translate() offsets in millimetres, kept so setClip can reapply the
	 * translation after restoring the canvas.
	 */
	private double translatedX, translatedY;
	private int foreground, background;
	private int style;
	/**
	 * Held in pixels; setLineWidth converts on entry.
	 */
	private float lineWidth;
	private boolean antialias;
	private Font font;
	private final Paint paint = new Paint();
	/**
	 * Returned by rect(). The next rect() call overwrites it, so each caller uses it before
	 * building another shape.
	 */
	private final RectF rect = new RectF();
	private final Path path = new Path();
	private final Stack states = new Stack();

	/** One pushState: the canvas save count and the drawing settings. */
	private static class State {
		int saveCount, foreground, background, style;
		double translatedX, translatedY;
		float lineWidth;
		boolean antialias;
		Font font;
	}

	public AndroidGraphics(Canvas canvas) {
		setCanvas(canvas);
	}

	/** Start drawing on a (new) canvas with the default state. */
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		// The save is taken before any drawing, giving setClip a level to restore to.
		baseSaveCount = canvas.save();
		states.clear();
		translatedX = translatedY = 0;
		foreground = 0xff000000;
		background = 0xffffffff;
		// Style 1 strokes only, so shapes are outlined until a fill bit is set.
		style = 1;
		lineWidth = 1;
		antialias = false;
		font = null;
	}

	private static float px(double mm) {
		return (float) (mm * AndroidScreen.scaleFactor);
	}

	private Paint stroke() {
		// reset also clears any shader or filter flag left by fillGradient or a bitmap draw.
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		paint.setColor(foreground);
		return paint;
	}

	private Paint fill() {
		paint.reset();
		paint.setAntiAlias(antialias);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(background);
		return paint;
	}

	private RectF rect(double x, double y, double width, double height) {
		// Corners are converted separately. With x 1 and width 2 at a scaleFactor of 10, left is
		// 10 and right is 30.
		rect.set(px(x), px(y), px(x + width), px(y + height));
		return rect;
	}

	public void translate(double x, double y) {
		translatedX += x;
		translatedY += y;
		// The canvas moves in pixels, while the stored sum stays in millimetres.
		canvas.translate(px(x), px(y));
	}

	public double getTranslatedX() {
		return translatedX;
	}

	public double getTranslatedY() {
		return translatedY;
	}

	/** A rounded bar 0.7 mm thick, filled with the background colour, edged with the foreground. */
	public void drawScrollBar(double x, double y, double length, boolean vertical) {
		double thickness = 0.7;
		if (vertical) {
			rect(x, y, thickness, length);
		} else {
			rect(x, y, length, thickness);
		}
		float r = px(thickness / 2);
		// The radius is half the thickness, 0.35 mm, so the ends are fully round. It fills and
		// then strokes, whatever the style bits say.
		canvas.drawRoundRect(rect, r, r, fill());
		canvas.drawRoundRect(rect, r, r, stroke());
	}

	/** A vertical gradient from startColor at the top to endColor at the bottom. */
	public void fillGradient(double x, double y, double width, double height, int startColor, int endColor) {
		paint.reset();
		// The gradient runs from the rectangle's top edge to its bottom in canvas coordinates. x
		// is 0 because only vertical change matters, and past either end CLAMP repeats the end
		// colour.
		paint.setShader(new LinearGradient(0, px(y), 0, px(y + height), startColor, endColor, Shader.TileMode.CLAMP));
		canvas.drawRect(rect(x, y, width, height), paint);
	}

	public void drawRoundRect(double x, double y, double width, double height, double arcWidth, double arcHeight) {
		rect(x, y, width, height);
		// arcWidth and arcHeight are full corner diameters, halved into Canvas radii. Filling
		// first keeps the outline on top.
		if ((style & 2) != 0) canvas.drawRoundRect(rect, px(arcWidth / 2), px(arcHeight / 2), fill());
		if ((style & 1) != 0) canvas.drawRoundRect(rect, px(arcWidth / 2), px(arcHeight / 2), stroke());
	}

	public int setStyle(int style) {
		int old = this.style;
		this.style = style;
		return old;
	}

	/** Angles in degrees, counter-clockwise from three o'clock. */
	public void drawArc(double x, double y, double width, double height, double startAngle, double arcAngle) {
		rect(x, y, width, height);
		// Canvas angles run clockwise, so both are negated: start 0 with arc 90 draws the
		// upper-right quarter. The fill joins the ends to the centre as a pie slice; the stroke
		// traces only the curve.
		if ((style & 2) != 0) canvas.drawArc(rect, (float) -startAngle, (float) -arcAngle, true, fill());
		if ((style & 1) != 0) canvas.drawArc(rect, (float) -startAngle, (float) -arcAngle, false, stroke());
	}

	public void setBackgroundColor(int color) {
		background = color;
	}

	public void setForegroundColor(int color) {
		foreground = color;
	}

	public void pushState() {
		State s = new State();
		// Saving here lets popState restore to exactly this level, undoing clips and translations
		// made since, even unbalanced ones.
		s.saveCount = canvas.save();
		s.foreground = foreground;
		s.background = background;
		s.style = style;
		s.translatedX = translatedX;
		s.translatedY = translatedY;
		s.lineWidth = lineWidth;
		s.antialias = antialias;
		s.font = font;
		states.push(s);
	}

	public void popState() {
		// A popState with no pushState since the last setCanvas or setClip throws
		// EmptyStackException, because both of those clear the stack.
		State s = (State) states.pop();
		canvas.restoreToCount(s.saveCount);
		foreground = s.foreground;
		background = s.background;
		style = s.style;
		translatedX = s.translatedX;
		translatedY = s.translatedY;
		lineWidth = s.lineWidth;
		antialias = s.antialias;
		font = s.font;
	}

	public void drawBitmap(Bitmap2 b, double x, double y) {
		paint.reset();
		paint.setFilterBitmap(true);
		// b must be an AndroidBitmap. It is drawn at its own pixel size, not scaled by
		// scaleFactor.
		canvas.drawBitmap(((AndroidBitmap) b).bitmap, px(x), px(y), paint);
	}

	/**
	 * Keeps the bitmap's shape, centred: transform 0 covers the rectangle (clipped), any other
	 * value fits inside it (ImageView's SCALE_ASPECT_FILL and SCALE_ASPECT_FIT).
	 */
	public void drawScaledBitmap(Bitmap2 b, double x, double y, double width, double height, int transform) {
		Bitmap bitmap = ((AndroidBitmap) b).bitmap;
		paint.reset();
		paint.setFilterBitmap(true);
		rect(x, y, width, height);
		// Take a 100 by 50 bitmap in a 200 by 200 pixel box. fill is max(2, 4) = 4, giving 400 by
		// 200 clipped at the sides. fit is min(2, 4) = 2, giving 200 by 100 with 50 pixels free
		// above and below.
		float fill = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		float fit = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		float scale = transform == 0 ? fill : fit;
		float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
		// restore undoes the clip, so it bounds only this bitmap.
		canvas.save();
		canvas.clipRect(rect);
		// rect is reused as the destination once the clip is set.
		rect.set(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2);
		canvas.drawBitmap(bitmap, null, rect, paint);
		canvas.restore();
	}

	public void drawLine(double start_x, double start_y, double end_x, double end_y) {
		// Lines always use the stroke paint, whatever the style bits.
		canvas.drawLine(px(start_x), px(start_y), px(end_x), px(end_y), stroke());
	}

	public void drawTriangle(double x1, double y1, double x2, double y2, double x3, double y3) {
		// rewind empties the reused path while keeping its storage.
		path.rewind();
		path.moveTo(px(x1), px(y1));
		path.lineTo(px(x2), px(y2));
		path.lineTo(px(x3), px(y3));
		path.close();
		if ((style & 2) != 0) canvas.drawPath(path, fill());
		if ((style & 1) != 0) canvas.drawPath(path, stroke());
	}

	public void setLineWidth(double aLineWidth) {
		lineWidth = px(aLineWidth);
	}

	/** Replaces the clip, in the current translation; drops any pushed states. */
	public void setClip(double start_x, double start_y, double clip_width, double clip_height) {
		// Undoes all clips, translations and saves back to the base level. It then reapplies the
		// stored translation, so coordinates mean the same as before. The pushed saves no longer
		// exist, so the stack is emptied too.
		canvas.restoreToCount(baseSaveCount);
		baseSaveCount = canvas.save();
		states.clear();
		canvas.translate(px(translatedX), px(translatedY));
		canvas.clipRect(rect(start_x, start_y, clip_width, clip_height));
	}

	public void reduceClip(double start_x, double start_y, double clip_width, double clip_height) {
		// Intersects with the current clip; a popState to an earlier state widens it again.
		canvas.clipRect(rect(start_x, start_y, clip_width, clip_height));
	}

	public void drawRect(double x, double y, double width, double height) {
		rect(x, y, width, height);
		if ((style & 2) != 0) canvas.drawRect(rect, fill());
		if ((style & 1) != 0) canvas.drawRect(rect, stroke());
	}

	public void setAntialias(boolean isAntialias) {
		antialias = isAntialias;
	}

	public Object layoutText(String text, double width, double height, int textStyle) {
		// Needs setFont first; with no font set, the call fails with a NullPointerException.
		return font.layoutText(text, width, height, textStyle);
	}

	public void setFont(Font aFont) {
		font = aFont;
	}

	public boolean rectVisible(double start_x, double start_y, double width, double height) {
		// quickReject is true only when the box surely lies outside the clip. The AA edge type
		// rounds the box outward, so a partly visible edge counts as visible.
		return !canvas.quickReject(rect(start_x, start_y, width, height), Canvas.EdgeType.AA);
	}

	/**
	 * Operation 2 keeps source only where target is opaque: a new bitmap of target's size with
	 * source drawn through target's alpha. Other operations return target.
	 */
	public Bitmap2 bitmapOperation(Bitmap2 target, Bitmap2 source, int operation) {
		if (operation != 2) {
			return target;
		}
		Bitmap t = ((AndroidBitmap) target).bitmap;
		// Always ARGB_8888, so the result has an alpha channel whatever the target's format.
		Bitmap result = Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
		c.drawBitmap(t, 0, 0, null);
		Paint p = new Paint();
		// SRC_IN keeps each source pixel, scaled by the alpha already drawn from the target. The
		// source is placed at 0,0, unscaled.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(((AndroidBitmap) source).bitmap, 0, 0, p);
		// Neither input is changed or recycled, and the caller owns the new bitmap.
		return new AndroidBitmap(result);
	}

	/**
	 * The position is truncated to whole pixels. The block must come from the current font's
	 * layoutText.
	 */
	public void drawTextBlock(Object theTextBlock, double x, double y) {
		((AndroidFont) font).drawTextBlock(canvas, theTextBlock, (int) px(x), (int) px(y));
	}

	public double getLayedoutTextHeight(Object theTextBlock) {
		return font.getLayedoutHeight(theTextBlock);
	}

	/**
	 * Box sizes are rounded to the nearest pixel while the position is truncated. The current font
	 * must be an AndroidFont.
	 */
	public void drawString(String str, double x, double y, double maxLineWidth, double maxHeight, int textStyle) {
		((AndroidFont) font).renderToCanvas(canvas, str, (int) px(x), (int) px(y),
				(int) (px(maxLineWidth) + 0.5), (int) (px(maxHeight) + 0.5), textStyle);
	}
}
