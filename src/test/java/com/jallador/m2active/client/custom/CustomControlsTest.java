/*
 * Tests script-loaded custom controls by evaluating script through TestProgram and then either
 * painting the returned View2 into a 300x200 bitmap or sending it touch points, always on the
 * TaskScheduler thread. start() restarts the program and sets a default font, so row heights in
 * the tap tests come from getFontHeight(). Drawing tests count the pixels dominated by one colour
 * channel, once before data is fed and once after. Tap tests paint first so the chart's layout
 * fields exist, then read the private fields topIndex, lapStep and lapColumnWidth through
 * ReflectionHelpers. Script globals such as c, g and w persist across eval calls within a test, so
 * later calls can refer to them.
 */
package com.jallador.m2active.client.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.hal.AndroidGraphics;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.controls.View2;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The custom controls, loaded through import() and fed from a script. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomControlsTest {

	/** The view size in screen units that fills the 300x200 pixel bitmap. */
	static double W, H;

	@Before
	public void start() {
		TestProgram.start();
		TestProgram.eval("FontManager.setDefaultFont('Sans', 'Sans', 1.0, false) return true");
		// W and H are recomputed for every test from the live scale factor. With a factor of 2, W
		// is 150 and H is 100, so a view of that size exactly covers the bitmap.
		W = 300 / Platform.getInstance().getScreen().getScaleFactor();
		H = 200 / Platform.getInstance().getScreen().getScaleFactor();
	}

	/** Paints the view on the script thread into a bitmap; counts pixels where one channel (shift 0 blue, 8 green) dominates. */
	static int paintAndCount(final View2 view, int shift) throws Exception {
		// A fresh bitmap on every call keeps the counts of separate paints independent.
		final Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		final CountDownLatch done = new CountDownLatch(1);
		// The paint is posted to the scheduler thread rather than run on the test thread.
		// countDown sits in finally, so a paint that throws still releases the latch instead of
		// leaving the wait to time out.
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				try {
					view.paint(new AndroidGraphics(new Canvas(bitmap)));
				} finally {
					done.countDown();
				}
			}
		});
		// The test fails if the scheduler has not run the paint within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// In ARGB_8888 a shift of 0 reads blue, 8 reads green and 16 reads red.
				int p = bitmap.getPixel(x, y), c = (p >> shift) & 0xFF, others = 0;
				// s takes only the values 0, 8 and 16, so alpha is ignored. The chosen channel
				// contributes 0, which makes others the stronger of the two remaining colour
				// channels.
				for (int s = 0; s < 24; s += 8) others = Math.max(others, s == shift ? 0 : (p >> s) & 0xFF);
				// For the blue 0x0020FF, c is 255 and others is 0x20 (32), which is below 127, so
				// the pixel counts. White 0xFFFFFF has others at 255 and never counts, and neither
				// does a dark pixel with c of 80 or less.
				if (c > 80 && others < c / 2) count++;
			}
		return count;
	}

	@Test
	public void importKnowsOnlyCustomClasses() {
		// import answers false for an unknown name instead of raising an error, so the eval
		// returns normally.
		assertEquals(Boolean.TRUE, TestProgram.eval("return import('LapChart')"));
		assertEquals(Boolean.FALSE, TestProgram.eval("return import('NoSuchControl')"));
	}

	@Test
	public void lapChartDrawsDriverPositions() throws Exception {
		View2 chart = (View2) TestProgram.eval("import('LapChart') c = LapChart.new() c.width = " + W + " c.height = " + H + " return c");
		int before = paintAndCount(chart, 0);
		// Over laps 0 to 4, driver 7 takes positions 2,1,2,1,2 and driver 8 takes 1,2,1,2,1. Only
		// driver 7's colour is blue-dominant, so the added blue pixels come from its line, and at
		// least 21 more are required than the empty chart had.
		TestProgram.eval("c:setMaximumLaps(5) for lap = 0, 4 do c:setDriverPosition(7, 'HAM', 0x0020FF, 2 - lap % 2, lap) "
				+ "c:setDriverPosition(8, 'VER', 0xFFFFFF, lap % 2 + 1, lap) end return true");
		assertTrue(paintAndCount(chart, 0) > before + 20);
	}

	@Test
	public void lapChartTapSelectsTheRowDrawnThere() throws Exception {
		// At lap 0 driver id holds position id+1, and at lap 1 it holds 3-id. The order therefore
		// reverses from 0,1,2 to 2,1,0, which lets a tap's lap be told apart by the driver it
		// selects.
		final View2 chart = (View2) TestProgram.eval("import('LapChart') c = LapChart.new() c.width = " + W + " c.height = " + H + " "
				+ "c:setMaximumLaps(5) for id = 0, 2 do c:setDriverPosition(id, 'D' .. id, 0xFFFFFF, id + 1, 0) "
				+ "c:setDriverPosition(id, 'D' .. id, 0xFFFFFF, 3 - id, 1) end return c");
		// Only the paint's side effect is needed here, since it lays out lapStep and
		// lapColumnWidth before they are read; the returned count is ignored.
		paintAndCount(chart, 0);
		double line = FontManager.getInstance().getDefaultFont().getFontHeight();
		// Rows start below a header of 1.5 lines; each tap is in the upper half of the third row.
		click(chart, 1, 3.75 * line);
		// A tap in the name column at x = 1 uses the lap-0 order, where the third row is driver 2.
		assertEquals(2, (int) ReflectionHelpers.getField(chart, "topIndex"));
		// In the lap area, the driver at that position in the tapped lap: lap 1 has driver 0 third.
		double lapStep = ReflectionHelpers.getField(chart, "lapStep"), lapColumn = ReflectionHelpers.getField(chart, "lapColumnWidth");
		// This tap has the same y as the first but expects driver 0 instead of 2, so a pass shows
		// that the x offset changes which lap's order is read.
		click(chart, lapColumn + 1.5 * lapStep, 3.75 * line);
		assertEquals(0, (int) ReflectionHelpers.getField(chart, "topIndex"));
	}

	/**
	 * Dispatches two pooled points with index 0 and then 1 at the same coordinates on the
	 * scheduler thread; the tests treat this pair as one tap. The latch lets the caller read
	 * fields only after both points have been handled.
	 */
	static void click(final View2 view, final double x, final double y) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				for (int index = 0; index < 2; index++) {
					PoolPoint p = ObjectPools.acquirePoint();
					p.set(index, x, y);
					view.dispatchEvent(p);
				}
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void weatherGraphDrawsValues() throws Exception {
		View2 graph = (View2) TestProgram.eval("import('WeatherGraph') g = WeatherGraph.new() g.width = " + W + " g.height = " + H + " "
				+ "g.color = 0x20FF20 return g");
		int before = paintAndCount(graph, 8);
		// The values come at times 0, 300 and 600 with levels 20, 25 and 22. With g.color
		// 0x20FF20, green is 255 and the other channels are 32, so shift 8 counts the plotted
		// line.
		TestProgram.eval("g:addValue(0, 20) g:addValue(300, 25) g:addValue(600, 22) return true");
		assertTrue(paintAndCount(graph, 8) > before + 20);
	}

	@Test
	public void windDirectionTurnsTheShortWay() {
		// angle starts at 0.1 and the target is 350 degrees. Going the short way ends at -10
		// degrees in radians, about -0.1745, instead of +350.
		TestProgram.eval("import('WindDirectionView') w = WindDirectionView.new() w.angle = 0.1 w:setAngle(350) return true");
		// Two idle seconds let the turn finish before angle is read.
		TestProgram.idle(2000);
		assertEquals(-10 * Math.PI / 180, ((Double) TestProgram.eval("return w.angle")).doubleValue(), 1e-6);
	}

	@Test
	public void lapChartDrawsWhileTheLapZeroOrderHasGaps() throws Exception {
		// Two drivers, the second placed third at lap 0: the first row stays empty, the third falls outside.
		View2 chart = (View2) TestProgram.eval("import('LapChart') c = LapChart.new() c.width = " + W + " c.height = " + H + " return c");
		int before = paintAndCount(chart, 0);
		// Driver 8 appears only at lap 0, and only in position 3. A pass needs the paint to
		// complete and driver 7's blue pixels to still appear.
		TestProgram.eval("c:setMaximumLaps(5) for lap = 0, 4 do c:setDriverPosition(7, 'HAM', 0x0020FF, 2 - lap % 2, lap) end "
				+ "c:setDriverPosition(8, 'VER', 0xFFFFFF, 3, 0) return true");
		assertTrue(paintAndCount(chart, 0) > before + 20);
	}

	@Test
	public void lapChartTapRepaintsWhenAllRowsFit() throws Exception {
		final View2 chart = (View2) TestProgram.eval("import('LapChart') c = LapChart.new() c.width = " + W + " c.height = " + H + " "
				+ "c:setMaximumLaps(5) for id = 0, 2 do c:setDriverPosition(id, 'D' .. id, 0xFFFFFF, id + 1, 0) end return c");
		paintAndCount(chart, 0);
		// attach is needed so that a tap's repaint request reaches the screen's repaintPending
		// flag.
		chart.attach();
		final Object screen = Platform.getInstance().getScreen();
		// 2.75 lines is the 1.5-line header plus 1.25 lines, the upper half of the second row.
		// With three rows that all fit, the tap selects driver 1, which is second at lap 0.
		final double y = 2.75 * FontManager.getInstance().getDefaultFont().getFontHeight();
		final boolean[] requested = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				// The flag is cleared on the scheduler thread just before dispatch, so the value
				// read afterwards reflects only this tap and not the earlier paint or attach.
				ReflectionHelpers.setField(screen, "repaintPending", false);
				for (int index = 0; index < 2; index++) {
					PoolPoint p = ObjectPools.acquirePoint();
					p.set(index, 1, y);
					chart.dispatchEvent(p);
				}
				// Read inside the same runnable, before the scheduler can run anything that would
				// clear the flag.
				requested[0] = ReflectionHelpers.getField(screen, "repaintPending");
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(1, (int) ReflectionHelpers.getField(chart, "topIndex"));
		assertTrue(requested[0]);
	}

	@Test
	public void weatherGraphSessionRunsFromItsFirstValue() throws Exception {
		// Past three hours the period is the session: the same values timed from 0 and from 20000 draw alike.
		String graph = "import('WeatherGraph') g = WeatherGraph.new() g.width = " + W + " g.height = " + H + " g.color = 0x20FF20 g.currentTime = ";
		// Both graphs span 600 from their first to their last value but have different currentTime
		// values. Equal green counts show that the x range starts at the first value and not at a
		// fixed offset back from currentTime.
		int fromZero = paintAndCount((View2) TestProgram.eval(graph + "20000 g:addValue(0, 20) g:addValue(300, 25) g:addValue(600, 22) return g"), 8);
		assertEquals(fromZero, paintAndCount((View2) TestProgram.eval(graph
				+ "20600 g:addValue(20000, 20) g:addValue(20300, 25) g:addValue(20600, 22) return g"), 8));
		// A single value draws its level out to the current time.
		View2 single = (View2) TestProgram.eval(graph + "20000 g.min = 0 g.max = 40 return g");
		// Fixing min at 0 and max at 40 gives a single value a range to be scaled against.
		int before = paintAndCount(single, 8);
		// The one value lies 1000 before currentTime, so its level has to be drawn out across that
		// gap.
		TestProgram.eval("g:addValue(19000, 20) return true");
		assertTrue(paintAndCount(single, 8) > before + 20);
	}
}
