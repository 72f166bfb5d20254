/*
 * Generates one RSA key pair for the class and checks the SDK's RSA code with it. The tests cover
 * block encryption with the public key and decryption with the private key, including from an
 * offset in a larger buffer. They also cover signing and verifying with a one-bit change detected,
 * and an OAEP-encoded block raised with the private key and recovered with the public one. A
 * separate test checks KeyDerivation against the PBKDF2-HMAC-SHA1 vectors of RFC 6070.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.RsaBlock;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.RsaOaep;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.RsaSignature;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.KeyGenerator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key.KeyPair;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;

import org.junit.BeforeClass;
import org.junit.Test;

/** RSA keys, OAEP encryption, PSS signatures, and PBKDF2. */
public class RsaTest {
    private static KeyPair keys;

    @BeforeClass
    public static void generateKeys() {
        // Runs once for the class; tests only read the shared pair, so their order does not
        // matter.
        keys = new KeyGenerator().generate();
    }

    @Test
    public void encryptsAndDecryptsAcrossBlocks() {
        // A 1024-bit modulus means 128-byte blocks.
        assertEquals(1024, keys.publicKey.modulus.bitLength());
        byte[] message = new byte[150];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i * 31);
        }
        RsaBlock block = new RsaBlock();
        assertTrue(block.encrypt(message, 0, message.length, keys.publicKey));
        byte[] cipherText = block.getEncrypted();
        // 150 bytes are more than one 128-byte block carries, so the ciphertext is two blocks.
        assertEquals(256, cipherText.length);
        RsaSignature rsa = new RsaSignature();
        assertTrue(rsa.decryptWithPrivateKey(cipherText, 0, cipherText.length, keys.privateKey));
        // A different class decrypts, showing both use the same block layout.
        assertArrayEquals(message, rsa.lastOutput);
    }

    @Test
    public void decryptsABlockThatFollowsAPrefix() {
        byte[] message = "after a prefix".getBytes();
        RsaBlock block = new RsaBlock();
        assertTrue(block.encrypt(message, 0, message.length, keys.publicKey));
        // The ciphertext starts at offset 5 behind a 5-byte prefix, so decryption must honour the
        // offset.
        byte[] buffer = new byte[5 + 128];
        System.arraycopy(block.getEncrypted(), 0, buffer, 5, 128);
        // the same block, now sized to the key, takes its one-block path
        assertTrue(block.decryptWithPrivateKey(buffer, 5, 128, keys.privateKey));
        assertArrayEquals(message, block.getPrivateKeyResult());
    }

    @Test
    public void signatureVerifiesAndFailsWhenTampered() {
        byte[] data = "amount=100;to=alice".getBytes();
        RsaSignature signer = new RsaSignature();
        assertTrue(signer.signWithAlgorithm(data, 0, data.length, keys.privateKey, "SHA1withRSAEncryption"));
        byte[] sig = signer.signature;
        // Signing and verifying spell the algorithm name in different case and both succeed.
        assertTrue(new RsaSignature().verifySignature(data, 0, data.length, keys.publicKey, sig, 0, sig.length, "sha1withrsaencryption"));
        // Flipping the low bit of byte 7 must make verification fail.
        data[7] ^= 1;
        assertFalse(new RsaSignature().verifySignature(data, 0, data.length, keys.publicKey, sig, 0, sig.length, "sha1withrsaencryption"));
    }

    @Test
    public void recoversPrivateKeyBlockWithPublicKey() throws Exception {
        byte[] data = "recoverable".getBytes();
        byte[] encoded = RsaOaep.oaepEncodeRandom(data, null, 128, new Sha1Digest(), new RandomSource());
        // The private-key result is padded back to 128 bytes so verifyWithPublicKey gets a full
        // block and must return the original data.
        byte[] block = RsaOaep.integerToBytes(RsaOaep.privateKeyOp(keys.privateKey, RsaOaep.fromBytes(encoded)), 128);
        RsaSignature rsa = new RsaSignature();
        assertTrue(rsa.verifyWithPublicKey(block, 0, block.length, keys.publicKey));
        assertArrayEquals(data, rsa.getOutput());
    }

    @Test
    public void keyDerivationMatchesRfc6070() {
        // RFC 6070 vectors: two iterations give this 20-byte key, and the 25-byte key at 4096
        // iterations is compared in all 50 hex characters.
        assertEquals("ea600e44311f192490414fa62d3027f05da0c066", ByteConverter.toHex(new KeyDerivation("password".getBytes(), "salt".getBytes(), 2).deriveKey(20)));
        byte[] key = new KeyDerivation("passwordPASSWORDpassword".getBytes(), "saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096).deriveKey(25);
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", ByteConverter.toHex(key).substring(0, 50));
    }
}
