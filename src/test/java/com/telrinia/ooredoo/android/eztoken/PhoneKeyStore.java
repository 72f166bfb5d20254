package com.telrinia.ooredoo.android.eztoken;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import standin.host.KeyStoreStandIn;

/**
 * Test helper over the host's KeyStoreStandIn (same keys): answers, as the phone's key store does,
 * two calls the app's eData/lData make and the stand-in refuses: getEntry(alias, null) (a key entry
 * needs no password there) and Cipher.doFinal(output, offset) after update (no further input).
 * Drop this once KeyStoreStandIn does both.
 */
public final class PhoneKeyStore {

    private PhoneKeyStore() {
    }

    /** Re-registers both providers after the host's start; the keys made so far stay. */
    public static void install() {
        Provider keyStore = new Provider("AndroidKeyStore", "1.0", "key store stand-in") {
        };
        keyStore.put("KeyStore.AndroidKeyStore", Entries.class.getName());
        keyStore.put("KeyPairGenerator.RSA", KeyStoreStandIn.Generator.class.getName());
        Provider openSsl = new Provider("AndroidOpenSSL", "1.0", "RSA cipher stand-in") {
        };
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", Pkcs1.class.getName());
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(keyStore);
        Security.addProvider(openSsl);
    }

    public static final class Entries extends KeyStoreSpi {
        private final KeyStoreStandIn.Store store = new KeyStoreStandIn.Store();

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Key key = store.engineGetKey(alias, null);
            return key == null ? null : new KeyStore.PrivateKeyEntry((PrivateKey) key, store.engineGetCertificateChain(alias));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return store.engineGetKey(alias, password);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return store.engineGetCertificateChain(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return store.engineGetCertificate(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return store.engineGetCreationDate(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
            store.engineSetKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws java.security.KeyStoreException {
            store.engineSetKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
            store.engineSetCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            store.engineDeleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return store.engineAliases();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return store.engineContainsAlias(alias);
        }

        @Override
        public int engineSize() {
            return store.engineSize();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return store.engineIsKeyEntry(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return store.engineIsCertificateEntry(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return store.engineGetCertificateAlias(cert);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
            store.engineStore(stream, password);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
            store.engineLoad(stream, password);
        }
    }

    /** RSA/PKCS#1 on the JDK, sized as the phone's provider reports it; doFinal may take no input. */
    public static final class Pkcs1 extends CipherSpi {
        private final Cipher jdk;
        private int mode;
        private int modulus;

        public Pkcs1() throws Exception {
            jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return mode == Cipher.ENCRYPT_MODE ? modulus - 11 : modulus;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return modulus;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            mode = opmode;
            modulus = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
            jdk.init(opmode, key, random != null ? random : new SecureRandom());
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return jdk.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
            return jdk.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? jdk.doFinal() : jdk.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? jdk.doFinal(output, outputOffset) : jdk.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
