/*
 * Part of the stand-in for the gateway server (see GatewayStandIn); not app code.
 * The server's copy of an activated token. The seed is derived from the activation code, the
 * serial and the registration code's Base32 prefix (the device random bytes) the way the SDK's
 * activation engines derive it; the SDK's own Device then computes the OTPs, with a look-ahead
 * window for HOTP and the step before the current one for TOTP.
 */
package standin.gateway;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp3.OtpGenerator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.UPCA;

final class ServerToken extends Device {
    private static final int LOOK_AHEAD = 20;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private ServerToken(int type, byte[] seed, int digits, String tac, String sno, String prefix, long initialCounter,
                        int timeStep) throws Exception {
        super(type, seed, digits, 1, tac, sno, prefix, initialCounter, timeStep, "2.0.1.8", false);
    }

    /** The token the device made from tac and sno, or null when rc is not that token's registration code. */
    static ServerToken derive(String tac, String sno, String rc) throws Exception {
        if (rc == null || rc.length() != 10 || sno == null) {
            return null;
        }
        String suite = new ActivationCodeParser(tac).getSuiteString();
        boolean totp = suite.startsWith("ALGO-TOTP");
        // a 16-digit serial counts as its digits 4..14 with a new check digit
        String serial = sno.length() == 16 ? sno.substring(4, 15) + checkDigit(sno.substring(4, 15)) : sno;
        UPCA.verifySerialNo(serial);
        byte[] rnd = base32(rc.substring(0, 8));
        byte[] password = new byte[tac.length() + rnd.length];
        System.arraycopy(tac.getBytes(), 0, password, 0, tac.length());
        System.arraycopy(rnd, 0, password, tac.length(), rnd.length);
        int level = serial.charAt(0) - '0';
        int iterations = level == 1 ? 500 : level == 2 ? 50 : 5000;
        byte[] seed = new KeyDerivation(password, serial.getBytes(), iterations).deriveKey(20);
        ServerToken token = new ServerToken(totp ? 1 : 0, seed, ActivationCodeParser.getOTPLength(suite), tac, sno,
                rc.substring(0, 8), UPCA.getInitialEventCounter(serial), totp ? 30 : 0);
        return token.getRegistrationCode().equals(rc) ? token : null;
    }

    /** Checks an OTP from Device.generateOTP; a HOTP match moves the counter past it. */
    synchronized boolean checkOtp(String otp) throws Exception {
        if (getTokenType() == 1) {
            long start = initialCounter;
            try {
                // this step and the one before (a later start time counts fewer steps)
                for (long shift = 0; shift <= 1; shift++) {
                    initialCounter = start + shift * timeStep * 1000L;
                    if (otp.equals(generateOTP())) {
                        return true;
                    }
                }
            } finally {
                initialCounter = start;
            }
            return false;
        }
        long start = eventCounter;
        for (long counter = start; counter < start + LOOK_AHEAD; counter++) {
            eventCounter = counter;
            if (otp.equals(generateOTP())) {
                return true;
            }
        }
        eventCounter = start;
        return false;
    }

    /** Checks an OTP from Device.generateSIGOTP over the same fields. */
    synchronized boolean checkSignature(String[] fields, String otp) throws Exception {
        if (getTokenType() == 1) {
            if (otp.equals(generateSIGOTP(fields))) {
                return true;
            }
            // the step before, computed as Device computes the current one
            String question = "";
            for (String field : fields) {
                question += field;
            }
            String suite = "OCRA-1:HOTP-SHA1-" + digits + ":QA" + (question.length() < 10 ? "0" : "") + question.length()
                    + "-T30S";
            long now = System.currentTimeMillis() / 1000L / timeStep;
            return otp.equals(OtpGenerator.generate(suite, ByteConverter.toHex(secretKey), "", question, "", "",
                    new String(ByteConverter.longToHex(now - 1))));
        }
        long start = eventCounter;
        for (long counter = start; counter < start + LOOK_AHEAD; counter++) {
            eventCounter = counter;
            if (otp.equals(generateSIGOTP(fields))) {
                return true;
            }
        }
        eventCounter = start;
        return false;
    }

    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return (10 - sum % 10) % 10;
    }

    /** RFC 4648 Base32 without padding, as encoders.ByteEncoder writes it. */
    static byte[] base32(String s) {
        byte[] out = new byte[s.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int n = 0;
        for (char c : s.toCharArray()) {
            int v = BASE32.indexOf(c);
            if (v < 0) {
                throw new IllegalArgumentException("not Base32: " + c);
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out[n++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
