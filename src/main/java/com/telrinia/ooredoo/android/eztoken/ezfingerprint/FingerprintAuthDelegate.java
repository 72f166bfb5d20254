package com.telrinia.ooredoo.android.eztoken.ezfingerprint;

/**
 * Delegate for FingerprintAuthentication results.
 */
public interface FingerprintAuthDelegate {
    /**
     * @param result
     *          0 = Authentication Successful
     *          1 = Wrong fingerprint
     *          2 = Help message from the fingerprint sensor
     *          3 = Authentication error
     * @param message Result message
     */
    void authFinished(int result, String message);
}
