/*
 * Tests the script classes WebView, MapView with POI, VideoView and DatePicker by creating them in
 * script, finding the Android views they put on screen, and driving those views through
 * Robolectric shadows. Native peers are found as children of the client's root layout, while
 * fullscreen video replaces the root layout as the first child of the content view. Script
 * listeners append strings to the global table ev, and assertEvents waits for and then compares
 * its comma-joined contents. Timing comes from TestProgram.idle and from idling the main looper,
 * and most tests remove their view at the end.
 */
package com.jallador.m2active.client.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.M2ActiveClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

/** WebView, MapView + POI, VideoView and DatePicker: script classes driving their Android peers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeViewsTest {

	@Before
	public void start() {
		TestProgram.start();
	}

	private static <T> T peer(Class<T> type) {
		// The search runs from the last child backwards, so the most recently added matching view
		// wins; a missing peer throws AssertionError instead of returning null, failing the test
		// at once.
		for (int n = M2ActiveClient.activeClient.rootLayout.getChildCount() - 1; n >= 0; n--) {
			View v = M2ActiveClient.activeClient.rootLayout.getChildAt(n);
			if (type.isInstance(v)) return type.cast(v);
		}
		throw new AssertionError("no native " + type.getSimpleName());
	}

	/** Waits for the script listeners to have logged the expected events, and asserts them. */
	private static void assertEvents(String expected) {
		// The wait's result is ignored on purpose: if it times out, the assertEquals that follows
		// reports the actual event list.
		TestProgram.waitFor("return table.concat(ev, ',') == '" + expected + "'", 3000);
		assertEquals(expected, TestProgram.eval("return table.concat(ev, ',')"));
	}

	@Test
	public void webViewLoadsNavigatesBlocksAndReportsPageEvents() {
		TestProgram.eval("ev = {}\n local function log(s) return function(self, u) ev[#ev + 1] = s .. (u or '') end end\n"
				+ "w = WebView.new()\n w.listener = { willLoadUrl = log('will '), blockedUrl = log('blocked '),"
				+ " loadingCompleted = log('done'), loadingFailed = log('failed') }\n"
				+ "w:addBlockedUrlPrefix('tel:')\n View.rootView():addSubView(w)\n w.width = 30\n w.height = 20\n w:layout()");
		// Gives the script thread time to create and attach the native peer before it is looked
		// up.
		TestProgram.idle(300);
		WebView web = peer(WebView.class);
		ShadowWebView shadow = shadowOf(web);
		// With this set, the shadow calls the client's page callbacks for each load, which the
		// script reports as 'done'.
		shadow.performSuccessfulPageLoadClientCallbacks(); // every load finishes, into this history
		// These history entries give back and forward something to move between.
		shadow.pushEntryToHistory("http://a.example/");
		shadow.pushEntryToHistory("http://b.example/");
		TestProgram.eval("w:loadUrl('http://a.example/')\n w:loadUrl('http://b.example/')\n w:back()\n w:forward()\n w:refresh()\n"
				+ "w:loadHtml('<p>hi</p>', 'http://c.example/')");
		TestProgram.idle(300);
		// back, forward and refresh leave the last loaded URL as the second loadUrl target.
		assertEquals("http://b.example/", shadow.getLastLoadedUrl());
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());
		// loadHtml reaches the peer as loadDataWithBaseURL with the HTML as data.
		assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
		// Exactly three completions are logged and no will, blocked or failed event.
		assertEvents("done,done,done");

		TestProgram.eval("ev = {}");
		WebViewClient client = shadow.getWebViewClient();
		// The tel: prefix registered by addBlockedUrlPrefix makes the client take the URL and
		// report it as blocked; an http URL returns false and is reported as a will-load.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://d.example/"));
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://d.example/");
		// The order is the order of the calls: the blocked URL, then the allowed one, then the
		// error.
		assertEvents("blocked tel:123,will http://d.example/,failed");
		TestProgram.eval("w:removeFromSuperView()");
	}

	private static void tap(View v, float x, float y) {
		// Both events share a down time and the up comes 50 ms later, a short tap; the idle lets
		// script handlers run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestProgram.idle(100);
	}

	@Test
	public void mapShowsPoisTellsTheDelegateAndShowsTheLocation() {
		// Granted up front so that showCurrentLocation can enable the location overlay checked at
		// the end.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The marker image is loaded first so that the POI has a bitmap to draw.
		TestProgram.eval("ev = {}\n ImageManager.loadImage(nil, 'res://Clear-button.326.png')\n"
				+ "m = MapView.newNativeMapView(Coordinate.new(52.5, 13.4), 1000)\n"
				+ "View.rootView():addSubView(m)\n m.width = 40\n m.height = 40\n m:layout()\n"
				+ "p = POI.new(Coordinate.new(52.5, 13.4), 'Here', 'Clear-button.326.png')\n"
				+ "p.delegate = { poiClicked = function() ev[#ev + 1] = 'clicked' end,"
				+ " poiStateChanged = function(self, poi, s) ev[#ev + 1] = 'state ' .. s end }\n"
				+ "m:addPOI(p)\n m.showCurrentLocation = true");
		TestProgram.idle(300);
		// A short run of the main looper lets the map be measured, so getWidth and getHeight are
		// non-zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a layout pass
		MapView map = peer(MapView.class);
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 4; // the marker hangs above its point
		// The script's width of 40 reaches the peer as more than 100 pixels.
		assertTrue(map.getWidth() > 100);
		tap(map, x, y);
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn)); // the marker and, selected, its callout
		// Both the marker point and a point 30 px above it, where the callout sits, must be
		// painted non-transparent.
		assertTrue(drawn.getPixel((int) x, (int) y) != 0 && drawn.getPixel((int) x, (int) y - 30) != 0);
		// The first tap selected the POI; this second tap on the selected marker clicks it, and
		// the tap at (2, 2) deselects it, giving state 1, clicked, state 0.
		tap(map, x, y);
		tap(map, 2, 2); // off the marker: deselects
		assertEvents("state 1,clicked,state 0");

		// Across this whole block only one 'state 0' may appear: the script calls and the taps
		// after removePOI add nothing more.
		TestProgram.eval("ev = {}\n m:selectPOI(p)");
		TestProgram.idle(100);
		tap(map, 2, 2);
		TestProgram.eval("m:selectPOI(p)\n m:deselectPOI(p)\n m:removePOI(p)\n m:moveTo(Coordinate.new(48.1, 11.6), 500)");
		TestProgram.idle(100);
		tap(map, 2, 2);
		tap(map, x, y);
		assertEvents("state 0");
		// 48.1 degrees is held as microdegrees, 48.1 × 1,000,000 = 48100000.
		assertEquals(48100000, map.getMapCenter().getLatitudeE6());
		boolean located = false;
		// If several location overlays were present, the last one's flag would decide.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof MyLocationOverlay) located = ((MyLocationOverlay) o).isMyLocationEnabled();
		}
		assertTrue(located);
		TestProgram.eval("m:removeFromSuperView()");
	}

	@Test
	public void videoPlaysThroughTheMediaPlayerAndReportsStates() throws Exception {
		// VIDEO_HOST and the path are joined into an http URL, as the assertion on the video URI
		// shows; fullscreen mode puts a VideoView first in the content view.
		TestProgram.eval("ev = {}\n v = VideoView.new(VideoView.VIDEO_VIEW_FULLSCREEN, { VIDEO_HOST = 'media.example',"
				+ " VIDEO_H264_LQ_HTTP = '/clip.mp4' }, { videoView = function(self, view, state) ev[#ev + 1] = state end })\n"
				+ "v:play()");
		TestProgram.idle(300);
		ViewGroup content = (ViewGroup) M2ActiveClient.activeClient.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(0);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("http://media.example/clip.mp4", shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// The VideoView's MediaPlayer, as Robolectric hosts it, plays the registered clip to its end.
		Uri uri = Uri.parse(shadow.getVideoURIString());
		// Robolectric's MediaPlayer only plays sources registered with addMediaInfo; here the clip
		// lasts 1000 ms and prepares without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The prepared and completion listeners come from the VideoView's shadow, so this player's
		// prepare and completion reach the script's video object.
		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(shadow.getOnPreparedListener());
		mp.setOnCompletionListener(shadow.getOnCompletionListener());
		mp.setDataSource(RuntimeEnvironment.getApplication(), uri);
		mp.prepareAsync();
		TestProgram.idle(100);
		mp.start();
		// 1100 ms passes the 1000 ms duration, so completion fires and the script logs state 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEvents("3");

		TestProgram.eval("v:play()");
		TestProgram.idle(300);
		// The error goes straight to the VideoView's error listener, and the script logs state 5
		// after the earlier 3.
		shadow.getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEvents("3,5");
		TestProgram.eval("v:stop()");
		TestProgram.idle(100);
		assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
		// Back closes the player, and the client's root layout becomes the content view's first
		// child again.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // closes the player
		TestProgram.idle(200);
		assertEquals(M2ActiveClient.activeClient.rootLayout, content.getChildAt(0));
	}

	@Test
	public void datePickerOpensTheDialogsReportsThePickAndDismisses() {
		// cal.set leaves the milliseconds from getInstance unchanged, and dividing by 1000 drops
		// them, so both the start and the expected value are whole seconds in the default time
		// zone.
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 5, 0, 0, 0);
		long start = cal.getTimeInMillis() / 1000;
		TestProgram.eval("ev = {}\n cb = { datePicked = function(self, t, h, m) ev[#ev + 1] = t .. ' ' .. h .. ':' .. m end }\n"
				+ "DatePicker.pickDateTime(" + start + ", nil, nil, nil, 0, cb)");
		TestProgram.idle(200);
		// The date dialog opens first, and its positive button then opens the time dialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2024, Calendar.MARCH, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestProgram.idle(200);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		cal.set(2024, Calendar.MARCH, 7, 14, 30, 0);
		// The expected string is the picked date and time in seconds, followed by the hour and
		// minute the listener receives.
		assertEvents((cal.getTimeInMillis() / 1000) + " 14:30");

		// pickTime shows only a time dialog, and DatePicker.dismiss must close it.
		TestProgram.eval("DatePicker.pickTime(" + start + ", nil, 0, cb)");
		TestProgram.idle(200);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof TimePickerDialog && picker.isShowing());
		TestProgram.eval("DatePicker.dismiss()");
		TestProgram.idle(200);
		assertFalse(picker.isShowing());
	}

	@Test
	public void calloutTapClicksOnceAndAnUnloadedCalloutImageIsLeftOut() {
		// Same map setup as the other map test, but the left callout image names a ref that is
		// never loaded, and the POI is selected from script.
		TestProgram.eval("ev = {}\n ImageManager.loadImage(nil, 'res://Clear-button.326.png')\n"
				+ "m = MapView.newNativeMapView(Coordinate.new(52.5, 13.4), 1000)\n"
				+ "View.rootView():addSubView(m)\n m.width = 40\n m.height = 40\n m:layout()\n"
				+ "p = POI.new(Coordinate.new(52.5, 13.4), 'Here', 'Clear-button.326.png')\n p.leftCalloutImage = 'not-loaded.png'\n"
				+ "p.delegate = { poiClicked = function() ev[#ev + 1] = 'clicked' end,"
				+ " poiStateChanged = function(self, poi, s) ev[#ev + 1] = 'state ' .. s end }\n"
				+ "m:addPOI(p)\n m:selectPOI(p)");
		TestProgram.idle(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a layout pass
		MapView map = peer(MapView.class);
		// Draws once so that the selected POI's callout is painted before the tap.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		// 34 px above the centre lies on the callout bubble rather than on the marker.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 34); // on the callout bubble
		TestProgram.idle(200);
		// A callout tap logs exactly one click and no state change.
		assertEvents("clicked");
		TestProgram.eval("m:removeFromSuperView()");
	}

	@Test
	public void videoOfAMediaFilePlaysItAndDisposeClosesThePlayer() {
		// The file need not exist: only the URI handed to the VideoView is checked.
		java.io.File clip = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		com.jallador.m2active.client.runtime.BaseOperation.vm.c().rawset("media", new com.jallador.m2active.client.media.Media(2, 0,
				new com.jallador.m2active.client.android.hal.AndroidFile(clip), "video/mp4"));
		TestProgram.eval("m = VideoView.new(VideoView.VIDEO_VIEW_FULLSCREEN, { VIDEO_MEDIA_OBJECT = media }, {})\n"
				+ "View.rootView():addSubView(m)\n m:play()");
		TestProgram.idle(300);
		ViewGroup content = (ViewGroup) M2ActiveClient.activeClient.findViewById(android.R.id.content);
		// A media file becomes the VideoView's URI as a file: URI.
		assertEquals(Uri.fromFile(clip).toString(), shadowOf((VideoView) content.getChildAt(0)).getVideoURIString());
		// Taken off the screen while it plays, the view closes its player and the client's screen comes back.
		TestProgram.eval("m:removeFromSuperView()");
		TestProgram.idle(300);
		// Removal from its superview while playing closes the player and puts the root layout
		// back.
		assertEquals(M2ActiveClient.activeClient.rootLayout, content.getChildAt(0));
	}
}
