/*
 * The constructor checks a colon-separated configuration field by field and keeps the algorithm,
 * the OTP length and the resync choice. activateToken normalises and verifies the serial, checks
 * the activation code and reads the initial event counter. It then draws random bytes and passes
 * them, with the code and the serial, to deriveSeed, which runs the PBKDF2-style KeyDerivation.
 * Only SHA-1 with 3DES gets through the constructor; SHA-256 and AES end in exceptions. deriveSeed
 * changes the static Constants.m_iIterationCount for its own run and sets it back to 5000 before
 * returning.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Constants;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.STCredentialEngine;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.ByteEncoder;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import java.security.SecureRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.UPCA;

/**
 * Validates a colon-separated token configuration and activates tokens from a serial number, an
 * activation code and fresh device random bytes.
 */
public final class TokenCredentialEngine implements STCredentialEngine {
    /**
     * Set from OTPLEN to 4, 6, 8 or 10 and passed to each Device.
     */
    private int otpDigits = 8;
    /**
     * 1 for SHA-1; 256 is set only just before the constructor throws, so a constructed engine
     * holds 1.
     */
    private int shaVersion = 1;
    /**
     * 0 for ALGO-HOTP, 1 for ALGO-TOTP.
     */
    private int algorithm = 0;
    /**
     * Kept only as the last step of a successful parse, once every field has passed.
     */
    private String config = null;
    private int serialDigits = 9;
    /**
     * 1 when the optional eighth field is RC-ON, otherwise 0.
     */
    private int resyncEnabled = 0;

    public TokenCredentialEngine(String configParm, int serialDigits) throws BadParameterException, AlgorithmNotSupportedException {
        this.serialDigits = serialDigits;
        // A valid example is ALGO-HOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-1:RC-ON, which
        // gives algorithm 0, 6 digits and resync on; the second and fifth fields are never read.
        if (configParm != null && configParm.length() != 0) {
            String[] parts = ByteConverter.split(configParm, ":");
            // Seven fields are required and an eighth, RC, is optional; any other count fails with
            // the full format message.
            if (parts.length >= 7 && parts.length <= 8) {
                // Each field is a NAME-VALUE pair split on '-', so exactly two pieces are expected
                // and the name must match exactly.
                String[] atom = ByteConverter.split(parts[0], "-");
                if (atom.length != 2) {
                    throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
                } else if (atom[0].compareTo("ALGO") != 0) {
                    throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
                } else {
                    if (atom[1].compareTo("HOTP") == 0) {
                        this.algorithm = 0;
                    } else if (atom[1].compareTo("TOTP") == 0) {
                        this.algorithm = 1;
                    } else {
                        throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
                    }

                    atom = ByteConverter.split(parts[2], "-");
                    if (atom.length != 2) {
                        throw new BadParameterException("Expected --- SHA-{1|256}");
                    } else if (atom[0].compareTo("SHA") != 0) {
                        throw new BadParameterException("Expected --- SHA-{1|256}");
                    } else {
                        // Only SHA-1 continues parsing; the OTPLEN, ENC, PBKD and RC checks all
                        // sit inside this branch.
                        if (atom[1].compareTo("1") == 0) {
                            this.shaVersion = 1;
                            atom = ByteConverter.split(parts[3], "-");
                            if (atom.length != 2) {
                                throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
                            } else if (atom[0].compareTo("OTPLEN") != 0) {
                                throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
                            } else {
                                if (atom[1].compareTo("4") == 0) {
                                    this.otpDigits = 4;
                                } else if (atom[1].compareTo("6") == 0) {
                                    this.otpDigits = 6;
                                } else if (atom[1].compareTo("8") == 0) {
                                    this.otpDigits = 8;
                                } else {
                                    if (atom[1].compareTo("10") != 0) {
                                        throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
                                    }

                                    this.otpDigits = 10;
                                }

                                atom = ByteConverter.split(parts[5], "-");
                                // ENC is the sixth field; 3DES continues, while AES under SHA-1 is
                                // rejected as a bad parameter.
                                if (atom.length != 2 || atom[0].compareTo("ENC") != 0) {
                                    throw new BadParameterException("Expected --- ENC-{3DES|AES}");
                                } else if (atom[1].compareTo("3DES") == 0) {
                                    if (this.shaVersion == 256) {
                                        throw new BadParameterException("ENC-3DES is supported only with SHA-1");
                                    }

                                    atom = ByteConverter.split(parts[6], "-");
                                    if (atom.length != 2) {
                                        throw new BadParameterException("Expected --- PBKD-{0|1}");
                                    } else if (atom[0].compareTo("PBKD") != 0) {
                                        throw new BadParameterException("Expected --- PBKD-{0|1}");
                                    } else if (atom[1].compareTo("0") != 0 && atom[1].compareTo("1") != 0) {
                                        throw new BadParameterException("Expected --- PBKD-{0|1}");
                                    } else {
                                        // RC is checked only when an eighth field exists; without
                                        // it resyncEnabled stays 0.
                                        if (parts.length == 8) {
                                            atom = ByteConverter.split(parts[7], "-");
                                            if (atom.length != 2) {
                                                throw new BadParameterException("Expected --- RC-{OFF|ON}");
                                            } else if (atom[0].compareTo("RC") != 0) {
                                                throw new BadParameterException("Expected --- RC-{OFF|ON}");
                                            } else {
                                                if (atom[1].compareTo("OFF") == 0) {
                                                    this.resyncEnabled = 0;
                                                } else {
                                                    if (atom[1].compareTo("ON") != 0) {
                                                        throw new BadParameterException("Expected --- RC-{OFF|ON}");
                                                    }

                                                    this.resyncEnabled = 1;
                                                }
                                            }
                                        }

                                        this.config = configParm;
                                    }
                                } else if (atom[1].compareTo("AES") == 0) {
                                    if (this.shaVersion == 1) {
                                        throw new BadParameterException("ENC-AES is supported only with SHA-256");
                                    } else {
                                        throw new AlgorithmNotSupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
                                    }
                                } else {
                                    throw new BadParameterException("Expected --- ENC-{3DES|AES}");
                                }
                            }
                        } else if (atom[1].compareTo("256") == 0) {
                            this.shaVersion = 256;
                            throw new AlgorithmNotSupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
                        } else {
                            throw new BadParameterException("Expected --- SHA-{1|256}");
                        }
                    }
                }
            } else {
                throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
            }
        } else {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
        }
    }

