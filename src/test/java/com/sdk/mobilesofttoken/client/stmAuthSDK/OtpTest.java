/*
 * Checks the SDK's OTP code against test-side reference implementations built on javax.crypto Mac.
 * truncate is the RFC 4226 dynamic truncation, hotp MACs an 8-byte big-endian counter, and the two
 * ocra helpers lay out RFC 6287 messages. The tests compare the library calculators with published
 * RFC vectors and the OCRA generator with hand-built messages. They also compare activated Device
 * objects with the expected counter or time step, including after a persist under a PIN.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.mobilesofttoken.client.stmAuthSDK.otp3.OtpGenerator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** OTP jobs: the calculators against the RFCs, a Device's OTPs, and imported OATH tokens. */
public class OtpTest {
    private static final byte[] SHA1_KEY = "12345678901234567890".getBytes();
    private static final byte[] SHA256_KEY = "12345678901234567890123456789012".getBytes();
    private static final String SN = "1234012345678905";

    static String truncate(byte[] h, int digits) {
        // The low four bits of the last MAC byte give an offset of 0 to 15, and four bytes from
        // there, with the top bit cleared, form a 31-bit number; for a 20-byte SHA-1 MAC offset 15
        // reads bytes 15 to 18.
        int off = h[h.length - 1] & 0xf;
        long bin = (h[off] & 0x7f) << 24 | (h[off + 1] & 0xff) << 16 | (h[off + 2] & 0xff) << 8 | (h[off + 3] & 0xff);
        // The remainder keeps the last digits and %0Nd pads on the left, so 7081804 at 8 digits
        // becomes 07081804.
        return String.format("%0" + digits + "d", bin % (long) Math.pow(10, digits));
    }

