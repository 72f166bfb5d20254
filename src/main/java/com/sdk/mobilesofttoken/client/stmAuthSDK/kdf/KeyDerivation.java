/*
 * Turns a password and optional salt into key bytes with HMAC-SHA1 keyed by the password. The
 * constructor fixes the password, salt and iteration count, and each deriveKey call recomputes
 * every block from them.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.kdf;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.mac.Hmac;

public final class KeyDerivation {
    private byte[] password = null;
    private byte[] salt = null;
    private int iterations = 0;
    private Hmac hmac = null;

    public KeyDerivation(byte[] password, byte[] salt, int iterationCount) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterationCount;
        this.hmac = new Hmac(new Sha1Digest());
    }

    // PBKDF2-style derivation: each block XORs the chained HMAC outputs of all iterations.
    public final byte[] deriveKey(int fullkeyLength) {
        int blockSize = hmac.getMacSize();
        // Ceiling division: with a 20-byte SHA-1 output, a 30-byte request gives 2 blocks and a
        // 40-byte result, because the buffer is not trimmed to fullkeyLength.
        int numberOfBlocks = (fullkeyLength + blockSize - 1) / blockSize;
        byte[] counter = new byte[4];
        byte[] resBuf = new byte[numberOfBlocks * blockSize];

        for(int i = 1; i <= numberOfBlocks; ++i) {
            // The block index is a 4-byte big-endian counter, starting at 1, fed after the salt.
            counter[0] = (byte)(i >>> 24);
            counter[1] = (byte)(i >>> 16);
            counter[2] = (byte)(i >>> 8);
            counter[3] = (byte)i;

            int destPos = (i - 1) * blockSize;
            byte[] Ui = new byte[hmac.getMacSize()];
            hmac.init(password);
            if (salt != null) {
                hmac.update(salt, 0, salt.length);
            }

            hmac.update(counter, 0, counter.length);
            hmac.doFinal(Ui, 0);
            System.arraycopy(Ui, 0, resBuf, destPos, Ui.length);
            // Only 0 is rejected here; a negative count skips the loop below and leaves the block
            // as the first HMAC output.
            if (iterations == 0) {
                throw new IllegalArgumentException("iteration count must be at least 1.");
            }

            for(int j = 1; j < iterations; ++j) {
                hmac.init(password);
                hmac.update(Ui, 0, Ui.length);
                hmac.doFinal(Ui, 0);

                for(int k = 0; k != Ui.length; ++k) {
                    resBuf[destPos + k] = (byte)(resBuf[destPos + k] ^ Ui[k]);
                }
            }
        }

        return resBuf;
    }
}
