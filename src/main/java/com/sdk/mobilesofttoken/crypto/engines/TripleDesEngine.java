/*
 * Ciphers single 8-byte blocks under a DES-EDE3 key. init fixes the direction and the key, then
 * each processBlock call handles exactly one block, with no chaining between calls.
 */
package com.sdk.mobilesofttoken.crypto.engines;

import com.sdk.mobilesofttoken.crypto.params.KeyParameter;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES-EDE3 block cipher, one 8-byte block at a time (the JDK's DESede in ECB mode).
 */
public class TripleDesEngine {
    private Cipher cipher;

    public void init(boolean forEncryption, KeyParameter key) {
        try {
            this.cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // A key the JDK rejects, such as one of the wrong length, surfaces as
            // IllegalArgumentException.
            this.cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), "DESede"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // Reads 8 bytes from inOff and needs 8 free bytes at outOff; returns 8. Called before
            // init, it throws NullPointerException.
            return this.cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
