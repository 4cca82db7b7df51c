/*
 * Opens plain TCP connections for the platform layer. open connects a java.net.Socket right away
 * and wraps it in SocketConnection, and that wrapper's data streams and close all act on the one
 * socket.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.platform.Connection;
import com.jallador.m2active.client.platform.SocketFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The "socketFactory" service: plain TCP sockets.
 */
public class AndroidSocketFactory implements SocketFactory {

	@Override
	public Connection open(String host, int port) throws IOException {
		// The Socket constructor connects before it returns, so a refused connection or an unknown
		// host shows up here as an IOException and no Connection is created.
		return new SocketConnection(new Socket(host, port));
	}

	private static class SocketConnection implements Connection {

		private final Socket socket;

		SocketConnection(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Every call builds a new DataInputStream over the same socket input stream, so all
		 * wrappers from one connection read one shared byte stream.
		 */
		@Override
		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(socket.getInputStream());
		}

		@Override
		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(socket.getOutputStream());
		}

		@Override
		public void close() throws IOException {
			// Closing the socket also closes every stream opened from it, including the data
			// streams handed out above.
			socket.close();
		}
	}
}
