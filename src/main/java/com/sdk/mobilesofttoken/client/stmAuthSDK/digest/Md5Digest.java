package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

/**
 * MD5 over the JDK's MessageDigest. Finishing a hash resets the digest.
 */
public final class Md5Digest extends JdkDigest {

    public Md5Digest() {
        super("MD5");
    }
}
