package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

/**
 * SHA-1 over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
public final class Sha1Digest extends JdkDigest {

    public Sha1Digest() {
        super("SHA-1");
    }

    /** A copy carrying the state of the given digest. */
    public Sha1Digest(Sha1Digest other) {
        super(other);
    }
}
