/*
 * Turns a tap in the e-mail choice dialog into a ContactPicker e-mail pick, using the tapped row's
 * entry from items.
 */
package com.jallador.m2active.client.android;

import android.content.DialogInterface;

import com.jallador.m2active.client.contacts.ContactPicker;

class ItemClickListener implements DialogInterface.OnClickListener {
	final M2ActiveClient activity;
	final CharSequence[] items;
	
	ItemClickListener(M2ActiveClient activity, CharSequence[] items) {
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row index; it is valid for items because M2ActiveClient builds the
		// dialog from this same array.
		ContactPicker.fireEmailPicked((String)items[which]);
	}

}
