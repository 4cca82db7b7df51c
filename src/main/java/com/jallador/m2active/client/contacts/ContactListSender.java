package com.jallador.m2active.client.contacts;

import a.a.a.a.b_2;

/**
 * Just sends the contact list out through the callback
 */
final class ContactListSender implements Runnable {
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Runs on its own thread; delivery goes through notifyContactsReceived.
		b_2 contactList = AddressBook.instance.buildContactList();
		AddressBook.notifyContactsReceived(contactList);
	}
}
