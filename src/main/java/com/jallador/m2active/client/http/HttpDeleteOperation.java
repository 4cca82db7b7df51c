package com.jallador.m2active.client.http;

import a.a.a.a.h;
import a.a.a.a.i;

/**
 * Implementation of HTTP DELETE operation.
 * url will contain the full URL for the resource.
 * serverName is a hint used to refer to the HttpClient->servers Map to determine the url
 */
public class HttpDeleteOperation extends HttpGetOperation {
	/**
	 * Registered under HttpGetOperation, so scripts reach GET members through this class.
	 */
	public static void register() {
		registerClass("HttpDeleteOperation", HttpDeleteOperation.class);
		registerParent("HttpGetOperation");
		registerMethod("new", new ConstructorFunction());

		commitClass();
	}

	/**
	 * urlString is used as an absolute URL.
	 */
	public HttpDeleteOperation(String urlString) {
		super("HttpDeleteOperation", urlString, null);
	}

	/**
	 * Unlike HttpGetOperation(String, String), a null serverName is accepted here and urlString
	 * is then used as given.
	 */
	public HttpDeleteOperation(String urlString, String serverName) {
		super("HttpDeleteOperation", urlString, serverName);
	}


	/**
	 * Returns the HTTP method "DELETE".
	 */
	@Override
	public String getHttpMethod() {
		return "DELETE";
	}


	/**
	 * Same argument rules as the GET constructor function.
	 */
	private static class ConstructorFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (1 == argc) {
				String url = (String)thread.a(0);
				thread.a(new HttpDeleteOperation(url));
			} else if (2 == argc) {
				String url = (String)thread.a(0);
				String serverName = (String)thread.a(1);
				thread.a(new HttpDeleteOperation(url, serverName));
			} else {
				throw new RuntimeException("Incorrect number of arguments, expected: url, [config]");
			}

			return 1;
		}
	}
}
