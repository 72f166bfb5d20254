package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.Digest;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
abstract class JdkDigest implements Digest {
    private final MessageDigest md;

    JdkDigest(String algorithm) {
        try {
            this.md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy carrying the state of the given digest. */
    JdkDigest(JdkDigest other) {
        try {
            this.md = (MessageDigest) other.md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDigestSize() {
        return this.md.getDigestLength();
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

    /** Writes the hash into out at off and resets; returns the number of bytes written. */
    public int digest(byte[] out, int off, int len) {
        try {
            return this.md.digest(out, off, len);
        } catch (DigestException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
