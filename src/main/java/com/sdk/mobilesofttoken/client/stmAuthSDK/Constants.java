package com.sdk.mobilesofttoken.client.stmAuthSDK;

/**
 * Settings shared across the SDK.
 */
public final class Constants {
    /**
     * PBKDF2 iteration count handed to KeyDerivation. Callers set it for one derivation and put
     * it back to 5000 afterwards.
     */
    public static int m_iIterationCount = 5000;
}
