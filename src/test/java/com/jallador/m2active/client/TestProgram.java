/*
 * Static state lets every test in one JVM share a single running program; start builds it only
 * while M2ActiveClient.activeClient is null. Script work is posted to the TaskScheduler and the
 * caller blocks on a CountDownLatch. While waiting, run pumps the main looper so that work handed
 * to the UI thread can also finish. eval and waitFor are built on run, and paint draws one frame
 * into a bitmap the size of the screen.
 */
package com.jallador.m2active.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.hal.AndroidScreen;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.TaskScheduler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program as Android does (the activity, then its surface) once per test JVM, and runs
 * Lua source on the script thread. Surefire gives every test class its own JVM.
 */
public final class TestProgram {

	/** The started activity's lifecycle (pause, resume, ...). */
	public static ActivityController<M2ActiveClient> controller;

	private TestProgram() {
	}

	public static M2ActiveClient start() {
		if (M2ActiveClient.activeClient == null) {
			// setup takes the activity through its creation and resume steps.
			controller = Robolectric.buildActivity(M2ActiveClient.class).setup();
			AndroidScreen screen = (AndroidScreen) Platform.getInstance().getScreen();
			// The surface callback is invoked directly here, after the activity is set up.
			screen.surfaceCreated(screen.getHolder());
			idle(300);
		}
		return M2ActiveClient.activeClient;
	}

	/** Lets the script and UI threads work for the given time. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so the looper is pumped at least once even for 0 ms.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early without an error.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Paints one frame into a bitmap on the script thread, as AndroidScreen.run does on a device
	 * (under Robolectric the surface gives no canvas, so only this lays out and draws).
	 */
	public static Bitmap paint() {
		final AndroidScreen screen = (AndroidScreen) Platform.getInstance().getScreen();
		// Clamped to 1 because createBitmap rejects a zero width or height, which the screen
		// reports before it has a size.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				try {
					screen.doPaint(new Canvas(bitmap));
				} finally {
					done.countDown();
				}
			}
		});
		try {
			// The result of await is ignored, so after 10 s the bitmap is returned even if
			// painting has not finished.
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return bitmap;
	}

	/** Runs a chunk on the script thread; returns {TRUE, results...} or {FALSE, message...}. */
	public static Object[] run(final String lua) {
		// A one-element holder, because the anonymous Runnable can only capture final variables.
		final Object[][] out = new Object[1][];
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				try {
					out[0] = BaseOperation.vm.b(a.a.a.a.e.a(new ByteArrayInputStream(lua.getBytes("UTF-8")),
							BaseOperation.vm.c()), null);
				} catch (Exception ex) {
					// Any Exception from loading or running the chunk becomes {FALSE, text}, the
					// same shape as a script error.
					out[0] = new Object[] { Boolean.FALSE, ex.toString() };
				}
				// Outside the try, so an Error (not an Exception) skips it; the caller then times
				// out after 10 s and gets null.
				done.countDown();
			}
		});
		long end = System.currentTimeMillis() + 10000;
		try {
			// Pumps the main looper while waiting and gives up after 10 s, leaving out[0] null.
			while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return out[0];
	}

	/** Runs a chunk that returns one value, and gives that value; fails on a script error. */
	public static Object eval(String lua) {
		Object[] r = run(lua);
		if (r == null || !Boolean.TRUE.equals(r[0])) {
			// A null result, meaning run timed out, is reported as "timeout"; otherwise the
			// message shows every returned value.
			throw new AssertionError("script failed: " + (r == null ? "timeout" : java.util.Arrays.toString(r)));
		}
		// Only the first returned value is kept; a chunk that returns nothing gives null.
		return r.length > 1 ? r[1] : null;
	}

	/** Waits until the chunk's result is true, for up to the given time; gives the last result. */
	public static boolean waitFor(String lua, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// eval throws on a script error, so a failing chunk ends waitFor at once instead of
			// being retried.
			if (Boolean.TRUE.equals(eval(lua))) {
				return true;
			}
			idle(50);
		}
		return false;
	}
}
