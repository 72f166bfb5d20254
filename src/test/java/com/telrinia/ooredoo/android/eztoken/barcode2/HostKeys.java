package com.telrinia.ooredoo.android.eztoken.barcode2;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

import standin.host.KeyStoreStandIn;

/**
 * Host, for tests that store accounts: the phone's key store as KeyStoreStandIn keeps it, with two
 * calls the app makes that the stand-in leaves to JDK defaults. getEntry(alias, null) hands out the
 * key entry (the JDK default asks for a password), and Cipher.doFinal(output, offset) with no input
 * finishes the block (the JDK cipher refuses a null input). Same keys, same RSA.
 */
final class HostKeys {

    private static Provider openSsl;

    static void install() {
        Provider store = Security.getProvider("AndroidKeyStore");
        openSsl = Security.getProvider("AndroidOpenSSL");
        Provider keys = new Provider("AndroidKeyStore", "1.0", "key store stand-in, entries") {
        };
        keys.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keys.put("KeyPairGenerator.RSA", store.getProperty("KeyPairGenerator.RSA"));
        Provider rsa = new Provider("AndroidOpenSSL", "1.0", "RSA cipher stand-in, no-input doFinal") {
        };
        rsa.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(keys);
        Security.addProvider(rsa);
    }

    public static final class Store extends KeyStoreSpi {
        private final KeyStoreStandIn.Store s = new KeyStoreStandIn.Store();
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            Key k = s.engineGetKey(a, null);
            return k == null ? null : new KeyStore.PrivateKeyEntry((PrivateKey) k, s.engineGetCertificateChain(a));
        }
        @Override public Key engineGetKey(String a, char[] p) { return s.engineGetKey(a, p); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return s.engineGetCertificateChain(a); }
        @Override public Certificate engineGetCertificate(String a) { return s.engineGetCertificate(a); }
        @Override public Date engineGetCreationDate(String a) { return s.engineGetCreationDate(a); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { s.engineSetKeyEntry(a, k, p, c); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { s.engineSetKeyEntry(a, k, c); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { s.engineSetCertificateEntry(a, c); }
        @Override public void engineDeleteEntry(String a) { s.engineDeleteEntry(a); }
        @Override public Enumeration<String> engineAliases() { return s.engineAliases(); }
        @Override public boolean engineContainsAlias(String a) { return s.engineContainsAlias(a); }
        @Override public int engineSize() { return s.engineSize(); }
        @Override public boolean engineIsKeyEntry(String a) { return s.engineIsKeyEntry(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return s.engineIsCertificateEntry(a); }
        @Override public String engineGetCertificateAlias(Certificate c) { return s.engineGetCertificateAlias(c); }
        @Override public void engineStore(OutputStream o, char[] p) { s.engineStore(o, p); }
        @Override public void engineLoad(InputStream i, char[] p) { s.engineLoad(i, p); }
    }

    public static final class Rsa extends CipherSpi {
        private final Cipher c;
        public Rsa() throws Exception { c = Cipher.getInstance("RSA/ECB/PKCS1Padding", openSsl); }
        private static byte[] in(byte[] b) { return b == null ? new byte[0] : b; }
        @Override protected void engineSetMode(String m) { }
        @Override protected void engineSetPadding(String p) { }
        @Override protected int engineGetBlockSize() { return c.getBlockSize(); }
        @Override protected int engineGetOutputSize(int n) { return c.getOutputSize(n); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
        @Override protected void engineInit(int op, Key k, SecureRandom r) throws java.security.InvalidKeyException { c.init(op, k, r); }
        @Override protected void engineInit(int op, Key k, AlgorithmParameterSpec p, SecureRandom r) throws java.security.InvalidKeyException { c.init(op, k, r); }
        @Override protected void engineInit(int op, Key k, AlgorithmParameters p, SecureRandom r) throws java.security.InvalidKeyException { c.init(op, k, r); }
        @Override protected byte[] engineUpdate(byte[] b, int o, int n) { return c.update(b, o, n); }
        @Override protected int engineUpdate(byte[] b, int o, int n, byte[] out, int oo) throws javax.crypto.ShortBufferException { return c.update(b, o, n, out, oo); }
        @Override protected byte[] engineDoFinal(byte[] b, int o, int n) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException { return c.doFinal(in(b), o, n); }
        @Override protected int engineDoFinal(byte[] b, int o, int n, byte[] out, int oo) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException { return c.doFinal(in(b), o, n, out, oo); }
    }
}
