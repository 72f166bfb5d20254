package com.sdk.mobilesofttoken.client.stmAuthSDK.encoders;

/**
 * Standard Base64 with '=' padding and no line breaks. Decoding skips whitespace and line breaks;
 * other characters outside the alphabet throw IllegalArgumentException.
 */
public final class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }
}
