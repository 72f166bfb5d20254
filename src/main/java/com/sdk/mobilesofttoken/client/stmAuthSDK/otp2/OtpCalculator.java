/*
 * Computes a numeric one-time password. The moving factor is MACed with HMAC-SHA1 under the key,
 * four bytes of the MAC become a 31-bit integer, and its low decimal digits form the code. An
 * optional check digit is appended before zero-padding.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.crypto.spec.key.params.raw.ByteInput;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;

public final class OtpCalculator {
    private static final int[] doubledDigits = new int[]{0, 2, 4, 6, 8, 1, 3, 5, 7, 9, 10};
    private static final long[] powersOfTen = new long[]{1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L};

    public static String generateOtp(byte[] key, long movingFactor, int codeDigits, boolean addChecksum, int truncationOffset) throws BadParameterException, SystemErrorException {
        int digits = addChecksum ? codeDigits + 1 : codeDigits;
        byte[] text = new byte[8];

        // The moving factor is written big-endian into 8 bytes, last byte first.
        long hash = movingFactor;
        for(int i = text.length - 1; i >= 0; --i) {
            text[i] = (byte)(255L & hash);
            hash >>= 8;
        }

        byte[] mac = hmac(key, text);
        // The default offset is the low nibble of the last MAC byte, 0 to 15; a last byte of 0x5A
        // gives offset 10 and reads mac[10..13].
        int offset = mac[mac.length - 1] & 15;
        int binary;
        // A caller's offset is used only when it is at least 0 and below mac.length - 4, which for
        // a 20-byte SHA-1 MAC means 0 to 15.
        if (truncationOffset >= 0 && truncationOffset < mac.length - 4) {
            binary = (mac[truncationOffset + 0] & 127) << 24 | (mac[truncationOffset + 1] & 255) << 16 | (mac[truncationOffset + 2] & 255) << 8 | mac[truncationOffset + 3] & 255;
        } else {
            binary = (mac[offset + 0] & 127) << 24 | (mac[offset + 1] & 255) << 16 | (mac[offset + 2] & 255) << 8 | mac[offset + 3] & 255;
        }

        hash = binary;
        // codeDigits must lie in 0..10 to index powersOfTen.
        hash %= powersOfTen[codeDigits];
        if (addChecksum) {
            // Appends a Luhn-style check digit computed over the code digits.
            long shifted = hash * 10L;
            int sum = 0;

            for(boolean doubleDigit = true; codeDigits > 0; --codeDigits) {
                int digit = (int)(hash % 10L);
                hash /= 10L;
                if (doubleDigit) {
                    digit = doubledDigits[digit];
                }

                sum += digit;
                doubleDigit = !doubleDigit;
            }

            // The check digit brings the sum up to a multiple of ten: a sum of 23 gives 3, which
            // becomes 7.
            int mod = sum % 10;
            if (mod > 0) {
                mod = 10 - mod;
            }

            hash = shifted + mod;
        }

        String result;
        // Pads with leading zeros to the length fixed before the loop above counted codeDigits
        // down, so 4321 with 6 digits becomes 004321.
        for(result = Long.toString(hash); result.length() < digits; result = (new StringBuffer("0")).append(result).toString()) {
        }
        return result;
    }

    private static byte[] hmac(byte[] key, byte[] text) throws BadParameterException, SystemErrorException {
        byte[] data = null;

        try {
            HmacSha1 hmac = new HmacSha1();
            hmac.init(new ByteInput(key, 0, key.length, "RAW"));
            hmac.update(text, 0, text.length);
            data = hmac.doFinal();
        } catch (Exception e) {
            throw new SystemErrorException(e.getMessage());
        }

        return data;
    }
}
