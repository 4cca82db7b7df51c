/*
 * Draws a bitmap at any size by stretching only the chosen pixel columns and rows. Sizes come in
 * and go out in millimetres and are converted through AndroidScreen.scaleFactor.
 * getStretchedInstance calls edges once per axis, which splits the source into runs and maps each
 * run onto the target length. It then copies every cell of the resulting grid, unfiltered, into a
 * new ARGB bitmap.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.StretchableBitmap;

/**
 * Nine-patch style bitmap: xStretch/yStretch hold the indices of the pixel columns and rows
 * that may stretch; all others keep their size. Paddings arrive in pixels and are reported in
 * millimetres; the minimum size is the size of the fixed parts.
 */
public class AndroidStretchableBitmap implements StretchableBitmap {

	/**
	 * The source pixels and the only resource this object holds; cleanup recycles them.
	 */
	private Bitmap bitmap;
	/**
	 * Source column and row indices that may stretch. edges counts a repeated index once and
	 * ignores indices outside the bitmap.
	 */
	private final int[] xStretch, yStretch;
	private final int padLeft, padRight, padTop, padBottom;

	public AndroidStretchableBitmap(byte[] data, int[] xStretch, int[] yStretch,
			int padLeft, int padRight, int padTop, int padBottom) {
		this(BitmapFactory.decodeByteArray(data, 0, data.length), xStretch, yStretch,
				padLeft, padRight, padTop, padBottom);
	}

	public AndroidStretchableBitmap(Bitmap bitmap, int[] xStretch, int[] yStretch,
			int padLeft, int padRight, int padTop, int padBottom) {
		this.bitmap = bitmap;
		this.xStretch = xStretch;
		this.yStretch = yStretch;
		this.padLeft = padLeft;
		this.padRight = padRight;
		this.padTop = padTop;
		this.padBottom = padBottom;
	}

	public double getPaddingTop() {
		return padTop / AndroidScreen.scaleFactor;
	}

	public double getPaddingLeft() {
		return padLeft / AndroidScreen.scaleFactor;
	}

	public double getPaddingBottom() {
		return padBottom / AndroidScreen.scaleFactor;
	}

	public double getPaddingRight() {
		return padRight / AndroidScreen.scaleFactor;
	}

	public double getMinimumHeight() {
		// The fixed rows give the minimum: a 20-row image with 4 stretch rows gives 16 pixels,
		// which is then divided by scaleFactor.
		return (bitmap.getHeight() - yStretch.length) / AndroidScreen.scaleFactor;
	}

	public double getMinimumWidth() {
		return (bitmap.getWidth() - xStretch.length) / AndroidScreen.scaleFactor;
	}

	/**
	 * Edges of the runs of fixed and stretchable pixels along one side: result[0] the source
	 * edges, result[1] where they land in a target of the given length. The stretchable runs share
	 * the extra length in proportion to their size; below the minimum the fixed runs shrink.
	 */
	static int[][] edges(int length, int[] stretch, int target) {
		// One flag per pixel, so a repeated index counts once and any index outside 0..length-1 is
		// dropped.
		boolean[] isStretch = new boolean[length];
		for (int i = 0; i < stretch.length; i++) {
			if (stretch[i] >= 0 && stretch[i] < length) isStretch[stretch[i]] = true;
		}
		int stretchCount = 0;
		for (int i = 0; i < length; i++) if (isStretch[i]) stretchCount++;
		int fixed = length - stretchCount;
		// extra is the length the stretch runs share beyond the fixed pixels. It is negative when
		// the target is smaller than the fixed part.
		double extra = target - fixed;
		double fixedScale = 1;
		if ((extra < 0 || stretchCount == 0) && fixed > 0) {
			fixedScale = (double) target / fixed;
			extra = 0;
		}

		int[] src = new int[length + 1];
		int[] dst = new int[length + 1];
		int n = 0;
		double pos = 0;
		src[n] = 0;
		dst[n++] = 0;
		for (int i = 0; i < length; ) {
			int j = i;
			while (j < length && isStretch[j] == isStretch[i]) j++;
			// Trace: length 5, stretch {2}, target 9. Fixed run [0,2) ends at 2, stretch run [2,3)
			// takes all 5 extra and ends at 7, and the last fixed run ends at 9. The result is
			// source edges {0,2,3,5} and target edges {0,2,7,9}.
			pos += isStretch[i] ? extra * (j - i) / stretchCount : (j - i) * fixedScale;
			src[n] = j;
			// The last edge is pinned to target, so rounding pos never leaves a gap or an overhang
			// at the far side.
			dst[n++] = (j == length) ? target : (int) Math.round(pos);
			i = j;
		}
		int[][] result = new int[2][n];
		System.arraycopy(src, 0, result[0], 0, n);
		System.arraycopy(dst, 0, result[1], 0, n);
		return result;
	}

	public Bitmap2 getStretchedInstance(double finalWidth, double finalHeight) {
		// Millimetres to pixels, rounded to nearest and at least 1 so that createBitmap always
		// gets a valid size.
		int w = Math.max(1, (int) (finalWidth * AndroidScreen.scaleFactor + 0.5));
		int h = Math.max(1, (int) (finalHeight * AndroidScreen.scaleFactor + 0.5));
		int[][] xs = edges(bitmap.getWidth(), xStretch, w);
		int[][] ys = edges(bitmap.getHeight(), yStretch, h);

		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// No filtering: it would blend in pixels from outside each part.
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		Rect s = new Rect(), d = new Rect();
		// Each pair of neighbouring edges on both axes gives one source cell and the cell it lands
		// in.
		for (int yi = 0; yi + 1 < ys[0].length; yi++) {
			for (int xi = 0; xi + 1 < xs[0].length; xi++) {
				s.set(xs[0][xi], ys[0][yi], xs[0][xi + 1], ys[0][yi + 1]);
				d.set(xs[1][xi], ys[1][yi], xs[1][xi + 1], ys[1][yi + 1]);
				// Cells squeezed to zero width or height are skipped, such as a stretch run when
				// the target is below the minimum size.
				if (d.width() > 0 && d.height() > 0) {
					canvas.drawBitmap(bitmap, s, d, paint);
				}
			}
		}
		AndroidBitmap stretched = new AndroidBitmap(result);
		stretched.setStretchedBitmap(this);
		return stretched;
	}

	public void cleanup() {
		// Once the source is recycled it can no longer be drawn, so getStretchedInstance must not
		// be called after this.
		bitmap.recycle();
	}
}
