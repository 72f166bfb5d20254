/*
 * Builds RSA key pairs from two random probable primes. The public exponent is 65537 and the
 * modulus is 1024 bits unless configure changes them. generate picks p, then a q far enough from
 * p, and retries until the product has exactly the requested bit length. It then derives the
 * private exponent and the CRT values from the two primes.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa.key;

import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;

public final class KeyGenerator {
    private final int certainty = 80;
    private final int rounds = 12;
	private final int publicExponent = 65537;
    private RandomSource random;
    private int bitLength;
    private BigNumber exponent;
    
	public KeyGenerator() {
        this.random = new RandomSource();
        this.bitLength = 1024;
		this.exponent = null;
        configure(bitLength, BigNumber.valueOf(publicExponent), null);
    }
    
    public final KeyPair generate() {

		int p_bitLength;
		int q_bitLength;
		BigNumber e = exponent;
		BigNumber d;
        // With 1024 bits, the difference between q and p must be at least 341 bits long.
        int minDiffBits = bitLength / 3;
		BigNumber p;
		BigNumber q;
        BigNumber n;
		BigNumber pMinus1;	   
        BigNumber qMinus1;	   
		BigNumber dP;
        BigNumber dQ;
        BigNumber qInv;

	
		// p takes the larger half when the length is odd: 1025 bits gives 513 bits for p and 512
		// for q.
		p_bitLength = ( bitLength + 1 ) / 2;
		q_bitLength = bitLength - p_bitLength;
		
        // Each candidate must pass the primality test with certainty 80 and have p - 1 coprime to
        // e; otherwise e has no inverse modulo phi.
        do {
			p = new BigNumber ( p_bitLength, 1, random );
		} while ( !p.isProbablePrime(certainty)
				|| !e.gcd( p.subtract( BigNumber.ONE ) ).equals(BigNumber.ONE) );

		// q must be far enough from p; if the modulus comes out too short, p is raised to the larger prime
		while (true) {
			q = new BigNumber ( q_bitLength, 1, random );
			if ( q.subtract( p ).abs().bitLength() >= minDiffBits
					&& q.isProbablePrime(certainty) && e.gcd( q.subtract( BigNumber.ONE ) ).equals(BigNumber.ONE) ) {
				n = p.multiply ( q );
				// If the product misses the target length, p becomes the larger of the two primes
				// and a new q is drawn.
				if ( n.bitLength() != bitLength ) {
					p = p.max ( q );
					continue;
				}
				break;
			}
		}

		// Puts the larger prime in p, so qInv below is computed modulo the larger prime.
		if (p.compareTo(q) < 0) {
            BigNumber temp = p;
            p = q;
            q = temp;
        }
        
        pMinus1 = p.subtract(BigNumber.ONE);   
		qMinus1 = q.subtract(BigNumber.ONE);
        BigNumber phi = pMinus1.multiply(qMinus1);

		// d is the inverse of e modulo (p - 1)(q - 1); dP and dQ reduce it modulo p - 1 and q - 1.
		d = e.modInverse( phi );
		dP = d.remainder ( pMinus1 );
        dQ = d.remainder ( qMinus1 );
        qInv = q.modInverse ( p );		

		RsaPublicKey publicKey = new RsaPublicKey ( n, e );
		RsaPrivateKey privateKey = new RsaPrivateKey ( n, d, e, p, q, dP, dQ, qInv );

        return new KeyPair(publicKey, privateKey);
    }

	/**
	 * Replaces a null random source with a new one and keeps the current bit length when strength
	 * is 1 or less. e is stored as given.
	 */
	public final void configure(int strength, BigNumber e, RandomSource newRandom) {

        random = (newRandom == null) ? new RandomSource(): newRandom;

        if (strength > 1) {
            bitLength = strength;
        }
		exponent = e;       
    }
}
