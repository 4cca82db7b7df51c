/*
 * Checks the PushRegister, NativeEmailClient, File and Media script classes against their
 * Android-side objects. @Before starts TestProgram before every test, and scripts run through
 * eval. Results are read from the Java side: from the PushService native object that the script
 * calls reach, or from the intents recorded by the Robolectric shadow of the activity's
 * instrumentation. Callbacks into scripts arrive later, so those checks use waitFor.
 */
package com.jallador.m2active.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.platform.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Push, e-mail and file/media script classes against their Android services. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	@Before
	public void start() {
		TestProgram.start();
	}

	@Test
	public void pushReachesServiceAndNotificationReachesHandler() {
		// Each PushRegister call ends up in a field of the native PushService; the string, integer
		// and boolean preferences land in one map.
		TestProgram.eval("PushRegister.registerForToken('sender') PushRegister.setBadgeCount(3) "
				+ "PushRegister.registerStringPreference('team', 'red') PushRegister.registerIntegerPreference('n', 4) "
				+ "PushRegister.registerBooleanPreference('on', true) "
				+ "PushRegister.notificationHandler = function(n) NOTE = n end return true");
		// The service is looked up by the name "PushService" on the platform.
		PushService push = (PushService) Platform.getInstance().getPlatform().getNativeObject("PushService");
		assertEquals("sender 3 red 4 true", push.registeredSender + " " + push.badgeCount + " " + push.preferences.get("team")
				+ " " + push.preferences.get("n") + " " + push.preferences.get("on"));
		// Assigning the badgeCount property from the script reaches the same field as
		// setBadgeCount.
		TestProgram.eval("PushRegister.badgeCount = 5 return true");
		assertEquals(5, push.badgeCount);
		// Called on the Java side; the script handler runs later, so the test waits for NOTE.
		push.notificationReceived("race starts");
		assertTrue(TestProgram.waitFor("return NOTE == 'race starts'", 3000));
		// A registration is answered with a token, which reaches registerForTokenOk.
		TestProgram.eval("PushRegister.registerForTokenOk = function(t) TOKEN = t end "
				+ "PushRegister.registerForToken('sender-1') return true");
		// The service answers a registration with "token-" followed by the sender, which reaches
		// registerForTokenOk.
		assertTrue(TestProgram.waitFor("return TOKEN == 'token-sender-1'", 3000));
	}

	@Test
	public void emailOpensSendIntentWithFields() {
		assertEquals(Boolean.TRUE, TestProgram.eval("return NativeEmailClient.open({EMAIL_FIELDS_TO = 'a@b.c', "
				+ "EMAIL_FIELDS_SUBJECT = 'Hi', EMAIL_FIELDS_BODY = 'text'})"));
		// The activity was started in an earlier test, so its own instrumentation records the intent.
		Intent intent = ReflectionHelpers.callInstanceMethod(Shadow.extract(ReflectionHelpers.getField(M2ActiveClient.getInstance(),
				"mInstrumentation")), "getNextStartedActivity");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// The single TO address becomes a one-element array in EXTRA_EMAIL.
		assertEquals("[a@b.c] Hi text", Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " "
				+ intent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void fileAndMediaWrapADeviceFile() throws Exception {
		// 1234 zero bytes in the activity's files directory give a known size.
		File f = new File(M2ActiveClient.getInstance().getFilesDir(), "clip.mp3");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[1234]);
		out.close();
		TestProgram.eval("F = File.new('" + f.getAbsolutePath() + "', 'audio/mpeg') M = Media.newWithFile(F) return true");
		// Lua numbers come back as doubles, hence "1234.0". An audio/mpeg file gives Media type 3,
		// and the Media size matches the File size.
		assertEquals("1234.0 audio/mpeg 3.0 1234.0", TestProgram.eval("return F.size") + " " + TestProgram.eval("return F.mimeType") + " "
				+ TestProgram.eval("return M.type") + " " + TestProgram.eval("return M.size"));
		// A text/plain File at the path 'x' yields nil from Media.newWithFile.
		assertEquals(Boolean.TRUE, TestProgram.eval("return Media.newWithFile(File.new('x', 'text/plain')) == nil"));
	}
}
