package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.messages.Messages;

/**
 * Provide an implementation for creating fonts
 */
public interface FontFactory {

	/**
	 * Run-time font creation specifying family, name, size and boldness.
	 */
	public Font createFont(String family, String name, double size, boolean bold);

	/**
	 * Receive the font definition for the given font instance.
	 */
	public void fontReceived(Font fontInstance, Messages.Config fontDefinition);
}
