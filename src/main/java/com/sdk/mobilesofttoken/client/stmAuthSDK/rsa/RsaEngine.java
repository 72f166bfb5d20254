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

    public RsaEngine(String algorithm) {
		Md5Digest md5;
		Sha1Digest sha1;

        try {
			if ( algorithm.equals ( "md2withrsaencryption" ) || algorithm.compareTo ( "1.2.840.113549.1.1.2" ) == 0 )
				throw new RuntimeException("EXAMPLEVENDOR (PKCS#1/v1.5 sig) internal erroralgorithm md2 not supported");

			if ( algorithm.equals ( "md5withrsaencryption" ) || algorithm.compareTo ( "1.2.840.113549.1.1.4" ) == 0 )
      	    {
                    md5 = new Md5Digest();
					digest = md5;
			}
			else if ( algorithm.equals( "shawithrsaencryption" ) || algorithm.equals( "sha1withrsaencryption" ) ||
					  algorithm.compareTo ( "1.2.840.113549.1.1.5" ) == 0 )
            {
                    sha1 = new Sha1Digest();
					digest = sha1;                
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

    private byte[] drainBuffer() {
        byte[] result = null;
        try {
            result = buffer.toByteArray();
            buffer.reset();
        } catch (Exception e) {}
        return result;        
    }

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

    public final boolean verify(byte[] signature) {
        boolean valid = false;
		BigNumber m;
		BigNumber s;
		BigNumber text2;
		byte[] msg5;
		
        if (signature.length == emLen) {

			m = RsaOaep.fromBytes ( signature );

			s = m;

			try {
				text2 = RsaOaep.publicKeyOp ( publicKey, s );

				msg5 = RsaOaep.integerToBytes (text2, (modulusBits-1+7)/8);
			} catch (CryptoException ce) {
				return valid;
			}

			valid = RsaOaep.verifyPss(drainBuffer(), msg5, modulusBits-1, digest);
        }
        return valid;
    }

    public final byte[] sign() throws Exception {
		byte[] data;
		byte[] tmps5;
		BigNumber tmps6;
		BigNumber tmps7;
		byte[] tmps8;

		byte[] p;

		try {
            byte[] salt = new byte[digest.getDigestSize()];
			random.nextBytes ( salt );

			data = drainBuffer();

			p= RsaOaep.pssEncode ( data, modulusBits -1, digest, salt);
			
        } catch (CryptoException ce) {
            throw new Exception ( ce.getMessage() );
        }

		tmps5 = p;

		tmps6 = RsaOaep.fromBytes ( tmps5 );

		try {
			tmps7 = RsaOaep.privateKeyOp ( privateKey, tmps6 );
		} catch ( CryptoException ce2 ) {
            throw new Exception ( "encoding error." );
		}

        try {
			tmps8 = RsaOaep.integerToBytes ( tmps7, (modulusBits + 7) / 8 );
        } catch (CryptoException ce2) {
            throw new Exception("internal error.");
        }

        return tmps8;
    }
}
