package com.jallador.m2active.client.contacts;

import lua.vm.core.api.LuaValue;

/**
 * Just sends the contact list out through the callback
 */
final class ContactListSender implements Runnable {
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Runs on its own thread; delivery goes through notifyContactsReceived.
		LuaValue contactList = AddressBook.instance.buildContactList();
		AddressBook.notifyContactsReceived(contactList);
	}
}