    static byte[] mac(String alg, byte[] key, byte[] msg) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(msg);
    }

    /** RFC 4226 HOTP; RFC 6238 TOTP is this with the time step as counter. */
    static String hotp(byte[] key, long counter, int digits, String alg) throws Exception {
        // ByteBuffer writes the long big-endian by default, which is the counter order HOTP uses.
        return truncate(mac(alg, key, ByteBuffer.allocate(8).putLong(counter).array()), digits);
    }

    /** RFC 6287 layout: suite, 0, counter, question bytes padded to 128. */
    static String ocra(byte[] key, String suite, long counter, String question) throws Exception {
        // A new ByteBuffer is zero-filled, so a question shorter than 128 bytes is right-padded
        // with zeros, and the whole backing array is MACed regardless of position.
        ByteBuffer msg = ByteBuffer.allocate(suite.length() + 1 + 8 + 128);
        msg.put(suite.getBytes()).put((byte) 0).putLong(counter).put(question.getBytes());
        return truncate(mac("HmacSHA1", key, msg.array()), 6);
    }

    /** RFC 6287 layout: suite, 0, then the given blocks, each already at its size. */
    static String ocra(byte[] key, String suite, byte[]... blocks) throws Exception {
        // Callers pad each block themselves, for example with Arrays.copyOf, so suites without a
        // counter or with password and session blocks can be built.
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(suite.getBytes());
        msg.write(0);
        for (byte[] block : blocks) {
            msg.write(block);
        }
        return truncate(mac("HmacSHA1", key, msg.toByteArray()), 6);
    }

    /** A TOTP from the device equals the one for the step at the time it was made. */
    static void assertTotp(Device device, byte[] key, int digits, String alg) throws Exception {
        // The step is computed before and after generating, so an OTP made across a 30-second
        // boundary still passes; time is counted from the device's IEC in milliseconds.
        long before = (System.currentTimeMillis() - device.getIEC()) / 30000;
        String otp = device.generateOTP();
        long after = (System.currentTimeMillis() - device.getIEC()) / 30000;
        assertTrue(otp, otp.equals(hotp(key, before, digits, alg)) || otp.equals(hotp(key, after, digits, alg)));
    }

    @Test
    public void calculatorsMatchRfcVectors() throws Exception {
        // RFC 4226 appendix D
        assertEquals("755224", com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(SHA1_KEY, 0, 6, false, 16));
        assertEquals("520489", com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(SHA1_KEY, 9, 6, false, 16));
        // RFC 6238 appendix B, T = 1 and T = 0x23523EC
        String sha1Hex = ByteConverter.toHex(SHA1_KEY);
        String sha256Hex = ByteConverter.toHex(SHA256_KEY);
        // This calculator takes the key and counter as hex strings and the length as a string.
        assertEquals("94287082", com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(sha1Hex, "0000000000000001", "8", "HmacSHA1"));
        assertEquals("46119246", com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(sha256Hex, "0000000000000001", "8", "HmacSHA256"));
        assertEquals("07081804", com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(sha1Hex, "00000000023523EC", "8", "HmacSHA1"));
        // a key whose first byte is 0 keeps that byte
        byte[] zeroLed = new byte[20];
        zeroLed[1] = 5;
        // The counter is passed as an unpadded "1" and compared with the reference at counter 1.
        assertEquals(hotp(zeroLed, 1, 6, "HmacSHA1"), com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(ByteConverter.toHex(zeroLed), "1", "6", "HmacSHA1"));
    }

    @Test
    public void ocraKeepsEachInputInItsBlock() throws Exception {
        String key = ByteConverter.toHex(SHA1_KEY);
        // a password hash whose first byte is 0
        byte[] question = Arrays.copyOf("12345678".getBytes(), 128);
        byte[] password = new byte[20];
        password[1] = 7;
        String suite = "OCRA-1:HOTP-SHA1-6:QA08-PSHA1";
        assertEquals(ocra(SHA1_KEY, suite, question, password), OtpGenerator.generate(suite, key, "", "12345678", ByteConverter.toHex(password), "", ""));
        // session information longer than 64 bytes, in the default block and in a declared larger one
        byte[] session = "s".repeat(100).getBytes();
        suite = "OCRA-1:HOTP-SHA1-6:QA08-S064";
        // With S064 only the first 64 of the 100 session bytes are expected; with S128 all 100 are
        // expected, followed by 28 zero bytes.
        assertEquals(ocra(SHA1_KEY, suite, question, Arrays.copyOf(session, 64)), OtpGenerator.generate(suite, key, "", "12345678", "", new String(session), ""));
        suite = "OCRA-1:HOTP-SHA1-6:QA08-S128";
        assertEquals(ocra(SHA1_KEY, suite, question, Arrays.copyOf(session, 128)), OtpGenerator.generate(suite, key, "", "12345678", "", new String(session), ""));
    }

    @Test
    public void hotpDeviceAdvancesCounterThroughOtpCrAndSignature() throws Exception {
        Device device = Device.activateOATHToken(SN, SHA1_KEY, 6, 0, 30, 0, "SHA1");
        // 755224 and 287082 are the RFC 4226 values for counters 0 and 1, so a fresh OATH HOTP
        // token starts at counter 0.
        assertEquals("755224", device.generateOTP());
        assertEquals("287082", device.generateOTP());
        // Challenge-response and signature OTPs share and advance the same counter, 2 then 3; the
        // signature's question is its strings joined, tx1000, under a QA06 suite for those six
        // characters.
        assertEquals(ocra(SHA1_KEY, "OCRA-1:HOTP-SHA1-6:C-QA08", 2, "12345678"), device.generateCROTP("12345678"));
        assertEquals(ocra(SHA1_KEY, "OCRA-1:HOTP-SHA1-6:C-QA06", 3, "tx1000"), device.generateSIGOTP(new String[]{"tx", "1000"}));
        // The next plain OTP is the RFC value for counter 4, and getEC then reports 5.
        assertEquals("338314", device.generateOTP());
        assertEquals(5, device.getEC());
    }

    @Test
    public void totpDeviceFollowsTheClock() throws Exception {
        assertTotp(Device.activateOATHToken(SN, SHA1_KEY, 8, 0, 30, 1, "SHA1"), SHA1_KEY, 8, "HmacSHA1");
    }

    @Test
    public void importsSha256OathTokensAndKeepsThemUnderPin() throws Exception {
        // The suite passed to resurrect names SHA-256 and 8 digits, matching the token imported
        // below.
        String suite = "ALGO-HOTP:PIN-1:SHA-256:OTPLEN-8:MODE-1:ENC-3DES:PBKD-0:TIMESTEP-30";
        Device hotp = Device.activateOATHToken(SN, SHA256_KEY, 8, 1, 30, 0, "SHA256");
        hotp.reset();
        byte[] blob = hotp.persist("pin");
        Device restored = new Device();
        assertEquals(0, restored.resurrect(blob, "pin", suite));
        // HOTP-SHA256 at counter 1 is the RFC 6238 SHA-256 vector at T = 1
        assertEquals("46119246", restored.generateOTP());
        // The same SHA-256 key, imported as a time-based token, must follow the current 30-second
        // step.
        assertTotp(Device.activateOATHToken(SN, SHA256_KEY, 8, 0, 30, 1, "SHA256"), SHA256_KEY, 8, "HmacSHA256");
    }
}
