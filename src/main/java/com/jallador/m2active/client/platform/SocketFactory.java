package com.jallador.m2active.client.platform;

import java.io.IOException;

/**
 * Provide socket-access
 * 
 */
public interface SocketFactory {

/**
 * Open a new connection.
 */
public Connection open(String url, int scheme) throws IOException;

}
