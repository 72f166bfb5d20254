/*
 * Exercises activation from end to end. The helpers build 12-digit activation codes with a valid
 * or broken UPC-A check digit and activate tokens through STMauthSDKFactory. They also recompute
 * on the test side the seed the server derives from the activation code, serial number and
 * registration code. The tests check that the suite is read from the code and that the activated
 * Device's OTPs match an independent HOTP or TOTP from that seed. They also check that persist and
 * resurrect round-trip a token under a PIN, without a PIN, and for a record without a leading
 * version.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.UPCA;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Activation-code parsing, token activation, and storing a token under a PIN. */
public class ActivationTest {
    private static final String HOTP_SUITE = "ALGO-HOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:RC-OFF";
    private static final String TOTP_SUITE = "ALGO-TOTP:PIN-1:SHA-1:OTPLEN-8:MODE-4:ENC-3DES:PBKD-0:TIMESTEP-30:RC-ON";

    /** A 12-digit code: 8 digits, the 3 suite digits, and the UPC-A check digit. */
    static String code(String suiteDigits) {
        String digits = "48151623" + suiteDigits;
        // Digits at even indexes weigh 3 and odd ones 1. For suite 010 the sum is (4+1+1+2+0+0)*3
        // + (8+5+6+3+1) = 47, so the check digit is 3 and the code is 481516230103; the outer %10
        // turns 10 into 0 when the sum already ends in 0.
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return digits + (10 - sum % 10) % 10;
    }

    static String withWrongCheckDigit(String code) {
        // Adds 1 modulo 10 to the last digit, so it always differs from the correct one: 3 becomes
        // 4 and 9 becomes 0.
        return code.substring(0, 11) + (char) ('0' + (code.charAt(11) - '0' + 1) % 10);
    }

