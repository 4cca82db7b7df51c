/*
 * Drives MediaPicker, AddressBook, ContactPicker, AudioPlayer and LocationProvider from script,
 * with Robolectric answering as the device. A ContentProvider registered under the media or
 * contacts authority answers queries, and answer() takes the activity the script started for a
 * result and calls onActivityResult on the client. Playback goes through ShadowMediaPlayer, fed by
 * a local HTTP server that serves playlists and records every source opened. Results are read from
 * script globals after TestProgram.idle or waitFor, since the callbacks run on the script thread.
 */
package com.jallador.m2active.client.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.M2ActiveClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** MediaPicker, AddressBook, ContactPicker, AudioPlayer and LocationProvider from scripts, answered as a device would. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private M2ActiveClient client;

	@Before
	public void start() {
		client = TestProgram.start();
	}

	/** The activity was started in the first test, so its own instrumentation records what it starts. */
	private Object instrumentation() {
		// The client's own mInstrumentation field, shadowed, is what records the activities the
		// script starts.
		return Shadow.extract(ReflectionHelpers.getField(client, "mInstrumentation"));
	}

	/** Checks the pick the script started and answers it as the picking activity would. */
	private Intent answer(int requestCode, int resultCode, Intent data) {
		// Takes the next activity started for a result and checks its request code. The tests use
		// 1 for photo, 2 for video, 3 for contact, 4 for phone and 5 for e-mail.
		ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(instrumentation(),
				"getNextStartedActivityForResult");
		assertEquals(requestCode, started.requestCode);
		// onActivityResult is reached through reflection, with the same request code so the client
		// can route the result.
		ReflectionHelpers.callInstanceMethod(client, "onActivityResult", ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
		// 100 ms of idle lets the script callback run before the caller checks globals.
		TestProgram.idle(100);
		return started.intent;
	}

	@Test
	public void photoPickIsScaledToSizeClassAndVideoPickCancels() throws Exception {
		File image = new File(client.getFilesDir(), "shot.jpg");
		FileOutputStream out = new FileOutputStream(image);
		// The source image is 2000x1000, a 2:1 ratio, saved as JPEG.
		Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The path is static because Robolectric creates the provider instance itself, and query
		// returns it in the DATA column.
		Provider.image = image.getAbsolutePath();
		Robolectric.setupContentProvider(Provider.class, "media");

		TestProgram.eval("CB = {photoPicked = function(self, m) PHOTO = m end, videoCancelled = function() VC = true end}\n"
				+ "MediaPicker.pickPhoto(Media.MEDIATYPE_PHOTO, MediaPicker.PHOTOSIZE_1MP, CB) return true");
		Intent pick = answer(1, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertTrue(TestProgram.waitFor("return PHOTO ~= nil and PHOTO.type == Media.MEDIATYPE_PHOTO", 3000));
		byte[] jpeg = ((Media) TestProgram.eval("return PHOTO")).getData();
		Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// PHOTOSIZE_1MP gives 1280x640, which keeps the 2:1 ratio at 819200 pixels.
		assertEquals("1280x640", scaled.getWidth() + "x" + scaled.getHeight());

		TestProgram.eval("MediaPicker.pickVideo(Media.MEDIATYPE_VIDEO, MediaPicker.VIDEOQUALITY_LOW, CB) return true");
		// A cancelled result for request 2 must reach videoCancelled.
		answer(2, Activity.RESULT_CANCELED, null);
		assertTrue(TestProgram.waitFor("return VC == true", 3000));
	}

	/** The device's providers: the gallery's one image, and contacts 1 Ann Lee (a phone, two e-mail addresses), 2 Bob. */
	public static class Provider extends ContentProvider {
		static String image;


		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			MatrixCursor c;
			// Any URI under the media authority returns one row whose DATA column holds the image
			// path.
			if ("media".equals(uri.getAuthority())) {
				c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { image });
			} else if (path.startsWith("/contacts")) {
				c = new MatrixCursor(new String[] { "_id", "display_name" });
				// A path ending in /1 returns only contact 1, one ending in /2 returns only
				// contact 2, and any other contacts path returns both.
				if (!path.endsWith("/2")) c.addRow(new Object[] { "1", "Ann Lee" });
				if (!path.endsWith("/1")) c.addRow(new Object[] { "2", "Bob" });
			} else if (path.equals("/data")) {
				c = new MatrixCursor(new String[] { "data2", "data3", "data5" });
				// The name row is chosen by the contact id in args[0]; contact 1 gets both name
				// parts, and any other id gets only the first.
				c.addRow("1".equals(args[0]) ? new Object[] { "Ann", "Lee", null } : new Object[] { "Bob", null, null });
			} else {
				c = new MatrixCursor(new String[] { "data1", "_id", "contact_id", "data2", "data3" });
				// Phone paths return one phone row with type 2, and every other data path returns
				// two e-mail rows with types 1 and 2, all belonging to contact 1.
				Object[][] rows = path.startsWith("/data/phones") ? new Object[][] { { "+49 30 1234", "11", "1", 2, null } }
						: new Object[][] { { "ann@home.org", "21", "1", 1, null }, { "ann@work.org", "22", "1", 2, null } };
				for (Object[] r : rows) {
					// A selection that starts with _id matches args[0] against the row id; any
					// other selection matches it against the contact id.
					if (args[0].equals(selection.startsWith("_id") ? r[1] : r[2])) c.addRow(r);
				}
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addressBookEntriesReachDelegate() {
		Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		TestProgram.eval("AddressBook.delegate = {contactsReceived = function(self, list) LIST = list end}\n"
				+ "AddressBook.getEntries() return true");
		assertTrue(TestProgram.waitFor("return LIST ~= nil", 3000));
		// Contact 1 has one phone and two e-mail addresses, and its type-2 entries appear as
		// Mobile and Work. Contact 2 has counts of 0 and phoneNumbers nil.
		assertEquals("Ann Lee Ann Lee 1 2 +49 30 1234 ann@work.org | Bob 0 0 nil", TestProgram.eval(
				"local a, b = LIST[1], LIST[2] return a.displayName .. ' ' .. a.firstName .. ' ' .. a.lastName .. ' ' .. a.nPhoneNum .. ' '"
				+ " .. a.nEmailAddr .. ' ' .. a.phoneNumbers.Mobile .. ' ' .. a.emailAddresses.Work .. ' | ' .. b.firstName .. ' '"
				+ " .. b.nPhoneNum .. ' ' .. b.nEmailAddr .. ' ' .. tostring(b.phoneNumbers)"));
	}

	@Test
	public void contactPickerPicksChoosesAndCancels() {
		Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		TestProgram.eval("D = {contactPicked = function(self, c) PICKED = c.displayName end, phonePicked = function(self, n) PHONE = n end,"
				+ " emailPicked = function(self, e) EMAIL = e end, contactPickCancelled = function() CANCELLED = true end}\n"
				+ "ContactPicker.pickContact(D) return true");
		// The returned contact URI ends in /1, so the provider returns only the first contact.
		answer(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("Ann Lee", TestProgram.eval("return PICKED"));

		TestProgram.eval("ContactPicker.pickPhoneNumber(D) return true");
		// A phone URI ending in 11 selects that phone row by its _id.
		answer(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/11")));
		assertEquals("+49 30 1234", TestProgram.eval("return PHONE"));

		// Two addresses: the user chooses one in a dialog.
		TestProgram.eval("ContactPicker.pickEmailAddress(D) return true");
		answer(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		// With two addresses the picker shows a dialog; clicking the second item must hand exactly
		// that text to emailPicked.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence second = shadowOf(chooser).getItems()[1];
		shadowOf(chooser).clickOnItem(1);
		TestProgram.idle(100);
		assertEquals(second.toString(), TestProgram.eval("return EMAIL"));

		TestProgram.eval("ContactPicker.pickContact(D) return true");
		// A cancelled contact pick must reach contactPickCancelled.
		answer(3, Activity.RESULT_CANCELED, null);
		assertEquals(Boolean.TRUE, TestProgram.eval("return CANCELLED"));
	}

	@Test
	public void audioPlayerPlaysEachKindOfContentAndReportsToListener() throws Exception {
		final List<String> sources = new ArrayList<String>();
		// The M3U body has a blank line and an #EXTINF line among its entries, and only the two
		// URLs should be played.
		HttpServer server = playlistServer(sources, "#EXTM3U\nBASE/one.mp3\n\n#EXTINF:-1,two\nBASE/two.mp3\n");
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		// The port is known at creation, so base can be built before start.
		server.start();
		try {
			TestProgram.eval("L = {log = ''} function L:audioPlayerStateChanged(s, r) self.log = self.log .. s .. (r and '/' .. r or '') .. ' ' end\n"
					+ "function L:audioPlayerDurationAvailable(d) self.dur = d end\n"
					+ "AudioPlayer.listener = L AudioPlayer.content = '" + base + "song.mp3' AudioPlayer.play() return true");
			TestProgram.idle(200);
			TestProgram.eval("AudioPlayer.pause() P = AudioPlayer.state AudioPlayer.play() AudioPlayer.stop() return true");
			// The string joins the logged states, the 5000 ms duration taken from the MediaInfo,
			// the state read just after pause, and the first source, which shows the URL reaching
			// the player unchanged.
			assertEquals("2 3 4 3 1/3  5000.0 4.0 " + base + "song.mp3",
					TestProgram.eval("return L.log") + " " + TestProgram.eval("return L.dur") + " " + TestProgram.eval("return P") + " " + sources.get(0));

			// A playlist loads (stopped, end of file), then plays its entries one after the other.
			TestProgram.eval("L.log = '' AudioPlayer.content = '" + base + "list.m3u' return true");
			TestProgram.idle(300); // the loader thread reports to the listener itself
			// The playlist must load with exactly the two logged states before play is called.
			assertTrue(TestProgram.waitFor("return L.log == '2 1/2 '", 3000));
			TestProgram.eval("AudioPlayer.play() return true");
			TestProgram.idle(200);
			// Advancing the main looper six seconds carries the first entry past its 5000 ms
			// duration, so the second one opens.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			TestProgram.idle(200);
			TestProgram.eval("AudioPlayer.stop() return true");
			assertEquals("2 1/2 2 3 2 3 1/3 ", TestProgram.eval("return L.log"));
			// Sources 1 and 2 are the playlist's entries in order, with BASE/ already replaced by
			// the server's address.
			assertEquals("[" + base + "one.mp3, " + base + "two.mp3]", sources.subList(1, 3).toString());

			// A res:// name with no raw resource is reported as not found.
			TestProgram.eval("L.log = '' AudioPlayer.content = 'res://chime.mp3' AudioPlayer.play() return true");
			// A missing raw resource logs a state with reason 1 and never plays.
			assertEquals("2 1/1 ", TestProgram.eval("return L.log"));

			// A file, then the same bytes in memory (written to a temp file for the player).
			File f = new File(client.getFilesDir(), "tune.mp3");
			byte[] bytes = "ID3 some audio".getBytes("UTF-8");
			Files.write(f.toPath(), bytes);
			TestProgram.eval("L.log = '' F = File.new('" + f.getAbsolutePath() + "', 'audio/mpeg') AudioPlayer.content = F AudioPlayer.play() return true");
			TestProgram.idle(200);
			// Media.newWithFile is played from a temp file, which the test compares afterwards
			// with the original bytes.
			TestProgram.eval("AudioPlayer.stop() AudioPlayer.content = Media.newWithFile(F) AudioPlayer.play() return true");
			TestProgram.idle(200);
			TestProgram.eval("AudioPlayer.stop() return true");
			assertEquals("2 3 1/3 2 3 1/3 ", TestProgram.eval("return L.log"));
			// tempfile.dat in the cache directory must hold the same bytes as tune.mp3.
			assertArrayEquals(bytes, Files.readAllBytes(new File(client.getCacheDir(), "tempfile.dat").toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void locationStopStateAndGpsSettings() {
		// The permission is granted and GPS enabled so that startLocationUpdates can start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) client.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TestProgram.eval("S = '' LocationProvider.listener = {locationUpdated = function() end,"
				+ " locationStateChange = function(self, s) S = S .. s .. ' ' end} return LocationProvider.startLocationUpdates()");
		TestProgram.idle(200);
		// Disabling GPS while updates run must change the state the listener sees, and
		// locationState reads 3.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TestProgram.idle(100);
		assertEquals(3.0, TestProgram.eval("return LocationProvider.locationState"));
		TestProgram.eval("LocationProvider.stopLocationUpdates() return true");
		// Stopping adds state 0, so the listener sees three changes in all.
		assertTrue(TestProgram.waitFor("return S == '1 3 0 '", 3000));
		assertEquals(0.0, TestProgram.eval("return LocationProvider.locationState"));

		assertEquals(Boolean.TRUE, TestProgram.eval("return LocationProvider.canOpenGPSSettings() and LocationProvider.openGPSSettings()"));
		// openGPSSettings must have started the location-source settings screen.
		Intent settings = ReflectionHelpers.callInstanceMethod(instrumentation(), "getNextStartedActivity");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	@Test
	public void plsPlaylistWithCrLfPlaysUntilAnEntryFailsToOpen() throws Exception {
		final List<String> sources = new ArrayList<String>();
		// The PLS body uses CRLF line endings and numbered File entries.
		HttpServer server = playlistServer(sources, "[playlist]\r\nFile1=BASE/one.mp3\r\nFile2=BASE/two.mp3\r\nNumberOfEntries=2\r\n");
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		// Opening the second entry is made to throw an IOException in the player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "two.mp3"), new IOException("unreachable"));
		server.start();
		try {
			TestProgram.eval("L = {log = ''} function L:audioPlayerStateChanged(s, r) self.log = self.log .. s .. (r and '/' .. r or '') .. ' ' end\n"
					+ "AudioPlayer.listener = L AudioPlayer.content = '" + base + "list.pls' return true");
			assertTrue(TestProgram.waitFor("return L.log == '2 1/2 '", 3000));
			TestProgram.eval("AudioPlayer.play() return true");
			TestProgram.idle(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			TestProgram.idle(200);
			// The second entry does not open: the player stops at once, reporting it as not found.
			assertEquals("2 1/2 2 3 2 1/1 ", TestProgram.eval("return L.log"));
			// The first source is the first entry, so playback began at the top of the list.
			assertEquals(base + "one.mp3", sources.get(0));
		} finally {
			server.stop(0);
		}
	}

	/** Serves body at every path (BASE/ stands for the server's address) and records the sources the player opens. */
	private static HttpServer playlistServer(final List<String> sources, final String body) throws IOException {
		// The provider is global to ShadowMediaPlayer. Every data source opened is recorded and
		// given a 5000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				sources.add((String) ReflectionHelpers.getField(source, "dataSource"));
				return new ShadowMediaPlayer.MediaInfo(5000, 0);
			}
		});
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String base = "http://localhost:" + server.getAddress().getPort() + "/";
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// BASE/ is replaced on each request, so the playlist entries point back to this
				// same server.
				byte[] bytes = body.replace("BASE/", base).getBytes("UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		return server;
	}
}
