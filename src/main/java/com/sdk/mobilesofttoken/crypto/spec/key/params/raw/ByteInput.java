package com.sdk.mobilesofttoken.crypto.spec.key.params.raw;

/**
 * Raw key material: a copy of len bytes of the given array from off. The format name ("RAW") is
 * the only one callers pass and is not kept.
 */
public final class ByteInput {
    public final byte[] data;

    public ByteInput(byte[] input, int off, int len, String format) {
        this.data = new byte[len];
        System.arraycopy(input, off, this.data, 0, len);
    }
}
