/*
 * Each test starts the shared program first; start does nothing once it is running. The tests then
 * exercise one Android service each: persistence through Lua, graphics and stretchable bitmaps
 * called directly, GPS through the Robolectric location shadow, a script WebView's native peer,
 * the video player after a reset, coloured fonts, and a private file opened through a content URI.
 * Script-driven tests idle or use waitFor afterwards, because their effects arrive later on the
 * script and UI threads.
 */
package com.jallador.m2active.client.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.M2ActiveClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Android services, each through the program's own callers where there are any. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidServicesTest {

	@Before
	public void start() {
		TestProgram.start();
	}

	@Test
	public void persistenceSurvivesAndMissingIsNil() {
		TestProgram.eval("Persistence.store('notes', {title = 'a', count = 3, nested = {ok = true}})");
		// run returns {TRUE, results...}, so the assertions below read the results from index 1
		// onwards.
		Object[] back = TestProgram.run("local t = Persistence.retrieve('notes')\n"
				+ "return t.title, t.count, t.nested.ok, Persistence.retrieve('none') == nil, Persistence.fileExists('notes')");
		assertEquals("a", back[1]);
		// Lua numbers come back as Double, so the stored 3 reads back as 3.0.
		assertEquals(3.0, back[2]);
		assertEquals(Boolean.TRUE, back[3]);
		assertEquals(Boolean.TRUE, back[4]);
		assertEquals(Boolean.TRUE, back[5]);
		// The script name notes is stored under the application/ prefix.
		assertTrue(AndroidPersistenceManager.pathToFile("application/notes").isFile());
		TestProgram.eval("Persistence.delete('notes')");
		assertEquals(Boolean.FALSE, TestProgram.eval("return Persistence.fileExists('notes')"));
	}

	@Test
	public void graphicsFillsStrokesAndClipsInMillimetres() {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		AndroidGraphics g = new AndroidGraphics(new Canvas(bitmap));
		// Dividing by the scale factor gives one pixel in millimetres, so the coordinates below
		// read as pixels: after translating by 10, the rectangle from 0 to 20 covers pixels 10 to
		// 29, which makes (15, 15) red and leaves (5, 5) transparent.
		double mm = 1 / AndroidScreen.scaleFactor; // one pixel
		g.setBackgroundColor(0xffff0000);
		g.setStyle(2);
		g.translate(10 * mm, 10 * mm);
		g.drawRect(0, 0, 20 * mm, 20 * mm);
		assertEquals(0xffff0000, bitmap.getPixel(15, 15));
		assertEquals(0, bitmap.getPixel(5, 5));

		g.pushState();
		// The clip covers pixels 10 to 14 after the translation, so of the 40-pixel green
		// rectangle only that square shows: (12, 12) turns green while (25, 25) stays red, and
		// (45, 45) is outside both rectangles.
		g.reduceClip(0, 0, 5 * mm, 5 * mm);
		g.setBackgroundColor(0xff00ff00);
		g.drawRect(0, 0, 40 * mm, 40 * mm);
		g.popState();
		assertEquals(0xff00ff00, bitmap.getPixel(12, 12));
		assertEquals(0xffff0000, bitmap.getPixel(25, 25));
		assertEquals(0, bitmap.getPixel(45, 45));
		// The translation made before pushState is still in force after popState.
		assertEquals(10 * mm, g.getTranslatedX(), 1e-9);
	}

	@Test
	public void stretchableKeepsFixedPartsAndStretchesMarkedOnes() {
		Bitmap source = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		source.eraseColor(0xff0000ff);
		source.setPixel(0, 0, 0xffff0000);
		source.setPixel(2, 2, 0xff00ff00);
		// The source is blue with a red top-left pixel and a green bottom-right pixel; the
		// assertions expect those corners to stay single pixels at 9x9 and the middle and edge
		// pixels such as (1, 0) to fill with blue.
		AndroidStretchableBitmap s = new AndroidStretchableBitmap(source, new int[] { 1 }, new int[] { 1 }, 1, 2, 3, 4);
		double mm = 1 / AndroidScreen.scaleFactor;
		// 9 mm is nine pixels at this scale, hence the width of 9.
		Bitmap out = ((AndroidBitmap) s.getStretchedInstance(9 * mm, 9 * mm)).getBitmap();
		assertEquals(9, out.getWidth());
		assertEquals(0xffff0000, out.getPixel(0, 0));
		assertEquals(0xff00ff00, out.getPixel(8, 8));
		assertEquals(0xff0000ff, out.getPixel(4, 4));
		assertEquals(0xff0000ff, out.getPixel(1, 0));
		assertEquals(2 * mm, s.getMinimumWidth(), 1e-9);
		assertEquals(2 * mm, s.getPaddingRight(), 1e-9);
		assertEquals(3 * mm, s.getPaddingTop(), 1e-9);
	}

	@Test
	public void gpsFixReachesScriptLocation() {
		// The permission and the enabled provider must be in place before the script asks for
		// updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) M2ActiveClient.activeClient.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestProgram.eval("fix = nil\n"
				+ "LocationProvider.listener = { locationUpdated = function(self, l) fix = l end, locationStateChange = function() end }\n"
				+ "return LocationProvider.startLocationUpdates()");
		// Idles so the update request is registered before the simulated fix arrives.
		TestProgram.idle(200);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		// The fix reaches the script listener asynchronously, hence waitFor rather than a single
		// eval.
		assertTrue(TestProgram.waitFor("return fix ~= nil and fix.valid and fix.latitude == 52.5 and fix.longitude == 13.25", 5000));
		assertEquals(2.0, TestProgram.eval("return LocationProvider.locationState"));
	}

	@Test
	public void scriptWebViewGetsNativePeerAtItsBounds() {
		// Script sizes are in millimetres; the native layout params are pixels rounded half up, as
		// the assertions below compute.
		TestProgram.eval("w = WebView.new()\n View.rootView():addSubView(w)\n w.x = 2\n w.y = 3\n w.width = 30\n w.height = 20\n w:layout()");
		TestProgram.idle(500);
		AbsoluteLayout root = M2ActiveClient.activeClient.rootLayout;
		WebView web = null;
		// Searches all the root children, because other native views may sit beside the screen.
		for (int n = 0; n < root.getChildCount(); n++) {
			if (root.getChildAt(n) instanceof WebView) web = (WebView) root.getChildAt(n);
		}
		assertTrue("native WebView placed on the root layout", web != null);
		assertEquals(View.VISIBLE, web.getVisibility());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
		assertEquals((int) (3 * AndroidScreen.scaleFactor + 0.5), p.y);
		assertEquals((int) (20 * AndroidScreen.scaleFactor + 0.5), p.height);

		TestProgram.eval("w:removeFromSuperView()");
		TestProgram.idle(300);
		// Removing the script view also detaches its native WebView from the root layout.
		assertNull(web.getParent());
	}

	@Test
	public void videoInitAfterCloseGivesAFreshPlayer() {
		AndroidVideo video = new AndroidVideo();
		video.init();
		TestProgram.idle(100);
		video.destroy();
		video.init();
		TestProgram.idle(100);
		// IDLE means the init after destroy left the player ready to be used again.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(AndroidVideo.player).getState());
	}

	@Test
	public void colouredFontKeepsNameAndSize() {
		com.jallador.m2active.client.platform.Font red = new AndroidFontFactory().createFont(null, "Sans", 12, true).deriveColoredInstance(0xff0000);
		// The coloured copy keeps the name and size of the font it came from.
		assertEquals("Sans 12.0", red.getFontName() + " " + red.getSize());
	}

	@Test
	public void privateFileOpensInAViewerThroughAReadGrant() throws Exception {
		M2ActiveClient client = TestProgram.start();
		// Written to the app's private files directory, outside any location a viewer app could
		// open directly.
		java.io.OutputStream out = client.openFileOutput("doc.pdf", Context.MODE_PRIVATE); // as a download is kept
		out.write("pdf".getBytes());
		out.close();
		TestProgram.eval("DocumentHandler.openDocument(File.new('" + new java.io.File(client.getFilesDir(), "doc.pdf") + "', 'application/pdf'))");
		TestProgram.idle(200);
		// Reaches the activity's Instrumentation through reflection so its shadow can return the
		// intent that DocumentHandler started.
		android.content.Intent intent = org.robolectric.util.ReflectionHelpers.callInstanceMethod(shadowOf((android.app.Instrumentation)
				org.robolectric.util.ReflectionHelpers.getField(client, "mInstrumentation")), "getNextStartedActivity");
		// The viewer is given a content URI, not a file path, and the intent carries the
		// document's MIME type.
		assertEquals("content application/pdf", intent.getData().getScheme() + " " + intent.getType());
		assertTrue((intent.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		PrivateFileProvider provider = new PrivateFileProvider(); // as the app's process runs it for the viewer
		provider.attachInfo(client, new android.content.pm.ProviderInfo());
		// Reading 'p', the first byte written, shows the provider serves the private file's
		// contents through that URI.
		assertEquals('p', new android.os.ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(intent.getData(), "r")).read());
	}
}
