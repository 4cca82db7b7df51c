/*
 * Drives the script-facing widgets on the running program under Robolectric. Each test evaluates a
 * Lua chunk through TestProgram to build views on the root view, then posts pooled pointer, flag
 * and character items to TaskScheduler and lets the loop idle. It then checks the script's log
 * table, a widget's state or the pixels of a painted Bitmap. setUp must run first: it starts the
 * program, resets the shared log, defines the note and center helpers and empties the root, so
 * each test lays out its views in a vertical box. A few checks read or clear private fields by
 * reflection.
 */
package com.jallador.m2active.client.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.pool.PoolItem;
import com.jallador.m2active.client.pool.PoolPoint;
import com.jallador.m2active.client.pool.PooledCharFlag;
import com.jallador.m2active.client.pool.PooledFlags;
import com.jallador.m2active.client.runtime.ModuleManager;
import com.jallador.m2active.client.runtime.ObjectPools;
import com.jallador.m2active.client.runtime.TaskScheduler;

import android.graphics.Bitmap;
import android.graphics.Color;


import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The widgets as scripts use them, on the running program: scripts build the views, and taps, keys
 * and typed characters go through the FocusManager loop as AndroidScreen posts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test begins with an empty log and a root view that has
		// no subviews.
		TestProgram.start();
		// center adds the x and y of each ancestor to the view's half size and returns its centre
		// in root coordinates as an 'x,y' string. For example, a view 20 wide and 10 high at 5,3
		// under a root at 0,0 gives '15,8'.
		TestProgram.eval("FontManager.setDefaultFont('Sans', 'Sans', 1.0, false)\n"
				+ "log = {}\n"
				+ "function note(s) table.insert(log, s) end\n"
				+ "function center(v) local x, y = v.width / 2, v.height / 2\n"
				+ "  while v do x = x + v.x; y = y + v.y; v = v.parent end\n"
				+ "  return x .. ',' .. y end\n"
				+ "root = View.rootView()\n"
				+ "root:removeAllSubViews()\n"
				+ "root.layoutManager = LayoutManagers.verticalBoxLayout\n");
	}

	/**
	 * Every pointer, key and character goes through here. The 60 ms idle after each post lets the
	 * loop handle one item before the caller posts the next.
	 */
	private static void post(PoolItem item) {
		TaskScheduler.getInstance().postEvent(item);
		TestProgram.idle(60);
	}

	/**
	 * The index is the phase as tap uses it: 0 for down, 2 for a move and 1 for up.
	 */
	private static void point(int index, double x, double y) {
		PoolPoint p = ObjectPools.acquirePoint();
		p.set(index, x, y);
		post(p);
	}

	/** Lets the loop work, then paints a frame (the Robolectric surface gives AndroidScreen no canvas). */
	private static void settle(long millis) {
		// Idling first lets queued work finish before the paint. The idle after the paint gives
		// time to anything the paint posted.
		TestProgram.idle(millis);
		try {
			TestProgram.paint();
		} catch (Exception e) {
			// paint throws a checked exception; wrapping it lets callers that declare no throws
			// use settle.
			throw new RuntimeException(e);
		}
		TestProgram.idle(50);
	}

	/** Pointer down then up at the centre of the view the chunk returns, with an optional drag. */
	private static void tap(String view, double drag) {
		// Settling first means center reads positions from a finished layout of the views just
		// added.
		settle(200);
		settle(50);
		// view is spliced into Lua source, so it must be an expression the script can evaluate,
		// such as a global name or a subViews path.
		String[] xy = ((String) TestProgram.eval("return center(" + view + ")")).split(",");
		double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
		point(0, x, y);
		// Only a nonzero drag posts a move. The up lands at x plus drag, so with drag 0 the down
		// and up fall on the same point.
		if (drag != 0) {
			point(2, x + drag, y);
		}
		point(1, x + drag, y);
		settle(100);
	}

	/**
	 * The bits are passed through unchanged; each test supplies the values it needs.
	 */
	private static void key(int bits) {
		PooledFlags f = ObjectPools.acquireFlags();
		f.setBits(bits);
		post(f);
	}

	/**
	 * Each character is its own item with its own idle, so listeners see one change per character;
	 * '\n' takes the same path.
	 */
	private static void type(String s) {
		for (char ch : s.toCharArray()) {
			PooledCharFlag c = ObjectPools.acquireChar();
			c.set(ch, false);
			post(c);
		}
	}

	/**
	 * An empty log gives the empty string, so assertions compare the whole sequence of calls.
	 */
	private static String log() {
		return (String) TestProgram.eval("return table.concat(log, ',')");
	}

	@Test
	public void buttonClicksAndDragBeyondThreeUnitsCancels() {
		TestProgram.eval("b = Button.new(); b.text = 'Press'; b.preferredHeight = 10\n"
				+ "b.buttonListener = { buttonPressed = function(self) note('pressed') end,\n"
				+ "  buttonClicked = function(self) note('clicked') end,\n"
				+ "  buttonReleasedOutside = function(self) note('outside') end }\n"
				+ "root:addSubView(b)");
		// Drags of 0 and 2 end inside the limit and click. A drag of 5 ends beyond it, so pressed
		// is still noted but the release reports outside instead of clicked.
		tap("b", 0);
		assertEquals("pressed,clicked", log());
		tap("b", 2);
		assertEquals("pressed,clicked,pressed,clicked", log());
		tap("b", 5);
		assertEquals("pressed,clicked,pressed,clicked,pressed,outside", log());
	}

	@Test
	public void labelWrapsAndGrowsInHeight() {
		// The label's text sets its preferred height. The test compares a single line with forty
		// repeats that must wrap to the root width.
		TestProgram.eval("l = Label.new(); l.resizeToContent = true; l.resizeHeight = true\n"
				+ "l.text = 'one line'; root:addSubView(l)");
		settle(200);
		settle(50);
		double one = ((Double) TestProgram.eval("return l.preferredHeight")).doubleValue();
		TestProgram.eval("l.text = string.rep('many words wrap here ', 40)");
		settle(200);
		settle(50);
		double many = ((Double) TestProgram.eval("return l.preferredHeight")).doubleValue();
		assertTrue(one > 0);
		// More than twice the one-line height shows that the long text wrapped and did not stay on
		// one line.
		assertTrue("wrapped height " + many + " vs " + one, many > 2 * one);
	}

	@Test
	public void textFieldTypesSecureAndReturns() throws Exception {
		TestProgram.eval("t = TextField.new(); t.preferredHeight = 8\n"
				+ "t.textFieldListener = { textDidChange = function(self, f, txt) note(txt) end,\n"
				+ "  textFieldShouldReturn = function(self) note('return') end }\n"
				+ "root:addSubView(t); t:showKeyboard()");
		// textDidChange receives the whole text after each character, giving 'a' and then 'ab'.
		type("ab");
		// The newline calls textFieldShouldReturn and adds nothing to the text, as the next
		// assertion checks.
		type("\n");
		assertEquals("a,ab,return", log());
		assertEquals("ab", TestProgram.eval("return t.text"));

		// With secure set, text keeps the real characters while getText, read by reflection,
		// returns one asterisk for each of them.
		TestProgram.eval("t.secure = true");
		type("c");
		TextField field = (TextField) TestProgram.eval("return t");
		Method shown = TextField.class.getDeclaredMethod("getText");
		shown.setAccessible(true);
		assertEquals("abc", TestProgram.eval("return t.text"));
		assertEquals("***", shown.invoke(field));
		// The keyboard would cover the lower screen in the next test.
		TestProgram.eval("t:hideKeyboard()");
		// Idles long enough for the hide to finish before the next test runs.
		settle(400);
	}

	@Test
	public void textViewCapitalizationCanBeSwitchedBack() {
		TestProgram.eval("tv = TextView.new(); tv.preferredHeight = 20; tv.editable = true\n"
				+ "root:addSubView(tv); tv:showKeyboard()\n"
				+ "tv.capitalization = TextView.TEXT_CAPITALIZATION_ALL");
		settle(100);
		type("ab");
		TestProgram.eval("tv.capitalization = TextView.TEXT_CAPITALIZATION_NONE");
		type("c");
		TestProgram.eval("tv.capitalization = TextView.TEXT_CAPITALIZATION_FIRST");
		type("de");
		// ALL upper-cases a and b, NONE leaves c as typed, and FIRST upper-cases d but not e,
		// which gives 'ABcDe'.
		assertEquals("ABcDe", TestProgram.eval("return tv.text"));
		TestProgram.eval("tv:hideKeyboard()");
		settle(400);
	}

	@Test
	public void alertReportsTheButtonAndBackUsesTheCancelButton() {
		TestProgram.eval("function show() a = Alert.new(); a.title = 'T'; a.message = 'M'\n"
				+ "  a:addButton('OK'); a:addCancelButton('Cancel')\n"
				+ "  a.listener = { alertDismissed = function(self, al, text, index) note(text .. index) end }\n"
				+ "  a:show() end\n"
				+ "show()");
		// The path takes the alert's third subview as its button row and OK as that row's first
		// child. OK is reported with index 1.
		tap("a.subViews[3].subViews[1]", 0);
		assertEquals("OK1", log());
		TestProgram.eval("show()");
		// Settling lets the second alert show before the flags are posted. Its dismissal reports
		// Cancel with index 2.
		settle(200);
		key(0x40);
		assertEquals("OK1,Cancel2", log());
	}

	@Test
	public void controllerCallbacksRunInOrder() {
		// Called for each module before a controller is created from it with newController.
		ModuleManager.finishLoading("mod", null, true);
		// Each callback notes its own name. Every closure captures its own n, because ipairs gives
		// a fresh local on each pass.
		TestProgram.eval("mod = {}\n"
				+ "for _, n in ipairs({'loadView', 'willAppear', 'didAppear', 'willDisappear', 'didDisappear'}) do\n"
				+ "  mod[n] = function(self) note(n) end end\n"
				+ "c = ControllerView.newController('mod')\n"
				+ "ControllerView.presentModalControllerView(c)");
		// The long idles leave time for presenting and dismissing to finish before the order of
		// callbacks is checked.
		settle(600);
		assertEquals("loadView,willAppear,didAppear", log());
		TestProgram.eval("ControllerView.dismissModalControllerView()");
		settle(800);
		assertEquals("loadView,willAppear,didAppear,willDisappear,didDisappear", log());
	}

	@Test
	public void navigationPushesAndTheBackButtonPops() {
		ModuleManager.finishLoading("A", null, true);
		ModuleManager.finishLoading("B", null, true);
		// The covered controller's backTitle, not its title, becomes the back button text once B
		// is pushed.
		TestProgram.eval("A = { didAppear = function(self) note('A') end }\n"
				+ "B = { didAppear = function(self) note('B') end, didDisappear = function(self) note('-B') end }\n"
				+ "ca = ControllerView.newController('A'); ca.title = 'First'; ca.backTitle = 'Back to A'\n"
				+ "cb = ControllerView.newController('B'); cb.title = 'Second'\n"
				+ "nav = NavigationControllerView.newWithRootController(ca)\n"
				+ "root:addSubView(nav)");
		settle(300);
		TestProgram.eval("nav:pushControllerView(cb)");
		settle(900);
		assertEquals("A,B", log());
		assertEquals("Back to A", TestProgram.eval("return nav.backButton.text"));
		tap("nav.backButton", 0);
		settle(900);
		// Popping B makes A appear again before B's didDisappear is noted.
		assertEquals("A,B,A,-B", log());
	}

	@Test
	public void imageManagerLoadsAnAssetAndTellsTheListener() {
		// Dropped first: a load of an image already in the cache tells no listener.
		TestProgram.eval("ImageManager.dropImage('Clear-button.326.png')\n"
				+ "dropped = ImageManager.imageLoaded('Clear-button.326.png')\n"
				+ "ImageManager.loadImage(nil, 'Clear-button.326.png', nil,\n"
				+ "  { imageLoaded = function(self, ref) note(ref) end })");
		// waitFor polls the chunk for up to 3000 ms, since the listener is called after the load
		// and not during the call.
		assertTrue(TestProgram.waitFor("return #log > 0", 3000));
		assertEquals("Clear-button.326.png", log());
		// dropped is read straight after dropImage, so false shows the image left the cache before
		// the load began.
		assertEquals(Boolean.FALSE, TestProgram.eval("return dropped"));
		assertEquals(Boolean.TRUE, TestProgram.eval("return ImageManager.imageLoaded('Clear-button.326.png')"));
	}

	@Test
	public void activityIndicatorSpinsAndProgressBarHoldsItsFraction() throws Exception {
		TestProgram.eval("ai = ActivityIndicator.new(); ai.preferredHeight = 6; root:addSubView(ai)\n"
				+ "pb = ProgressBar.new(); pb.preferredHeight = 4; pb.progress = 0.5; root:addSubView(pb)\n"
				+ "ai:start()");
		assertEquals(Boolean.TRUE, TestProgram.eval("return ai.isActive"));
		ActivityIndicator ai = (ActivityIndicator) TestProgram.eval("return ai");
		// frame is read by reflection. Eight samples taken 200 ms apart must show more than two
		// distinct values, which shows the frame advancing while the indicator is active.
		java.lang.reflect.Field frame = ActivityIndicator.class.getDeclaredField("frame");
		frame.setAccessible(true);
		java.util.Set<Object> frames = new java.util.HashSet<Object>();
		for (int n = 0; n < 8; n++) {
			TestProgram.idle(200);
			frames.add(frame.get(ai));
		}
		assertTrue("frames seen " + frames, frames.size() > 2);
		TestProgram.eval("ai:stop()");
		assertEquals(Boolean.FALSE, TestProgram.eval("return ai.isActive"));
		// The bar is filled (blue) up to its fraction and left white after it.
		Bitmap shot = TestProgram.paint();
		// Screen.inverseScale turns pixels into view units, so its reciprocal turns view
		// coordinates into bitmap pixels.
		double scale = 1 / Screen.inverseScale;
		String[] xy = ((String) TestProgram.eval("return center(pb)")).split(",");
		double left = Double.parseDouble(xy[0]) - ((Double) TestProgram.eval("return pb.width")).doubleValue() / 2;
		double w = ((Double) TestProgram.eval("return pb.width")).doubleValue();
		int y = (int) (Double.parseDouble(xy[1]) * scale);
		// The sample points sit a quarter and three quarters across the bar's width, inset by one
		// unit on each side. For example, left 0 and width 102 give x 26 and 76 before scaling.
		// With progress 0.5, the first point falls in the filled part and the second in the empty
		// part.
		int filled = shot.getPixel((int) ((left + 1 + (w - 2) * 0.25) * scale), y);
		int empty = shot.getPixel((int) ((left + 1 + (w - 2) * 0.75) * scale), y);
		assertTrue(Integer.toHexString(filled), Color.blue(filled) > 0xc0 && Color.red(filled) < 0x90);
		assertEquals(Integer.toHexString(empty), 0xffffffff, empty);
	}

	/** A text field left focused by an earlier test would hold the keys as the modal view. */
	private static void noModalView() throws Exception {
		// Setting the field on a null instance works because modalView is static.
		java.lang.reflect.Field f = com.jallador.m2active.client.runtime.FocusManager.class.getDeclaredField("modalView");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void shippedKeyboardTypesDeletesReturnsAndHides() {
		TestProgram.eval("t = TextField.new() t.preferredHeight = 8 root:addSubView(t)\n"
				+ "t.textFieldListener = { textFieldShouldReturn = function(self) note('return') end } t:showKeyboard()");
		settle(500);
		assertTrue(KeyboardManager.getInstance().isShown());
		// h and x are typed, Del removes x, i is typed, and Enter calls textFieldShouldReturn
		// without adding text, which leaves 'hi'.
		for (String key : new String[] { "h", "x", "Del", "i", "Enter" }) {
			tapKey(key, false);
		}
		assertEquals("hi", TestProgram.eval("return t.text"));
		assertEquals("return", log());
		tapKey("Hide", false);
		settle(600);
		assertTrue(!KeyboardManager.getInstance().isShown());
	}

	/** The key of the keyboard that /keyboardbootstrap made, found by its characters or label. */
	private static KeyboardButton key(String name) {
		// A key matches by its characters or by its label text. A key renamed to 'qw' is therefore
		// found under its new characters, and a name that matches nothing fails the test.
		for (Object child : KeyboardManager.getInstance().controller.children) {
			KeyboardButton key = (KeyboardButton) child;
			if (name.equals(key.localGet("characters")) || name.equals(key.localGet("text"))) {
				return key;
			}
		}
		throw new AssertionError("no key " + name);
	}

	/** Taps the key; with leave, the finger is dragged off it, held 700 ms, and lifted there. */
	private static void tapKey(String name, boolean leave) {
		KeyboardButton key = key(name);
		// Adds the position of the key and of every ancestor through parentView, giving the key's
		// centre in the same coordinates that center gives in the script.
		double x = key.width / 2, y = key.height / 2;
		for (View2 v = key; v != null; v = v.parentView) {
			x += v.x;
			y += v.y;
		}
		point(0, x, y);
		if (leave) {
			// Moving three key widths to the right takes the finger off the key before the hold
			// and the lift.
			x += 3 * key.width;
			point(2, x, y);
			settle(700);
		}
		point(1, x, y);
		settle(100);
	}

	@Test
	public void buttonTogglesColoursItsStatesAndClicksOnSelect() throws Exception {
		noModalView();
		TestProgram.eval("b = Button.new(); b.text = 'WWWW'; b.preferredHeight = 10; b.toggle = true\n"
				+ "b.fontColor = 0x0000ff; b.pressedFontColor = 0xff0000\n"
				+ "b.buttonListener = { buttonClicked = function(self) note(tostring(b.selected)) end }\n"
				+ "root:addSubView(b)");
		// Two clicks on a toggle select it and then deselect it. Each click notes the selected
		// state after the change.
		tap("b", 0);
		tap("b", 0);
		assertEquals("true,false", log());
		// Pressed, the text is drawn in the pressed colour; released, in the normal one.
		String[] xy = ((String) TestProgram.eval("return center(b)")).split(",");
		// Only the down is posted before the paint, so the frame shows the pressed state. Index 0
		// counts red pixels and index 1 blue ones.
		point(0, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
		int[] pressed = colours(TestProgram.paint());
		point(1, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
		settle(100);
		int[] normal = colours(TestProgram.paint());
		// Pressed, the text shows red and no blue; released, it shows blue and no red, matching
		// pressedFontColor and fontColor.
		assertTrue(pressed[0] > 0 && pressed[1] == 0);
		assertTrue(normal[0] == 0 && normal[1] > 0);
		// The select key clicks the focused button (a click by key leaves the toggle as it is).
		key(2);
		key(16);
		assertEquals("true,false,true,true", log());
	}

	/** Counts strongly red and strongly blue pixels. */
	private static int[] colours(Bitmap shot) {
		int[] n = new int[2];
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				// The alpha test skips mostly transparent pixels. The two colour tests exclude
				// each other, so a pixel is counted in at most one slot.
				if (Color.alpha(c) > 0x80 && Color.red(c) > 0xc0 && Color.blue(c) < 0x40) n[0]++;
				if (Color.alpha(c) > 0x80 && Color.blue(c) > 0xc0 && Color.red(c) < 0x40) n[1]++;
			}
		}
		return n;
	}

	@Test
	public void navigationBackKeyPops() throws Exception {
		noModalView();
		ModuleManager.finishLoading("NA", null, true);
		ModuleManager.finishLoading("NB", null, true);
		TestProgram.eval("NA = { didAppear = function(self) note('A') end }\n"
				+ "NB = { didAppear = function(self) note('B') end,\n"
				+ "  loadView = function(self) nbButton = Button.new() nbButton.text = 'x' self:addSubView(nbButton) end }\n"
				+ "nav = NavigationControllerView.newWithRootController(ControllerView.newController('NA'))\n"
				+ "root:addSubView(nav) nav:pushControllerView(ControllerView.newController('NB'))");
		settle(900);
		assertEquals("A,B", log());
		// A tap inside the pushed controller puts the key focus there; back then reaches the navigation.
		tap("nbButton", 0);
		key(0x40);
		settle(900);
		assertEquals("A,B,A", log());
	}

	@Test
	public void softkeyBackLabelMenuKeyAndContextualMenu() throws Exception {
		noModalView();
		ModuleManager.finishLoading("menuMod", null, true);
		TestProgram.eval("menuMod = { loadView = function(self) local d = Button.new() d.text = 'Done' d.backButton = true\n"
				+ "  d.buttonListener = { buttonClicked = function() note('done') end } self:addSubView(d) end }\n"
				+ "m = ControllerView.newController('menuMod')\n"
				+ "cb = { contextAction = function(self, id) note(id) end }\n"
				+ "m:addContextualMenu('one', 'One', cb) m:addContextualMenu('two', 'Two', cb) m:removeContextualMenu('one')\n"
				+ "ControllerView.presentModalControllerView(m)");
		// The finally dismisses the modal controller even when an assertion fails, so later tests
		// do not run under it.
		try {
			settle(500);
			// The back button of the top screen is the softkey's select label.
			assertEquals("Done", Screen.selectLabel);
			key(32);
			settle(500);
			// After the flags, the top screen's first child holds one Button for each remaining
			// entry, so removing 'one' leaves only 'Two'.
			View2 menu = (View2) ((View2) Screen.peekScreen().children.elementAt(0));
			assertEquals(1, menu.children.size());
			Button item = (Button) menu.children.elementAt(0);
			assertEquals("Two", item.text);
			// Binds the Java button to the Lua global item, so tap can find its centre by name.
			com.jallador.m2active.client.runtime.BaseOperation.vm.c().rawset("item", item);
			tap("item", 0);
			settle(500);
			assertEquals("two", log());
			// Choosing an entry closes the menu and leaves the controller as the top screen again.
			assertSame(TestProgram.eval("return m"), Screen.peekScreen());
			key(0x40);
			assertEquals("two,done", log());
		} finally {
			TestProgram.eval("ControllerView.dismissModalControllerView()");
			settle(500);
		}
	}

	@Test
	public void navigationBarDropsTheTitleOfTheCoveredController() throws Exception {
		ModuleManager.finishLoading("TA", null, true);
		ModuleManager.finishLoading("TB", null, true);
		TestProgram.eval("TA = {} TB = {} ta = ControllerView.newController('TA') ta.title = 'First'\n"
				+ "nav = NavigationControllerView.newWithRootController(ta) root:addSubView(nav)\n"
				+ "nav:pushControllerView(ControllerView.newController('TB'))");
		settle(900);
		// barTitle is private. After the push it must be null, so the covered controller's title
		// 'First' is no longer held.
		java.lang.reflect.Field title = NavigationControllerView.class.getDeclaredField("barTitle");
		title.setAccessible(true);
		assertEquals(null, title.get(TestProgram.eval("return nav")));
	}

	@Test
	public void keyboardShownAgainStaysAndKeysLeftByTheFingerStop() {
		TestProgram.eval("t = TextField.new() t.preferredHeight = 8 root:addSubView(t) t.text = 'hello' t:showKeyboard()");
		settle(500);
		// Asked for again while it slides out, the keyboard stays.
		TestProgram.eval("t:hideKeyboard() t:showKeyboard()");
		settle(600);
		assertTrue(KeyboardManager.getInstance().isShown());
		// Del deletes once on press; dragged off and held, its repeat stops.
		tapKey("Del", true);
		assertEquals("hell", TestProgram.eval("return t.text"));
		// A key of two characters dragged off within its hold time opens no popout and types nothing.
		com.jallador.m2active.client.runtime.BaseOperation.vm.c().rawset("qkey", key("q"));
		TestProgram.eval("qkey.characters = 'qw'");
		tapKey("qw", true);
		assertEquals("hell", TestProgram.eval("return t.text"));
		TestProgram.eval("t:hideKeyboard()");
		settle(600);
	}

	@Test
	public void labelGrowsInWidthFromNone() {
		// preferredWidth 0 starts the label with no width. resizeToContent must widen it to fit
		// 'wide' while its height stays fixed.
		TestProgram.eval("row = View.new() row.preferredHeight = 10 row.layoutManager = LayoutManagers.centerLayout\n"
				+ "l = Label.new() l.preferredHeight = 5 l.preferredWidth = 0 l.resizeToContent = true l.resizeHeight = false\n"
				+ "l.text = 'wide' row:addSubView(l) root:addSubView(row)");
		settle(200);
		settle(50);
		assertTrue((Double) TestProgram.eval("return l.width") > 0);
	}

	@Test
	public void clearButtonShowsWhileEditingOnly() {
		TestProgram.eval("t = TextField.new() t.preferredHeight = 8 t.clearButton = 'whileediting' t.text = 'abc'\n"
				+ "u = TextField.new() u.preferredHeight = 8 root:addSubView(t) root:addSubView(u)");
		settle(200);
		// The clear button is hidden while t is not being edited, shown once t takes the keyboard,
		// and hidden again once u takes it.
		assertEquals(false, clearButtonShown());
		TestProgram.eval("t:showKeyboard()");
		settle(200);
		assertEquals(true, clearButtonShown());
		TestProgram.eval("u:showKeyboard()");
		settle(200);
		assertEquals(false, clearButtonShown());
		TestProgram.eval("u:hideKeyboard()");
		settle(600);
	}

	private static boolean clearButtonShown() {
		// t's first subview is taken as the clear button. The Lua 'and' yields nil when there are
		// no subviews, and visible 0 counts as shown.
		View2 button = (View2) TestProgram.eval("return t.subViews and t.subViews[1]");
		return button != null && button.visible == 0;
	}
}
