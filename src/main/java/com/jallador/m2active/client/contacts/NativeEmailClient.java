package com.jallador.m2active.client.contacts;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.EmailClient;
import com.jallador.m2active.client.platform.Platform;

/**
 * Can be used to launch the native client, pre-filling in fields
 * where necessary.
 * 
 */
public class NativeEmailClient extends BaseOperation {

	/**
	 * Assigned by register; OpenEmailFunction dereferences it.
	 */
	private static NativeEmailClient instance;
	
	public NativeEmailClient() {
		super("NativeEmailClient");
	}
	
	public static void register( ) {
		registerClass("NativeEmailClient", NativeEmailClient.class);
		registerMethod("open", new OpenEmailFunction());
		// Each constant's value equals its name, so lua can key the fields table with either the
		// constant or the literal string.
		registerConstant("EMAIL_FIELDS_TO", "EMAIL_FIELDS_TO");
		registerConstant("EMAIL_FIELDS_SUBJECT", "EMAIL_FIELDS_SUBJECT");
		registerConstant("EMAIL_FIELDS_BODY", "EMAIL_FIELDS_BODY");
		registerConstant("EMAIL_FIELDS_HTML_BODY", "EMAIL_FIELDS_HTML_BODY");		
		
		instance = new NativeEmailClient();
		
		commitStaticClass(instance);
	}
	
	/**
	 * Opens the e-mail client in the native location based on the passed fields
	 * @param fields the fields that should be used to prepopulate the native e-mail client
	 * @return true if could be launched
	 */
	private boolean openEmail( b_2 fields ) {
		
		// Any value present must be a String, or the cast throws.
		String send_to   = (String)fields.rawget("EMAIL_FIELDS_TO");
		String subject   = (String)fields.rawget("EMAIL_FIELDS_SUBJECT");
		String body      = (String)fields.rawget("EMAIL_FIELDS_BODY");
		String body_html = (String)fields.rawget("EMAIL_FIELDS_HTML_BODY");
		
		boolean ok = false;
		
		EmailClient  eservice = Platform.getInstance().getEmailClient();
		// Without an email service the call reports false instead of failing.
		if( eservice!=null ) {
			ok = eservice.openNativeEmailClient(send_to, subject, body, body_html);
		}
		
		return ok;
	}
	
	private static class OpenEmailFunction implements i {
		public int a( h args, int nArgs ) {
			// The argument count is not checked; the first argument is taken as the fields table.
			b_2 fields = (b_2)args.a(0);
			if( instance.openEmail(fields) ) {
				args.a(Boolean.TRUE);
			} else {
				args.a(Boolean.FALSE);
			}
			// Always exactly one return value, a boolean.
			return 1;
		}
	}
}
