/*
 * Declares the crypto operations the client relies on: named digests, key-pair generation,
 * HMAC-MD5 and HMAC-SHA1, AES encryption and decryption with a key and IV, signing, and
 * random(seed).
 */
package com.jallador.m2active.client.crypto;

import com.jallador.m2active.client.runtime.BytePair;

public interface CryptoProvider
{
	Digest getHDigest(String algorithm);
	
	BytePair generateKeyPair(int keySize);
	
	Mac getHMacMD5();
	
	Mac getHMacSHA1();
	
	byte[] aesDecrypt(byte[] data, byte[] key, byte[] IV);
	
	byte[] aesEncrypt(byte[] data, byte[] key, byte[] IV);
	
	byte[] signature(byte[] input, byte[] priv);
	
	void random(byte[] seed);
}
