package com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random;

import java.security.SecureRandom;

/**
 * The SDK's source of random bytes: the platform SecureRandom. A seed given to the constructor is
 * added to the generator's own entropy and never replaces it.
 */
public final class RandomSource extends SecureRandom {
    public RandomSource() {
        super();
    }

    public RandomSource(byte[] seed) {
        super();
        // Draw once first so the generator has seeded itself; setSeed then only supplements.
        super.nextBytes(new byte[1]);
        setSeed(seed);
    }

    public void fill(byte[] bytes) {
        nextBytes(bytes);
    }
}
