package com.sdk.mobilesofttoken.client.stmAuthSDK.mac;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 over the JDK's Mac. init re-keys and resets; doFinal writes the MAC and resets.
 */
public final class Hmac {
    private final Mac mac;

    public Hmac(Sha1Digest digest) {
        try {
            this.mac = Mac.getInstance("HmacSHA1");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getMacSize() {
        return this.mac.getMacLength();
    }

    public void init(byte[] key) {
        try {
            // HMAC zero-pads keys to the block size, so an empty key is the same as one zero byte;
            // SecretKeySpec refuses an empty array.
            this.mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void update(byte[] input, int offset, int length) {
        this.mac.update(input, offset, length);
    }

    public int doFinal(byte[] out, int off) {
        try {
            this.mac.doFinal(out, off);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
        return this.mac.getMacLength();
    }
}
