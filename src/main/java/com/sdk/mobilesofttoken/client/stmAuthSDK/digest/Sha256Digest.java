package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.Digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
public final class Sha256Digest implements Digest {
    private final MessageDigest md;

    public Sha256Digest() {
        try {
            this.md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy carrying the state of the given digest. */
    public Sha256Digest(Sha256Digest other) {
        try {
            this.md = (MessageDigest) other.md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDigestSize() {
        return 32;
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
    public int doFinal(byte[] out, int off) {
        try {
            return this.md.digest(out, off, out.length - off);
        } catch (java.security.DigestException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
