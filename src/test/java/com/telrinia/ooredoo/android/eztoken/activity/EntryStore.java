package com.telrinia.ooredoo.android.eztoken.activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import standin.host.KeyStoreStandIn;

/**
 * Test-side addition to the host's key store stand-in: AndroidKeyStore hands out a key pair entry
 * for getEntry(alias, null), and its RSA cipher takes doFinal(output, offset) with no further input,
 * as on a phone (the shared stand-in lacks both; see the report).
 */
public final class EntryStore extends KeyStoreSpi {

    private final KeyStoreStandIn.Store store = new KeyStoreStandIn.Store();

    static void install() {
        java.security.Provider p = Security.getProvider("AndroidKeyStore");
        p.remove("KeyStore.AndroidKeyStore"); // drops the service with its loaded class
        p.put("KeyStore.AndroidKeyStore", EntryStore.class.getName());
        java.security.Provider ssl = Security.getProvider("AndroidOpenSSL");
        ssl.remove("Cipher.RSA/ECB/PKCS1Padding");
        ssl.put("Cipher.RSA/ECB/PKCS1Padding", Pkcs1.class.getName());
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
        Key k = store.engineGetKey(alias, null);
        return k == null ? null : new KeyStore.PrivateKeyEntry((PrivateKey) k, store.engineGetCertificateChain(alias));
    }

    @Override public Key engineGetKey(String a, char[] p) { return store.engineGetKey(a, p); }
    @Override public Certificate[] engineGetCertificateChain(String a) { return store.engineGetCertificateChain(a); }
    @Override public Certificate engineGetCertificate(String a) { return store.engineGetCertificate(a); }
    @Override public Date engineGetCreationDate(String a) { return store.engineGetCreationDate(a); }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { store.engineSetKeyEntry(a, k, p, c); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { store.engineSetKeyEntry(a, k, c); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { store.engineSetCertificateEntry(a, c); }
    @Override public void engineDeleteEntry(String a) { store.engineDeleteEntry(a); }
    @Override public Enumeration<String> engineAliases() { return store.engineAliases(); }
    @Override public boolean engineContainsAlias(String a) { return store.engineContainsAlias(a); }
    @Override public int engineSize() { return store.engineSize(); }
    @Override public boolean engineIsKeyEntry(String a) { return store.engineIsKeyEntry(a); }
    @Override public boolean engineIsCertificateEntry(String a) { return store.engineIsCertificateEntry(a); }
    @Override public String engineGetCertificateAlias(Certificate c) { return store.engineGetCertificateAlias(c); }
    @Override public void engineStore(OutputStream s, char[] p) { store.engineStore(s, p); }
    @Override public void engineLoad(InputStream s, char[] p) { store.engineLoad(s, p); }

    /** RSA/ECB/PKCS1Padding over the JDK's, block size as Android reports it. */
    public static final class Pkcs1 extends javax.crypto.CipherSpi {
        private final javax.crypto.Cipher c;
        private int mode, bytes;

        public Pkcs1() throws Exception {
            c = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override protected void engineSetMode(String m) { }
        @Override protected void engineSetPadding(String p) { }
        @Override protected int engineGetBlockSize() { return mode == javax.crypto.Cipher.ENCRYPT_MODE ? bytes - 11 : bytes; }
        @Override protected int engineGetOutputSize(int n) { return bytes; }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected java.security.AlgorithmParameters engineGetParameters() { return null; }

        @Override
        protected void engineInit(int m, Key k, java.security.SecureRandom r) throws java.security.InvalidKeyException {
            mode = m;
            bytes = (((java.security.interfaces.RSAKey) k).getModulus().bitLength() + 7) / 8;
            c.init(m, k, r != null ? r : new java.security.SecureRandom());
        }

        @Override
        protected void engineInit(int m, Key k, java.security.spec.AlgorithmParameterSpec p, java.security.SecureRandom r) throws java.security.InvalidKeyException {
            engineInit(m, k, r);
        }

        @Override
        protected void engineInit(int m, Key k, java.security.AlgorithmParameters p, java.security.SecureRandom r) throws java.security.InvalidKeyException {
            engineInit(m, k, r);
        }

        @Override protected byte[] engineUpdate(byte[] in, int o, int n) { return c.update(in, o, n); }

        @Override
        protected int engineUpdate(byte[] in, int o, int n, byte[] out, int oo) throws javax.crypto.ShortBufferException {
            return c.update(in, o, n, out, oo);
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int o, int n) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return in == null ? c.doFinal() : c.doFinal(in, o, n);
        }

        @Override
        protected int engineDoFinal(byte[] in, int o, int n, byte[] out, int oo) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return in == null ? c.doFinal(out, oo) : c.doFinal(in, o, n, out, oo);
        }
    }
}
