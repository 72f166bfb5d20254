package com.sdk.mobilesofttoken.client.stmAuthSDK.util.crypto.bytes;

import java.util.Arrays;

/**
 * Byte array helpers for the RSA encodings.
 */
public final class ByteUtils {
    /** XOR of two arrays of the same length. */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
