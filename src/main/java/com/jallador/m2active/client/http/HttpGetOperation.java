package com.jallador.m2active.client.http;

import a.a.a.a.h;
import a.a.a.a.i;

/**
 * Implementation of HTTP GET Operation.
 * url will contain the full URL for the resource.
 * serverName is a hint used to refer to the HttpClient->servers Map to determine the url
 */
public class HttpGetOperation extends HttpOperation {
	/**
	 * The parent name lets scripts reach HttpOperation members through this class.
	 */
	public static void register() {
		registerClass("HttpGetOperation", HttpGetOperation.class);
		registerParent("HttpOperation");
		registerMethod("new", new ConstructorFunction());

		commitClass();
	}

	public HttpGetOperation(String urlString) {
		super("HttpGetOperation");
		this.url = urlString;
	}

	/**
	 * A null or unknown server name throws. The base URL is looked up in HttpClient.servers and
	 * prefixed to urlString.
	 */
	public HttpGetOperation(String urlString, String serverName) {
		super("HttpGetOperation");
		if (serverName == null || !HttpClient.servers.containsKey(serverName))
			throw new IllegalArgumentException("Server not configured "+ serverName);
		this.url = (String)HttpClient.servers.get(serverName) + urlString;
		this.serverName = serverName;
	}

	/**
	 * For subclasses. A null serverName means urlString is already absolute.
	 */
	protected HttpGetOperation(String subclass, String urlString, String serverName) {
		super(subclass);
		if (serverName != null) {
			if (!HttpClient.servers.containsKey(serverName))
				throw new IllegalArgumentException("Server not configured "+ serverName);
			this.url = (String)HttpClient.servers.get(serverName) + urlString;
			this.serverName = serverName;
		} else {
			this.url = urlString;
		}
	}

	/**
	 * Returns the HTTP method "GET".
	 * 
	 * @see com.jallador.m2active.client.http.HttpOperation#getHttpMethod()
	 */
	@Override
	public String getHttpMethod() {
		return "GET";
	}


	/**
	 * Takes a URL, or a relative URL plus a server name. Any other argument count throws.
	 */
	private static class ConstructorFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (1 == argc) {
				String url = (String)thread.a(0);
				thread.a(new HttpGetOperation(url));
			} else if (2 == argc) {
				String url = (String)thread.a(0);
				String serverName = (String)thread.a(1);
				thread.a(new HttpGetOperation(url, serverName));
			} else {
				throw new RuntimeException("Incorrect number of arguments, expected: url, [config]");
			}

			return 1;
		}
	}
}
