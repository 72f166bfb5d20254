package com.sdk.mobilesofttoken.crypto;

import com.sdk.mobilesofttoken.crypto.params.IvParameter;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES-EDE3 in CBC mode with PKCS#5 padding over the JDK's DESede. update encrypts, process
 * decrypts; doFinal returns the result of the last of them.
 */
public class CbcCipher {
    private static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
    private IvParameter params;
    private byte[] result;

    /** Returns false for any algorithm other than des-ede3-cbc. */
    public boolean init(String oid, IvParameter params) {
        this.params = params;
        return DES_EDE3_CBC.equals(oid);
    }

    public boolean update(byte[] in, int off, int len) {
        return run(Cipher.ENCRYPT_MODE, in, off, len);
    }

    /** Returns false when the data does not decrypt, e.g. a bad padding under a wrong key. */
    public boolean process(byte[] in, int off, int len) {
        return run(Cipher.DECRYPT_MODE, in, off, len);
    }

    public byte[] doFinal() {
        return this.result;
    }

    private boolean run(int mode, byte[] in, int off, int len) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(this.params.getParameters().getKey(), "DESede"), new IvParameterSpec(this.params.getIV()));
            this.result = cipher.doFinal(in, off, len);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
