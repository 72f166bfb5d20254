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
		BigNumber d = key.exponent; 

		if(in.compareTo(n) > 0 || in.signum()< 0) throw encryptionError;

		BigNumber result;
		if (d.equals(BigNumber.valueOf(3L))) {
			// e=3
			result = in.multiply(in).mod(n).multiply(in).mod(n);
		}
		else {
			result = in.modPow(d, n);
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
			final RsaPrivateKey k = key;

			final BigNumber p = k.prime1;
			final BigNumber q = k.prime2;
			final BigNumber dp = k.exponent1;
			final BigNumber dq = k.exponent2;
			final BigNumber qInv = k.coefficient;
			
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
	 * @param imsgi The length of the encoding in bits
	 * @param digest The digest implementation used for the encoding
	 * @return true if the encoding matches
	 */
	public static boolean verifyOaep(byte[] msg, byte[] EM, int imsgi, Digest digest)
	{
		int mgf1_len = digest.getDigestSize(); //get size of mgf1 mask
		int len = EM.length;
		byte[] mP;//hash of the message
		mP = hashOf(msg, digest);
		
		if  ((long)msg.length > ((0x7fffffffffffffffL) >> 2))
			return false;
		
		if (len < 2 + mgf1_len) // the input must hold at least the hash plus two bytes
			return false;
		
		if ((EM[len-1] & 0xff) != 0xBC)
			return false;

		byte[] maskedEM = new byte[len - mgf1_len - 1]; // the masked data block
		byte[] maskedMgfSeed = new byte[mgf1_len]; //maskedMgfSeed
		
		System.arraycopy(EM, 0, maskedEM, 0, maskedEM.length);
		System.arraycopy(EM, maskedEM.length, maskedMgfSeed, 0, maskedMgfSeed.length);

		int mask;
		mask = 8 - (8 * len - imsgi); //(8*len-imsgi)
		mask = (1 << mask) - 1;

		if ((maskedEM[0] & (~mask)) != 0)
			return false;
		
		byte[] DB_and_maskForDB = ByteUtils.xor(maskedEM, mgf1(maskedMgfSeed, len - mgf1_len - 1, digest));
		DB_and_maskForDB[0] &= mask;

		int i = 0;
		for (i = 0; ((DB_and_maskForDB[i] == 0) && (i < ((DB_and_maskForDB.length) - 1))); i++); 
		i++;
		if (DB_and_maskForDB[i - 1] != (byte) 1)
			return false;

		int saltLen = DB_and_maskForDB.length - i;
		if (len < mgf1_len + saltLen + 2)
			return false;

		byte[] concat = new byte[8 + mgf1_len + saltLen];
		System.arraycopy(mP, 0, concat, 8, mgf1_len);
		System.arraycopy(DB_and_maskForDB, i, concat, 8 + mgf1_len, saltLen);

		byte[] maskedMgfSeed_org = hashOf(concat, digest);
		return ByteUtils.areEqual(maskedMgfSeed, maskedMgfSeed_org);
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

	private static byte[] mgf1(byte[] zs, int len, Digest digest) {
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
			
			digest.update(zs, 0, zs.length);
			digest.update(c, 0, c.length);
			
			temp = digest.digest();
			if (i < k) System.arraycopy(temp, 0, bs, i * hLen, hLen);
			else System.arraycopy(temp, 0, bs, i * hLen, len - i * hLen);

		}
         return bs;
	}

	
	/**
	 * @param msg The message
	 * @param imsgi The length of the encoding in bits
	 * @param digest The digest implementation used for the encoding
	 * @param ms The salt
	 * @return The encoded message
	 * @throws CryptoException
	 */
	public static byte[] oaepEncode(byte[] msg, int imsgi, Digest digest,
			byte[] ms)  throws CryptoException
	{
		byte[] maskedPaddingString, ma, paddingString;
		byte[] data = null;
		int mgf1_len = digest.getDigestSize();
		int len = ((imsgi + 7) / 8); 
		int m = ms.length;
		if ((long)msg.length > ((0x7fffffffffffffffL) >> 2))
			throw new CryptoException("message too long");

				byte[] mP; // hash of the message
				mP=hashOf(msg, digest);
				if (len < (2 + mgf1_len + m)) {
					throw new CryptoException(
							"encoding error");
				}
		byte[] concat = new byte[8 + mgf1_len + m];
		System.arraycopy(mP, 0, concat, 8, mgf1_len);
		System.arraycopy(ms, 0, concat, 8 + mgf1_len, m);
		ma=hashOf(concat, digest);
		
		paddingString = new byte[len - mgf1_len - 1];

		paddingString[paddingString.length - m - 1] = (byte) 0x01;
		System.arraycopy(ms, 0, paddingString,
				paddingString.length - m, m);

		maskedPaddingString = ByteUtils.xor(paddingString, mgf1(ma,	len - mgf1_len - 1, digest));
        
//					zero out all but the last imsgi&7 bits of the leftmost octet:
		
		int bitsToClearInfirstByte = 8 - (8 * len - imsgi);
		int mask = (1 << bitsToClearInfirstByte) - 1;
		maskedPaddingString[0] &= mask;

	    //  					data to encrypt	= Y=maskedPaddingString||ma||bc	
		data = new byte[len];
		System.arraycopy(maskedPaddingString, 0, data, 0,
				maskedPaddingString.length);
		System.arraycopy(ma, 0,
				data, maskedPaddingString.length, mgf1_len);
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
	 * @param imsgi The length of the encoding in bytes
	 * @param digest The digest implementation used for the encoding
	 * @param rp The source of the random seed
	 * @return The encoded message
	 * @throws CryptoException 
	 */
	public static byte[] oaepEncodeRandom(byte[] msg, byte[] key, int imsgi,
			Digest digest, RandomSource rp) throws CryptoException
	{
		byte[] seed;
		byte[] unmaskedPaddingString;
		byte[] data;
		byte[] mP; // hash of the empty encoding parameters
		mP = hashOf(null, digest);

		int klen = imsgi;
		int mgf1_len = mP.length;
		int m = msg.length;
		unmaskedPaddingString = new byte[klen - mgf1_len - 1];
		System.arraycopy(mP, 0, unmaskedPaddingString, 0, mgf1_len); 
		unmaskedPaddingString[unmaskedPaddingString.length - m - 1] = (byte) 0x01;
		System.arraycopy(msg, 0, unmaskedPaddingString,
						unmaskedPaddingString.length - m, m);
		seed = new byte[mgf1_len];
		rp.nextBytes(seed);

		byte[] maskedPaddingString = ByteUtils.xor(unmaskedPaddingString,
				mgf1(seed, klen - mgf1_len - 1, digest));
		byte[] maskedMgfSeed = ByteUtils.xor(seed,
				mgf1(maskedPaddingString, mgf1_len, digest));
		data = new byte[klen];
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
	 * @param imsgi The length of the encoded message in bytes
	 * @param digest The digest implementation used for the encoding
	 * @return The recovered message
	 * @throws CryptoException 
	 */
	public static byte[] oaepDecode(byte[] EM, byte[] key, int imsgi,
			Digest digest) throws CryptoException {
		byte[] maskedPaddingString, paddingString, mgfSeed;
		int i;
		boolean s;
		byte[] seed2;
		byte[] mP, mP2;
		byte[] data;

		mP = hashOf(null, digest);

		int mgf1_len = mP.length;
		byte firstByte = EM[0]; //must =0

		maskedPaddingString = new byte[imsgi - mgf1_len - 1];
		seed2 = new byte[mgf1_len];
		System.arraycopy(EM, 1, seed2, 0, seed2.length);
		System.arraycopy(EM, 1 + seed2.length, maskedPaddingString, 0,
				maskedPaddingString.length);

		mgfSeed = ByteUtils.xor(seed2,
				mgf1(maskedPaddingString, mgf1_len, digest)); // seed
		paddingString = ByteUtils.xor(maskedPaddingString, mgf1(
				mgfSeed, imsgi - mgf1_len - 1, digest));
		 
		mP2 = new byte[mgf1_len];
		
		System.arraycopy(paddingString, 0, mP2, 0, mgf1_len);
		s = true;
		int b;
		for (i = mgf1_len; (paddingString[i]!= 1) && (i < (paddingString.length) - 1); i++) {
			b = (int) paddingString[i];
			if (b != 0)
				s = false;
		}

		b = (int) paddingString[i];
		if (b != 1)
			s = false;

		data = new byte[(paddingString.length) - i - 1];

		System.arraycopy(paddingString, i + 1, data, 0,
				paddingString.length - i - 1);

		if (!(ByteUtils.areEqual(mP, mP2)) ||
				firstByte != 0 || s == false)
			throw decryptionError;

		return data;
	}

}
