/*
 * Makes and checks RSA-PSS signatures with an MD5 or SHA-1 digest chosen in the constructor.
 * Before use, modulusBits, the key and random must be set, and initialize must be called to size
 * the encoding and create the buffer. update then collects message bytes, and sign or verify takes
 * the whole buffer, emptying it through drainBuffer. sign pads the message with a random salt the
 * size of the digest and applies the private key. verify applies the public key and checks the
 * padding against the buffered message.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Md5Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPrivateKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPublicKey;

import java.io.ByteArrayOutputStream;

public final class RsaEngine {
    
	int modulusBits;
    RsaPrivateKey privateKey;
    RsaPublicKey publicKey;
    RandomSource random;
    private int dataBlockLen;
    private int emLen;
    private ByteArrayOutputStream buffer;
    private Digest digest;

    /**
     * Accepts an algorithm name or its dotted identifier. MD2 and any unlisted value raise an
     * exception, and every exception, including those, reaches the caller rewrapped in a
     * RuntimeException with a fixed prefix.
     */
    public RsaEngine(String algorithm) {
        try {
			if ( algorithm.equals ( "md2withrsaencryption" ) || algorithm.compareTo ( "1.2.840.113549.1.1.2" ) == 0 )
				throw new RuntimeException("EXAMPLEVENDOR (PKCS#1/v1.5 sig) internal erroralgorithm md2 not supported");

			if ( algorithm.equals ( "md5withrsaencryption" ) || algorithm.compareTo ( "1.2.840.113549.1.1.4" ) == 0 )
      	    {
					digest = new Md5Digest();
			}
			else if ( algorithm.equals( "shawithrsaencryption" ) || algorithm.equals( "sha1withrsaencryption" ) ||
					  algorithm.compareTo ( "1.2.840.113549.1.1.5" ) == 0 )
            {
					digest = new Sha1Digest();
            } 
			else 
        	{
				throw new RuntimeException ( algorithm + " Algorithm is not supported." );
			}

        } catch (Exception e) {

            throw new RuntimeException("fatal internal error in the " +
                    "FlexiCoreProvider (RSASSA-PSS): " + e.getMessage());
        }
    }

    /**
     * Returns the collected bytes and resets the buffer, so the next message starts empty.
     */
    private byte[] drainBuffer() {
        byte[] result = null;
        try {
            result = buffer.toByteArray();
            buffer.reset();
        } catch (Exception e) {}
        return result;        
    }

    /**
     * emLen is the modulus size in bytes, for example 128 for a 1024-bit modulus, so modulusBits
     * must be set before this is called.
     */
    void initialize() throws Exception
	{
        try {
			emLen = (modulusBits + 7) / 8;
            dataBlockLen = emLen - digest.getDigestSize() * 2 - 2;

            buffer = new ByteArrayOutputStream();

        } catch (Exception e) {
            throw new Exception("message digest SHA-1 not found (key may " +
                    "be valid nonetheless).");
        }
	}
    
    public final void update(byte[] input, int offset, int len) throws Exception {
        buffer.write(input, offset, len);
    }

    /**
     * Returns false without touching the buffer when the signature length is not emLen or the
     * public key operation fails, so the buffered message then stays for the next call. The
     * recovered value is written into (modulusBits - 1 + 7) / 8 bytes because PSS encodes into
     * modulusBits - 1 bits. For example, 1024 bits give 128 bytes, while 1025 bits give an emLen
     * of 129 but only 128 encoded bytes.
     */
    public final boolean verify(byte[] signature) {
        boolean valid = false;
		BigNumber s;
		BigNumber m;
		byte[] encoded;
		
        if (signature.length == emLen) {

			s = RsaOaep.fromBytes ( signature );

			try {
				m = RsaOaep.publicKeyOp ( publicKey, s );

				encoded = RsaOaep.integerToBytes (m, (modulusBits-1+7)/8);
			} catch (CryptoException ce) {
				return valid;
			}

			valid = RsaOaep.verifyPss(drainBuffer(), encoded, modulusBits-1, digest);
        }
        return valid;
    }

    public final byte[] sign() throws Exception {
		byte[] data;
		BigNumber m;
		BigNumber s;
		byte[] signature;

		byte[] encoded;

		try {
            // The salt length equals the digest size: 20 bytes for SHA-1 and 16 for MD5.
            byte[] salt = new byte[digest.getDigestSize()];
			random.nextBytes ( salt );

			data = drainBuffer();

			encoded= RsaOaep.pssEncode ( data, modulusBits -1, digest, salt);
			
        } catch (CryptoException ce) {
            throw new Exception ( ce.getMessage() );
        }

		m = RsaOaep.fromBytes ( encoded );

		try {
			s = RsaOaep.privateKeyOp ( privateKey, m );
		} catch ( CryptoException ce2 ) {
            throw new Exception ( "encoding error." );
		}

        try {
			// Pads the signature to the full modulus byte length, the same length verify requires.
			signature = RsaOaep.integerToBytes ( s, (modulusBits + 7) / 8 );
        } catch (CryptoException ce2) {
            throw new Exception("internal error.");
        }

        return signature;
    }
}
