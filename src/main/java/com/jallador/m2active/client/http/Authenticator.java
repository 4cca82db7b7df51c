package com.jallador.m2active.client.http;

/**
 * Asked for credentials when an operation must authenticate. The returned array holds the username
 * first.
 */
public interface Authenticator {

	/**
	 * Returns credentials in a String[] array with:
	 * String[0] - Username
	 * String[1] - Password
	 * 
	 * @param caller the operation asking for credentials
	 * @param realm the realm of the server's challenge
	 * @param host the host that sent the challenge
	 * @return String[] array with username and password
	 */
	public String[] authenticate(HttpOperation caller, String realm, String host);

}
