package com.jallador.m2active.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.server.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/** The server connection through SocketConnectionManager and NetworkTransport, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private static AppServer server;
	private static File modules;

	@Before
	public void start() throws Exception {
		TestProgram.start();
		if (server == null) {
			modules = Files.createTempDirectory("modules").toFile();
			FileWriter w = new FileWriter(new File(modules, "netmod.lua"));
			w.write("netmod = { value = 6 * 7 }");
			w.close();
			server = new AppServer(0, modules, modules);
			server.start();
			SocketConnectionManager.getInstance().connect("localhost", server.getPort());
		}
		TestProgram.eval("ST = {} SocketConnectionManager.delegate = { socketStateChange = function(self, s) ST[#ST + 1] = s end } "
				+ "NT = {} NetworkTransport.connectionEstablished = function() NT.up = true end "
				+ "NetworkTransport.handleMessage = function(t) NT.msg = t end "
				+ "NetworkTransport.connectToServer()");
		assertTrue("connectionEstablished", TestProgram.waitFor("return NT.up == true and NetworkTransport.connected", 10000));
	}

	@Test
	public void tableSentComesBackAsPush() {
		assertEquals("CONNECTED", TestProgram.eval("return SocketConnectionManager.state"));
		TestProgram.eval("NetworkTransport.sendMessage('echo', { text = 'hi', n = 3, nested = { flag = true } })");
		assertTrue(TestProgram.waitFor("return NT.msg ~= nil", 10000));
		assertEquals("hi 3 true", TestProgram.eval("return NT.msg.text .. ' ' .. NT.msg.n .. ' ' .. tostring(NT.msg.nested.flag)"));
	}

	@Test
	public void moduleComesFromServerAndIsCached() throws Exception {
		TestProgram.eval("NL = {} function NL:moduleLoaded(n) NL.name = n end "
				+ "NL.had = ModuleManager.hasCachedModule('netmod') ModuleManager.loadModule('script', 'netmod', true, NL)");
		assertTrue("module run, listener told", TestProgram.waitFor("return netmod ~= nil and netmod.value == 42 and NL.name == 'netmod'", 10000));
		assertEquals(Boolean.TRUE, TestProgram.eval("return NL.had == false and ModuleManager.hasCachedModule('netmod')"));
		byte[] cached = Platform.getInstance().getPersistenceManager().retrieveBytecode("modules/netmod");
		assertEquals("\033Lua", new String(cached, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void authenticateEndsInFailureWithoutKey() {
		TestProgram.eval("AU = {} AuthenticationManager.authenticationFailed = function() AU.failed = true end "
				+ "AuthenticationManager.authenticationSuccessful = function() AU.ok = true end "
				+ "AuthenticationManager.setConfig('m2active') AuthenticationManager.authenticate()");
		assertTrue(TestProgram.waitFor("return AU.failed == true", 10000));
		assertEquals(Boolean.TRUE, TestProgram.eval("local a = AuthenticationManager.getAcit() "
				+ "return AU.ok == nil and a == AuthenticationManager.getAcit() and a:match('^%x+$') ~= nil and #a == 32"));
	}

	@Test
	public void droppedConnectionIsNoticedAndRecovered() throws Exception {
		int port = server.getPort();
		server.stop();
		assertTrue("drop noticed", TestProgram.waitFor("return not NetworkTransport.connected and SocketConnectionManager.state ~= 'CONNECTED'", 10000));
		assertEquals(Boolean.TRUE, TestProgram.eval("for _, s in ipairs(ST) do if s == 'CONNECTING' then return true end end return false"));

		server = new AppServer(port, modules, modules);
		server.start();
		assertTrue("reconnected", TestProgram.waitFor("return SocketConnectionManager.state == 'CONNECTED'", 10000));
		TestProgram.idle(300);
		TestProgram.eval("NT.up = false NetworkTransport.connectToServer()");
		assertTrue("script reopened", TestProgram.waitFor("return NT.up == true and NetworkTransport.connected", 10000));
	}
}
