/*
 * Adapts the client's CryptoProvider calls to standard JCE engines. Each call looks up a fresh
 * engine by name, so no cipher, signer or digest state is shared between calls; only the
 * SecureRandom is kept. The private key from generateKeyPair is in the form signature() accepts
 * again. Every GeneralSecurityException is rethrown unchecked, carrying its message alone.
 */
package com.jallador.m2active.client.android.hal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.jallador.m2active.client.crypto.CryptoProvider;
import com.jallador.m2active.client.crypto.Digest;
import com.jallador.m2active.client.crypto.Mac;
import com.jallador.m2active.client.runtime.BytePair;

/**
 * CryptoProvider over the JCE: digests (MD5, SHA1, SHA256), HMAC-MD5/SHA1, AES/CBC/PKCS5,
 * SHA1withRSA signatures, RSA key pairs (X.509 public, PKCS#8 private) and SecureRandom.
 */
public class AndroidCryptoProvider implements CryptoProvider {

	/**
	 * One generator serves both key-pair generation and random(); SecureRandom seeds itself, so
	 * callers never supply a seed.
	 */
	private final SecureRandom random = new SecureRandom();

	public Digest getHDigest(String algorithm) {
		// The callers name "SHA1" and "SHA256"; the JCE names are "SHA-1" and "SHA-256".
		String name = algorithm.startsWith("SHA") && algorithm.indexOf('-') < 0 ? "SHA-" + algorithm.substring(3) : algorithm;
		try {
			// Only names that start with "SHA" and lack a hyphen are rewritten: "SHA256" becomes
			// "SHA-256", while "MD5" and "SHA-1" pass unchanged. An unknown name ends as a
			// RuntimeException.
			return new JceDigest(MessageDigest.getInstance(name));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public BytePair generateKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize, random);
			KeyPair pair = generator.generateKeyPair();
			// The second element is the PKCS#8 encoding that signature() expects as its priv
			// argument.
			return new BytePair(pair.getPublic().getEncoded(), pair.getPrivate().getEncoded());
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public Mac getHMacMD5() {
		return new JceMac("HmacMD5");
	}

	public Mac getHMacSHA1() {
		return new JceMac("HmacSHA1");
	}

	public byte[] aesDecrypt(byte[] data, byte[] key, byte[] IV) {
		return aes(Cipher.DECRYPT_MODE, data, key, IV);
	}

	public byte[] aesEncrypt(byte[] data, byte[] key, byte[] IV) {
		return aes(Cipher.ENCRYPT_MODE, data, key, IV);
	}

	private static byte[] aes(int mode, byte[] data, byte[] key, byte[] IV) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key length chooses the AES variant (16, 24 or 32 bytes), and the IV must be 16
			// bytes. With PKCS5 padding, encrypting 20 bytes yields 32. Exactly 16 bytes also
			// yields 32, since a whole padding block is added.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public byte[] signature(byte[] input, byte[] priv) {
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priv)));
			signer.update(input);
			return signer.sign();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Fills the whole array with fresh random bytes, overwriting whatever it held.
	 */
	public void random(byte[] seed) {
		random.nextBytes(seed);
	}

	private static final class JceDigest implements Digest {
		private final MessageDigest md;

		JceDigest(MessageDigest md) {
			this.md = md;
		}

		public void update(byte[] digest) {
			md.update(digest);
		}

		/**
		 * digest() also resets the MessageDigest, so the same object can hash another input. The
		 * target must hold at least getDigestSize() bytes (32 for SHA-256), or arraycopy throws.
		 */
		public int doFinal(byte[] digest) {
			byte[] result = md.digest();
			System.arraycopy(result, 0, digest, 0, result.length);
			return result.length;
		}

		public int getDigestSize() {
			return md.getDigestLength();
		}
	}

	private static final class JceMac implements Mac {
		private final javax.crypto.Mac mac;
		/**
		 * Kept so init builds its SecretKeySpec under the same algorithm name.
		 */
		private final String algorithm;

		JceMac(String algorithm) {
			this.algorithm = algorithm;
			try {
				this.mac = javax.crypto.Mac.getInstance(algorithm);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		/**
		 * Must run before update or doFinal, which throw IllegalStateException on an uninitialised
		 * Mac.
		 */
		public void init(byte[] key) {
			try {
				mac.init(new SecretKeySpec(key, algorithm));
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		public void update(byte[] byteData) {
			mac.update(byteData);
		}

		public int doFinal(byte[] mac_out) {
			// Resets the Mac but keeps the key, so the next message needs no new init. The output
			// is 16 bytes for HmacMD5 and 20 for HmacSHA1.
			byte[] result = mac.doFinal();
			System.arraycopy(result, 0, mac_out, 0, result.length);
			return result.length;
		}

		public int getMacSize() {
			return mac.getMacLength();
		}
	}
}
