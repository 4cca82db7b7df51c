/*
 * Hands a message to the device's mail app as one ACTION_SEND intent, filling only the extras that
 * are not null.
 */
package com.jallador.m2active.client.android.hal;

import android.content.Intent;
import android.text.Html;

import com.jallador.m2active.client.platform.EmailClient;

/**
 * Opens the device's mail app with a pre-filled ACTION_SEND intent. The fourth argument is the
 * HTML body (as NativeEmailClient passes it); it is used when given, else the plain body.
 */
public class AndroidEmailClient implements EmailClient {

	public boolean openNativeEmailClient(String recipients, String mailSubject, String mailBody, String htmlBody) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (htmlBody != null) {
			intent.setType("text/html");
			// fromHtml turns the markup into styled text, and the plain mailBody is dropped in
			// this case.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
		} else {
			intent.setType("text/plain");
			if (mailBody != null)
				intent.putExtra(Intent.EXTRA_TEXT, mailBody);
		}
		// Splits on a comma or semicolon plus any following spaces, so "a; b,c" gives three
		// recipients.
		if (recipients != null)
			intent.putExtra(Intent.EXTRA_EMAIL, recipients.split("[,;]\\s*"));
		if (mailSubject != null)
			intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
		// False when no installed app accepts ACTION_SEND.
		return AndroidDevice.start(intent);
	}
}
