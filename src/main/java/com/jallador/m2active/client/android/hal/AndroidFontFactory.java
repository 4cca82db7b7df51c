/*
 * Builds every requested font as an AndroidTrueTypeFont from its name and size, and treats later
 * definitions as no-ops.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.messages.Messages;
import com.jallador.m2active.client.platform.Font;
import com.jallador.m2active.client.platform.FontFactory;

/**
 * Creates TrueType fonts from the asset named by the name argument (name + ".ttf").
 */
public class AndroidFontFactory implements FontFactory {

	public Font createFont(String family, String name, double size, boolean bold) {
		// The third argument is fixed at true, whatever bold says.
		return new AndroidTrueTypeFont(name, size, true);
	}

	/** TrueType fonts are complete when created, so a received definition changes nothing. */
	public void fontReceived(Font fontInstance, Messages.Config fontDefinition) {
	}
}
