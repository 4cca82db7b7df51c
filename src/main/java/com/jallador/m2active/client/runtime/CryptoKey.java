/*
 * Wraps raw key bytes as the script class CryptoKey. Its new method Base64-decodes a string
 * argument into a fresh CryptoKey, and its export method Base64-encodes a key's bytes back into a
 * string. init must register the class first and commit it last, with both methods registered in
 * between.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.util.Base64Codec;
import a.a.a.a.h;
import a.a.a.a.i;

public class CryptoKey extends BaseOperation {
	
	/**
	 * Holds the decoded bytes; the no-argument constructor leaves it null, and export then passes
	 * that null to the encoder.
	 */
	public byte[] keyBytes;
	
	public final static void init() {
		registerClass("CryptoKey", CryptoKey.class);
		registerMethod("new", new NewKeyFunction());
		registerMethod("export", new ExportKeyFunction());
		commitClass();
	}
	
	public CryptoKey() {
		super("CryptoKey");
	}
	
	public CryptoKey(byte[] keyBytes) {
		super("CryptoKey");
		this.keyBytes = keyBytes;
	}
	
	/*  ========================================================
	 *  FUNCTIONS
	 *  ========================================================
	 */
	
	private final static class NewKeyFunction implements i {
	    
	    public int a(h args, int count) {
	        if(count < 1) {
	            throw new RuntimeException("Usage: CryptoKey.new(key)");
	        }
	        // The first argument is cast straight to String, so any other type raises
	        // ClassCastException rather than the usage error.
	        String key = (String) args.a(0);
	        byte[] keyBytes = Base64Codec.decode(key.getBytes());
	        args.a(new CryptoKey(keyBytes));
	        return 1;
	    }
	}
	
	private final static class ExportKeyFunction implements i {
	    
	    public int a(h args, int count) {
	        CryptoKey key = (CryptoKey) args.a(0);
	        args.a(Base64Codec.encodeToString(key.keyBytes, false));
	        return 1;
	    }
	}
}