    /**
     * The password is the activation code's bytes followed by the device random bytes, and the salt is
     * the serial's bytes. The 20 bytes requested are exactly one SHA-1 block.
     */
    private static byte[] deriveSeed(String serNo, String activationCode, byte[] rndDev) throws BadParameterException, AlgorithmNotSupportedException, SystemErrorException {
        // String.getBytes() uses the platform default charset to turn the code and the serial into
        // bytes.
        byte[] codeBytes = activationCode.getBytes();
        byte[] saltBytes = serNo.getBytes();
        byte[] password = new byte[codeBytes.length + rndDev.length];
        System.arraycopy(codeBytes, 0, password, 0, codeBytes.length);
        System.arraycopy(rndDev, 0, password, codeBytes.length, rndDev.length);
        // The first serial digit selects the iteration count.
        int s = Integer.parseInt(serNo.substring(0, 1));
        // Integer.parseInt throws NumberFormatException on a non-digit first character; a serial
        // starting with 7 falls back to 0 here and so runs 5000 iterations.
        if (s < 0 || s > 2) {
            s = 0;
        }

        if (s == 0) {
            Constants.m_iIterationCount = 5000;
        } else if (s == 1) {
            Constants.m_iIterationCount = 500;
        } else if (s == 2) {
            Constants.m_iIterationCount = 50;
        }

        // The count travels through the shared static Constants.m_iIterationCount, so other code
        // reading it during this call sees the per-serial value.
        KeyDerivation kd = new KeyDerivation(password, saltBytes, Constants.m_iIterationCount);
        byte[] sec = kd.deriveKey(20);
        // Restores the default so later readers see 5000, whichever serial was just derived.
        Constants.m_iIterationCount = 5000;
        return sec;
    }

