/*
 * Splits byte data into RSA blocks and passes each one through OAEP padding with SHA-1. encrypt
 * pads each block and raises it with a public key; decryptWithPrivateKey and decryptWithPublicKey
 * undo the raise and strip the padding. Each public entry point first stores the key, then calls
 * initPrivate or initPublic to derive the block sizes from the modulus. It then hands each slice
 * to encryptBlock or decryptBlock and gathers the output in a stream. Results stay in instance
 * fields that every call overwrites, and are read with getEncrypted, getPrivateKeyResult or
 * getPublicKeyResult. Failures inside the entry points are caught and reported only as a false
 * return.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPrivateKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPublicKey;

import java.io.ByteArrayOutputStream;

public final class RsaBlock {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private int modulusBytes;
    private Digest hash;
    private int maxDataLen;
    private RsaPublicKey publicKey;
    private RsaPrivateKey privateKey = null;
    public int keySize = 64;
    public int saltLength = 22;
    private byte[] encrypted = null;
    private byte[] decrypted = null;
    private byte[] recovered = null;
	private int blockLen;
	private byte[] labelHash;
	private RandomSource random;
    
   
    /**
     * Reads only the modulus of privateKey, so privateKey must be set before the call.
     * modulusBytes rounds the bit length up to whole bytes. maxDataLen is the room left for data
     * in one OAEP block: the modulus length minus two digests minus two bytes. A 1024-bit modulus
     * gives 128 bytes and, with the 20-byte SHA-1 digest, 128 - 40 - 2 = 86.
     */
    private void initPrivate() throws Exception {
				hash = new Sha1Digest();
				hash.update ( "SHA1".getBytes(), 0, "SHA1".length() );
				labelHash = hash.digest();
				random= new RandomSource();
				modulusBytes = ( privateKey.modulus.bitLength() + 7 ) / 8;
				maxDataLen = modulusBytes - hash.getDigestSize() *2 -2;
    }
    
    /**
     * Does the same sizing as initPrivate but from pubKey. It also stores pubKey, which
     * encryptBlock uses and decryptBlock uses when no private key is set.
     */
    private void initPublic( RsaPublicKey pubKey ) throws Exception {
				hash = new Sha1Digest();	
				hash.update ( "SHA1".getBytes(), 0, "SHA1".length() );
				labelHash = hash.digest();
				random= new RandomSource ();
				
				publicKey = pubKey;
				modulusBytes = ( publicKey.modulus.bitLength() + 7 ) / 8;
				maxDataLen = modulusBytes - hash.getDigestSize() *2 -2;
	}

    /**
     * Decrypts the single block that starts at offset and returns outOffset plus the number of
     * plaintext bytes written. Every failure after the size check becomes the same
     * decryptionError, whether it comes from the key operation, the byte conversion or the OAEP
     * check, so the caller cannot tell which step failed.
     */
    private int decryptBlock(byte[] input, int offset, byte[] output, int outOffset) throws Exception {
	
        Exception decryptionError = new Exception("decryption error.");
        BigNumber inputInt;
		BigNumber resultInt;
        byte[] block;

		// Keeps at most modulusBytes bytes from offset, so one call consumes one ciphertext block;
		// a shorter tail is copied whole.
		if ( input.length - offset > modulusBytes ) {
            byte[] tmp = new byte[modulusBytes];
            System.arraycopy(input, offset, tmp, 0, tmp.length);
            input = tmp;
        } else  if (offset != 0) {
            byte[] tmp = new byte[input.length - offset ];
            System.arraycopy(input, offset, tmp , 0, tmp.length);
            input =  tmp;
        }
                
        // A modulus with no room for two digests plus two bytes cannot hold an OAEP block, so it
        // is rejected before any arithmetic.
        if (modulusBytes< hash.getDigestSize() * 2 + 2){
			throw decryptionError;
        }

		inputInt = RsaOaep.fromBytes ( input );

        try {
            // privateKey chooses the direction: decryptWithPrivateKey sets it and
            // decryptWithPublicKey clears it.
            resultInt = privateKey != null ? RsaOaep.privateKeyOp ( privateKey, inputInt ) : RsaOaep.publicKeyOp ( publicKey, inputInt );
        } catch (Exception ce) {
            throw decryptionError;
        }

        try {
            // Left-pads the integer back to the full modulus length, which the OAEP decoder is
            // given as the block size.
            block = RsaOaep.integerToBytes ( resultInt, modulusBytes );
        } catch (Exception ce) {
            throw decryptionError;
        }
        
        try {
            // Passes a null label, the same label encryptBlock uses when encoding.
            block = RsaOaep.oaepDecode ( block, null, modulusBytes, hash );
        } catch (Exception e) {
            throw decryptionError;
        }
        
        System.arraycopy(block, 0, output, outOffset, block.length);

        return block.length + outOffset;      
    }

    /**
     * Takes up to maxDataLen bytes from offset and OAEP-pads them with a fresh random seed to
     * modulusBytes. It raises them with publicKey and writes exactly modulusBytes cipher bytes at
     * outOffset, so output must have that much room past outOffset.
     */
    private void encryptBlock(byte[] input, int offset, byte[] output, int outOffset) {
						
        if (input.length - offset > maxDataLen){
            byte[] tmp = new byte[maxDataLen];
            System.arraycopy(input, offset, tmp, 0, tmp.length);
            input = tmp;
        } else if (offset != 0) {
            byte[] tmp = new byte[input.length - offset ];
            System.arraycopy(input, offset, tmp , 0, tmp.length);
            input = tmp;
        }
        
        byte[] cipherText;
	
		BigNumber encodedInt;
        byte[] encoded;
        
        
        try {
            encoded = RsaOaep.oaepEncodeRandom(input, null, modulusBytes, hash, random);
            
            encodedInt = RsaOaep.fromBytes ( encoded );

			cipherText = RsaOaep.integerToBytes(RsaOaep.publicKeyOp( publicKey, encodedInt), modulusBytes);
                         
        } catch (Exception e) {
            throw new RuntimeException ( "Internal error occured during PKCS#1 / RSASSA-OAEP encryption.");
        }
        
        System.arraycopy(cipherText, 0, output, outOffset, cipherText.length);
    }
        
	/**
	 * count is reduced by offset, so the loop ends at position count; with offset 0, count is
	 * simply the byte count. Multi-block input is read in modulusBytes steps and the plaintexts
	 * are joined in order. On success decrypted holds the result; on failure false is returned and
	 * decrypted is not a valid result.
	 */
	public final boolean decryptWithPrivateKey(byte[] message, int offset, int count, RsaPrivateKey p) {
				
		boolean success = false;
        ByteArrayOutputStream out;
        byte[] input;
  
		try {

            privateKey = p;
            out = new ByteArrayOutputStream();
            count -= offset;

            if (count > modulusBytes)
            {
	            input = message;

            for (int blockOffset = offset; blockOffset < offset + count; blockOffset += modulusBytes) {

				// Runs again for every block, which also replaces hash and random each time.
				initPrivate();
                
                blockLen = maxDataLen;
                byte[] tmp = new byte[blockLen];
                
                // tmp has maxDataLen bytes, the most OAEP can yield from one block, and only the
                // returned length is written out.
                out.write(tmp, 0, decryptBlock(input, blockOffset, tmp, 0));
           }
		   
            decrypted = out.toByteArray();

			} else {

				initPrivate();

				blockLen = maxDataLen;
                decrypted = new byte[blockLen];

                // Trims the maxDataLen buffer to the real plaintext length, because decryptBlock
                // with outOffset 0 returns exactly the number of bytes written.
                decrypted = java.util.Arrays.copyOf(decrypted, decryptBlock(message, offset, decrypted, 0));
			}
			success = true;

    	} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Cuts the input into maxDataLen-byte slices, and each slice becomes one modulusBytes cipher
	 * block, so the output grows in whole blocks. With a 1024-bit key, 200 input bytes split at 0,
	 * 86 and 172 give 3 × 128 = 384 bytes. count is treated as in decryptWithPrivateKey, and the
	 * result is left in encrypted.
	 */
	public final boolean encrypt(byte[] message, int offset, int count, RsaPublicKey p) {
	
		boolean success = false;
            
        ByteArrayOutputStream out;       
        
        try {

			out = new ByteArrayOutputStream();
			count -= offset;       

			if (count > maxDataLen) {
				
				for (int blockOffset = offset; blockOffset < offset + count; blockOffset += maxDataLen) {

					// Runs once per slice, so each block is padded using a newly created random
					// source.
					initPublic(p);
					
                    blockLen = modulusBytes; 
                    encrypted = new byte[blockLen];
                    
                    encryptBlock(message, blockOffset, encrypted , 0);
                    out.write(encrypted, 0, encrypted.length);                    
				}
                encrypted = out.toByteArray();

			} else {
	
				initPublic(p);

               	blockLen = modulusBytes; 
                encrypted = new byte[blockLen];
            
                encryptBlock(message, offset, encrypted , 0);
			}
			success = true;

        } catch (Exception e) {   
		}

		return success;
	}
    
	public final byte[] getEncrypted() {
    	
    	return encrypted;
    }

	/**
	 * Recovers data that was OAEP-encoded and raised to the private exponent, block by block with
	 * the public key; the result is read with getPublicKeyResult().
	 */
	public final boolean decryptWithPublicKey(byte[] message, int offset, int count, RsaPublicKey p) {
		boolean success = false;
		try {
			// Clearing privateKey makes decryptBlock use the public key operation.
			privateKey = null;
			initPublic(p);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tmp = new byte[maxDataLen];
			// Unlike the other entry points, count here is a byte count added to offset, and
			// blocks are read in modulusBytes steps. tmp is reused because only the returned
			// length of it is written each time.
			for (int blockOffset = offset; blockOffset < offset + count; blockOffset += modulusBytes) {
				out.write(tmp, 0, decryptBlock(message, blockOffset, tmp, 0));
			}
			recovered = out.toByteArray();
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	public final byte[] getPublicKeyResult() {
		return recovered;
	}

	public final byte[] getPrivateKeyResult() {
        
        return decrypted;
    }
}
