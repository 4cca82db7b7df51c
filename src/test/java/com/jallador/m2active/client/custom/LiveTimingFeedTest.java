/*
 * Starts an AppServer on the fixed port 17010 before each test, loads a Lua live-timing script
 * into it, and then drives the LiveTimingFeed script module against it. The first test replaces
 * the module's callbacks with loggers and checks the order in which the snapshot and live updates
 * call them. The second reaches the Java singleton through reflection and closes its snapshot
 * fetcher on a truncated buffer, without any real connection. stop() shuts the server after every
 * test so the fixed port is free for the next one.
 */
package com.jallador.m2active.client.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.server.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The live-timing feed against the stand-in server (Config.smuxport): snapshot first, then the live envelopes. */
@RunWith(RobolectricTestRunner.class)
public class LiveTimingFeedTest {

	AppServer server;

	@Before
	public void start() throws Exception {
		// The temp directory is passed as both directory arguments, since these tests serve
		// nothing from disk.
		File empty = new File(System.getProperty("java.io.tmpdir"));
		server = new AppServer(17010, empty, empty);
		server.loadLiveTiming(new File("stubs/com/jallador/server/ltf-example.lua"));
		server.start();
		TestProgram.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void snapshotThenLiveEnvelopesReachTheCallbacks() {
		// log(name) returns a callback that ignores its argument and appends name to the global
		// LOG, so LOG records only the order of the calls.
		TestProgram.eval("import('LiveTimingFeed') LOG = {} local function log(name) return function(a) LOG[#LOG + 1] = name end end "
				+ "LiveTimingFeed.feedType = log('feedType') LiveTimingFeed.setStandings = log('setStandings') "
				+ "LiveTimingFeed.updateWeather = log('updateWeather') LiveTimingFeed.addComment = log('addComment') "
				+ "LiveTimingFeed.trackStatusChanged = log('trackStatusChanged') LiveTimingFeed.connectToFeed(0) return true");
		// Waits up to ten seconds for six entries. Entries that arrive later would also appear in
		// the joined string below.
		assertTrue(TestProgram.waitFor("return #LOG >= 6", 10000));
		// Feed type comes first, then standings, two weather updates, a comment and the track
		// status. disconnectFromFeed runs before the log is read, so the connection is closed in
		// both the passing and the failing case.
		assertEquals("feedType setStandings updateWeather updateWeather addComment trackStatusChanged",
				TestProgram.eval("LiveTimingFeed.disconnectFromFeed() return table.concat(LOG, ' ')"));
	}

	@Test
	public void snapshotThatDoesNotParseReportsTheFeedUnavailable() throws Exception {
		TestProgram.eval("import('LiveTimingFeed') LiveTimingFeed.feedUnavailable = function() UNAVAILABLE = true end return true");
		// The snapshot connection closes while subscribing, after bytes that end inside their first field.
		Object feed = ReflectionHelpers.getStaticField(LiveTimingFeed.class, "instance");
		Object fetcher = ReflectionHelpers.getField(feed, "snapshotFetcher");
		// The state is set directly, so onClosed sees the subscribing stage the comment above
		// describes without a socket ever being opened.
		ReflectionHelpers.setField(feed, "connectionState", 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 0x0A, 0x05, 0x01 });
		// The fetcher's buffer is replaced with three bytes that stop inside their first field.
		ReflectionHelpers.setField(fetcher, "bytes", bytes);
		// Called on the test thread with the connection name the fetcher expects. The failed parse
		// must then reach feedUnavailable on the script side.
		ReflectionHelpers.callInstanceMethod(fetcher, "onClosed", ClassParameter.from(String.class, "ltf-snapshot"));
		assertTrue(TestProgram.waitFor("return UNAVAILABLE == true", 2000));
	}
}
