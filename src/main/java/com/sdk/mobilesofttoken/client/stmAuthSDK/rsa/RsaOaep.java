package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPrivateKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.RsaPublicKey;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.crypto.bytes.ByteUtils;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;

/**
 * RSA primitives together with mask-generation based encoding and decoding helpers
 * over a pluggable {@link Digest}.
 */
public final class RsaOaep
{

	private static final CryptoException encryptionError = new CryptoException("encryption error");
	private static final CryptoException decryptionError = new CryptoException("decryption error");
	
	/**
	 * Raw RSA public key operation. It requires 0 <= in <= key.n before doing the 
	 * RSA exponentiation, otherwise it throws an exception.
	 * @param key The public key to be used to perform modular exponentiation on in
	 * @param in The value that is to undergo modular exponentiation
	 * @return				The modular exponentiation of in with the provided key
	 * @throws CryptoException
	 */
	public static BigNumber publicKeyOp(RsaPublicKey key, BigNumber in) throws CryptoException
	{
		BigNumber n = key.modulus;
		BigNumber e = key.exponent; 

		if(in.compareTo(n) > 0 || in.signum()< 0) throw encryptionError;

		BigNumber result;
		if (e.equals(BigNumber.valueOf(3L))) {
			// e=3
			result = in.multiply(in).mod(n).multiply(in).mod(n);
		}
		else {
			result = in.modPow(e, n);
		}
		return result;
	}

	/**
	 * Raw RSA private key operation. It requires 0 <= in <= key.n before doing the 
	 * RSA exponentiation, otherwise it throws an exception.
	 * 
	 * @param key RSA key used to compute the modular exponentiation
	 * @param in The value that is to undergo modular exponentiation
	 * @return The modular exponentiation of in with the provided key
	 */

	public static BigNumber privateKeyOp(RsaPrivateKey key, BigNumber in) throws CryptoException {
		BigNumber n = key.modulus;
		BigNumber d = key.privateExponent; 

		if (in.compareTo(n) > 0 || in.signum()< 0)
			throw decryptionError;
		
		BigNumber result;
		//use the Chinese Remainder Theorem to speed up
		if(key instanceof RsaPrivateKey) {

			final BigNumber p = key.prime1;
			final BigNumber q = key.prime2;
			final BigNumber dp = key.exponent1;
			final BigNumber dq = key.exponent2;
			final BigNumber qInv = key.coefficient;
			
			final BigNumber xp = in.remainder(p).modPow(dp, p);
			final BigNumber xq = in.remainder(q).modPow(dq, q);
			result = qInv.multiply(xp.subtract(xq).remainder(p)).mod(p).multiply(q).add(xq);
		} else result = in.modPow(d, n);
		return result;
	}
	
   /**
    * Converts a big-endian unsigned byte array to a BigNumber.
    * @param b
    * @return
    */
	public static BigNumber fromBytes(byte[] b)
	{
		return new BigNumber(1, b);
	}

	/**
	 * Checks that EM is a valid encoding of msg: 0xBC trailer, masked data block
	 * ending in 0x01 and the salt, and the trailing hash.
	 *
	 * @param msg The message
	 * @param EM The encoded message
	 * @param emBits The length of the encoding in bits
	 * @param digest The digest implementation used for the encoding
	 * @return true if the encoding matches
	 */
	public static boolean verifyPss(byte[] msg, byte[] EM, int emBits, Digest digest)
	{
		int mgf1_len = digest.getDigestSize(); //get size of mgf1 mask
		int len = EM.length;
		byte[] mHash;//hash of the message
		mHash = hashOf(msg, digest);
		
		if  (msg.length > (Long.MAX_VALUE >> 2))
			return false;
		
		if (len < 2 + mgf1_len) // the input must hold at least the hash plus two bytes
			return false;
		
		if ((EM[len-1] & 0xff) != 0xBC)
			return false;

		byte[] maskedDB = new byte[len - mgf1_len - 1]; // the masked data block
		byte[] hash = new byte[mgf1_len]; //hash
		
		System.arraycopy(EM, 0, maskedDB, 0, maskedDB.length);
		System.arraycopy(EM, maskedDB.length, hash, 0, hash.length);

		int mask;
		mask = 8 - (8 * len - emBits); //(8*len-emBits)
		mask = (1 << mask) - 1;

		if ((maskedDB[0] & (~mask)) != 0)
			return false;
		
		byte[] db = ByteUtils.xor(maskedDB, mgf1(hash, len - mgf1_len - 1, digest));
		db[0] &= mask;

		int i = 0;
		for (i = 0; ((db[i] == 0) && (i < ((db.length) - 1))); i++); 
		i++;
		if (db[i - 1] != (byte) 1)
			return false;

		int saltLen = db.length - i;
		if (len < mgf1_len + saltLen + 2)
			return false;

		byte[] concat = new byte[8 + mgf1_len + saltLen];
		System.arraycopy(mHash, 0, concat, 8, mgf1_len);
		System.arraycopy(db, i, concat, 8 + mgf1_len, saltLen);

		byte[] computedHash = hashOf(concat, digest);
		return ByteUtils.areEqual(hash, computedHash);
	}

