/*
 * Computes the digest once, in the constructor, and keeps the hex string; getHash only returns it.
 */
package com.jallador.m2active.client.auth;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes, given as lower-case hex.
 */
public class Md5Digest {

	private final String hash;

	public Md5Digest(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			// OR-ing 0x100 forces three hex digits and substring(1) keeps the last two. Byte 0x0a
			// gives "10a", then "0a", so the leading zero is kept.
			for (int i = 0; i < digest.length; i++)
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			hash = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both exceptions are checked. Wrapping them lets the constructor throw unchecked, and
			// MD5 and UTF-8 are both required on every Java platform.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getHash() {
		return hash;
	}
}
