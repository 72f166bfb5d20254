package com.sdk.mobilesofttoken.crypto.params;

/**
 * A cipher key (24 bytes for DES-EDE3).
 */
public class KeyParameter {
    private final byte[] key;

    public KeyParameter(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return this.key;
    }
}
