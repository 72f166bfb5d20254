/*
 * Holds an RSA private key: its modulus, both exponents, the two primes and the CRT values. It
 * converts the key to and from a labelled hexadecimal text. toString writes one "label = 0x" line
 * per value, and the String constructor reads that same layout back.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key;

import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;

public final class RsaPrivateKey {
	
    public BigNumber modulus;
    public BigNumber privateExponent;
	private BigNumber publicExponent;
	public BigNumber prime1;
    public BigNumber prime2;
	public BigNumber exponent1;
    public BigNumber exponent2;
	public BigNumber coefficient;

	/**
	 * Stores the values as given, with no check that they belong together.
	 */
	public RsaPrivateKey( BigNumber mod, BigNumber privExp, BigNumber pubExp, BigNumber p, BigNumber q, BigNumber dP, BigNumber dQ, BigNumber qInv ) {
        
		modulus = mod;
        privateExponent = privExp;
		publicExponent = pubExp;
        prime1 = p;
		prime2 = q;
        exponent1 = dP;
		exponent2 = dQ;
		coefficient = qInv;
    }

    /**
     * Each value is the text between its label and the next label, so all eight labels must be
     * present in the order mod, pubexp, privexp, prime1, prime2, exp1, exp2, coef. The last value
     * runs to the end of the string. A missing or misplaced label can make substring throw
     * IndexOutOfBoundsException or read the wrong text. For example, "mod = 0xc5\npubexp =
     * 0x3\n..." gives a modulus read from "c5" once trim removes the line break.
     */
    public RsaPrivateKey(String instring) throws IndexOutOfBoundsException, NumberFormatException {
        
		int idx0 = instring.indexOf("mod = 0x");
		int idx1 = instring.indexOf("pubexp = 0x");
        int idx2 = instring.indexOf("privexp = 0x");
        int idx3 = instring.indexOf("prime1 = 0x");
		int idx4 = instring.indexOf("prime2 = 0x");
        int idx5 = instring.indexOf("exp1 = 0x");
		int idx6 = instring.indexOf("exp2 = 0x");
        int idx7 = instring.indexOf("coef = 0x");
		
		String _modulus = instring.substring(idx0+"mod = 0x".length(), idx1);
		String _publicExponent = instring.substring(idx1+"pubexp = 0x".length(), idx2);
        String _privateExponent = instring.substring(idx2+"privexp = 0x".length(), idx3);
        String _prime1 = instring.substring(idx3+"prime1 = 0x".length(), idx4);
		String _prime2 = instring.substring(idx4+"prime2 = 0x".length(),idx5);
        String _exponent1 = instring.substring(idx5+"exp1 = 0x".length(), idx6);
		String _exponent2 = instring.substring(idx6+"exp2 = 0x".length(), idx7);
		String _coefficient = instring.substring(idx7+"coef = 0x".length(), instring.length());
		
		modulus = new BigNumber(_modulus.trim(), 16);
		publicExponent = new BigNumber(_publicExponent.trim(), 16);
        privateExponent = new BigNumber(_privateExponent.trim(), 16);
        prime1 = new BigNumber(_prime1.trim(), 16);
		prime2 = new BigNumber(_prime2.trim(), 16);
        exponent1 = new BigNumber(_exponent1.trim(), 16);
		exponent2 = new BigNumber(_exponent2.trim(), 16);
		coefficient = new BigNumber(_coefficient.trim(), 16);
    }
	
	@Override
	public final String toString(){
        String text = "";
        
        text += "mod = 0x" + modulus.toString(16) + "\n";
		text += "pubexp = 0x" + publicExponent.toString(16) + "\n";
        text += "privexp = 0x" + privateExponent.toString(16) + "\n";
        text += "prime1 = 0x" + prime1.toString(16) + "\n";
		text += "prime2 = 0x" + prime2.toString(16) + "\n";
        text += "exp1 = 0x" + exponent1.toString(16) + "\n";
		text += "exp2 = 0x" + exponent2.toString(16) + "\n";
		text += "coef = 0x" + coefficient.toString(16) + "\n";
		return text;
    }
}
