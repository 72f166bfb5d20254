package com.sdk.mobilesofttoken.client.stmAuthSDK.util;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.LogicalException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;

/**
 * UPC-A check digits for serial numbers and activation codes. The last digit is the check digit;
 * counting leftwards from the digit next to it, digits weigh 3, 1, 3, ... and the check digit
 * brings the weighted sum to a multiple of 10. For the 12-digit serial this is the rule
 * TokenActivator and Device apply (odd positions of the first 11 digits weigh 3).
 */
public final class UPCA {
    /** The check digit for the given digits. */
    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }

    private static void verify(String code, String what) throws UPCAException {
        if (code == null || code.length() < 2) {
            throw new UPCAException(what + " is NULL or too short");
        }
        for (int i = 0; i < code.length(); i++) {
            if (code.charAt(i) < '0' || code.charAt(i) > '9') {
                throw new UPCAException(what + " must contain digits only");
            }
        }
        if (checkDigit(code.substring(0, code.length() - 1)) != code.charAt(code.length() - 1) - '0') {
            throw new UPCAException(what + " check digit is wrong");
        }
    }

    /** A serial is a UPC-A number: 12 digits, the last one its check digit. */
    public static void verifySerialNo(String serialNo) throws UPCAException {
        if (serialNo == null || serialNo.length() != 12) {
            throw new UPCAException("Serial number must have 12 digits");
        }
        verify(serialNo, "Serial number");
    }

    /** An activation code is digits whose last one is their check digit. */
    public static void verifyCheckDigit(String activationCode) throws UPCAException {
        verify(activationCode, "Activation code");
    }

    /**
     * The token's initial event counter is taken from the serial itself: its check digit. A TOTP
     * token also uses it as its start time in milliseconds, so it stays within 9 ms of the epoch.
     */
    public static long getInitialEventCounter(String serialNo) throws UPCAException {
        verifySerialNo(serialNo);
        return serialNo.charAt(11) - '0';
    }

    /**
     * A 16-digit serial derived from the given bytes (SHA-1): 4 digits, then the 12-digit UPC-A
     * serial the activation path uses. Its first digit, 0, selects the strongest key derivation
     * (TokenActivator, Device.persist); the last is its check digit.
     */
    public static String generateSerialNumber(byte[] uid) throws BadParameterException, LogicalException {
        if (uid == null || uid.length == 0) {
            throw new BadParameterException("UID is NULL or empty");
        }
        Sha1Digest sha = new Sha1Digest();
        sha.update(uid, 0, uid.length);
        byte[] hash = sha.digest();
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < 14; i++) {
            digits.append((hash[i] & 0xff) % 10);
            if (i == 3) {
                digits.append('0');
            }
        }
        return digits.append(checkDigit(digits.substring(4))).toString();
    }
}
