/*
 * Supplies credentials for one HttpOperation when the HTTP client meets an authentication
 * challenge, by asking the operation for a user name and password for the challenge's realm and
 * host. setCredentials and clear do nothing, so no credentials are stored between challenges.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.http.HttpOperation;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Asks the operation's authentication handler (or its delegate) for credentials when the server
 * sends a challenge; blocks until the script answers.
 */
public class OperationCredentialsProvider implements CredentialsProvider {

	private final HttpOperation op;

	public OperationCredentialsProvider(HttpOperation op) {
		this.op = op;
	}

	public Credentials getCredentials(AuthScope scope) {
		if (op.hasAuthenticationHandler()) {
			// result[0] becomes the user name and result[1] the password.
			String[] result = op.authenticate(scope.getRealm(), scope.getHost());
			if (result != null)
				return new UsernamePasswordCredentials(result[0], result[1]);
		}
		// Reached when there is no handler or the handler answers null; the client then has no
		// credentials for this challenge.
		return null;
	}

	public void setCredentials(AuthScope scope, Credentials credentials) {
	}

	public void clear() {
	}
}
