/*
 * Keeps the app's files between runs: before the client starts it copies start.files into the
 * app's files directory, and in finally it stops the server and replaces the saved copy with the
 * app's current files. In between it idles one second, replays every tap and then every key with
 * half a second of idling after each, and idles out whatever time is left. It writes the PNG only
 * if the program is still running at that point.
 */
package com.jallador.m2active.client;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.hal.AndroidScreen;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the stand-in app server plus M2ActiveClient under Robolectric, run
 * for start.seconds, with optional taps (start.taps=x,y;x,y in pixels) and keys
 * (start.keys=DPAD_DOWN,ENTER,BACK), then a PNG of the screen (start.png). The server also serves the
 * live-timing data file start.ltf. The app's files are kept in start.files from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("start.seconds", 5);
		File modules = new File(System.getProperty("start.modules", "examples"));
		AppServer server = new AppServer(17010, modules, modules);
		server.loadLiveTiming(new File(System.getProperty("start.ltf", "stubs/com/jallador/server/ltf-example.lua")));
		server.start();
		// The app's files (storage) live in start.files between runs, as on a device between starts.
		File saved = new File(System.getProperty("start.files", "target/start-files"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Runs before the client starts so that stored files are present at startup; if the saved
		// directory does not exist, copy does nothing.
		copy(saved, files);
		try {
			M2ActiveClient client = TestProgram.start();
			AndroidScreen screen = (AndroidScreen) Platform.getInstance().getScreen();
			// An empty property splits to {""}; that empty entry is skipped by the trim check in
			// the loops.
			String[] taps = System.getProperty("start.taps", "").split(";");
			String[] keys = System.getProperty("start.keys", "").split(",");
			// The deadline is fixed before the first idle and the input, so those count against
			// start.seconds; if they overrun, the final idle is 0.
			long end = System.currentTimeMillis() + seconds * 1000;
			TestProgram.idle(1000);
			for (String tap : taps) {
				// Once the program has exited, activeClient is null and the remaining input is
				// skipped.
				if (tap.trim().length() == 0 || M2ActiveClient.activeClient == null) continue;
				// Under Robolectric only a paint lays the screen out, so painting first makes the
				// touch land on the current layout.
				TestProgram.paint();
				String[] xy = tap.split(",");
				// Expects "x,y"; a malformed entry fails the run with a parse or index exception.
				float x = Float.parseFloat(xy[0].trim()), y = Float.parseFloat(xy[1].trim());
				long t = SystemClock.uptimeMillis();
				screen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				// The up event comes 50 ms after the down, at the same point, which makes a tap
				// rather than a drag.
				screen.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				System.out.println("[start] tap at " + x + "," + y);
				TestProgram.idle(500);
			}
			for (String key : keys) {
				if (key.trim().length() == 0 || M2ActiveClient.activeClient == null) continue;
				// The name gets the KEYCODE_ prefix, so DPAD_DOWN looks up KEYCODE_DPAD_DOWN.
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim());
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				System.out.println("[start] key " + key.trim());
				TestProgram.idle(500);
			}
			TestProgram.idle(Math.max(0, end - System.currentTimeMillis()));
			// Returns without writing a PNG; the finally block still stops the server and saves
			// the files.
			if (M2ActiveClient.activeClient == null || client.isFinishing()) {
				System.out.println("[start] the program has exited");
				return;
			}
			writePng(new File(System.getProperty("start.png", "target/screen.png")));
		} finally {
			server.stop();
			// Deletes before copying so that files the app removed do not linger in the saved
			// copy.
			delete(saved);
			copy(files, saved);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// Children go first because a directory can only be deleted once it is empty.
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	private static void copy(File from, File to) throws Exception {
		File[] children = from.listFiles();
		// A missing or unreadable source copies nothing and creates no target directory.
		if (children == null) return;
		to.mkdirs();
		for (File child : children) {
			if (child.isDirectory()) copy(child, new File(to, child.getName()));
			else java.nio.file.Files.copy(child.toPath(), new File(to, child.getName()).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void writePng(File file) throws Exception {
		Bitmap bitmap = TestProgram.paint();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[start] screen written to " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
