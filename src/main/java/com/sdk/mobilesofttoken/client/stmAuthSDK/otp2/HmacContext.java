/*
 * Computes an HMAC over SHA-1 or SHA-256 with a fixed 64-byte block. init turns the key into inner
 * and outer pads, update streams message bytes, and doFinal hashes the inner pad plus the message,
 * then the outer pad plus that inner hash. The initialized flag ties these calls together: while
 * it is true, the inner pad has not yet been fed for the current message, so the first update, or
 * a doFinal with no data, feeds it first. digestType picks the concrete class the casts use: 0 for
 * SHA-1, 1 for SHA-256.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.crypto.spec.key.params.raw.ByteInput;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha256Digest;

public final class HmacContext {
    private Digest digest;
    private final int blockSize;
    private final byte[] innerPad;
    private final byte[] outerPad;
    private boolean initialized;
    private int digestType;

    HmacContext(Sha1Digest sha1Digest, int blockLength) {
        this.digest = new Sha1Digest(sha1Digest);
        this.blockSize = 64;
        this.innerPad = new byte[this.blockSize];
        this.outerPad = new byte[this.blockSize];
        this.initialized = true;
        this.digestType = 0;
    }

    HmacContext(Sha256Digest sha256Digest, int blockLength) {
        this.digest = new Sha256Digest(sha256Digest);
        this.blockSize = 64;
        this.innerPad = new byte[this.blockSize];
        this.outerPad = new byte[this.blockSize];
        this.initialized = true;
        this.digestType = 1;
    }

    public final void init(ByteInput key) throws Exception {
        // The key bytes are copied so that the wiping below clears only this copy, never the
        // caller's ByteInput.
        byte[] keyCopy = new byte[key.data.length];
        System.arraycopy(key.data, 0, keyCopy, 0, keyCopy.length);
        if (keyCopy != null && keyCopy.length != 0) {
            byte[] K;
            // Keys longer than the block size are hashed first.
            if (keyCopy.length > this.blockSize) {
                this.digest.update(keyCopy, 0, keyCopy.length);
                if (this.digestType == 0) {
                    K = ((Sha1Digest)this.digest).digest();
                } else {
                    K = ((Sha256Digest)this.digest).digest();
                }

                for(int i = 0; i < keyCopy.length; ++i) {
                    keyCopy[i] = 0;
                }
            } else {
                K = keyCopy;
            }

            for(int i = 0; i < this.blockSize; ++i) {
                byte b;
                if (i >= K.length) {
                    b = 0;
                } else {
                    b = K[i];
                }

                // 54 and 92 are the standard HMAC inner and outer pad bytes; key positions past
                // K's length count as zero, so a 20-byte key leaves the bare constants in the
                // pads' last 44 bytes.
                this.innerPad[i] = (byte)(b ^ 54);
                this.outerPad[i] = (byte)(b ^ 92);
            }

            for(int i = 0; i < K.length; ++i) {
                K[i] = 0;
            }

            // If update ran since the last doFinal, the partly fed digest is reset so those bytes
            // do not enter the next MAC.
            if (!this.initialized) {
                this.digest.reset();
                this.initialized = true;
            }

        } else {
            throw new Exception("Missing key data");
        }
    }

    public final void update(byte[] input, int index, int len) {
        if (this.initialized) {
            this.digest.update(this.innerPad, 0, this.innerPad.length);
            this.initialized = false;
        }

        this.digest.update(input, index, len);
    }

    final byte[] doFinal() throws Exception {
        try {
            byte[] result;
            if (this.initialized) {
                this.digest.update(this.innerPad, 0, this.innerPad.length);
            } else {
                this.initialized = true;
            }

            if (this.digestType == 0) {
                result = ((Sha1Digest)this.digest).digest();
            } else {
                result = ((Sha256Digest)this.digest).digest();
            }

            // Outer hash: the outer pad followed by the inner result, written back into the same
            // result array, which is returned.
            this.digest.update(this.outerPad, 0, this.outerPad.length);
            this.digest.update(result, 0, result.length);
            if (this.digestType == 0) {
                ((Sha1Digest)this.digest).digest(result, 0, result.length);
            } else if (this.digestType == 1) {
                ((Sha256Digest)this.digest).doFinal(result, 0);
            }

            return result;
        } catch (Exception e) {
            throw e;
        }
    }
}
