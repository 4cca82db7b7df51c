package com.jallador.m2active.client.http;

/**
 * Callback interface for client HTTP operations
 */
public interface Callback {
	/**
	 * @param op the HttpOperation that initiated the call.
	 * @param state the state of the HTTP response, code or the operations state.
	 */
	void handle(HttpOperation op, int state);
}
