package com.telrinia.ooredoo.android.eztoken.utils;

import org.apache.commons.codec.binary.Base32;

/**
 * RFC 4648 Base32, as otpauth secrets are written: any case, padding optional, spaces and
 * dashes ignored.
 */
public class Base32String {

	public static byte[] decode(String encoded) throws IllegalArgumentException {
		String clean = encoded.replace(" ", "").replace("-", "").replace("=", "").toUpperCase();
		Base32 base32 = new Base32();
		if (!base32.isInAlphabet(clean))
			throw new IllegalArgumentException("Illegal Base32 character");
		return base32.decode(clean);
	}
}
