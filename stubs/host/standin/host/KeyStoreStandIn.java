/*
 * Stand-in for the phone's AndroidKeyStore and its "AndroidOpenSSL" RSA cipher, which the host
 * (Robolectric on a JVM) lacks: real RSA from the JDK, key pairs kept per alias in memory for as
 * long as the installed provider lives. The host's part of the start installs it; the app's code
 * does not.
 */
package standin.host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * Registers two JCA providers named AndroidKeyStore and AndroidOpenSSL. Generator makes JDK RSA
 * pairs and puts them in the static map under the spec's alias, Store reads that map, and
 * Pkcs1Cipher hands its work to SunJCE's RSA/ECB/PKCS1Padding. Unlike a phone's key store, entries
 * live only in memory, and each install() empties them.
 */
public final class KeyStoreStandIn {

    private static volatile Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
    }

    /**
     * Installs both providers with an empty key store, as on a fresh phone.
     */
    public static void install() {
        keys = new ConcurrentHashMap<>();
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        java.security.Provider keyStore = new java.security.Provider("AndroidKeyStore", "1.0", "key store stand-in") {
        };
        keyStore.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keyStore.put("KeyPairGenerator.RSA", Generator.class.getName());
        java.security.Provider openSsl = new java.security.Provider("AndroidOpenSSL", "1.0", "RSA cipher stand-in") {
        };
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", Pkcs1Cipher.class.getName());
        Security.addProvider(keyStore);
        Security.addProvider(openSsl);
    }

    /**
     * Takes the providers away, as on a phone without a key store.
     */
    public static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
    }

    /** The public half, wrapped as the key store hands it out. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * getEncoded gives the public key's own encoding rather than a DER certificate, and both
         * verify methods accept anything. A phone's AndroidKeyStore hands out a real self-signed
         * X.509 certificate instead.
         */
        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate " + key.getAlgorithm();
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[]{cert};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This gives the time of the call, not when the pair was made, unlike a phone's key
            // store, which returns the stored creation date.
            return keys.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // All three setters throw here, whereas a phone's AndroidKeyStore accepts imported
            // keys and trusted certificates through them.
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the key pair generator");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null
                    : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        /**
         * This is always false because certificate entries cannot be added, while a phone's key
         * store reports true for a certificate-only entry.
         */
        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> e : keys.entrySet())
                if (e.getValue().getPublic().equals(cert.getPublicKey()))
                    return e.getKey();
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            this.keySize = keysize;
            this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                if (((KeyGenParameterSpec) params).getKeySize() > 0)
                    keySize = ((KeyGenParameterSpec) params).getKeySize();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                if (((KeyPairGeneratorSpec) params).getKeySize() > 0)
                    keySize = ((KeyPairGeneratorSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("a key store spec with an alias is needed");
            }
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null)
                throw new IllegalStateException("not initialized with an alias");
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                kpg.initialize(keySize, random != null ? random : new SecureRandom());
                KeyPair pair = kpg.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * RSA with PKCS#1 padding on the JDK, sized as the phone's provider reports it: a block is
     * what one RSA operation takes in, the output is one modulus.
     */
    public static final class Pkcs1Cipher extends CipherSpi {
        private final Cipher jdk;
        private int mode;
        private int modulusBytes;

        public Pkcs1Cipher() throws Exception {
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
            return mode == Cipher.ENCRYPT_MODE ? modulusBytes - 11 : modulusBytes;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return modulusBytes;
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
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            mode = opmode;
            modulusBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
            jdk.init(opmode, key, random != null ? random : new SecureRandom());
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return jdk.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return jdk.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return input == null ? jdk.doFinal() : jdk.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return input == null ? jdk.doFinal(output, outputOffset)
                    : jdk.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
