/*
 * Holds an RSA public key as a modulus and an exponent, and converts it to and from a two-line
 * hexadecimal text.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key;

import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;

public final class RsaPublicKey {
    
    public BigNumber modulus;
    public BigNumber exponent;
    
    public RsaPublicKey(BigNumber m, BigNumber e) {
        
        modulus = m;
        exponent = e;
    }
	
    /**
     * The modulus is the text between "n = 0x" and "d = 0x", and the exponent runs from "d = 0x"
     * to the end, so the n line must come first. The exponent is read under the label d, the same
     * label toString writes.
     */
    public RsaPublicKey(String instring) throws IndexOutOfBoundsException, NumberFormatException {
        
        int start0 = instring.indexOf("n = 0x");
		int start1 = instring.indexOf("d = 0x");
		
		String _modulus = instring.substring(start0+"n = 0x".length(), start1);
		String _exponent = instring.substring(start1+"d = 0x".length(), instring.length());
		
        modulus = new BigNumber(_modulus.trim(), 16);
        exponent = new BigNumber(_exponent.trim(), 16);
    }
	    
	@Override
	public final String toString(){
        String text = "";
        
		text += "n = 0x" + modulus.toString(16) + "\n";
        text += "d = 0x" + exponent.toString(16) + "\n";
		
		return text;
    } 
}
