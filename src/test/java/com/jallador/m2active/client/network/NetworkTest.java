/*
 * Checks the script-side SocketConnectionManager and NetworkTransport against an in-process
 * AppServer. Each test runs Lua through TestProgram.eval and polls with TestProgram.waitFor. The
 * server, its module directory and the socket link live in static fields, so they are created once
 * per JVM and every later test shares the same connection. The droppedConnection test replaces the
 * server with a new one on the same port, and later tests use that one. Helpers write module
 * sources for the server, push raw control frames through the server's private client object, and
 * feed framed replies straight into AuthenticationManager.
 */
package com.jallador.m2active.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.auth.AuthenticationManager;
import com.jallador.m2active.client.messages.Messages;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.FontFactory;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.ModuleManager;
import com.jallador.m2active.client.runtime.Serializer;
import com.jallador.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server connection through SocketConnectionManager and NetworkTransport, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/**
	 * Null only before the first test. The dropped-connection test replaces it, so any test may be
	 * talking to a restarted server.
	 */
	private static AppServer server;
	/**
	 * A temporary directory passed as both directory arguments of AppServer; the write helper puts
	 * module sources here.
	 */
	private static File modules;

	@Before
	public void start() throws Exception {
		TestProgram.start();
		// Starts the server and connects only once per JVM; later runs of this method reuse the
		// open link.
		if (server == null) {
			modules = Files.createTempDirectory("modules").toFile();
			// Written before the server starts, so netmod can be fetched from the first test on; 6
			// * 7 gives the 42 checked in moduleComesFromServerAndIsCached.
			write("netmod", "netmod = { value = 6 * 7 }");
			// Port 0 lets the system pick a free port, which getPort reads back for connecting and
			// for the restart.
			server = new AppServer(0, modules, modules);
			server.start();
			SocketConnectionManager.getInstance().connect("localhost", server.getPort());
		}
		// The hooks are installed again on every run because tests replace them. ST collects each
		// state string passed to socketStateChange, NT.up marks connectionEstablished and NT.msg
		// keeps the last message table. connectToServer is called even when the link is already
		// up.
		TestProgram.eval("ST = {} SocketConnectionManager.delegate = { socketStateChange = function(self, s) ST[#ST + 1] = s end } "
				+ "NT = {} NetworkTransport.connectionEstablished = function() NT.up = true end "
				+ "NetworkTransport.handleMessage = function(t) NT.msg = t end "
				+ "NetworkTransport.connectToServer()");
		// Waits for both the callback and the connected flag, so a test never starts on a
		// half-open transport.
		assertTrue("connectionEstablished", TestProgram.waitFor("return NT.up == true and NetworkTransport.connected", 10000));
	}

	@Test
	public void tableSentComesBackAsPush() {
		assertEquals("CONNECTED", TestProgram.eval("return SocketConnectionManager.state"));
		// The table, including its nested table, must come back whole as a pushed message; 'hi', 3
		// and true join into "hi 3 true".
		TestProgram.eval("NetworkTransport.sendMessage('echo', { text = 'hi', n = 3, nested = { flag = true } })");
		assertTrue(TestProgram.waitFor("return NT.msg ~= nil", 10000));
		assertEquals("hi 3 true", TestProgram.eval("return NT.msg.text .. ' ' .. NT.msg.n .. ' ' .. tostring(NT.msg.nested.flag)"));
	}

	@Test
	public void moduleComesFromServerAndIsCached() throws Exception {
		// NL.had is read before the load so that the later check proves netmod was not cached
		// beforehand.
		TestProgram.eval("NL = {} function NL:moduleLoaded(n) NL.name = n end "
				+ "NL.had = ModuleManager.hasCachedModule('netmod') ModuleManager.loadModule('script', 'netmod', true, NL)");
		assertTrue("module run, listener told", TestProgram.waitFor("return netmod ~= nil and netmod.value == 42 and NL.name == 'netmod'", 10000));
		assertEquals(Boolean.TRUE, TestProgram.eval("return NL.had == false and ModuleManager.hasCachedModule('netmod')"));
		// Cached modules are kept under the "modules/" key prefix.
		byte[] cached = Platform.getInstance().getPersistenceManager().retrieveBytecode("modules/netmod");
		// The first four bytes must be ESC followed by "Lua", the header of a precompiled Lua
		// chunk, so the cache holds bytecode rather than source. ISO-8859-1 maps each byte to
		// exactly one character.
		assertEquals("\033Lua", new String(cached, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void authenticateEndsInFailureWithoutKey() {
		// Both outcome callbacks are replaced, so an unexpected success would show up as AU.ok.
		TestProgram.eval("AU = {} AuthenticationManager.authenticationFailed = function() AU.failed = true end "
				+ "AuthenticationManager.authenticationSuccessful = function() AU.ok = true end "
				+ "AuthenticationManager.setConfig('m2active') AuthenticationManager.authenticate()");
		assertTrue(TestProgram.waitFor("return AU.failed == true", 10000));
		// getAcit must return the same value on two calls, and that value must be exactly 32
		// hexadecimal characters.
		assertEquals(Boolean.TRUE, TestProgram.eval("local a = AuthenticationManager.getAcit() "
				+ "return AU.ok == nil and a == AuthenticationManager.getAcit() and a:match('^%x+$') ~= nil and #a == 32"));
	}

	@Test
	public void droppedConnectionIsNoticedAndRecovered() throws Exception {
		// Saved so the new server listens where the client will try to reconnect.
		int port = server.getPort();
		// Cleared so that the wait at the end proves connectionEstablished fired again.
		TestProgram.eval("NT.up = false");
		server.stop();
		assertTrue("drop noticed", TestProgram.waitFor("return not NetworkTransport.connected and SocketConnectionManager.state ~= 'CONNECTED'", 10000));
		// At least one CONNECTING state in ST shows that a reconnect attempt began after the drop.
		assertEquals(Boolean.TRUE, TestProgram.eval("for _, s in ipairs(ST) do if s == 'CONNECTING' then return true end end return false"));
		TestProgram.idle(500); // the first attempt fails while the server is away; a later one succeeds

		// Assigned to the static field, so @Before and all later tests use this server.
		server = new AppServer(port, modules, modules);
		server.start();
		assertTrue("reconnected", TestProgram.waitFor("return SocketConnectionManager.state == 'CONNECTED'", 10000));
		// The test does not call connectToServer here; the transport has to reopen on its own once
		// the socket is back.
		assertTrue("script reopened by itself", TestProgram.waitFor("return NT.up == true and NetworkTransport.connected", 10000));
	}

	@Test
	public void moduleRunsOnceIsUpdatedThenComesFromStorage() throws Exception {
		// upruns counts how many times the module body has run; v records which version ran.
		write("upmod", "upruns = (upruns or 0) + 1 upmod = { v = 'first' }");
		// Two counters: UL.n is raised by the listener passed to loadModule, and UL.h by a
		// replaced ModuleManager.moduleLoaded hook. Each must end at exactly 1.
		TestProgram.eval("UL = {n = 0, h = 0} ModuleManager.moduleLoaded = function(n) if n == 'upmod' then UL.h = UL.h + 1 end end "
				+ "ModuleManager.loadModule('script', 'upmod', true, {moduleLoaded = function(self, n) UL.n = UL.n + 1 end})");
		assertTrue(TestProgram.waitFor("return upmod ~= nil", 10000));
		// Gives any duplicate run or callback time to happen before the counts are read.
		TestProgram.idle(300);
		assertEquals("1 1 1", TestProgram.eval("return upruns .. ' ' .. UL.n .. ' ' .. UL.h"));

		write("upmod", "upruns = (upruns or 0) + 1 upmod = { v = 'second' }");
		TestProgram.eval("ModuleManager.updateModule('script', 'upmod', {moduleLoaded = function(self, n) UL.u = n end})");
		assertTrue("update listener told", TestProgram.waitFor("return UL.u == 'upmod'", 10000));
		// updateModule stores the new version without running it, so v is still 'first' and upruns
		// is still 1.
		assertEquals("first 1", TestProgram.eval("return upmod.v .. ' ' .. upruns")); // stored, not run
		byte[] stored = Platform.getInstance().getPersistenceManager().retrieveBytecode("modules/upmod");
		// The string constant 'second' appears in the stored bytes, which shows the update reached
		// storage.
		assertTrue(new String(stored, "ISO-8859-1").contains("second"));

		// as after a restart, with a server that no longer has it: the stored copy runs
		new File(modules, "upmod.lua").delete();
		// Clears the Java-side record of loaded modules, so loadModule runs the module again
		// instead of treating it as loaded.
		ModuleManager.clearLoaded();
		TestProgram.eval("ModuleManager.loadModule('script', 'upmod', false)");
		// The stored second version runs, which raises upruns from 1 to 2.
		assertTrue(TestProgram.waitFor("return upmod.v == 'second' and upruns == 2", 10000));
	}

	@Test
	public void connectWhileConnectedReportsAgainAndDisconnectClosesTheChannel() {
		// Calling connectToServer while already connected still calls connectionEstablished.
		TestProgram.eval("NT.up = false NetworkTransport.connectToServer()");
		assertTrue("connectionEstablished again", TestProgram.waitFor("return NT.up == true", 5000));
		TestProgram.eval("NetworkTransport.disconnectFromServer()");
		assertTrue(TestProgram.waitFor("return not NetworkTransport.connected", 5000));
		// disconnectFromServer closes only the transport's channel; the socket link underneath
		// stays CONNECTED.
		assertEquals("CONNECTED", TestProgram.eval("return SocketConnectionManager.state")); // the link stays
	}

	@Test
	public void usageLogReachesTheServer() {
		// Cleared so the polling loop waits for a fresh report rather than one left by an earlier
		// test.
		server.usage = null;
		// The session id is read after the log call and compared with the session field the server
		// receives.
		String session = (String) TestProgram.eval("Mis.endSession() Mis.log('shop', 'buy', {item = 'x'}) return Mis.sessionId");
		// Polls for at most 100 × 50 ms, about 5 s.
		for (int i = 0; i < 100 && server.usage == null; i++) {
			TestProgram.idle(50);
		}
		a.a.a.a.b_2 t = Serializer.decodeTable(BaseOperation.vm.c(), server.usage.options());
		assertEquals("shop buy x 127.0.0.1 " + session, t.rawget("service") + " " + t.rawget("action") + " "
				+ ((a.a.a.a.b_2) t.rawget("params")).rawget("item") + " " + t.rawget("ipaddr") + " " + t.rawget("session"));
		assertEquals(AuthenticationManager.getInstance().getDeviceToken(), server.usage.deviceToken());
	}

	@Test
	public void fontConfigComesFromServerThenFromStorage() throws Exception {
		// Android's fonts are complete when made; a factory of fonts still loading takes the request path
		final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();
		// Kept so the finally block can put it back, because the Platform instance is shared by
		// all tests.
		FontFactory android = Platform.getInstance().getFontFactory();
		// The private fontFactory field is swapped by reflection. createFont returns a proxy whose
		// hasFinishedLoading answers false and whose other methods return null.
		ReflectionHelpers.setField(Platform.getInstance(), "fontFactory", new FontFactory() {
			public Font createFont(String family, String style, double size, boolean callback) {
				return (Font) Proxy.newProxyInstance(Font.class.getClassLoader(), new Class[] { Font.class },
						(proxy, method, args) -> method.getName().equals("hasFinishedLoading") ? Boolean.FALSE : null);
			}

			// Records each font with its config, so the test can count the replies and tell where
			// each came from.
			public void fontReceived(Font font, Messages.Config config) {
				received.add(new Object[] { font, config });
			}
		});
		try {
			// The first load has to go to the server. The loop waits up to 5 s for the config to
			// be saved under "fonts/" plus name and size.
			TestProgram.eval("FontManager.loadFont('Serif', 'Mono', 2.5, true, false)");
			for (int i = 0; i < 100 && !Platform.getInstance().getPersistenceManager().fileExists("fonts/Mono,2.5"); i++) {
				TestProgram.idle(50);
			}
			// The first recorded config carries the requested name and size: "Mono" and 2.5.
			assertEquals("Mono,2.5", ((Messages.Config) received.get(0)[1]).name() + "," + ((Messages.Config) received.get(0)[1]).ratio());
			// The same request again, now that the config is in storage.
			TestProgram.eval("FontManager.loadFont('Serif', 'Mono', 2.5, true, false)");
			TestProgram.idle(300);
			assertEquals(2, received.size()); // the second one from storage, no server reply
			assertTrue(received.get(1)[0] != null && "Mono".equals(((Messages.Config) received.get(1)[1]).name()));
		} finally {
			ReflectionHelpers.setField(Platform.getInstance(), "fontFactory", android);
		}
	}

	/**
	 * Overwrites <module>.lua in the shared modules directory, where the server reads module
	 * sources.
	 */
	private static void write(String module, String source) throws Exception {
		FileWriter w = new FileWriter(new File(modules, module + ".lua"));
		w.write(source);
		w.close();
	}

	@Test
	public void closeOfAnUnavailableServiceKeepsTheLink() throws Exception {
		// The server's private list of connections; the last entry is taken as this client's.
		List<?> clients = ReflectionHelpers.getField(server, "clients");
		Object client = clients.get(clients.size() - 1);
		int id = 0;
		// Finds the channel id that this connection maps to "script"; it stays 0 if there is none.
		for (java.util.Map.Entry<Integer, String> e : ReflectionHelpers.<java.util.Map<Integer, String>>getField(client, "services").entrySet()) {
			if (e.getValue().equals("script")) id = e.getKey();
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.write(2); // the service is unavailable, then its channel is closed
		out.writeUTF("p");
		out.writeUTF("script");
		// Sent on channel 0 as the first of two frames.
		serverSends(client, bytes.toByteArray());
		// Reuses the same stream for the second frame, which carries type 1 and the script channel
		// id.
		bytes.reset();
		out.write(1);
		out.writeInt(id);
		// ST is cleared only after the first frame, so any state change caused by the close would
		// show up in it.
		TestProgram.eval("ST = {}");
		serverSends(client, bytes.toByteArray());
		TestProgram.idle(500);
		// No socket state change was reported, and only the transport is marked disconnected.
		assertEquals("0 false", TestProgram.eval("return #ST .. ' ' .. tostring(NetworkTransport.connected)"));
	}

	/**
	 * Calls the client object's private send(int, byte[]) with channel 0, as if the server itself
	 * sent the frame.
	 */
	private static void serverSends(Object client, byte[] control) {
		ReflectionHelpers.callInstanceMethod(client, "send", ReflectionHelpers.ClassParameter.from(int.class, 0),
				ReflectionHelpers.ClassParameter.from(byte[].class, control));
	}

	@Test
	public void everyAuthAttemptEndsInAFailure() {
		// The failure callback starts one more attempt on its first call, so two refusals are
		// expected; AU.n counts failures.
		TestProgram.eval("AU = {n = 0} AuthenticationManager.authenticationFailed = function() AU.n = AU.n + 1 "
				+ "if AU.n == 1 then AuthenticationManager.authenticate() end end " // tries once more
				+ "AuthenticationManager.setConfig('m2active') AuthenticationManager.authenticate()");
		assertTrue("both refused", TestProgram.waitFor("return AU.n == 2", 10000));
		AuthenticationManager am = AuthenticationManager.getInstance();
		// A two-byte body, shorter than a full reply.
		authReply(am, new byte[] { 10, 5 }); // cut short
		authReply(am, new byte[0]); // read as a reply again: no proof of the key, a failure
		// The two replies fed above add exactly one failure, taking the count from 2 to 3.
		assertEquals(3.0, TestProgram.eval("return AU.n"));
		TestProgram.eval("AuthenticationManager.authenticate()");
		assertTrue("refused", TestProgram.waitFor("return AU.n == 4", 10000));
		authReply(am, new byte[0]); // the new attempt reads its reply as the challenge's
		// The reply fed after the fourth failure adds one more, making 5.
		assertEquals(5.0, TestProgram.eval("return AU.n"));
	}

	/**
	 * Imitates the framing the manager reads: a 4-byte big-endian length (ByteBuffer's default
	 * order) goes into a 4-byte buffer and is passed to onData, then the body goes into a buffer
	 * of that length. An empty message allocates 0 bytes and copies nothing.
	 */
	private static void authReply(AuthenticationManager am, byte[] message) {
		System.arraycopy(java.nio.ByteBuffer.allocate(4).putInt(message.length).array(), 0, am.allocateBuffer(4).getData(), 0, 4);
		am.onData("auth");
		System.arraycopy(message, 0, am.allocateBuffer(message.length).getData(), 0, message.length);
		am.onData("auth");
	}
}
