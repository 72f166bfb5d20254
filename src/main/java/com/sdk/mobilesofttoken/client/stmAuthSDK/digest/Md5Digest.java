package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
public final class Md5Digest implements Digest {
    private final MessageDigest md;

    public Md5Digest() {
        try {
            this.md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDigestSize() {
        return 16;
    }

    public void update(byte[] input, int offset, int length) {
        this.md.update(input, offset, length);
    }

    public byte[] digest() {
        return this.md.digest();
    }

    public void reset() {
        this.md.reset();
    }
}
