/*
 * Carries a public key and its matching private key, in the form KeyGenerator.generate returns
 * them.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key;

public final class KeyPair {

    public RsaPublicKey publicKey;
    public RsaPrivateKey privateKey;

    public KeyPair(RsaPublicKey publicKey, RsaPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
