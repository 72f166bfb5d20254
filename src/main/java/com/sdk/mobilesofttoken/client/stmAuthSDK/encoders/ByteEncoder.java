package com.sdk.mobilesofttoken.client.stmAuthSDK.encoders;

/**
 * Encodes bytes as RFC 4648 Base32 (A-Z, 2-7) without padding; the 5 device random bytes of the
 * registration prefix give exactly 8 characters, which the server decodes back to the bytes.
 */
public final class ByteEncoder {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer out = new StringBuffer();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            buffer = (buffer << 8) | (data[i] & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET[(buffer >> (bits - 5)) & 31]);
                bits -= 5;
            }
        }
        if (bits > 0) {
            out.append(ALPHABET[(buffer << (5 - bits)) & 31]);
        }
        return out.toString();
    }
}
