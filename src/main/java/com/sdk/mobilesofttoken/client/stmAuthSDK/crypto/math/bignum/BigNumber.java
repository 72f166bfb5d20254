/*
 * Immutable value type. Every operation wraps the result of the matching BigInteger call in a new
 * BigNumber, so results and exceptions are BigInteger's (divide by zero throws
 * ArithmeticException). Only the private constructor accepts a BigInteger, so outside code reaches
 * the value through these methods, toString and toByteArray.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum;

import java.math.BigInteger;
import java.util.Random;

/**
 * The SDK's arbitrary-precision integer: the members of java.math.BigInteger that the SDK uses,
 * each handed on to BigInteger.
 */
public final class BigNumber {
    public static final BigNumber ONE = new BigNumber(BigInteger.ONE);
    /**
     * Never null, because every construction path goes through a BigInteger constructor or
     * factory.
     */
    private final BigInteger value;

    private BigNumber(BigInteger value) {
        this.value = value;
    }

    public BigNumber(String val) {
        this(new BigInteger(val));
    }

    public BigNumber(String val, int radix) {
        this(new BigInteger(val, radix));
    }

    /**
     * signum is -1, 0 or 1 and the magnitude is big-endian, so (1, {0x01, 0x00}) gives 256. Sign 0
     * with a non-zero magnitude throws NumberFormatException.
     */
    public BigNumber(int signum, byte[] magnitude) {
        this(new BigInteger(signum, magnitude));
    }

    /** A random probable prime of bitLength bits. */
    public BigNumber(int bitLength, int certainty, Random rnd) {
        this(new BigInteger(bitLength, certainty, rnd));
    }

    public static BigNumber valueOf(long val) {
        return new BigNumber(BigInteger.valueOf(val));
    }

    public BigNumber add(BigNumber val) {
        return new BigNumber(value.add(val.value));
    }

    public BigNumber subtract(BigNumber val) {
        return new BigNumber(value.subtract(val.value));
    }

    public BigNumber multiply(BigNumber val) {
        return new BigNumber(value.multiply(val.value));
    }

    public BigNumber divide(BigNumber val) {
        // Truncates toward zero, so -7 divided by 2 gives -3.
        return new BigNumber(value.divide(val.value));
    }

    public BigNumber remainder(BigNumber val) {
        // Keeps the dividend's sign, so -7 remainder 3 gives -1.
        return new BigNumber(value.remainder(val.value));
    }

    public BigNumber mod(BigNumber m) {
        // Never negative, so -7 mod 3 gives 2. Throws ArithmeticException when m is zero or
        // negative.
        return new BigNumber(value.mod(m.value));
    }

    public BigNumber modPow(BigNumber exponent, BigNumber m) {
        return new BigNumber(value.modPow(exponent.value, m.value));
    }

    public BigNumber modInverse(BigNumber m) {
        // Throws ArithmeticException when m is not positive or the value shares a factor with m.
        return new BigNumber(value.modInverse(m.value));
    }

    public BigNumber gcd(BigNumber val) {
        return new BigNumber(value.gcd(val.value));
    }

    public BigNumber abs() {
        return new BigNumber(value.abs());
    }

    public BigNumber max(BigNumber val) {
        return new BigNumber(value.max(val.value));
    }

    public int compareTo(BigNumber val) {
        return value.compareTo(val.value);
    }

    public int signum() {
        return value.signum();
    }

    public int bitLength() {
        return value.bitLength();
    }

    public boolean isProbablePrime(int certainty) {
        return value.isProbablePrime(certainty);
    }

    public byte[] toByteArray() {
        // Big-endian two's complement with room for a sign bit, so 128 gives two bytes, {0x00,
        // 0x80}.
        return value.toByteArray();
    }

    public String toString(int radix) {
        return value.toString(radix);
    }

    @Override
    public String toString() {
        return value.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares numeric value only, consistent with compareTo returning 0.
        return other instanceof BigNumber && value.equals(((BigNumber) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
