package com.jallador.m2active.client.platform;

/**
 * Provide a facade to write or create email using the device's native email client
 */
public interface EmailClient {
	/**
	 * Open the native email client.
	 * @param recipients
	 * @param mailSubject
	 * @param mailBody
	 * @param htmlBody the body as HTML (NativeEmailClient passes body_html)
	 * @return true if success, false otherwise
	 */
	boolean openNativeEmailClient(String recipients, String mailSubject, String mailBody, String htmlBody);
	
}