	/**
	 * @param s
	 * @param outLength
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] integerToBytes(BigNumber s ,int outLength) throws CryptoException
	{
		byte[] out;
		int exactLength = (s.bitLength() + 7) / 8;
		
		if (outLength == 0)
			outLength=exactLength;
		
			if (exactLength > outLength) {
			throw new CryptoException("integer too large");
		}
			out=s.toByteArray();
		if (out.length == outLength)
			return out;

		byte[] tmp = new byte[outLength];
		if (((s.bitLength() / 8) == outLength) && ((s.bitLength() & 7) == 0)) {
			// Only the sign bit has been added so cut it off

			System.arraycopy(out, 1, tmp, 0, outLength);
		} else {
			System.arraycopy(out, 0, tmp, outLength - out.length, out.length);
		}

		return tmp;
	}

	private static byte[] mgf1(byte[] seed, int len, Digest digest) {
		byte[] temp = null;
		
		int hLen = digest.getDigestSize();
        int k=len/hLen;
		byte[] c = new byte[4];
		byte[] bs = new byte[len];
        digest.reset();
		
		for (int i=0;i<=k;i++) {
			
			c[0] = (byte) ((i >> 24) & 0xff);
			c[1] = (byte) ((i >> 16) & 0xff);
			c[2] = (byte) ((i >>  8) & 0xff);
			c[3] = (byte) ((i >>  0) & 0xff);
			
			digest.update(seed, 0, seed.length);
			digest.update(c, 0, c.length);
			
			temp = digest.digest();
			if (i < k) System.arraycopy(temp, 0, bs, i * hLen, hLen);
			else System.arraycopy(temp, 0, bs, i * hLen, len - i * hLen);

		}
         return bs;
	}

	
	/**
	 * @param msg The message
	 * @param emBits The length of the encoding in bits
	 * @param digest The digest implementation used for the encoding
	 * @param salt The salt
	 * @return The encoded message
	 * @throws CryptoException
	 */
	public static byte[] pssEncode(byte[] msg, int emBits, Digest digest,
			byte[] salt)  throws CryptoException
	{
		byte[] maskedDB, hash, db;
		byte[] data = null;
		int mgf1_len = digest.getDigestSize();
		int len = ((emBits + 7) / 8); 
		int saltLen = salt.length;
		if (msg.length > (Long.MAX_VALUE >> 2))
			throw new CryptoException("message too long");

				byte[] mHash; // hash of the message
				mHash=hashOf(msg, digest);
				if (len < (2 + mgf1_len + saltLen)) {
					throw new CryptoException(
							"encoding error");
				}
		byte[] concat = new byte[8 + mgf1_len + saltLen];
		System.arraycopy(mHash, 0, concat, 8, mgf1_len);
		System.arraycopy(salt, 0, concat, 8 + mgf1_len, saltLen);
		hash=hashOf(concat, digest);
		
		db = new byte[len - mgf1_len - 1];

		db[db.length - saltLen - 1] = (byte) 0x01;
		System.arraycopy(salt, 0, db,
				db.length - saltLen, saltLen);

		maskedDB = ByteUtils.xor(db, mgf1(hash,	len - mgf1_len - 1, digest));
        
//					zero out all but the last emBits&7 bits of the leftmost octet:
		
		int bitsToClearInfirstByte = 8 - (8 * len - emBits);
		int mask = (1 << bitsToClearInfirstByte) - 1;
		maskedDB[0] &= mask;

	    //  					data to encrypt	= Y=maskedDB||hash||bc	
		data = new byte[len];
		System.arraycopy(maskedDB, 0, data, 0,
				maskedDB.length);
		System.arraycopy(hash, 0,
				data, maskedDB.length, mgf1_len);
		data[data.length - 1] = (byte) 0xBC;

		return data;
	}

