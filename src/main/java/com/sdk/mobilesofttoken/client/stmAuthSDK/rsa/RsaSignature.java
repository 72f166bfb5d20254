package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPrivateKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPublicKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;

public final class RsaSignature {
	
	private int signatureLength;
	public byte[] signature = null;
	private byte[] output = null;
	public byte[] lastOutput = null;

	private static boolean verifyDigest(byte[] verifydata,  int offset, int length, RsaPublicKey key, byte[] signature, int siglen, String algorithm)
	{

		boolean result = false;

		try {
			if (algorithm != null) {
				String algorithmLC = algorithm.toLowerCase();
				if (
						algorithmLC.equals("md2withrsancryption") ||
						algorithmLC.equals("md5withrsaencryption") ||
						algorithmLC.equals("sha1withrsaencryption") ||
						algorithmLC.equals("shawithrsaencryption") ||
						algorithmLC.compareTo("1.2.840.113549.1.1.5")==0 ||
						algorithmLC.compareTo("1.2.840.113549.1.1.2")==0 ||
						algorithmLC.compareTo("1.2.840.113549.1.1.4")==0 )
					if (siglen != 0)
					{
						RsaEngine eng=new RsaEngine(algorithmLC);
						if (key instanceof RsaPublicKey) eng.publicKey = key;
						else throw new Exception("key is not an instance of ezRSAPublicKey");
						eng.modulusBits = eng.publicKey.modulus.bitLength();
						eng.initialize();
						eng.update(verifydata, offset, length);
						result = eng.verify(signature);
					}
			}
		}catch (Exception e) {}
		
		return result;
	}
	
	
	public final boolean signWithAlgorithm(byte[] textToSignInbyte, int offset, int length, RsaPrivateKey key, String algorithm)
	{
		boolean result = false;

		try {
			if (algorithm != null) {
				String algorithmLC = algorithm.toLowerCase();
				if (
						algorithmLC.equals("md2withrsancryption") ||
						algorithmLC.equals("md5withrsaencryption") ||
						algorithmLC.equals("sha1withrsaencryption") ||
						algorithmLC.equals("shawithrsaencryption") ||
						algorithmLC.compareTo("1.2.840.113549.1.1.5")==0 ||
						algorithmLC.compareTo("1.2.840.113549.1.1.2")==0 ||
						algorithmLC.compareTo("1.2.840.113549.1.1.4")==0)
				{
					RsaEngine eng=new RsaEngine(algorithmLC);
					if (key instanceof RsaPrivateKey) eng.privateKey = key;
					else throw new Exception("key is not an instance of ezRSAPrivateKey");
					eng.modulusBits = eng.privateKey.modulus.bitLength();
					if (eng.random == null) eng.random = new RandomSource();
					eng.initialize();
					eng.update(textToSignInbyte, offset, length);
					signature=eng.sign();
					signatureLength=signature.length;
					result=true;
				}
			}
		}catch (Exception e) {}
		
		return result;
	}
		
	
	/**
	 * Processes the data with the public key; the recovered data is available from getOutput().
	 * The offset is not used, the data is read from index 0.
	 *
	 * @param verifydata The data to be processed
	 * @param key The RSAPublicKey used to process the data
	 * @return True if the operation succeeded, false on any error
	 */
	public final boolean verifyWithPublicKey (byte[] verifydata, int offset, int length, RsaPublicKey key) {
	return decryptWithPublicKey(verifydata,  0, length, key);	
	}

	/**
	 * Verifies a signature over the data. Neither the data offset nor the signature offset is used.
	 */
	public final boolean verifySignature(byte[] verifydata, int offset, int length, RsaPublicKey key, byte[] signature, int sigOffset, int siglen, String algorithm) {
		return verifyDigest(verifydata, 0, length, key, signature, siglen, algorithm);
	}

	private boolean decryptWithPublicKey(byte[] ciphertext, int offset, int length, RsaPublicKey key) {

		boolean result = false;

		try {
			RsaBlock oaep=new RsaBlock();
			result=oaep.decryptWithPublicKey(ciphertext, offset, length, key);
			output = oaep.getPublicKeyResult();
		}catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Performs decryption on the data provided with the RSAPrivateKey provided.
	 * The decrypted data is stored in lastOutput.
	 *           
	 * @param textToDecryptInbyte The data to be decrypted
	 * @param key The RSAPrivateKey used to decrypt the data
	 *
	 * @return boolean Returns true if successful, false on any error
	 */
	public boolean decryptWithPrivateKey (byte[] textToDecryptInbyte,int offset, int length, RsaPrivateKey key)
	{
		boolean result = false;

		try {
			RsaBlock oaep=new RsaBlock();
			result=oaep.decryptWithPrivateKey(textToDecryptInbyte, offset, length, key);
			lastOutput = oaep.getPrivateKeyResult();
		}catch(Exception e){
			result = false;
		}

		return result;
	}

	/**
	 * Returns a copy of the data recovered by the last verifyWithPublicKey call.
	 * @return byte[] an array containing the recovered data
	 */

	public final byte[] getOutput()
	{
		byte[] copy = new byte[output.length];
		System.arraycopy(output, 0, copy, 0, output.length);
		return copy;
	}

}
