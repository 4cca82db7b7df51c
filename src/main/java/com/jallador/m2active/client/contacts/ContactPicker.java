package com.jallador.m2active.client.contacts;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Platform;

/**
 * The contact picker is an abstraction over the device's native 
 * contact picker.
 * 
 */
public class ContactPicker extends BaseOperation {

	/**
	 * Static instance handed to the lua layer by register; the static fire methods below never
	 * read it.
	 */
	private static ContactPicker instance = null;
	/**
	 * Delegate from the most recent pick call, shared by all three pick kinds, so a new pick
	 * replaces the target of one still pending. The fire methods fall back to it when given a null
	 * delegate.
	 */
	private static b_2      callback        = null;
	
	/**
	 * Create the Contact Picker object driver 
	 */
	protected ContactPicker() {
		super("ContactPicker");
	}
	
	/**
	 * Must run before lua calls any pick method. Class, methods and static instance are registered
	 * in that order, ending with commitStaticClass.
	 */
	public static void register(){
		// this virtual class links to the lua layer
		registerClass("ContactPicker", ContactPicker.class);
		
		registerMethod("pickContact", new PickContactFunction());
		registerMethod("pickPhoneNumber", new PickPhoneNumberFunction());
		registerMethod("pickEmailAddress", new PickEmailAddressFunction());
		
		// create the static instance and add it to the lua layer
		instance = new ContactPicker();
		commitStaticClass(instance);
	}
	
	/**
	 * This is called when a phone number is picked. It sends the phone number via a 
	 * method call to the lua function phonePicked(number)
	 * 
	 * @param aPhoneNumber the chosen phone number synthesised from user input
	 */
	public static void firePhonePicked( String aPhoneNumber ) {
		firePhonePicked(aPhoneNumber, null);
	}
	/**
	 * A null delegate falls back to the callback stored by the last pick call.
	 */
	public static void firePhonePicked( String aPhoneNumber, b_2 delegate ) {
		runMethodOnObject(delegate == null ? callback : delegate, "phonePicked", aPhoneNumber);
	}
	/**
	 * This is called when an email address is picked. It sends the email address via a 
	 * method call to the lua function emailPicked(address)
	 * 
	 * @param aEmailAddress the chosen email address synthesised from user input
	 */
	public static void fireEmailPicked( String aEmailAddress ) {
		fireEmailPicked(aEmailAddress, null);
	}
	/**
	 * This is called when an email address is picked. It sends the email address via a 
	 * method call to the lua function emailPicked(address)
	 * 
	 * @param aEmailAddress the chosen email address synthesised from user input
	 */
	public static void fireEmailPicked( String aEmailAddress, b_2 delegate ) {
		runMethodOnObject(delegate == null ? callback :delegate, "emailPicked", aEmailAddress);
	}

	/**
	 * This is called when a contact is picked. It sends the contact data via a 
	 * method call to the lua function contactPicked(contact)
	 * 
	 * @param aContact the address book entry selected
	 */
	public static void fireContactPicked( Contact aContact ) {
		fireContactPicked(aContact, null);
	}
	/**
	 * This is called when a contact is picked. It sends the contact data via a 
	 * method call to the lua function contactPicked(contact)
	 * 
	 * @param aContact the address book entry selected
	 */
	public static void fireContactPicked( Contact aContact, b_2 delegate ) {
		// The contact is turned into a lua table before dispatch, so lua receives plain fields and
		// counts rather than the Java object.
		b_2 data = AddressBook.toTable(aContact);
		runMethodOnObject(delegate == null ? callback :delegate, "contactPicked", data);
	}
	
	/**
	 * This is called when the contact picker is cancelled from the native end.
	 * It sends the event to the lua function contactPickCancelled()
	 */
	public static void fireContactPickCancelled() {
		fireContactPickCancelled(null);
	}
	public static void fireContactPickCancelled(b_2 delegate) {
		// The cancel event carries no argument.
		runMethodOnObject(delegate == null ? callback : delegate, "contactPickCancelled", null);
	}
	
	/**
	 * Expects exactly one argument, the delegate. Any other count only logs; no picker is shown
	 * and nothing is returned.
	 */
	private static class PickContactFunction implements i {
		public int a(h args, int nArgs) {
			if (nArgs == 1) {
				b_2 newCallback = (b_2)args.a(0);
				// Stored before the picker opens so that fire calls without an explicit delegate
				// still reach it.
				callback = newCallback;
				
				// 0: pick a whole contact
				Platform.getInstance().getPlatform().pickContact(0, newCallback);
			} else {
				System.out.println("PickContact: Wrong number of parameters, expecting <delegate>");
			}
			// Returns no values to lua in every case; the result arrives later through the fire
			// methods.
			return 0;
		}
	}
	
	private static class PickPhoneNumberFunction implements i {
		public int a(h args, int nArgs) {
			if (nArgs == 1) {
				b_2 newCallback = (b_2)args.a(0);
				callback = newCallback;
				
				// 1: pick a phone number
				Platform.getInstance().getPlatform().pickContact(1, newCallback);
			}  else {
				System.out.println("PickPhoneNumber: Wrong number of parameters, expecting <delegate>");
			}
			return 0;
		}
	}
	
	private static class PickEmailAddressFunction implements i {
		public int a(h args, int nArgs) {
			if (nArgs == 1) {
				b_2 newCallback = (b_2)args.a(0);
				callback = newCallback;
				
				// 2: pick an email address
				Platform.getInstance().getPlatform().pickContact(2,newCallback);
			}  else {
				System.out.println("PickEmailAddress: Wrong number of parameters, expecting <delegate>");
			}
			return 0;
		}
	}
}
