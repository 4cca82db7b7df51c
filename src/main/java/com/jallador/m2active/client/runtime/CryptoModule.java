/*
 * Gives scripts hashing, Base64, AES, RSA key generation and signing, and table-to-JSON conversion
 * as methods of the static Crypto class. Each function checks its argument count, casts the
 * arguments it reads, delegates the work to the platform crypto, the HTTP client or Base64Codec,
 * and hands one value to arguments.a before returning 1. Binary results such as hashes, ciphertext
 * and signatures always leave as Base64 strings, and keys and ciphertext arrive as Base64. Strings
 * become bytes through String.getBytes(), and bytes become strings through new String(byte[]), so
 * the platform default charset applies in both directions.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.crypto.Digest;
import com.jallador.m2active.client.util.Base64Codec;

public class CryptoModule extends BaseOperation {
    
    private static volatile CryptoModule INSTANCE;
    

    public static final void register() {
        registerClass("Crypto", CryptoModule.class);

        registerMethod("generateRSAKeyPair", new GenerateRsaKeyPairFunction());
        registerMethod("sha1WithRsaSignature", new Sha1RsaSignatureFunction());
        registerMethod("base64EncodeString", new Base64EncodeFunction());
        registerMethod("base64DecodeString", new Base64DecodeFunction());
        registerMethod("sha1Hash", new Sha1HashFunction());
        registerMethod("sha256Hash", new Sha256HashFunction());
        registerMethod("md5Hash", new Md5HashFunction());
        registerMethod("aesEncrypt", new AesEncryptFunction());
        registerMethod("aesDecrypt", new AesDecryptFunction());
        
        registerMethod("getJSON", new GetJsonFunction());
        
        // The instance is created only after every method is registered, and is then committed as
        // the static class object.
        INSTANCE = new CryptoModule();
        commitStaticClass(INSTANCE);
    }
    
    protected CryptoModule() {
        super("Crypto");
    }
    
    private static class GetJsonFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new IllegalArgumentException("getJSON: Expected lua table");
            }
            
            a.a.a.a.b_2 table = (a.a.a.a.b_2)arguments.a(0);
            // The conversion is done entirely by the HTTP client's luaTable2JSON, and its string
            // is the single value handed back.
            String json = Platform.getInstance().getHttpClient().luaTable2JSON(table);
            
            arguments.a(json);
            return 1;
        }
    }

    private static class AesDecryptFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (2 != numArguments && 3 != numArguments) {
                throw new RuntimeException("aesDecrypt: Incorrect number of arguments");
            }
            
            String cipher = (String)arguments.a(0);
            String keyString = (String)arguments.a(1);
            byte[] ivBytes;
            // A third argument supplies the IV as Base64; without one, a new 16-byte array is
            // used, so encrypt and decrypt must agree on whether an IV is passed.
            if (3 == numArguments) {
                String ivString = (String)arguments.a(2);
                ivBytes = Base64Codec.decodeString(ivString);
            } else {
                ivBytes = new byte[16];
            }
            
            // Both the ciphertext and the key are Base64-decoded before decryption, and the
            // plaintext bytes are turned into a String with the default charset.
            byte[] plainBytes = Platform.getInstance().getCrypto().aesDecrypt(Base64Codec.decode(cipher.getBytes()), Base64Codec.decode(keyString.getBytes()), ivBytes);
            arguments.a(new String(plainBytes));
            return 1;
        }
    }
    
    private static class AesEncryptFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (2 != numArguments && 3 != numArguments) {
                throw new RuntimeException("aesEncrypt: Incorrect number of arguments");
            }
            
            String plain = (String)arguments.a(0);
            String keyString = (String)arguments.a(1);
            byte[] ivBytes;
            if (3 == numArguments) {
                String ivString = (String)arguments.a(2);
                ivBytes = Base64Codec.decodeString(ivString);
            } else {
                ivBytes = new byte[16];
            }
            
            // Unlike aesDecrypt, the plaintext is used as raw bytes rather than Base64-decoded,
            // while the key is still Base64-decoded; the ciphertext comes back Base64-encoded,
            // which is the form aesDecrypt expects.
            byte[] cipherBytes = Platform.getInstance().getCrypto().aesEncrypt(plain.getBytes(), Base64Codec.decode(keyString.getBytes()), ivBytes);
            arguments.a(Base64Codec.encodeToString(cipherBytes, false));
            return 1;
        }
    }
    
    private static class Md5HashFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("md5Hash: Incorrect number of arguments");
            }
            String data = (String)arguments.a(0);
            Digest digest = Platform.getInstance().getCrypto().getHDigest("MD5");
            byte[] bytes = data.getBytes();
            digest.update(bytes);
            // The output buffer is sized with getDigestSize so doFinal can write the whole digest;
            // the SHA-1 and SHA-256 functions follow the same update, doFinal and encode steps.
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash);
            arguments.a(Base64Codec.encodeToString(hash, false));
            return 1;
        }
        
    }

    private static class Sha256HashFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("sha256Hash: Incorrect number of arguments");
            }
            String data = (String)arguments.a(0);
            Digest digest = Platform.getInstance().getCrypto().getHDigest("SHA256");
            byte[] bytes = data.getBytes();
            digest.update(bytes);
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash);
            arguments.a(Base64Codec.encodeToString(hash, false));
            return 1;
        }
        
    }

    private static class Sha1HashFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("sha1Hash: Incorrect number of arguments");
            }
            String data = (String)arguments.a(0);
            Digest digest = Platform.getInstance().getCrypto().getHDigest("SHA1");
            byte[] bytes = data.getBytes();
            digest.update(bytes);
            byte[] hash = new byte[digest.getDigestSize()];
            digest.doFinal(hash);
            arguments.a(Base64Codec.encodeToString(hash, false));
            return 1;
        }
        
    }
    
    private static class Base64DecodeFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("base64DecodeString: Incorrect number of arguments");
            }
            
            String data = (String)arguments.a(0);

            // The decoded bytes are read back as a String with the default charset, the inverse of
            // base64EncodeString.
            arguments.a(new String(Base64Codec.decode(data.getBytes())));
            
            return 1;
        }
    }

    private static class Base64EncodeFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 != numArguments) {
                throw new RuntimeException("base64EncodeString: Incorrect number of arguments");
            }
            
            String data = (String)arguments.a(0);

            arguments.a(Base64Codec.encodeToString(data.getBytes(), false));
            
            return 1;
        }
    }

    private static class Sha1RsaSignatureFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (2 != numArguments) {
                throw new RuntimeException("sha1WithRsaSignature: Incorrect number of arguments");
            }
            
            String data = (String)arguments.a(0);
            // The second argument must be a CryptoKey, such as one returned by generateRSAKeyPair,
            // and its keyBytes go to the platform signature call together with the data's bytes.
            CryptoKey key = (CryptoKey)arguments.a(1);
            byte[] signatureBytes = Platform.getInstance().getCrypto().signature(data.getBytes(), key.keyBytes);
            arguments.a(Base64Codec.encodeToString(signatureBytes, false));
            
            return 1;
        }
    }
    
    private static class GenerateRsaKeyPairFunction implements a.a.a.a.i {
        @Override
        public int a(a.a.a.a.h arguments, int numArguments) {
            if (1 < numArguments) {
                throw new RuntimeException("generateRSAKeyPair: Incorrect number of arguments");
            }
            // The requested length arrives as a Double and is truncated, so 1024.0 gives 1024.
            int keyLength = ((Double)arguments.a(0)).intValue();
            BytePair keyPair = Platform.getInstance().getCrypto().generateKeyPair(keyLength);
            CryptoKey publicKey  = new CryptoKey(keyPair.first);
            CryptoKey privateKey = new CryptoKey(keyPair.second);
            // The result is a new a.a.a.a.d filled through rawset, holding the public key under
            // "public" and the private key under "private", each wrapped in a CryptoKey.
            a.a.a.a.b_2 result = new a.a.a.a.d();
            result.rawset("public", publicKey);
            result.rawset("private", privateKey);
            arguments.a(result);
            return 1;
        }
    }
}