    static byte[] base32(String s) {
        // Unpadded Base32 with the RFC 4648 upper-case alphabet, 5 bits per character, emitting a
        // byte whenever 8 bits are buffered and dropping leftover bits; eight characters give 40
        // bits, exactly 5 bytes.
        byte[] out = new byte[s.length() * 5 / 8];
        int buf = 0, bits = 0, n = 0;
        for (char c : s.toCharArray()) {
            buf = (buf << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // buf keeps older bits above the window, but the byte cast keeps only the low 8
                // bits of the shifted value.
                out[n++] = (byte) (buf >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }

    /** The seed as the server derives it from the code, the serial and the registration code. */
    static byte[] serverSeed(String ac, String sn, String rc) {
        // Only the first eight registration-code characters are Base32 bytes; the last two are
        // digits checked against the HOTP in the activation test.
        byte[] rnd = base32(rc.substring(0, 8));
        byte[] password = new byte[ac.length() + rnd.length];
        System.arraycopy(ac.getBytes(), 0, password, 0, ac.length());
        System.arraycopy(rnd, 0, password, ac.length(), rnd.length);
        // Password is the activation code's bytes followed by those 5 bytes, salt is the serial
        // number after its first four characters, and 5000 iterations yield a 20-byte seed.
        return new KeyDerivation(password, sn.substring(4).getBytes(), 5000).deriveKey(20);
    }

    static Device activate(String suite, String ac, String sn) throws Exception {
        return STMauthSDKFactory.getInstance(suite, 10).activateToken(sn, ac, "-4962768465676381896", false);
    }

    @Test
    public void parsesSuiteAndRefusesBadCheckDigit() throws Exception {
        // The three suite digits select the suite: 010 gives the HOTP suite and 762 the TOTP
        // suite.
        assertEquals(HOTP_SUITE, new ActivationCodeParser(code("010")).getSuiteString());
        assertEquals(TOTP_SUITE, new ActivationCodeParser(code("762")).getSuiteString());
        try {
            new ActivationCodeParser(withWrongCheckDigit(code("010")));
            fail();
        } catch (UPCAException expected) {
        }
    }

    @Test
    public void activatesHotpAndTotpTokensTheServerCanDerive() throws Exception {
        String sn = UPCA.generateSerialNumber("a1b2c3d4e5f60718".concat("1700000000000").getBytes());
        String ac = code("010");
        Device hotp = activate(HOTP_SUITE, ac, sn);
        String rc = hotp.getRegistrationCode();
        // Eight Base32 characters followed by two decimal digits.
        assertTrue(rc, rc.matches("[A-Z2-7]{8}[0-9]{2}"));
        byte[] seed = serverSeed(ac, sn, rc);
        // The two digits are the start of the HOTP at the device's IEC counter, which lets the
        // server confirm it derived the same seed; the device's first OTP then uses IEC + 1.
        assertEquals(rc.substring(8), OtpTest.hotp(seed, hotp.getIEC(), 6, "HmacSHA1").substring(0, 2));
        assertEquals(OtpTest.hotp(seed, hotp.getIEC() + 1, 6, "HmacSHA1"), hotp.generateOTP());

        ac = code("762");
        Device totp = activate(TOTP_SUITE, ac, sn);
        assertEquals(1, totp.getTokenType());
        OtpTest.assertTotp(totp, serverSeed(ac, sn, totp.getRegistrationCode()), 8, "HmacSHA1");
    }

    @Test(expected = BadParameterException.class)
    public void activationRefusesBadCheckDigit() throws Exception {
        activate(HOTP_SUITE, withWrongCheckDigit(code("010")), UPCA.generateSerialNumber("x".getBytes()));
    }

    @Test
    public void persistsUnderPinAndChangesPin() throws Exception {
        Device device = activate(HOTP_SUITE, code("010"), UPCA.generateSerialNumber("device".getBytes()));
        byte[] blob = device.persist("1234");
        Device restored = new Device();
        // resurrect returns 0 for the right PIN and 1 for a wrong one; the restored copy gives the
        // same next OTP as the original.
        assertEquals(0, restored.resurrect(blob, "1234", HOTP_SUITE));
        assertEquals(1, new Device().resurrect(blob, "9999", HOTP_SUITE));
        assertEquals(device.generateOTP(), restored.generateOTP());

        restored.reset();
        // By now the original and the restored copy have each produced one OTP, so the blob saved
        // under the new PIN starts where the original now is, and a copy opened with 5678 matches
        // its next OTP.
        byte[] changed = restored.persist("5678");
        assertEquals(1, new Device().resurrect(changed, "1234", HOTP_SUITE));
        Device again = new Device();
        assertEquals(0, again.resurrect(changed, "5678", HOTP_SUITE));
        assertEquals(device.generateOTP(), again.generateOTP());
    }

    @Test
    public void persistsWithoutPinAndRevivesItsSettings() throws Exception {
        // The fifth argument, 30, is what getOTPDisplayDuration reports after the PIN-less persist
        // and resurrect.
        Device device = Device.activateOATHToken(UPCA.generateSerialNumber("device".getBytes()), "12345678901234567890".getBytes(), 6, 0, 30, 0, "SHA1");
        Device restored = new Device();
        restored.resurrect(device.persist());
        assertEquals(30, restored.getOTPDisplayDuration());
        assertEquals(device.generateOTP(), restored.generateOTP());
    }

    @Test
    public void legacyRecordKeepsItsLayoutWhenAnotherFormatWasRead() throws Exception {
        // a record of the layout without a leading version, whose seed stays encrypted under a PBKD-1 suite
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : new String[]{"1500000000000", "1500000000000", "0", "1", "6", "0", "1", "1", code("010"), "012345678905",
                "ABCDEFGH12", "ABCDEFGH", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAA=", "1.0"}) {
            // writeUTF prefixes each field with a two-byte length.
            out.writeUTF(field);
        }
        Device legacy = new Device();
        assertEquals(0, legacy.resurrect(bytes.toByteArray(), "1234", HOTP_SUITE.replace("PBKD-0", "PBKD-1")));
        Device current = activate(HOTP_SUITE, code("010"), UPCA.generateSerialNumber("device".getBytes()));
        // A current-format blob passes through resurrect in between, and the legacy device's
        // persist afterwards must still report version 1.0.
        assertEquals(0, new Device().resurrect(current.persist("1234"), "1234", HOTP_SUITE));
        assertEquals("1.0", Device.getVersionNumber(legacy.persist("1234"), false));
    }
}
