package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

/**
 * SHA-256 over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
public final class Sha256Digest extends JdkDigest {

    public Sha256Digest() {
        super("SHA-256");
    }

    /** A copy carrying the state of the given digest. */
    public Sha256Digest(Sha256Digest other) {
        super(other);
    }

    /** Writes the hash into out at off and resets; returns the number of bytes written. */
    public int doFinal(byte[] out, int off) {
        return digest(out, off, out.length - off);
    }
}
