/*
 * Holds an SHA-256 HmacContext; callers key and feed it through the public hmac field, and doFinal
 * returns null if finishing throws.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha256Digest;

public final class HmacSha256 {
    public HmacContext hmac = null;

    public HmacSha256() throws Exception {
        this.hmac = new HmacContext(new Sha256Digest(), 64);
    }

    public final byte[] doFinal() {
        byte[] hash = null;

        try {
            hash = this.hmac.doFinal();
        } catch (Exception e) {
        }

        return hash;
    }
}
