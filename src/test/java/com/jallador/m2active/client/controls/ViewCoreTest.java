/*
 * Tests the View2 core the way the program drives it: layout managers, the screen stack and
 * popups, scroll and table views, focus keys, animation and tab switching. Scripts run through
 * lua, which wraps TestProgram.eval, and Java-side changes to views go through onScript, which
 * posts them to the TaskScheduler so they run on the script thread. Touches and keys are injected
 * into AndroidScreen's handlers, with layout coordinates multiplied by the screen's scale factor.
 * @Before empties the root view and gives it a vertical box layout, so every test starts from an
 * empty root.
 */
package com.jallador.m2active.client.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.hal.AndroidScreen;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.TaskScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The view core driven as the program does: scripts on the script thread, input through AndroidScreen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewCoreTest {

	static AndroidScreen screen;

	@Before
	public void start() {
		TestProgram.start();
		screen = (AndroidScreen) Platform.getInstance().getScreen();
		// Clears views left by earlier tests and fixes the root's layout, which the tests'
		// expected positions rely on.
		lua("local root = View.rootView() root:removeAllSubViews() root.layoutManager = LayoutManagers.verticalBoxLayout");
	}

	static Object lua(String s) {
		return TestProgram.eval(s);
	}

	static double num(String expr) {
		// Script numbers arrive as Double, so an expression that is not a number fails with
		// ClassCastException.
		return ((Double) lua("return " + expr)).doubleValue();
	}

	static double px(double d) {
		// Layouts round sizes to pixels, so expected values go through the same rounding; raw
		// numbers would miss at a non-integer scale.
		return Screen.roundToPixel(d);
	}

	static void onScript(final Runnable r) throws InterruptedException {
		// The latch is counted down in finally, so a throwing runnable still releases the wait;
		// the await fails the test after 10 s, and exceptions from r do not reach the test thread.
		final CountDownLatch done = new CountDownLatch(1);
		TaskScheduler.getInstance().postRunnable(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void touch(int action, double x, double y) {
		// Layout units times the scale factor give pixels: at a scale of 2, (5, 5) is sent as (10,
		// 10).
		double s = screen.getScaleFactor();
		long t = SystemClock.uptimeMillis();
		screen.onTouchEvent(MotionEvent.obtain(t, t, action, (float) (x * s), (float) (y * s), 0));
		TestProgram.idle(40);
	}

	static void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// The longer idle after the up lets tap handlers and any script callbacks finish.
		TestProgram.idle(300);
	}

	static void key(int code) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		TestProgram.idle(200);
	}

	/** A view that counts the touches that reach it. */
	static class Probe extends View2 {
		int touches;

		public void handleInput(PoolItem e) {
			// Only items of pointer index 0 are counted, so one tap adds exactly one.
			if (e instanceof PoolPoint && ((PoolPoint) e).getIndex() == 0) {
				touches++;
				e.markInUse();
			}
			super.handleInput(e);
		}
	}

	@Test
	public void layoutsPlaceVisibleChildrenWithMarginsAndHints() {
		lua("local root = View.rootView()\n"
				+ "box = View.new() box.preferredHeight = 40 box.layoutManager = LayoutManagers.verticalBoxLayout\n"
				+ "root:addSubView(box)\n"
				+ "a = View.new() a.preferredHeight = 10 a.preferredWidth = 20 a.marginBottom = 3\n"
				+ "gone = View.new() gone.preferredHeight = 50 gone.visible = View.VIEW_HIDDEN\n"
				+ "b = View.new() b.preferredHeight = 5 b.marginTop = 2\n"
				+ "box:addSubView(a) box:addSubView(gone) box:addSubView(b)\n"
				+ "border = View.new() border.preferredHeight = 30 border.layoutManager = LayoutManagers.borderLayout\n"
				+ "root:addSubView(border)\n"
				+ "n = View.new() n.preferredHeight = 6 border:addSubView(n, LayoutManagers.NORTH)\n"
				+ "s = View.new() s.preferredHeight = 4 border:addSubView(s, LayoutManagers.SOUTH)\n"
				+ "w = View.new() w.preferredWidth = 8 border:addSubView(w, LayoutManagers.WEST)\n"
				+ "c = View.new() border:addSubView(c, LayoutManagers.CENTER)\n"
				+ "root:layout()");
		double width = num("box.width");
		assertEquals(num("View.rootView().width"), width, 1e-9);
		// Vertical box: the hidden view takes no space; the larger of the touching margins separates a and b.
		assertEquals(0, num("a.y"), 1e-9);
		// a sits at 0 with height 10; the touching margins are 3 below a and 2 above b, the larger
		// 3 wins, and the hidden 50-high view adds nothing, so b.y = 10 + 3.
		assertEquals(px(10) + px(3), num("b.y"), 1e-9);
		// a is 20 wide in a box of the full width W and is centred: (W − 20) / 2.
		assertEquals((width - px(20)) / 2, num("a.x"), 1e-9);
		assertEquals(px(5), num("b.height"), 1e-9);
		// Border layout: north on top, south at the bottom, west at the left, centre takes the rest.
		assertEquals(px(40), num("border.y"), 1e-9);
		assertEquals(px(6), num("n.height"), 1e-9);
		// South sits at the bottom of the 30-high border view: 30 − 4 = 26.
		assertEquals(px(30) - px(4), num("s.y"), 1e-9);
		// West starts below north's 6.
		assertEquals(px(6), num("w.y"), 1e-9);
		assertEquals(px(8), num("c.x"), 1e-9);
		assertEquals(px(6), num("c.y"), 1e-9);
		// The centre takes what is left: x from 8, width W − 8, y from 6 to 26, so height 20.
		assertEquals(width - px(8), num("c.width"), 1e-9);
		assertEquals(px(30) - px(4) - px(6), num("c.height"), 1e-9);
		// A script layout asks the view's layoutSubViews.
		lua("sl = View.new() sl.layoutManager = LayoutManagers.scriptLayout sl.preferredHeight = 5\n"
				+ "function sl:layoutSubViews() self.called = (self.called or 0) + 1 end\n"
				+ "View.rootView():addSubView(sl) View.rootView():layout()");
		// At least once, since layoutSubViews may run more than once.
		assertTrue(num("sl.called") >= 1);
	}

	@Test
	public void flowLayoutWithBottomMarginSettles() throws Exception {
		final View2 box = (View2) lua("local box = View.new() box.layoutManager = LayoutManagers.limitedVerticalBoxLayout\n"
				+ "box.resizeToContent = true\n"
				+ "local v = View.new() v.preferredHeight = 5 v.marginBottom = 2 box:addSubView(v)\n"
				+ "View.rootView():addSubView(box) View.rootView():layout() return box");
		// A second layout on the script thread must leave the box clean, and its preferred height
		// must be 5 + 2, so the bottom margin counts and the height stops changing.
		onScript(new Runnable() {
			public void run() {
				box.layout();
			}
		});
		assertFalse(box.isLayoutDirty());
		assertEquals(px(5) + px(2), box.preferredHeight, 1e-9);
	}

	@Test
	public void screensStackPopupsAndResize() throws Exception {
		final Probe top = new Probe();
		final Probe popup = new Probe();
		final View2[] popped = new View2[1];
		onScript(new Runnable() {
			public void run() {
				// Screens must be pushed on the script thread; the pushed view is sized to the
				// screen's physical width.
				Screen.pushScreen(top);
			}
		});
		assertSame(top, Screen.peekScreen());
		assertEquals(screen.getPhysicalWidth(), top.width, 1e-9);
		// (5, 5) in layout units lands on top, the only screen.
		tap(5, 5);
		assertEquals(1, top.touches);
		// The popup layer gets the touch before the top screen.
		onScript(new Runnable() {
			public void run() {
				// The popup covers 0..20 in both axes, so it contains the next tap point.
				popup.x = 0; popup.y = 0; popup.width = 20; popup.height = 20;
				Screen.getPopupScreen().addSubView(popup);
			}
		});
		tap(5, 5);
		assertEquals(1, popup.touches);
		assertEquals(1, top.touches);
		onScript(new Runnable() {
			public void run() {
				popup.removeFromSuperView();
				// popScreen returns the screen it removes, and the stack is then empty.
				popped[0] = Screen.popScreen();
			}
		});
		assertSame(top, popped[0]);
		assertNull(Screen.peekScreen());
		// A resize reaches the script handler with the size in layout units.
		lua("sized = nil Screen.screenSizeChanged = function(w, h) sized = { w, h } end");
		// The same size is reported again, yet the script handler is called, with the width in
		// layout units equal to getPhysicalWidth.
		screen.surfaceChanged(screen.getHolder(), 0, screen.getWidth(), screen.getHeight());
		assertTrue(TestProgram.waitFor("return sized ~= nil", 3000));
		assertEquals(screen.getPhysicalWidth(), num("sized[1]"), 1e-6);
	}

	@Test
	public void renderStopsRelayingOutAPopupThatStaysDirty() throws Exception {
		// layoutSubViews marks the view dirty again each time, so its layout never settles.
		final View2 v = (View2) lua("local v = View.new() v.layoutManager = LayoutManagers.scriptLayout passes = 0\n"
				+ "function v:layoutSubViews() passes = passes + 1 self:needsLayout() end return v");
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		final Object[] passes = new Object[1];
		onScript(new Runnable() {
			public void run() {
				Screen.getPopupScreen().addSubView(v);
				// The counter is reset on the script thread right before the paint, so only this
				// paint's passes are counted.
				BaseOperation.vm.c().rawset("passes", new Double(0));
				screen.doPaint(new Canvas(bitmap));
				passes[0] = BaseOperation.vm.c().rawget("passes");
				v.removeFromSuperView();
			}
		});
		// One doPaint runs the layout exactly five times and then stops, even though the view
		// stays dirty.
		assertEquals(5, ((Double) passes[0]).doubleValue(), 0);
	}

	@Test
	public void scrollViewDragsBouncesAndScrollsToBottom() {
		lua("sv = ScrollView.new() sv.preferredHeight = 40\n"
				+ "content = View.new() content.preferredHeight = 100 sv:addSubView(content)\n"
				+ "View.rootView():addSubView(sv) View.rootView():layout()");
		// min = 40 − 100 = −60, the lowest value content.y may take.
		double min = num("sv.height - content.height");
		assertTrue(min < 0);
		double x = num("sv.width") / 2;
		// Drag upwards: the content follows; after release it stays inside the bounds.
		touch(MotionEvent.ACTION_DOWN, x, 30);
		for (int y = 26; y >= 10; y -= 4) {
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		assertTrue(num("content.y") < -5);
		// The bar is sampled 0.65 units in from the scroll view's right edge at y 14, converted to
		// pixels by dividing by inverseScale.
		int barX = (int) ((num("sv.x + sv.width") - 0.65) / Screen.inverseScale), barY = (int) (14 / Screen.inverseScale);
		int dragging = TestProgram.paint().getPixel(barX, barY);
		touch(MotionEvent.ACTION_UP, x, 10);
		// 2.5 s lets the release motion settle and the bar disappear.
		TestProgram.idle(2500);
		assertTrue("scroll bar shown only while dragging", dragging != TestProgram.paint().getPixel(barX, barY));
		double y = num("content.y");
		// After settling, content.y lies in [min − one pixel, 0).
		assertTrue("content.y " + y, y < 0 && y >= min - Screen.inverseScale);
		// Drag down past the top: the content bounces back to 0.
		lua("sv:scrollToTop()");
		// Pulling down from the top drags the content past 0.
		touch(MotionEvent.ACTION_DOWN, x, 5);
		for (int yy = 8; yy <= 20; yy += 4) {
			touch(MotionEvent.ACTION_MOVE, x, yy);
		}
		assertTrue(num("content.y") > 0);
		touch(MotionEvent.ACTION_UP, x, 20);
		assertTrue(TestProgram.waitFor("return content.y == 0", 2000));
		lua("sv:scrollToBottom()");
		// scrollToBottom puts content.y at min within one pixel.
		assertEquals(min, num("content.y"), Screen.inverseScale);
	}

	@Test
	public void tableViewAttachesVisibleRowsAndSelectsTappedRow() {
		lua("selected = nil made = 0\n"
				+ "tv = TableView.new() tv.preferredHeight = 40\n"
				+ "tv.dataSource = {\n"
				+ "  getNumberOfSections = function(self) return 1 end,\n"
				+ "  getNumberOfRows = function(self, s) return 50 end,\n"
				+ "  heightForRow = function(self, r, s) return 10 end,\n"
				+ "  getViewForRow = function(self, r, s)\n"
				+ "    local v = tv:dequeueTableRow('cell')\n"
				+ "    if v == nil then v = View.new() v.reuseIdentifier = 'cell' made = made + 1 end\n"
				+ "    v.row = r return v end,\n"
				+ "  didSelectRow = function(self, r, s) selected = r .. ',' .. s end }\n"
				+ "View.rootView():addSubView(tv) tv:reloadTable(true) View.rootView():layout()");
		TestProgram.idle(300);
		// 50 rows of 10 in a 40-high view: fewer than 20 cells made shows that only rows near the
		// visible area get views.
		assertTrue(num("made") > 0 && num("made") < 20);
		// y 15 lies in the second 10-high row, and didSelectRow reports "2,1", so rows and
		// sections are counted from 1.
		tap(num("tv.width") / 2, 15);
		assertTrue(TestProgram.waitFor("return selected ~= nil", 2000));
		assertEquals("2,1", lua("return selected"));
	}

	@Test
	public void keysMoveFocusUnlessTheNavigationHandlerTakesThem() {
		lua("local root = View.rootView() views = {}\n"
				+ "for i = 1, 3 do local v = View.new() v.preferredHeight = 8 v.focusable = true root:addSubView(v) views[i] = v end\n"
				+ "root:layout()");
		// The first down focuses views[1] and the second moves focus to views[2].
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		View2 second = (View2) lua("return views[2]");
		assertTrue(second.focused);
		// Returning true takes the key; a down key reaches the handler as bits 2, as asserted, and
		// focus stays put.
		lua("handled = 0 View.rootView().navigationHandler = { handleNavigation = function(self, bits) handled = bits return true end }");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, num("handled"), 0);
		assertTrue(second.focused);
		lua("View.rootView().navigationHandler = nil");
	}

	@Test
	public void opacityAnimates() {
		lua("o = View.new() View.rootView():addSubView(o)\n"
				+ "Animator.startAnimations(100) o.backColorOpacity = 200 o.focusedBackColorOpacity = 100 Animator.commitAnimations()");
		assertTrue(TestProgram.waitFor("return o.backColorOpacity == 200 and o.focusedBackColorOpacity == 100", 2000));
	}

	@Test
	public void tabControllerSwitchesTabsAndLabels() throws Exception {
		lua("FontManager.setDefaultFont('Sans', 'Sans', 1.0, false)\n"
				+ "tab = TabControllerView.new() va = View.new() vb = View.new()\n"
				+ "tab:addTabItem('A', nil, va) tab:addTabItem('B', nil, vb)\n"
				+ "tab.openMenuLabel = 'Tabs' tab.exitAppLabel = 'Quit'\n"
				+ "View.rootView():addSubView(tab) View.rootView():layout()");
		// exitAppLabel is copied into Screen.exitLabel.
		assertEquals("Quit", Screen.exitLabel);
		// The first tab's view is attached to the tab as soon as the tab is laid out.
		assertSame(lua("return tab"), ((View2) lua("return va")).parentView);
		// The menu key opens the tab popup; a tap on tab B shows B and closes the menu.
		key(KeyEvent.KEYCODE_MENU);
		TestProgram.idle(500);
		View2 menu = Screen.peekScreen();
		assertTrue(menu != null);
		assertEquals("Close Menu", Screen.menuLabel);
		TabControllerView tab = (TabControllerView) lua("return tab");
		// Tab B is reached by child index: child 0 of menuView, its child 1 as the bar, then the
		// bar's child 1; any change to the menu's structure breaks this path.
		View2 bar = (View2) ((View2) tab.menuView.children.elementAt(0)).children.elementAt(1);
		View2 b = (View2) bar.children.elementAt(1);
		double bx = b.width / 2, by = b.height / 2;
		// B's offsets are summed up the parent chain to get the absolute layout coordinates of its
		// centre.
		for (View2 v = b; v != null; v = v.parentView) {
			bx += v.x;
			by += v.y;
		}
		tap(bx, by);
		TestProgram.idle(800);
		// Choosing B attaches vb, detaches va and restores the menu label to openMenuLabel.
		assertSame(tab, ((View2) lua("return vb")).parentView);
		assertNull(((View2) lua("return va")).parentView);
		assertEquals("Tabs", Screen.menuLabel);
	}

	@Test
	public void remainingLayoutsPlaceChildren() {
		lua("function box(lm) local b = View.new() b.width = 100 b.height = 60 b.layoutManager = lm return b end\n"
				+ "function kid(b, w, h, hint) local v = View.new() v.preferredWidth = w v.preferredHeight = h\n"
				+ "  if hint then b:addSubView(v, hint) else b:addSubView(v) end return v end\n"
				+ "function at(v) return v.x .. ' ' .. v.y .. ' ' .. v.width .. ' ' .. v.height end\n"
				// distributed: leftover width shared by the visible children, larger touching margin wins
				+ "local b = box(LayoutManagers.horizontalDistributedBoxLayout)\n"
				+ "d1 = kid(b, 20, 10) d1.marginRight = 4 dh = kid(b, 50, 10) dh.visible = View.VIEW_HIDDEN\n"
				+ "d2 = kid(b, 30, 10) d2.marginLeft = 6 b:layout()\n"
				// flow: stacked and centred, clipped at the bottom, the rest not laid out
				+ "b = box(LayoutManagers.limitedVerticalBoxLayout)\n"
				+ "f1 = kid(b, 20, 30) f2 = kid(b, -1, 40) f2.marginTop = 5 f3 = kid(b, 20, 5) b:layout()\n"
				+ "b = box(LayoutManagers.centerLayout) c1 = kid(b, 20, 10) c2 = kid(b, -1, 10) c2.marginLeft = 5 c2.marginRight = 5 b:layout()\n"
				+ "b = box(LayoutManagers.absoluteLayout) a1 = kid(b, 1, 1) a1.x = 7 a1.y = 9 a1.width = 11 a1.height = 13 b:layout()\n"
				// edge: every hinted view sits just outside its edge
				+ "b = box(LayoutManagers.edgeLayout) e1 = kid(b, -1, 10, LayoutManagers.NORTH) e2 = kid(b, -1, 8, LayoutManagers.SOUTH)\n"
				+ "e3 = kid(b, 12, -1, LayoutManagers.WEST) e4 = kid(b, 12, -1, LayoutManagers.EAST) b:layout()\n"
				// keyboard: one strip per hint, the widest strip fills the width
				+ "b = box(LayoutManagers.keyboardLayout) k1 = kid(b, 10, 1) k2 = kid(b, 10, 1) k3 = kid(b, 40, 1, 1) b:layout()\n"
				// grid: hidden views take no cell; margins inset the cell
				+ "b = box(LayoutManagers.gridLayout(2, 2)) g1 = kid(b, 1, 1) gh = kid(b, 1, 1) gh.visible = View.VIEW_HIDDEN\n"
				+ "g2 = kid(b, 1, 1) g2.marginLeft = 2 g3 = kid(b, 1, 1) g4 = kid(b, 1, 1) b:layout()");
		// Distributed: 100 − 20 − 30 − 6 (the larger margin) = 44 is shared, 22 each, so d1 is 42
		// wide and d2 starts at 42 + 6 = 48 and is 52 wide, both centred at y 25. Flow: f2 starts
		// at 30 + 5 and is clipped to 25, and f3 gets nothing. Keyboard: the widest strip, k3's
		// 40, is scaled to 100 (× 2.5), so k1 and k2 are 25 wide in a 50-wide strip centred at 25.
		// Grid: 50×30 cells, with g2 inset by its 2-unit left margin.
		String[][] expected = { { "d1", "0,25,42,10" }, { "d2", "48,25,52,10" }, { "dh", "0,0,0,0" },
				{ "f1", "40,0,20,30" }, { "f2", "0,35,100,25" }, { "f3", "0,0,0,0" },
				{ "c1", "40,25,20,10" }, { "c2", "5,25,90,10" }, { "a1", "7,9,11,13" },
				{ "e1", "0,-10,100,10" }, { "e2", "0,60,100,8" }, { "e3", "-12,0,12,60" }, { "e4", "100,0,12,60" },
				{ "k1", "25,0,25,30" }, { "k2", "50,0,25,30" }, { "k3", "0,30,100,30" },
				{ "g1", "0,0,50,30" }, { "g2", "52,0,48,30" }, { "g3", "0,30,50,30" }, { "g4", "50,30,50,30" } };
		for (String[] e : expected) {
			String[] want = e[1].split(","), got = ((String) lua("return at(" + e[0] + ")")).split(" ");
			for (int n = 0; n < 4; n++) {
				// Each edge is compared to within one pixel in layout units.
				assertEquals(e[0] + " " + n, Double.parseDouble(want[n]), Double.parseDouble(got[n]), Screen.inverseScale);
			}
		}
		// getGridLayout returns the same instance for the same size.
		assertSame(LayoutManagers.getGridLayout(2, 2), ((View2) lua("return g1.parent")).layoutManager);
	}

	@Test
	public void scrollViewScrollsToAFocusedChildAndBackToTop() {
		lua("sv = ScrollView.new() sv.preferredHeight = 40\n"
				+ "list = View.new() list.preferredHeight = 200 list.layoutManager = LayoutManagers.verticalBoxLayout\n"
				+ "items = {} for i = 1, 20 do local v = View.new() v.preferredHeight = 10 v.focusable = true list:addSubView(v) items[i] = v end\n"
				+ "sv:addSubView(list) View.rootView():addSubView(sv) View.rootView():layout()\n"
				+ "sv:scrollToAndFocus(items[15])");
		// Row 15 spans 140..150: it is scrolled up to the bottom edge of the 40 high view.
		assertTrue("" + num("list.y"), TestProgram.waitFor("return math.abs(list.y + 110) < 1", 2000));
		assertTrue(((View2) lua("return items[15]")).focused);
		lua("sv:scrollToTop()");
		assertEquals(0, num("list.y"), 0);
	}

	@Test
	public void tableViewSelectKeyReloadScrollToRowAndReuse() {
		lua("selected = nil reused = 0 rows = 50\n"
				+ "tv = TableView.new() tv.preferredHeight = 40\n"
				+ "tv.dataSource = {\n"
				+ "  getNumberOfSections = function(self) return 1 end,\n"
				+ "  getNumberOfRows = function(self, s) return rows end,\n"
				+ "  heightForRow = function(self, r, s) return 10 end,\n"
				+ "  getViewForRow = function(self, r, s)\n"
				+ "    local v = tv:dequeueTableRow('cell')\n"
				+ "    if v == nil then v = View.new() v.reuseIdentifier = 'cell' v.focusable = true\n"
				+ "      function v:prepareForReuse() reused = reused + 1 end end\n"
				+ "    return v end,\n"
				+ "  didSelectRow = function(self, r, s) selected = r .. ',' .. s end }\n"
				+ "View.rootView():addSubView(tv) tv:reloadTable(true) View.rootView():layout()\n"
				+ "tv:scrollToRow(30, 1, true)");
		TestProgram.idle(500);
		TableView tv = (TableView) lua("return tv");
		// Row 30's bottom edge is at 30 × 10 = 300, and aligning it with the bottom of the 40-high
		// view gives content.y = −260.
		assertEquals(-(300 - 40), tv.content.y, 1);
		// Rows scrolled out of view were handed back through dequeueTableRow, calling
		// prepareForReuse.
		assertTrue(num("reused") > 0);
		// The centre key selects the focused row, 30.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(TestProgram.waitFor("return selected ~= nil", 2000));
		assertEquals("30,1", lua("return selected"));
		lua("rows = 3 tv:reloadTable(true)");
		// After reloading with 3 rows of 10, the content is 30 high.
		assertEquals(3 * 10, tv.content.height, 1);
	}

	@Test
	public void controlSubclassesReachViewMembersThroughControl() {
		lua("k = KeyboardButton.new() k:setMargins(2) sv2 = ScrollView.new() sv2:setMargins(3)\n"
				+ "View.rootView():addSubView(k) View.rootView():addSubView(sv2)");
		// setMargins with one value sets every side, as k.marginTop and sv2.marginLeft show.
		assertEquals(2, num("k.marginTop"), 0);
		assertEquals(3, num("sv2.marginLeft"), 0);
		assertEquals(Boolean.TRUE, lua("return Control.setMargins ~= nil and k.parent == View.rootView()"));
	}

	@Test
	public void layoutsPlaceEdgeCasesAndEnterEmptyOrUnselectedContainers() {
		lua("function box(lm) local b = View.new() b.width = 100 b.height = 60 b.layoutManager = lm return b end\n"
				+ "function kid(b, w, h, hint) local v = View.new() v.preferredWidth = w v.preferredHeight = h\n"
				+ "  if hint then b:addSubView(v, hint) else b:addSubView(v) end return v end\n"
				// a south child's top margin does not lift it off the bottom
				+ "local b = box(LayoutManagers.borderLayout) s = kid(b, -1, 10, LayoutManagers.SOUTH) s.marginTop = 3 b:layout()\n"
				// keyboard: a strip that holds a keyboard layout itself; strips 0 and 3 share the height
				+ "b = box(LayoutManagers.keyboardLayout) n = kid(b, 10, 1) n.layoutManager = LayoutManagers.keyboardLayout\n"
				+ "kid(n, 10, 1) k2 = kid(b, 10, 1) k3 = kid(b, 40, 1, 3) b:layout()\n"
				// keyboard: no strip wider than 0
				+ "b = box(LayoutManagers.keyboardLayout) f1 = kid(b, -1, 1) b:layout()");
		// The bottom-anchored south view stays at 60 − 10 whatever its top margin.
		assertEquals(60 - px(10), num("s.y"), 1e-9);
		// Hints 0 and 3 make two strips, each 30 high.
		assertEquals(30, num("k3.y"), 1e-9);
		assertEquals(30, num("k3.height"), 1e-9);
		// Strip 0 holds n and k2, 10 each; k3's 40 sets the 2.5 scale, so the strip is 50 wide
		// from 25 and k2 starts at 25 + 25 = 50.
		assertEquals(50, num("k2.x"), 0.01);
		assertEquals(0, num("f1.width"), 1e-9);
		// With no strip wider than 0, f1 gets width 0 at the middle, 50.
		assertEquals(50, num("f1.x"), 1e-9);
		// Focus entering upward with no selection takes the child nearest the bottom; an empty grid offers none.
		View2 sl = (View2) lua("local b = box(LayoutManagers.scriptLayout)\n"
				+ "for i = 0, 2 do local v = kid(b, 10, 10) v.y = i * 20 end return b");
		// Children sit at y 0, 20 and 40; direction 1 with no current focus picks the one at 40.
		assertEquals(40, LayoutManagers.scriptLayout.nextFocus(sl, null, 1).y, 1e-9);
		// An empty grid returns null.
		assertNull(LayoutManagers.getGridLayout(2, 2).nextFocus((View2) lua("return View.new()"), null, 2));
	}

	@Test
	public void resizeUnderAnOpaqueScreenStillReachesTheHandler() throws Exception {
		final Probe top = new Probe();
		// The opaque screen is pushed first so the resize must still reach the script under it;
		// the pop in finally runs even when the assertion fails.
		top.opaque = true;
		onScript(() -> Screen.pushScreen(top));
		try {
			lua("sized = nil Screen.screenSizeChanged = function(w, h) sized = { w, h } end");
			screen.surfaceChanged(screen.getHolder(), 0, screen.getWidth(), screen.getHeight());
			assertTrue(TestProgram.waitFor("return sized ~= nil", 3000));
		} finally {
			onScript(() -> Screen.popScreen());
		}
	}

	@Test
	public void horizontalFlingGlidesToTheEndAndLaterViewsStillPaint() {
		lua("sv = ScrollView.new() sv.preferredHeight = 20 sv.verticalScrollbarEnabled = false\n"
				+ "content = View.new() content.preferredHeight = 20 sv:addSubView(content)\n"
				+ "after = View.new() after.preferredHeight = 10 after.backColor = 0xff0000 after.backColorOpacity = 255\n"
				+ "View.rootView():addSubView(sv) View.rootView():addSubView(after) View.rootView():layout()\n"
				+ "content.preferredWidth = sv.width + 60 View.rootView():layout()");
		// The content is 60 wider than the scroll view, so its leftmost x is −60.
		double x = num("sv.width") - 10, maxX = -60;
		touch(MotionEvent.ACTION_DOWN, x, 10);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x - 4 * i, 10);
		}
		// While dragging, the view below the scroll view is painted too.
		int red = TestProgram.paint().getPixel((int) (5 / Screen.inverseScale), (int) (25 / Screen.inverseScale));
		assertEquals(0xffff0000, red);
		touch(MotionEvent.ACTION_UP, x - 16, 10);
		// Right after release the content has not yet reached −60; it keeps gliding until the wait
		// sees it there.
		assertTrue("content.x " + num("content.x"), num("content.x") > maxX + 1);
		assertTrue(TestProgram.waitFor("return math.abs(content.x + 60) < 0.01", 2000));
	}

	@Test
	public void newFocusedBackImageIsPainted() {
		lua("fb = View.new() fb.preferredHeight = 20 fb.focusable = true fb.focusedBackImage = 'res://Clear-button.326.png'\n"
				+ "View.rootView():addSubView(fb) View.rootView():layout()");
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(((View2) lua("return fb")).focused);
		int px = (int) (num("fb.width") / 2 / Screen.inverseScale), py = (int) (10 / Screen.inverseScale);
		int first = 0;
		// Polls up to 40 × 50 ms until the image has loaded and painted a non-zero pixel.
		for (int i = 0; i < 40 && first == 0; i++) {
			TestProgram.idle(50);
			first = TestProgram.paint().getPixel(px, py);
		}
		assertTrue(first != 0);
		lua("fb.focusedBackImage = 'res://popup_background.326.9.png'");
		int second = first;
		// Changing the image must change the painted pixel within the same polling limit.
		for (int i = 0; i < 40 && second == first; i++) {
			TestProgram.idle(50);
			second = TestProgram.paint().getPixel(px, py);
		}
		assertTrue(second != first);
	}

	@Test
	public void tableScrollToTheRowAboveTheAttachedOnesFocusesNoSpacer() {
		lua("tv = TableView.new() tv.preferredHeight = 40\n"
				+ "tv.dataSource = {\n"
				+ "  getNumberOfSections = function(self) return 1 end,\n"
				+ "  getNumberOfRows = function(self, s) return 50 end,\n"
				+ "  heightForRow = function(self, r, s) return 10 end,\n"
				+ "  getViewForRow = function(self, r, s)\n"
				+ "    local v = tv:dequeueTableRow('cell')\n"
				+ "    if v == nil then v = View.new() v.reuseIdentifier = 'cell' v.focusable = true end\n"
				+ "    v.row = r return v end }\n"
				+ "View.rootView():addSubView(tv) tv:reloadTable(true) View.rootView():layout()\n"
				+ "tv:scrollToRow(30, 1, true)");
		TestProgram.idle(500);
		TableView tv = (TableView) lua("return tv");
		// The content's child at index 1 is taken as the first row cell, and its row is passed to
		// the script.
		BaseOperation.vm.c().rawset("firstCell", tv.content.children.elementAt(1));
		lua("tv:scrollToRow(firstCell.row - 1, 1, false)");
		// Scrolling to the row just above the attached cells must not leave child 0 focused.
		assertFalse(((View2) tv.content.children.elementAt(0)).focused);
	}
}
