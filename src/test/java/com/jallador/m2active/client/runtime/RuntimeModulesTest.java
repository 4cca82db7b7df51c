/*
 * Runs each runtime script module from Lua through TestProgram and checks the results from both
 * sides. Numbers returned by scripts arrive in Java as Double, so expected values are written as
 * 10.0 or 21.0. One activity is shared by the whole JVM: @Before keeps it in client, intents are
 * read from its instrumentation shadow, and tests that change its state put it back. Callbacks
 * such as timers, tweens and listeners arrive later, so those checks use idle or waitFor.
 */
package com.jallador.m2active.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;


import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.hal.AndroidLocationProvider;
import com.jallador.m2active.client.android.hal.AndroidPersistenceManager;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** The runtime script modules, each used from a script run on the FocusManager loop. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeModulesTest {

	/**
	 * The activity returned by TestProgram.start; used for finishing checks and for the
	 * instrumentation that records intents.
	 */
	private M2ActiveClient client;

	@Before
	public void start() {
		client = TestProgram.start();
	}

	@Test
	public void timerFiresOnceOrRepeatsUntilCancelled() {
		// R repeats every 30 and cancels itself on its second call; O fires once and records the
		// id it receives, which is the name 'once'.
		TestProgram.eval("R = {n=0} function R:timeout(id) self.n = self.n + 1 if self.n == 2 then Timer.cancelTimer(id) end end "
				+ "O = {n=0} function O:timeout(id) self.n = self.n + 1 self.id = id end "
				+ "Timer.startTimer(R, 'rep', 30, true) Timer.startTimer(O, 'once', 30)");
		// The wait covers many 30 periods, so R.n of 2 proves the cancel worked and O.n of 1
		// proves O fired only once.
		TestProgram.idle(600);
		assertEquals("2 1 once", TestProgram.eval("return R.n .. ' ' .. O.n .. ' ' .. O.id"));
		// currentTime is in seconds and must be within 5 s of the JVM clock.
		assertEquals(System.currentTimeMillis() / 1000.0, (Double) TestProgram.eval("return Timer.currentTime"), 5);
		assertTrue((Boolean) TestProgram.eval("return type(Timer.localTime) == 'number' and type(Timer.getTimezoneOffsetAt(Timer.currentTime)) == 'number'"));
	}

	@Test
	public void animatorQueuesWritesThenTweensToTarget() {
		// Inside a startAnimations block, writing AV.x is queued: reading it back still gives 10.
		// After commit, x moves to 110 over the animation.
		assertEquals(10.0, TestProgram.eval("AV = View.new() AV.x = 10 "
				+ "Animator.startAnimations(200) AV.x = 110 local queued = AV.x Animator.commitAnimations() return queued"));
		assertTrue(TestProgram.waitFor("return AV.x == 110", 3000));
	}

	@Test
	public void persistenceKeepsTablesOnStorage() throws Exception {
		assertTrue((Boolean) TestProgram.eval("Persistence.store('prefs', {name='x', n=2, sub={true}}) "
				+ "local r = Persistence.retrieve('prefs') "
				+ "return r.name == 'x' and r.n == 2 and r.sub[1] == true and Persistence.fileExists('prefs')"));
		// a new storage object (as after a restart) reads the same table
		Storage fresh = (Storage) Class.forName(Platform.classPrefix + "AndroidPersistenceManager").newInstance();
		assertEquals("x", fresh.retrieve("application/prefs").rawget("name"));
		// After delete, both the existence check and the read report nothing.
		assertTrue((Boolean) TestProgram.eval("Persistence.delete('prefs') "
				+ "return not Persistence.fileExists('prefs') and Persistence.retrieve('prefs') == nil"));
	}

	@Test
	public void cryptoHashesAesRsaAndKeys() throws Exception {
		// Fixed expected Base64 digests of 'abc' for SHA-1, MD5 and SHA-256.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", TestProgram.eval("return Crypto.sha1Hash('abc')"));
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", TestProgram.eval("return Crypto.md5Hash('abc')"));
		assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", TestProgram.eval("return Crypto.sha256Hash('abc')"));
		assertEquals("aGVsbG8= hello", TestProgram.eval(
				"local b = Crypto.base64EncodeString('hello') return b .. ' ' .. Crypto.base64DecodeString(b)"));
		// Encrypting with the Base64 key must change the text, and decrypting with the same key
		// must restore it.
		assertEquals(Boolean.TRUE, TestProgram.eval("local k = 'MDEyMzQ1Njc4OWFiY2RlZg==' "
				+ "local c = Crypto.aesEncrypt('secret text', k) "
				+ "return c ~= 'secret text' and Crypto.aesDecrypt(c, k) == 'secret text'"));
		assertEquals("AAEC", TestProgram.eval("return CryptoKey.new('AAEC'):export()"));
		assertTrue(((String) TestProgram.eval("return Crypto.getJSON({a='b'})")).contains("\"a\":\"b\""));

		// run returns a status at index 0 and the script's return values from index 1, so r[1] is
		// the signature and r[2] the exported public key.
		Object[] r = TestProgram.run("local kp = Crypto.generateRSAKeyPair(1024) "
				+ "return Crypto.sha1WithRsaSignature('hello', kp.private), kp.public:export()");
		assertEquals(Boolean.TRUE, r[0]);
		Signature verifier = Signature.getInstance("SHA1withRSA");
		// The exported key is decoded as Base64 X.509 bytes, and the signature is checked with the
		// JDK's own SHA1withRSA verifier.
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode((String) r[2]))));
		verifier.update("hello".getBytes());
		assertTrue(verifier.verify(Base64.getDecoder().decode((String) r[1])));
	}

	@Test
	public void storedModuleLoadsAndModelCallsItsListeners() throws Exception {
		a.a.a.a.f chunk = a.a.a.a.e.a(new ByteArrayInputStream("mymodel = { kind = 'model' }".getBytes()), BaseOperation.vm.c());
		// Stored under "modules/mymodel", so the loadModule call below can find the module in
		// storage.
		Platform.getInstance().getPersistenceManager().store("modules/mymodel", chunk);
		TestProgram.eval("ModuleManager.loadModule('script', 'mymodel', false, {moduleLoaded = function(self, n) loadedName = n end})");
		assertTrue(TestProgram.waitFor("return loadedName == 'mymodel'", 3000));
		// The listener is added twice but records "xy" only once, so duplicate adds are ignored.
		// After removeListener, "zw" is not recorded. The model takes kind from the module table
		// and reports isLoaded as true.
		assertEquals("xy model true", TestProgram.eval("local m = ModelController.newModel('mymodel') "
				+ "L = {got = {}} function L:changed(a, b) table.insert(self.got, a .. b) end "
				+ "m:addListener(L) m:addListener(L) m:callListeners('changed', 'x', 'y') "
				+ "m:removeListener(L) m:callListeners('changed', 'z', 'w') "
				+ "return table.concat(L.got, ',') .. ' ' .. m.kind .. ' ' .. tostring(m.isLoaded)"));
	}

	@Test
	public void misSessionLifecycle() {
		// A second beginSession keeps the same id. endSession clears the active flag and the id,
		// while store and profileId keep the values 's2m' and -1.
		assertEquals(Boolean.TRUE, TestProgram.eval("Mis.beginSession() local id = Mis.sessionId "
				+ "Mis.beginSession() "
				+ "local ok = Mis.sessionActive and type(id) == 'string' and id == Mis.sessionId and Mis.sessionAge >= 0 "
				+ "Mis.endSession() "
				+ "return ok and not Mis.sessionActive and Mis.sessionId == nil and Mis.store == 's2m' and Mis.profileId == -1"));
	}

	@Test
	public void runtimeFactsAndPauseResumeCallbacks() {
		// OS is always "j2me"; platform comes from the Java platform's name.
		assertEquals("j2me " + Platform.getInstance().getPlatform().getPlatformName(),
				TestProgram.eval("return Runtime.OS .. ' ' .. Runtime.platform"));
		TestProgram.eval("events = '' Runtime.applicationPaused = function() events = events .. 'p' end "
				+ "Runtime.applicationResumed = function() events = events .. 'r' end");
		// Pausing and then resuming the controller must call the script callbacks in that order,
		// giving "pr".
		TestProgram.controller.pause();
		TestProgram.controller.resume();
		assertTrue(TestProgram.waitFor("return events == 'pr'", 2000));
	}

	@Test
	public void platformModuleStartsIntents() {
		// openUrl starts an ACTION_VIEW intent carrying the URL; callPhoneNumber starts
		// ACTION_DIAL with a tel: URI.
		assertEquals(Boolean.TRUE, TestProgram.eval("return Platform.openUrl('http://example.com/x')"));
		Intent intent = nextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/x", intent.getDataString());
		assertEquals(Boolean.TRUE, TestProgram.eval("return Platform.callPhoneNumber('5551234')"));
		intent = nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:5551234", intent.getDataString());
	}

	@Test
	public void fontManagerSetsDefaultFontFromCache() {
		TestProgram.eval("FontManager.loadFont('script', 'Sans', 1.5, true, false) FontManager.setDefaultFont('script', 'Sans', 1.5, nil)");
		assertNotNull(FontManager.getInstance().getDefaultFont());
		// A Java-side load with the same family, style and size returns the very instance set as
		// default, so loaded fonts are cached.
		assertSame(FontManager.getInstance().getDefaultFont(), FontManager.getInstance().loadFont("script", "Sans", 1.5, null, false));
	}

	@Test
	public void locationFixReachesScriptListener() {
		TestProgram.eval("LocationProvider.listener = {locationUpdated = function(self, loc) fix = loc.latitude .. ' ' .. tostring(loc.valid) end} "
				+ "LocationProvider.startLocationUpdates()");
		android.location.Location location = new android.location.Location("gps");
		location.setLatitude(52.5);
		location.setLongitude(13.25);
		// The fix is passed straight to the provider's onLocationChanged; a latitude of 52.5 with
		// valid true is expected in the script.
		AndroidLocationProvider.getInstance().onLocationChanged(location);
		assertTrue(TestProgram.waitFor("return fix == '52.5 true'", 2000));
	}

	@Test
	public void importLoadsCustomControls() {
		// import returns true for a known control and false for an unknown one, and the known
		// control becomes a global table.
		assertEquals("true false table", TestProgram.eval(
				"return tostring(import('WindDirectionView')) .. ' ' .. tostring(import('NoSuchControl')) .. ' ' .. type(WindDirectionView)"));
	}

	@Test
	public void wrongArgumentCountsRaiseScriptErrorsAndMissingKeysReadNil() {
		// Each call is made through pcall with too few arguments, so all three must fail with
		// errors instead of stopping the script. Reading unknown keys on modules must give nil.
		Object[] r = TestProgram.run("local ok1, e1 = pcall(Crypto.sha1Hash) "
				+ "local ok2, e2 = pcall(Timer.startTimer, {}, 'x') "
				+ "local ok3 = pcall(Persistence.store, 'only-path') "
				+ "return ok1 or ok2 or ok3, e1 .. '|' .. e2, Runtime.noSuchKey == nil and Timer.noSuchKey == nil");
		assertEquals(Boolean.TRUE, r[0]);
		// The first return value is the OR of the three pcall results; false means every call
		// failed.
		assertFalse((Boolean) r[1]);
		assertTrue((String) r[2], ((String) r[2]).matches("(?s).*sha1Hash: Incorrect number of arguments.*\\|.*Incorrect number of arguments.*"));
		assertEquals(Boolean.TRUE, r[3]);
	}

	@Test
	public void pairsVisitsEachNameOfASubclassObjectOnce() {
		// Each key that pairs returns a second time is appended to twice. Stopping after 100 keys
		// keeps an endless iteration from hanging the test. An empty result means no name repeats.
		assertEquals("", TestProgram.eval("local seen, twice, n = {}, '', 0 for k in pairs(Label.new()) do n = n + 1 "
				+ "if seen[k] then twice = twice .. k .. ' ' end seen[k] = true if n > 100 then break end end return twice"));
	}

	@Test
	public void documentHandlerStartsViewIntentAndTellsListener() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		TestProgram.eval("DH = '' DocumentHandler.listener = { openDocumentSuccess = function(self, d) DH = DH .. 's' end, "
				+ "openDocumentFailed = function(self, d) DH = DH .. 'f' end } "
				+ "DocumentHandler.openDocument(File.new('/sdcard/report.pdf', 'application/pdf'))");
		assertTrue(TestProgram.waitFor("return DH == 's'", 2000));
		Intent intent = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " file:///sdcard/report.pdf application/pdf",
				intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
		// A Media wrapping a File is accepted too and counts as a second success.
		TestProgram.eval("DocumentHandler.openDocument(Media.newWithFile(File.new('" + photo + "', 'image/jpeg')))");
		assertTrue(TestProgram.waitFor("return DH == 'ss'", 2000));
		assertEquals("image/jpeg", nextStartedActivity().getType());
		// no application for the document
		Object instrumentation = shadowOf((Instrumentation) ReflectionHelpers.getField(client, "mInstrumentation"));
		ReflectionHelpers.callInstanceMethod(instrumentation, "checkActivities", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		try {
			TestProgram.eval("DocumentHandler.openDocument(File.new('/sdcard/report.pdf', 'application/pdf'))");
			assertTrue(TestProgram.waitFor("return DH == 'ssf'", 2000));
		} finally {
			// Restored in finally because every other test shares this activity.
			ReflectionHelpers.callInstanceMethod(instrumentation, "checkActivities", ReflectionHelpers.ClassParameter.from(boolean.class, false));
		}
	}

	@Test
	public void runtimeExitFinishesTheActivity() {
		TestProgram.eval("Runtime.exit()");
		TestProgram.idle(100);
		assertTrue(client.isFinishing());
		// The activity is shared, so its finished flag is reset for the tests that follow.
		ReflectionHelpers.setField(client, "mFinished", false); // the other tests share the activity
	}

	/** The activity was started in this JVM's first test and reports to its own instrumentation. */
	private Intent nextStartedActivity() {
		// Returns the oldest intent not yet taken, or null if none was recorded.
		return ReflectionHelpers.callInstanceMethod(
				shadowOf((Instrumentation) ReflectionHelpers.getField(client, "mInstrumentation")), "getNextStartedActivity");
	}

	@Test
	public void brokenCachedModuleLoadsOnceRepairedAndListenersMayRemoveThemselves() throws Exception {
		a.a.a.a.f chunk = a.a.a.a.e.a(new ByteArrayInputStream("repaired = {}".getBytes()), BaseOperation.vm.c());
		Platform.getInstance().getPersistenceManager().store("modules/repaired", chunk);
		// Maps the storage key to its file, so the test can damage the stored bytes directly.
		File file = AndroidPersistenceManager.pathToFile("modules/repaired");
		byte[] whole = Files.readAllBytes(file.toPath());
		// Keeps only the first half of the bytes, leaving the stored module broken.
		Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
		String load = "ModuleManager.loadModule('script', 'repaired', false, {moduleLoaded = function() REPAIRED = true end}) return true";
		// The first load reads the broken copy; the short idle gives it time to finish before the
		// file is restored.
		TestProgram.eval(load);
		TestProgram.idle(100);
		Files.write(file.toPath(), whole);
		TestProgram.eval(load);
		// With the whole bytes back, the second load succeeds and calls its listener.
		assertTrue(TestProgram.waitFor("return REPAIRED == true", 3000));
		// A listener that removes itself while called leaves the next one called, in that pass and the next.
		assertEquals(21.0, TestProgram.eval("local m = ModelController.newModel('repaired') N = 0 local once, other = {}, {} "
				+ "function once:changed() N = N + 1 m:removeListener(self) end function other:changed() N = N + 10 end "
				+ "m:addListener(once) m:addListener(other) m:callListeners('changed') m:callListeners('changed') return N"));
	}

	@Test
	public void locationFixListsSpeedValidAmongItsProperties() {
		// pairs over the location object must return speed and speedValid among its keys.
		TestProgram.eval("LocationProvider.listener = {locationUpdated = function(self, loc) SPEED = '' "
				+ "for k, v in pairs(loc) do if k == 'speed' or k == 'speedValid' then SPEED = SPEED .. k .. '=' .. tostring(v) .. ' ' end end end} "
				+ "LocationProvider.startLocationUpdates()");
		android.location.Location location = new android.location.Location("gps");
		location.setSpeed(3);
		AndroidLocationProvider.getInstance().onLocationChanged(location);
		// setSpeed(3) gives a speed of 3 and marks it valid.
		assertTrue(TestProgram.waitFor("return SPEED == 'speed=3 speedValid=true '", 2000));
	}
}