	/**
	 * @param msg
	 * @param digest
	 */
	private static byte[] hashOf(byte[] msg, Digest digest) {
		byte[] mP;
		digest.reset();//clears any earlier state
		if (msg != null)
		digest.update(msg, 0, msg.length);
		mP = digest.digest();
		return mP;
	}

	/**
	 * @param msg The message
	 * @param key Not used
	 * @param emLen The length of the encoding in bytes
	 * @param digest The digest implementation used for the encoding
	 * @param random The source of the random seed
	 * @return The encoded message
	 * @throws CryptoException 
	 */
	public static byte[] oaepEncodeRandom(byte[] msg, byte[] key, int emLen,
			Digest digest, RandomSource random) throws CryptoException
	{
		byte[] seed;
		byte[] unmaskedPaddingString;
		byte[] data;
		byte[] lHash; // hash of the empty encoding parameters
		lHash = hashOf(null, digest);

		int mgf1_len = lHash.length;
		int msgLen = msg.length;
		unmaskedPaddingString = new byte[emLen - mgf1_len - 1];
		System.arraycopy(lHash, 0, unmaskedPaddingString, 0, mgf1_len); 
		unmaskedPaddingString[unmaskedPaddingString.length - msgLen - 1] = (byte) 0x01;
		System.arraycopy(msg, 0, unmaskedPaddingString,
						unmaskedPaddingString.length - msgLen, msgLen);
		seed = new byte[mgf1_len];
		random.nextBytes(seed);

		byte[] maskedPaddingString = ByteUtils.xor(unmaskedPaddingString,
				mgf1(seed, emLen - mgf1_len - 1, digest));
		byte[] maskedMgfSeed = ByteUtils.xor(seed,
				mgf1(maskedPaddingString, mgf1_len, digest));
		data = new byte[emLen];
		System.arraycopy(maskedMgfSeed, 0, data, 1,
				maskedMgfSeed.length);
		System.arraycopy(maskedPaddingString, 0, data, 1
				+ maskedMgfSeed.length, maskedPaddingString.length);
		return data;
	}

	/**
	 * Recovers the message from the encoded message.
	 * 
	 * @param EM The input encoded message
	 * @param key Not used
	 * @param emLen The length of the encoded message in bytes
	 * @param digest The digest implementation used for the encoding
	 * @return The recovered message
	 * @throws CryptoException 
	 */
	public static byte[] oaepDecode(byte[] EM, byte[] key, int emLen,
			Digest digest) throws CryptoException {
		byte[] maskedPaddingString, paddingString, seed;
		int i;
		boolean valid;
		byte[] maskedSeed;
		byte[] lHash, recoveredLHash;
		byte[] data;

		lHash = hashOf(null, digest);

		int mgf1_len = lHash.length;
		byte firstByte = EM[0]; //must =0

		maskedPaddingString = new byte[emLen - mgf1_len - 1];
		maskedSeed = new byte[mgf1_len];
		System.arraycopy(EM, 1, maskedSeed, 0, maskedSeed.length);
		System.arraycopy(EM, 1 + maskedSeed.length, maskedPaddingString, 0,
				maskedPaddingString.length);

		seed = ByteUtils.xor(maskedSeed,
				mgf1(maskedPaddingString, mgf1_len, digest)); // seed
		paddingString = ByteUtils.xor(maskedPaddingString, mgf1(
				seed, emLen - mgf1_len - 1, digest));
		 
		recoveredLHash = new byte[mgf1_len];
		
		System.arraycopy(paddingString, 0, recoveredLHash, 0, mgf1_len);
		valid = true;
		int b;
		for (i = mgf1_len; (paddingString[i]!= 1) && (i < (paddingString.length) - 1); i++) {
			b = paddingString[i];
			if (b != 0)
				valid = false;
		}

		b = paddingString[i];
		if (b != 1)
			valid = false;

		data = new byte[(paddingString.length) - i - 1];

		System.arraycopy(paddingString, i + 1, data, 0,
				paddingString.length - i - 1);

		if (!(ByteUtils.areEqual(lHash, recoveredLHash)) ||
				firstByte != 0 || valid == false)
			throw decryptionError;

		return data;
	}

}
