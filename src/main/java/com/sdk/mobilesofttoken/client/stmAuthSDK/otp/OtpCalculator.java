package com.sdk.mobilesofttoken.client.stmAuthSDK.otp;

import com.sdk.mobilesofttoken.crypto.spec.key.params.raw.ByteInput;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.HmacSha1;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.HmacSha256;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;

public final class OtpCalculator
{
	  // array of powers of ten
	  private static final long powersOfTen[] = {
		  1,                  // 10^0
	      10,                 // 10^1
	      100,                // 10^2
	      1000,               // 10^3
	      10000,              // 10^4
	      100000,             // 10^5
	      1000000,            // 10^6
	      10000000,           // 10^7
	      100000000,          // 10^8
	      1000000000,         // 10^9
	      10000000000L        // 10^10
	  };
	  
public static String generateOtp(String _hexKey, String _hexCntr, String _strLen, String _hashAlgo) throws Exception
{
	String otpValue = null;
	int iLen = Integer.parseInt(_strLen);
	byte []counterBytes = null;
	byte []cntrArray = new byte[8];

	if( _hexCntr.length( )>0 )
	{
		BigNumber counterNumber = new BigNumber(_hexCntr, 16);
		counterBytes = counterNumber.toByteArray();
		if( counterBytes.length == 9 )
		{
			for( int i=0;i<8 && i<counterBytes.length;i++)
				cntrArray[i] = counterBytes[i+1];
		}
		else
		{
			for( int i=0;i<8 && i<counterBytes.length;i++)
				cntrArray[i+(8-counterBytes.length)] = counterBytes[i];
		}
	}
	
	BigNumber bKey = new BigNumber("10" + _hexKey, 16);
	byte keyValue[] = bKey.toByteArray();
	
	byte []hashcode;
	// drop the leading 0x10 byte that keeps the key's leading zero bytes
	if( keyValue[0] == 0x10 )
	{
		byte []tempKey = new byte[keyValue.length-1];
		for( int i=0;i<tempKey.length;i++)
			tempKey[i] = keyValue[i+1];
		hashcode = computeHmac( _hashAlgo, tempKey, cntrArray);
	}
	else
		hashcode = computeHmac( _hashAlgo, keyValue, cntrArray);
	                                        
	 // put selected bytes into result int
    int offset = (hashcode[hashcode.length - 1] & 0xf);

	int binary =
		((hashcode[offset] & 0x7f) << 24) |
		((hashcode[offset + 1] & 0xff) << 16) |
		((hashcode[offset + 2] & 0xff) << 8) |
		((hashcode[offset + 3] & 0xff));

    long otp = binary % powersOfTen[iLen];
    otpValue = Long.toString(otp);

    while( otpValue.length() < iLen )
		otpValue = new StringBuffer("0").append(otpValue).toString();
    return otpValue;
		
}

  /**
   * HMAC computes a Hashed Message Authentication Code with the
   * crypto hash algorithm as a parameter.
   *
   * @param hashAlgo crypto hash algorithm to use.
   *                 One of: HmacSHA1, HmacSHA256
   * @param keyBytes the bytes to use for the HMAC key
   * @param text     the message or text to be authenticated.
   * @return the HMAC, or null for an unsupported algorithm
   */
  private static byte[] computeHmac( String hashAlgo, byte[] keyBytes, byte[] text) throws Exception
  {
	  byte []_hashcode = null;
	  if( hashAlgo.equals("HmacSHA1") )
	  {
		HmacSha1 mac = new HmacSha1();
		ByteInput key = new ByteInput(keyBytes, 0, keyBytes.length, "RAW");
		mac.init(key);
		mac.update(text,0,text.length);
		_hashcode = mac.doFinal();
	  }
	  else if( hashAlgo.equals("HmacSHA256") )
	  {
		HmacSha256 mac = new HmacSha256();
		ByteInput key = new ByteInput(keyBytes, 0, keyBytes.length, "RAW");
		mac.hmac.init(key);
		mac.hmac.update(text,0,text.length);
		_hashcode = mac.doFinal();    
	  }
	return _hashcode;
  }
  
}
