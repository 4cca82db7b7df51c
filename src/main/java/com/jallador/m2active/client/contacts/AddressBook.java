package com.jallador.m2active.client.contacts;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.d;
import a.a.a.a.b_2;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Platform;

import java.util.Enumeration;

/**
 * Exposes the device address book to the lua layer.
 *
 */
public class AddressBook extends BaseOperation {

	/**
	 * Assigned by register. The static helpers below dereference it, so they need register to have
	 * run first.
	 */
	static AddressBook instance = null;
	/**
	 * One shared Runnable. Each getEntries call starts a new thread with it, so overlapping
	 * requests each build a full list.
	 */
	static Runnable sender = new ContactListSender();
	
	private b_2 delegate = null;
	
	public AddressBook() {
		super("AddressBook");
	}
	
	public static void register(){
		// this virtual class links to the lua layer
		registerClass("AddressBook", AddressBook.class);
		registerMethod("getEntries", new ContactsRequestFunction());
		
		// local properties are handled by us, all other field get/set
		// calls will be handled by the parent class (BaseOperation)
		registerLocalProperty("delegate");
		
		// create the static instance and add it to the lua layer
		instance = new AddressBook();
		commitStaticClass(instance);
	}
	
	/**
	 * Only "delegate" is handled here, and it is stored on the static instance whichever object
	 * receives the set. Other fields go to BaseOperation.
	 */
	protected boolean localSet(String fieldName, Object value) {
		boolean result = false;
		
		if ("delegate"==fieldName) {
			instance.delegate = (b_2)value;
			result = true;
		} else {
			result = super.localSet(fieldName, value);
		}
		
		return result;
	}
	
	/**
	 * Translate the contact into a lua table for the lua clients
	 * to access the phone numbers, etc.
	 * 
	 * @param aContact the address book entry
	 * @return lua table representing the contact
	 */
	public static b_2 toTable( Contact aContact ) {
		d t = new d();
		
		t.rawset("firstName", aContact.firstName);
		t.rawset("lastName", aContact.lastName);
		t.rawset("displayName", aContact.displayName);
		// Counts are sent as Double, the number type passed to lua here, and are present even when
		// zero.
		t.rawset("nPhoneNum", new Double(aContact.phoneNumbers.size()) );
		t.rawset("nEmailAddr", new Double(aContact.emailAddresses.size()) );
		
		// The phoneNumbers and emailAddresses subtables are left out when empty, so lua code
		// should check the counts first.
		if( aContact.phoneNumbers.size()>0 ) {
			d phones = new d();
			
			for( Enumeration e = aContact.phoneNumbers.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				phones.rawset(key, aContact.phoneNumbers.get(key));
			}
			t.rawset("phoneNumbers", phones);
		}
		
		if( aContact.emailAddresses.size()>0) {
			d emails = new d();
			
			for( Enumeration e=aContact.emailAddresses.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				emails.rawset(key, aContact.emailAddresses.get(key));
			}
			t.rawset("emailAddresses", emails);
		}
		
		return t;
	}
	
	/**
	 * Iterates over the address book, populating a lua table
	 * with entries to send to the delegate.
	 * 
	 * @return Table of contacts from address book
	 */
	final b_2 buildContactList( ) {		
		// get the contacts 
		Contact contacts[] = Platform.getInstance().getPlatform().getContactList();
		
		// transform the contacts into a lua table...
		d lua_contacts = new d();
		for( int i=0; i<contacts.length; ++i ) {
			b_2 t = toTable(contacts[i]);
			// Lua arrays start at 1: contacts[0] goes to key 1, contacts[2] to key 3.
			lua_contacts.rawset(new Double(i+1),t);
		}
		
		// and return the table
		return lua_contacts;
	}
	
	protected static void notifyContactsReceived( b_2 aContacts ) {
		// With no delegate set, the built list is dropped.
		if( instance.delegate!=null ) {
			runMethodOnMainThread(instance.delegate, "contactsReceived", aContacts);
		}
	}
	
	/**
	 * Handles getEntries: builds the contact list on a background
	 * thread when a delegate is set
	 */
	private static class ContactsRequestFunction implements i {
		public int a(h args, int nArgs) {
			// Without a delegate getEntries does nothing. Nothing is returned now; the list
			// arrives later through contactsReceived.
			if (instance.delegate!=null) {
				(new Thread(sender)).start();
			}
			return 0;
		}
	}
}
