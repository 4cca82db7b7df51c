/*
 * Two tests against the shared running program. The first writes a compiled Lua chunk to the app's
 * modules/main before starting, waits until the script global main exists, paints one frame on the
 * script thread and checks pixels down the centre column. The second adds a lifecycle listener and
 * checks that pausing and resuming the activity call stop and then start.
 */
package com.jallador.m2active.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.hal.AndroidScreen;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The start path: configuration, VM, bootstrap, the first module's screen laid out and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class M2ActiveClientTest {

	@Test
	public void startRunsBootstrapAndDrawsFirstScreen() throws Exception {
		// A first module, cached in storage as a server-loaded module would be: a blue screen with
		// a white child view in its top half.
		String main = "main = {}\n"
				+ "local root = View.rootView()\n root.backColor = 0x3f51b5\n root.backColorOpacity = 255\n root.layoutManager = LayoutManagers.verticalBoxLayout\n"
				+ "local v = View.new()\n v.backColor = 0xffffff\n v.backColorOpacity = 255\n v.preferredHeight = 5\n root:addSubView(v)\n";
		// Written before TestProgram.start so the bootstrap finds it; if the program is already
		// running in this JVM, the file is never loaded.
		File module = new File(RuntimeEnvironment.getApplication().getFilesDir(), "modules/main");
		module.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(module);
		// Stores LuaJ bytecode, with debug information kept because the strip flag is false.
		DumpState.dump(LuaC.compile(new ByteArrayInputStream(main.getBytes("UTF-8")), "main"), out, false);
		out.close();

		M2ActiveClient client = TestProgram.start();
		final AndroidScreen screen = (AndroidScreen) Platform.getInstance().getScreen();
		// The script screen is the first child of the activity's root layout.
		assertSame(screen, client.rootLayout.getChildAt(0));
		assertTrue("bootstrap loaded main", TestProgram.waitFor("return main ~= nil", 10000));
		TestProgram.idle(300);

		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				screen.doPaint(new Canvas(bitmap));
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Two rows up from the bottom is below the 5 mm child, so the pixel shows the root colour,
		// fully opaque because backColorOpacity is 255.
		assertEquals("root view fills the screen", 0xff3f51b5, bitmap.getPixel(w / 2, h - 2));
		int white = 0;
		// Counts white pixels in the centre column: more than 0 shows the child was drawn, and
		// fewer than half the height shows it kept its preferred height rather than filling the
		// root.
		for (int y = 0; y < h; y++) {
			if (bitmap.getPixel(w / 2, y) == 0xffffffff) white++;
		}
		assertTrue("child view laid out at its preferred height", white > 0 && white < h / 2);
	}

	@Test
	public void lifecycleListenersStopOnPauseAndStartOnResume() {
		M2ActiveClient client = TestProgram.start();
		final StringBuilder log = new StringBuilder();
		Listener listener = new Listener() {
			public void start() { log.append("start "); }
			public void stop() { log.append("stop "); }
		};
		client.addLifecycleListener(listener);
		TestProgram.controller.pause();
		TestProgram.controller.resume();
		client.removeLifecycleListener(listener);
		// Exactly "stop start ", which shows the pause called stop and the resume called start,
		// once each and in that order.
		assertEquals("stop start ", log.toString());
	}
}
