/*
 * Sends a PUT request, reusing everything from HttpPostOperation: body, form parameters, upload
 * methods and property handling. Only the method name and the script constructor differ. Both
 * constructors go through the protected HttpPostOperation constructor, so a null server name is
 * accepted.
 */
package com.jallador.m2active.client.http;

import a.a.a.a.h;
import a.a.a.a.i;

/**
 * Implementation of HTTP PUT operation.
 */
public class HttpPutOperation extends HttpPostOperation {
	
	public static void register() {
		registerClass("HttpPutOperation", HttpPutOperation.class);
		registerParent("HttpPostOperation");
		registerMethod("new", new ConstructorFunction());

		commitClass();
	}


	/**
	 * The url is used as given.
	 */
	public HttpPutOperation(String urlString) {
		super("HttpPutOperation", urlString, null);
	}

	/**
	 * A null serverName does not throw. urlString is then used as given.
	 */
	public HttpPutOperation(String urlString, String serverName) {
		// With a known name the base url is prefixed; an unknown name throws
		// IllegalArgumentException.
		super("HttpPutOperation", urlString, serverName);
	}
	

	@Override
	public String getHttpMethod() {
		return "PUT";
	}

	
	private static class ConstructorFunction implements i {
		@Override
		public int a(h thread, int argc) {
			// One argument means a full url, two mean url and server name; any other count throws.
			if (1 == argc) {
				String url = (String)thread.a(0);
				thread.a(new HttpPutOperation(url));
			} else if (2 == argc) {
				String url = (String)thread.a(0);
				String serverName = (String)thread.a(1);
				thread.a(new HttpPutOperation(url, serverName));
			} else {
				throw new RuntimeException("Incorrect number of arguments, expected: url, [config]");
			}

			return 1;
		}
	}
}
