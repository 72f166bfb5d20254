package com.sdk.mobilesofttoken.client.stmAuthSDK.util;

import java.util.regex.Pattern;

/**
 * String and hex helpers for suite strings and OTP inputs.
 */
public final class ByteConverter {
    /** Splits at every occurrence of the literal delimiter; empty fields are kept. */
    public static String[] split(String s, String delim) {
        return s.split(Pattern.quote(delim), -1);
    }

    /** Lower-case hex, two digits a byte; an empty array gives "". */
    public static String toHex(byte[] data) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return hex.toString();
    }

    /** The value in hex without prefix or leading zeros. */
    public static char[] longToHex(long value) {
        return Long.toHexString(value).toCharArray();
    }
}
