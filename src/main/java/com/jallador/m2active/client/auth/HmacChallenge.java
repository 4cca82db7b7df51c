/*
 * Produces random challenges and computes or checks HMAC-MD5 values over them, with the key read
 * again from a bundled resource on every computeHmac call.
 */
package com.jallador.m2active.client.auth;

import com.jallador.m2active.client.crypto.Mac;
import com.jallador.m2active.client.platform.Platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manages the client side of the authentication challenge/response
 * 
 * 
 */
public class HmacChallenge {

    public HmacChallenge() {
    }

    public byte[] generateChallenge() {

        // Eight new random bytes on each call; nothing is kept, so verifyResponse works only from
        // the challenge it is given.
        byte[] challenge = new byte[8];
        Platform.getInstance().getCrypto().random(challenge);

        return challenge;
    }

    public boolean verifyResponse(byte challenge[], byte[] response) {

        byte[] expected = computeHmac(challenge);

        // The lengths must match first, and the loop returns false at the first byte that differs.
        if (expected.length == response.length) {

            for (int i = 0; i < expected.length; ++i) {

                if (expected[i] != response[i])
                    return false;
            }

            return true;
        }

        return false;
    }

    protected byte[] computeHmac(byte challenge[]) {

        Mac hmac = Platform.getInstance().getCrypto().getHMacMD5();
        hmac.init(loadKey());
        
        hmac.update(challenge);
        byte[] response = new byte[hmac.getMacSize()];
        hmac.doFinal(response);

        return response;
    }
    
    public byte[] loadKey() {
    	
    	InputStream key = Platform.getResourceLoader().openResource("/m2active.key");
    	
    	if(key != null) {
    		try {
    			byte[] b = new byte[4096];

    			key.read(b);
				
    			// offset and length of the key are stored in the header, the key bytes are XOR-masked
    			int offi = (((int)b[13] & 0xFF));
    			// Both header bytes are read unsigned, from 0 to 255, so the key always lies
    			// within bytes 1024 to 1534 of the buffer; for example, offset 3 and size 16 take
    			// bytes 1027 to 1042.
    			int size = (((int)b[26] & 0xFF));
    			byte[] k = new byte[size];
    			
    			for(int i = 0; i < size; ++i) { 
    				k[i] = (byte)(b[i + offi + 1024] ^ 0xAA);
    			}

    			return k;
    		}
    		catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	// Reached when the resource is missing or the read throws, and null is then returned.
    	System.err.println("Failed to load m2active.key");

    	return null;
    }
    
}
