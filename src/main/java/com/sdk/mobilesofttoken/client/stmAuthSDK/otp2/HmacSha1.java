/*
 * Wraps an HmacContext built over SHA-1; key, update and finish calls pass straight through and
 * must come in that order.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.crypto.spec.key.params.raw.ByteInput;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;

public final class HmacSha1 {
    private HmacContext hmac = null;

    public HmacSha1() throws Exception {
        this.hmac = new HmacContext(new Sha1Digest(), 64);
    }

    public final void init(ByteInput key) throws Exception {
        this.hmac.init(key);
    }

    public final void update(byte[] input, int offset, int len) throws Exception {
        this.hmac.update(input, offset, len);
    }

    /**
     * Any exception from the context is swallowed, and null is returned instead of a hash.
     */
    public final byte[] doFinal() {
        byte[] hash = null;

        try {
            hash = this.hmac.doFinal();
        } catch (Exception e) {
        }

        return hash;
    }
}
