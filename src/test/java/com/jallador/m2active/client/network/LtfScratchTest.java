package com.jallador.m2active.client.network;

import static org.junit.Assert.assertTrue;

import com.jallador.m2active.client.TestProgram;
import com.jallador.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LtfScratchTest {
	@Test
	public void feed() throws Exception {
		TestProgram.start();
		AppServer server = new AppServer(0, new File("/tmp"), new File("/tmp"));
		server.loadLiveTiming(new File("stubs/com/jallador/server/ltf-example.lua"));
		server.start();
		SocketConnectionManager.getInstance().connect("localhost", server.getPort());
		System.out.println(TestProgram.run("L = {} import('LiveTimingFeed') "
				+ "LiveTimingFeed.updateWeather = function(n, v) L[#L+1] = n .. '=' .. v end "
				+ "LiveTimingFeed.setStandings = function(rows) L[#L+1] = 'standings ' .. rows[1].abbr .. ' ' .. rows[2].name end "
				+ "LiveTimingFeed.addComment = function(c) L[#L+1] = c end "
				+ "LiveTimingFeed.trackStatusChanged = function(c) L[#L+1] = c end "
				+ "LiveTimingFeed.feedType = function(t, a) L[#L+1] = 'type ' .. t end "
				+ "LiveTimingFeed.connectToFeed(0)")[0]);
		TestProgram.waitFor("return #L >= 7", 10000);
		System.out.println("RESULT " + TestProgram.eval("return table.concat(L, ' | ')"));
	}
}