    @Override
    public final Device activateToken(String serNo, String activationCode, String userEvRnd) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException {
        // Delegates with provisioning disabled.
        return this.activateToken(serNo, activationCode, userEvRnd, false);
    }

    @Override
    public final Device activateToken(String serNo, String activationCode, String userEvRnd, boolean enableProvisioning) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException {
        if (userEvRnd != null && userEvRnd.length() != 0) {
            int sum = 0;
            int sumEvenIndex = 0;
            String tmpSerno;
            byte[] deviceRnd;
            String strRndDev;
            // Only the characters at indices 4 to 14 are kept; the first four characters and the
            // sixteenth are dropped.
            if (serNo.length() == 16) {
                // A 16-character serial is reduced to 11 digits plus a recomputed UPC-A check digit.
                tmpSerno = serNo.substring(4, 15);

                // Positions count from 1: odd positions are summed and tripled, even positions are
                // added, and the check digit lifts the total to a multiple of ten. For
                // 01234567890, the odd digits sum to 20 and the even digits to 25, so 60 + 25 =
                // 85, the digit is 5, and the serial becomes 012345678905.
                for(int i = 1; i <= tmpSerno.length(); ++i) {
                    if (i % 2 == 0) {
                        // A non-digit character makes Integer.parseInt throw
                        // NumberFormatException, which is not mapped to BadParameterException.
                        sumEvenIndex += Integer.parseInt(String.valueOf(tmpSerno.charAt(i - 1)));
                    } else {
                        sum += Integer.parseInt(String.valueOf(tmpSerno.charAt(i - 1)));
                    }
                }

                sum = sum * 3 + sumEvenIndex;
                sum %= 10;
                if (sum != 0) {
                    sum = 10 - sum;
                }

                // strRndDev holds the check digit here and is later overwritten with the encoded
                // random bytes.
                strRndDev = String.valueOf(sum);
                tmpSerno = (new StringBuffer(String.valueOf(tmpSerno))).append(strRndDev).toString();
            } else {
                // Serials of any other length go to verification unchanged.
                tmpSerno = serNo;
            }

            try {
                // UPCA failures in all three checks are rethrown as BadParameterException, with
                // the counter lookup's message wrapped as -- [message] --.
                UPCA.verifySerialNo(tmpSerno);
            } catch (UPCAException e) {
                throw new BadParameterException(e.getMessage());
            }

            try {
                UPCA.verifyCheckDigit(activationCode);
            } catch (UPCAException e) {
                throw new BadParameterException(e.getMessage());
            }

            long eventPtr;

            try {
                // The starting event counter comes from the normalised serial and is stored in the
                // Device.
                eventPtr = UPCA.getInitialEventCounter(tmpSerno);
            } catch (UPCAException e) {
                throw new BadParameterException((new StringBuffer("-- [")).append(e.getMessage()).append("] --").toString());
            }

            // Five fresh random bytes are drawn per activation, so activating the same serial and
            // activation code twice yields different seeds. Their encoded form is stored in the Device
            // along with the seed.
            deviceRnd = new byte[5];
            SecureRandom rs = new SecureRandom();
            rs.nextBytes(deviceRnd);
            if (deviceRnd.length == 0) {
                throw new SystemErrorException("Unable to generate Device RND");
            } else {
                // The seed comes from the normalised serial, but the Device is built with serNo
                // exactly as it was passed in.
                strRndDev = ByteEncoder.encode(deviceRnd);
                byte[] sec = deriveSeed(tmpSerno, activationCode, deviceRnd);
                return new Device(this.algorithm, sec, this.otpDigits, this.shaVersion, activationCode, serNo, strRndDev, eventPtr, 0, "2.0.1.8", enableProvisioning);
            }
        } else {
            throw new BadParameterException("User Event RND is NULL or empty");
        }
    }
}
