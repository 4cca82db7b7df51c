/*
 * Reports a cancelled contact pick to ContactPicker when the e-mail choice dialog is dismissed
 * without a row being chosen.
 */
package com.jallador.m2active.client.android;

import android.content.DialogInterface;

import com.jallador.m2active.client.contacts.ContactPicker;

class CancelListener implements DialogInterface.OnCancelListener {
	
	final M2ActiveClient activity;
	
	CancelListener(M2ActiveClient activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		ContactPicker.fireContactPickCancelled();
	}
	
}
