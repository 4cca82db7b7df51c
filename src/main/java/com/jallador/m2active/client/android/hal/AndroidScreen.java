/*
 * Draws the client's UI on an Android SurfaceView and converts between device pixels and
 * millimetre units. Repaint requests are coalesced into one posted run on the TaskScheduler. That
 * run locks the surface canvas, hands it to Screen.render and keeps rescheduling itself while
 * animations run. Touch events and surface size changes are scaled to millimetres and posted to
 * the scheduler as pooled objects. setDPI, called from the constructor, derives the static
 * scaleFactor and horizontalDpi from the display metrics, and AndroidTrueTypeFont reads both
 * statics.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.jallador.m2active.client.android.KeyHandler;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.M2InputConnection;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledDoublePair;
import com.jallador.m2active.client.controls.KeyboardManager;
import com.jallador.m2active.client.controls.Screen;
import com.jallador.m2active.client.platform.DisplayInfo;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

public class AndroidScreen
		extends SurfaceView
		implements SurfaceHolder.Callback, DisplayInfo, Runnable {

	SurfaceHolder holder;
	/**
	 * Pixels per millimetre, set by setDPI and divided into every pixel size this class reports;
	 * static, so all instances and the font code share one value.
	 */
	protected static double scaleFactor = 1.0;
	/**
	 * Corrected horizontal dots per inch chosen by setDPI; stays 0 until setDPI runs.
	 */
	protected static double horizontalDpi = 0;
	private KeyHandler keyHandler;
	/**
	 * True while a repaint is queued, so further requestRepaint calls add nothing until run clears
	 * it.
	 */
	private static volatile boolean repaintPending = false;
	protected static DisplayMetrics displayMetrics;
	private AndroidGraphics graphics = null;
	Paint paint = new Paint();

	/**
	 * Allowed distance in dpi between xdpi and the density bucket before setDPI replaces xdpi with
	 * densityDpi.
	 */
	private static double lowDpiTolerance = 20;
	private static double mediumDpiTolerance = 40;
	private static double highDpiTolerance = 40;

	public AndroidScreen() {
		super(M2ActiveClient.activeClient);

		setFocusable(true);

		setFocusableInTouchMode(true);

		// Must run before any size or touch conversion, since scaleFactor is the divisor for all
		// of them.
		setDPI(0);

		keyHandler = new KeyHandler();

		holder = getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		holder.setFormat(PixelFormat.OPAQUE);

		holder.addCallback(this);
	}

	@Override
	public void drawError(String x) {
		System.err.println(x);
	}

	@Override
	public int getDPI() {
		// Undoes the millimetre scaling to give horizontalDpi back as an int: 6.2992 times 25.4 is
		// 160.
		return (int) (scaleFactor * 25.4);
	}

	private WindowManager getWindowManager() {
		return (WindowManager) M2ActiveClient.activeClient
				.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void requestRepaint() {
		// Only the first request after a paint posts a task; later ones do nothing until run
		// resets the flag.
		if (!repaintPending) {
			repaintPending = true;
			TaskScheduler.getInstance().postRunnable(this);
		}
	}

	public void doPaint(Canvas canvas) {
		if (Screen.getRootScreen() != null) {
			// One AndroidGraphics wrapper is built lazily and then pointed at each new canvas
			// instead of being rebuilt.
			if (graphics == null) {
				graphics = new AndroidGraphics(canvas);
			} else {
				graphics.setCanvas(canvas);
			}

			Screen.render(graphics);
		} else {
			// With no root screen yet, the whole surface is filled opaque white.
			paint.setARGB(255, 255, 255, 255);
			canvas.drawPaint(paint);

			paint.setARGB(255, 0, 0, 0);
		}
	}

	@Override
	public void run() {
		// Cleared before painting, so a repaint requested during this pass queues another one.
		repaintPending = false;

		if (AnimatorModule.getInstance().isAnimating()) {
			AnimatorModule.getInstance().tickAnimations();
		}

		Canvas c = null;
		try {
			// lockCanvas returns null when the surface is not available; nothing is then drawn or
			// posted.
			c = holder.lockCanvas(null);
			synchronized (holder) {
				if (c != null) {
					doPaint(c);
				}
			}
		} finally {
			// Unlocking in finally posts the frame and frees the surface even if painting throws.
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}

		// While animations run, each frame schedules the next; the loop ends once animating stops.
		if (AnimatorModule.getInstance().isAnimating()) {
			requestRepaint();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Uses the view's own size rather than the width and height passed in.
		sizeChanged(getWidth(), getHeight());
		requestRepaint();
	}

	protected void sizeChanged(int width, int height) {
		// Pixel size is divided by scaleFactor before posting. At 160 dpi (about 6.299 px/mm), 480
		// by 800 becomes about 76.2 by 127.0.
		PooledDoublePair p = ObjectPools.acquireDoublePair();
		p.set(width / scaleFactor, height / scaleFactor);

		TaskScheduler.getInstance().postEvent(p);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		System.out
				.println("Surface created!");

		sizeChanged(getWidth(), getHeight());
		requestRepaint();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("Surface destroyed");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer-index bits. Pointer-down and pointer-up for extra fingers
		// still differ from DOWN and UP, so they go out as -1.
		int action = event.getAction() & (MotionEvent.ACTION_MASK);
		int t;

		if (action == MotionEvent.ACTION_DOWN) {
			t = 0;
		} else if (action == MotionEvent.ACTION_UP) {
			t = 1;
		} else if (action == MotionEvent.ACTION_MOVE) {
			t = 2;
		} else {
			// other actions are passed on as -1
			t = -1;
		}

		PoolPoint p = ObjectPools.acquirePoint();

		if (p != null) {
			// The type code and the position in millimetres go into the pooled point.
			p.set(t, event.getX() / scaleFactor, event.getY() / scaleFactor);

			MotionEvent inputMotionEvent = (MotionEvent) p.getPayload();

			// A pooled point may still hold the MotionEvent copy from its earlier use; that copy
			// is recycled before a fresh one is stored.
			if (inputMotionEvent != null) {
				inputMotionEvent.recycle();
			}

			// A copy is kept because the framework may recycle the original event after this
			// method returns.
			p.setPayload(MotionEvent.obtain(event));
		} else {
			System.out.println("Pointer event null ??");
		}

		TaskScheduler.getInstance().postEvent(p);

		// Every touch is consumed.
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK;

		// Back while the on-screen keyboard is shown only hides it and is consumed. Any other key,
		// or Back with the keyboard hidden, goes on to normal handling.
		if (back && KeyboardManager.getInstance().isShown()) {
			KeyboardManager.getInstance().hide();
			return true;
		} else {
			return false;
		}
	}

	public void setDPI(double dpi) {
		// Metrics are fetched once and kept in the static field, so later calls reuse the first
		// reading.
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}

		horizontalDpi = displayMetrics.xdpi;

		double xyDpiRatio = displayMetrics.xdpi / displayMetrics.ydpi;

		// Densities other than low, medium and high keep tolerance 0, so any xdpi not exactly
		// equal to densityDpi is replaced below.
		double dpiTolerance = 0;

		if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			dpiTolerance = lowDpiTolerance;
		} else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			dpiTolerance = mediumDpiTolerance;
		} else if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			dpiTolerance = highDpiTolerance;
		}

		// Workaround for buggy devices...
		if (horizontalDpi == 96 || xyDpiRatio > 1.05 || xyDpiRatio < 0.95) {
			// An xdpi of exactly 96, or an x/y ratio off by more than 5% either way, is replaced
			// by densityDpi; for example 145/160 is about 0.906.
			horizontalDpi = displayMetrics.densityDpi;
			System.out.println("Device bug workaround, DPI set to "
					+ horizontalDpi);
		} else if (horizontalDpi < displayMetrics.densityDpi - dpiTolerance
				|| horizontalDpi > displayMetrics.densityDpi
						+ dpiTolerance) {
			System.out.println("LOW/MEDIUM/HIGH Device bug workaround, DPI set from "
					+ horizontalDpi
					+ " to "
					+ displayMetrics.densityDpi);
			// Otherwise xdpi outside densityDpi plus or minus the tolerance is replaced. Medium
			// 160 with tolerance 40 accepts 120 to 200, so 220 becomes 160.
			horizontalDpi = displayMetrics.densityDpi;
		}

		System.out.println("X/Y:  " + xyDpiRatio);
		System.out.println("Display density:  " + horizontalDpi);

		// Pixels per millimetre: 160 dpi / 25.4 is about 6.299.
		scaleFactor = horizontalDpi / 25.4;

		Screen.setScaleFactor(scaleFactor);

		// Re-posts the current size in the new units.
		sizeChanged(getWidth(), getHeight());
	}

	@Override
	public double getScaleFactor() {
		return scaleFactor;
	}

	public boolean hasPointerSupport() {
		return true;
	}

	@Override
	public boolean shouldAlwaysDisplayMenu() {
		// Under the Android 2.0 menu workaround this is always true, because hasPointerSupport is;
		// otherwise the platform setting decides.
		return (AndroidPlatform.needsAndroid2_0MenuWorkaround()) ? hasPointerSupport()
				: Platform.getInstance().isAlwaysDisplayMenu();
	}

	@Override
	public boolean requiresSoftkeyIndicators() {
		return false;
	}

	@Override
	public double getPhysicalWidth() {
		return getWidth() / scaleFactor;
	}

	@Override
	public double getPhysicalHeight() {
		return getHeight() / scaleFactor;
	}

	@Override
	public boolean isLandscape() {
		Display display = ((WindowManager) M2ActiveClient.activeClient
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// A square display counts as portrait, since this test uses > and isPortrait uses <=.
		return (display.getWidth() / scaleFactor) > (display.getHeight() / scaleFactor);
	}

	@Override
	public boolean isPortrait() {
		Display display = ((WindowManager) M2ActiveClient.activeClient
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		return (display.getWidth() / scaleFactor) <= (display.getHeight() / scaleFactor);
	}

	@Override
	public void reset() {
		repaintPending = false;
	}

	public void log(String message) {
	}

	// 0: user setting, 1: portrait, 2: landscape
	@Override
	public void setOrientation(int orientation) {
		// Values other than 0, 1 and 2 leave the requested orientation unchanged.
		if (orientation == 0) {
			M2ActiveClient.activeClient
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if (2 == orientation) {
			M2ActiveClient.activeClient
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (1 == orientation) {
			M2ActiveClient.activeClient
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public int getOrientation() {
		int orientationSetting = -1;
		// Any requested orientation besides landscape and portrait reads as 0, so this is not an
		// exact inverse of setOrientation.
		switch (M2ActiveClient.activeClient.getRequestedOrientation()) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			orientationSetting = 2;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			orientationSetting = 1;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_USER:
			orientationSetting = 0;
			break;
		default:
			orientationSetting = 0;
			break;
		}

		return orientationSetting;
	}



	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Together with onCheckIsTextEditor returning true, this lets the soft keyboard attach to
		// this view, with text going through M2InputConnection.
		return new M2InputConnection();
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
