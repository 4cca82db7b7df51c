/*
 * Holds one address book entry in public fields, with phone numbers and email addresses kept in
 * hashtables, and renders it as labelled text lines.
 */
package com.jallador.m2active.client.contacts;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple contact entry
 */
public class Contact {

	public String     firstName;
	public String     displayName;
	public String     lastName;
	public String     middleName;
	/**
	 * Both tables must be non-null before toString runs; their keys are cast to String, and only
	 * their values are printed.
	 */
	public Hashtable  phoneNumbers;
	public Hashtable  emailAddresses;
	
	/**
	 * Create a simple string representing
	 * the address book entry
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("First Name: ");
		buf.append(firstName);
		buf.append("\n");
		
		// The middle name goes out unlabelled on its own line, and a null field appends the text
		// null.
		buf.append(middleName);
		buf.append("\n");
		
		buf.append("Last Name: ");
		buf.append(lastName);
		buf.append("\n");
		
		buf.append("Display Name: ");
		buf.append(displayName);
		buf.append("\n");
		
		// Hashtable enumeration has no fixed order, so phone and email lines may come out in any
		// order.
		for( Enumeration e = phoneNumbers.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			buf.append("phone : "+phoneNumbers.get(key));
			buf.append("\n");
		}

		for( Enumeration e = emailAddresses.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			buf.append("email : "+emailAddresses.get(key));
			buf.append("\n");
		}		
		
		// The output ends with two newlines, leaving an empty line after the entry.
		buf.append("\n");
		
		return buf.toString();
	}
}
