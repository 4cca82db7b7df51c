/*
 * HttpClient AuthScheme that builds no Authorization header, exposes no parameters and never
 * reports itself complete; its one working behaviour is reading the realm from a challenge.
 */
package com.jallador.m2active.client.android.hal;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;

public class OAuthScheme implements AuthScheme {

	String realm = null;
	
	public Header authenticate(Credentials credentials, HttpRequest request) {
		// noop
		return null;
	}

	public String getParameter(String name) {
		// noop
		return null;
	}

	public String getRealm() {
		return realm;
	}

	public String getSchemeName() {
		return "oauth";
	}

	public boolean isComplete() {
		return false;
	}

	public boolean isConnectionBased() {
		return false;
	}

	/**
	 * Takes the value of each header element whose name ends with "realm"; if there are several,
	 * the last one wins.
	 */
	public void processChallenge(Header header) {
		for (HeaderElement el : header.getElements()) {
			if (el.getName().endsWith("realm")) {
				realm = el.getValue();
			}
		}
	}

}
