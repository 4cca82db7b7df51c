/*
 * Hands the HTTP client a new OAuthScheme for every challenge, ignoring the params, so no scheme
 * state is shared between requests.
 */
package com.jallador.m2active.client.android.hal;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.params.HttpParams;

/** Registers the "oauth" challenge scheme with the HTTP client. */
public class OAuthSchemeFactory implements AuthSchemeFactory {
	public AuthScheme newInstance(HttpParams params) {
		return new OAuthScheme();
	}
}
