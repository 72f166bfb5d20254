package com.sdk.mobilesofttoken.crypto.params;

/**
 * A key together with the initialisation vector for a chaining mode.
 */
public class IvParameter {
    private final KeyParameter parameters;
    private final byte[] iv;

    public IvParameter(KeyParameter parameters, byte[] iv) {
        this.parameters = parameters;
        this.iv = iv.clone();
    }

    public KeyParameter getParameters() {
        return this.parameters;
    }

    public byte[] getIV() {
        return this.iv;
    }
}
