/*
 * Turns an activation code into a colon-separated suite string of token settings, and reads single
 * settings back out of such a string. The constructor checks the code with UPCA.verifyCheckDigit
 * and keeps it; getSuiteString then decodes three digits counted back from the end into the ALGO,
 * PIN, SHA, OTPLEN, MODE, ENC, PBKD, optional TIMESTEP and RC fields. Each static getter splits a
 * suite on ':' and one chosen field on '-', checks the key and maps the value, throwing
 * BadParameterException on anything else. toNumeric calls those getters to pack the settings back
 * into three digits with the same bit layout that getSuiteString unpacks.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.util;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;

/**
 * This class will used for parsing Activation code into a suite string of the form
 * ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}[:TIMESTEP-30]:RC-{OFF|ON}
 */
public class ActivationCodeParser {
    /**
     * Holds the last suite built by getSuiteString; it stays null until that method has run at
     * least once.
     */
    private String cachedSuite = null;
    /**
     * Set only in the constructor, after the check digit has passed, and read by getSuiteString.
     */
    private String activationCode;

    /**
     * verifyCheckDigit runs before the field is assigned, so if it throws, no parser exists and
     * getSuiteString can never see an unchecked code.
     */
    public ActivationCodeParser(String activationCodeParam) throws BadParameterException, UPCAException {
        UPCA.verifyCheckDigit(activationCodeParam);
        this.activationCode = activationCodeParam;
    }

    /**
     * Reads the ENC field at index 5, after the same empty-input and field-count checks that every
     * static getter here repeats; toNumeric pairs the result with getSHAMode to set bit 2 of its
     * third digit.
     */
    public static int getEncType(String suiteString) throws BadParameterException {
        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-A|3DES
        //Returns 0 if ENC is 3DES
        //Returns 1 if ENC is AES
        int toReturn = 1;
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        // Accepting 7 to 9 fields guarantees indices 0 to 6 exist, so ALGO through PBKD can be
        // read by position; the two extra slots allow the optional TIMESTEP and RC fields.
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String encString = null;
        String delims1 = "-";
        // The field must split into exactly two pieces, so a value that itself contains '-' or a
        // bare "ENC" is rejected rather than partly read.
        String[] encArray = ByteConverter.split(stringArray[5], delims1);
        if (encArray.length != 2) {
            throw new BadParameterException("Expected --- ENC-{3DES|AES}");
        } else {
            if (encArray[0].compareTo("ENC") != 0) {
                throw new BadParameterException("Expected --- ENC-{3DES|AES}");
            } else {
                encString = encArray[1];
            }
        }

        // Anything other than "AES" must be exactly "3DES" to give 0; for example "ENC-aes" fails
        // both compares and throws, since the match is case-sensitive.
        if (encString.compareTo("AES") != 0) {
            if (encString.compareTo("3DES") != 0) {
                throw new BadParameterException("Expected --- ENC-{3DES|AES}");
            } else {
                toReturn = 0;
            }
        }

        return toReturn;
    }

    /**
     * Returns 60 whatever suiteString holds, with no parsing and no exception despite the throws
     * clause.
     */
    public static int getOTPDisplayDuration(String suiteString) throws BadParameterException {
        int toReturn = 60;

        return toReturn;
    }

    /**
     * Reads the OTPLEN field at index 3 and maps its text to 4, 6, 8 or 10; toNumeric turns that
     * into bits 0-1 of its second digit.
     */
    public static int getOTPLength(String suiteString) throws BadParameterException {
        // The starting 60 is never returned, because every branch below either assigns one of the
        // four lengths or throws.
        int toReturn = 60;

        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1
        //returns the OTPLEN value, one of 4, 6, 8 or 10
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] otpLenArray = ByteConverter.split(stringArray[3], delims1);
        if (otpLenArray.length != 2) {
            throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
        } else {
            if (otpLenArray[0].compareTo("OTPLEN") != 0) {
                throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
            } else {
                // Matching is by exact string, so "06" or " 6" is rejected even though it reads as
                // six.
                if (otpLenArray[1].compareTo("4") == 0) {
                    toReturn = 4;
                } else if (otpLenArray[1].compareTo("6") == 0) {
                    toReturn = 6;
                } else if (otpLenArray[1].compareTo("8") == 0) {
                    toReturn = 8;
                } else if (otpLenArray[1].compareTo("10") == 0) {
                    toReturn = 10;
                } else {
                    throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
                }
            }
        }


        return toReturn;
    }

    /**
     * Reads the PBKD field at index 6, not the PIN field, and gives 0 or 1; toNumeric uses it as
     * bit 0 of the third digit.
     */
    public static int getPinType(String suiteString) throws BadParameterException {
        int toReturn = 0;

        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-A|3DES:PBKD-0|1
        //Returns 0 if PBKD is 0
        //Returns 1 if PBKD is 1
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String pbkdString = null;
        String delims1 = "-";
        String[] pbkdArray = ByteConverter.split(stringArray[6], delims1);
        if (pbkdArray.length != 2) {
            throw new BadParameterException("Expected --- PBKD-{0|1}");
        } else {
            if (pbkdArray[0].compareTo("PBKD") != 0) {
                throw new BadParameterException("Expected --- PBKD-{0|1}");
            } else {
                pbkdString = pbkdArray[1];
            }
        }

        // A value that is not "0" must be exactly "1", otherwise the method throws; "0" keeps the
        // starting 0.
        if (pbkdString.compareTo("0") != 0) {
            if (pbkdString.compareTo("1") != 0) {
                throw new BadParameterException("Expected --- PBKD-{0|1}");
            } else {
                toReturn = 1;
            }
        }

        return toReturn;
    }

    /**
     * Reads the SHA field at index 2 and returns the text "SHA1" or "SHA256"; toNumeric compares
     * this text against the ENC result.
     */
    public static String getSHAMode(String suiteString) throws BadParameterException {
        String toReturn = null;

        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1|256:OTPLEN-6:MODE-1
        //if SHA is 1 then return SHA1
        //if SHA is 256 then return SHA256
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        // As in the other getters, the '-' split must give exactly two pieces with the key "SHA"
        // first.
        String[] shaArray = ByteConverter.split(stringArray[2], delims1);
        if (shaArray.length != 2) {
            throw new BadParameterException("Expected --- SHA-{1|256}");
        } else {
            if (shaArray[0].compareTo("SHA") != 0) {
                throw new BadParameterException("Expected --- SHA-{1|256}");
            } else {
                if (shaArray[1].compareTo("1") == 0) {
                    toReturn = "SHA1";
                } else {
                    if (shaArray[1].compareTo("256") != 0) {
                        throw new BadParameterException("Expected --- SHA-{1|256}");
                    } else {
                        toReturn = "SHA256";
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads the field at index 7 and returns 30 or 60 seconds; unlike the other getters it has no
     * upper bound on the field count.
     */
    public static int getTimeStep(String suiteString) throws BadParameterException {
        int toReturn = 30;

        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:.......:TIMESTEP-30|60
        //if type is 30 then 30 seconds is timestep
        //if type is 60 then 60 seconds is timestep
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        // Only eight or more fields pass. For an eight-field HOTP suite from getSuiteString, index
        // 7 holds the RC field, so the key check below throws.
        if (stringArray.length < 8) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] timestepArray = ByteConverter.split(stringArray[7], delims1);
        if (timestepArray.length != 2) {
            throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
        } else {
            if (timestepArray[0].compareTo("TIMESTEP") != 0) {
                throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
            } else {
                if (timestepArray[1].compareTo("30") == 0) {
                    toReturn = 30;
                } else {
                    if (timestepArray[1].compareTo("60") != 0) {
                        throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
                    } else {
                        toReturn = 60;
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Reads the ALGO field at index 0 and returns "HOTP" or "TOTP"; isRCDisplayEnabled and
     * toNumeric both call it, and any other value throws here.
     */
    public static String getTokenType(String suiteString) throws BadParameterException {
        String toReturn = null;

        //Given inputString has pattern ALGO-{HOTP|TOTP}:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-A|3DES:PBKD-0|1
        //if type is HOTP then return HOTP
        //if type is TOTP then return TOTP
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] typeArray = ByteConverter.split(stringArray[0], delims1);
        if (typeArray.length != 2) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
        } else {
            if (typeArray[0].compareTo("ALGO") != 0) {
                throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
            } else {
                if (typeArray[1].compareTo("HOTP") == 0) {
                    toReturn = "HOTP";
                } else {
                    if (typeArray[1].compareTo("TOTP") != 0) {
                        throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
                    } else {
                        toReturn = "TOTP";
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Reads the MODE field at index 4 and reports true for modes 2 and 4. Together with
     * isSGModeEnabled it splits the four modes into two independent bits that toNumeric packs.
     */
    public static boolean isCRModeEnabled(String suiteString) throws BadParameterException {
        boolean toReturn = false;

        //Given inputString has pattern ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1
        //if MODE is 2 or 4 then return true
        //else return false
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] modeArray = ByteConverter.split(stringArray[4], delims1);
        if (modeArray.length != 2) {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        } else {
            if (modeArray[0].compareTo("MODE") != 0) {
                throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
            } else {
                // Mode 1 gives false and mode 3 gives false, so only 2 and 4 set the flag; any
                // other text such as "5" throws.
                if (modeArray[1].compareTo("1") == 0) {
                    toReturn = false;
                } else if (modeArray[1].compareTo("2") == 0) {
                    toReturn = true;
                } else if (modeArray[1].compareTo("3") == 0) {
                    toReturn = false;
                } else if (modeArray[1].compareTo("4") == 0) {
                    toReturn = true;
                } else {
                    throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
                }
            }
        }


        return toReturn;
    }

    /**
     * Reads the PIN field at index 1 and maps "1" to true and "0" to false, rejecting anything
     * else; toNumeric puts the result in bit 0 of its first digit.
     */
    public static boolean isPinEnabled(String suiteString) throws BadParameterException {
        boolean toReturn = false;

        //Given inputString has pattern ALGO-TOTP:PIN-0|1:SHA-1:OTPLEN-6:MODE-1
        //if PIN is 1 then return true
        //if PIN is 0 then return false
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] pinArray = ByteConverter.split(stringArray[1], delims1);
        if (pinArray.length != 2) {
            throw new BadParameterException("Expected --- PIN-{0|1}");
        } else {
            if (pinArray[0].compareTo("PIN") != 0) {
                throw new BadParameterException("Expected --- PIN-{0|1}");
            } else {
                if (pinArray[1].compareTo("0") == 0) {
                    toReturn = false;
                } else {
                    if (pinArray[1].compareTo("1") != 0) {
                        throw new BadParameterException("Expected --- PIN-{0|1}");
                    } else {
                        toReturn = true;
                    }
                }
            }
        }


        return toReturn;
    }

    /**
     * Reads the last field rather than a fixed index, because RC is always appended after the
     * optional TIMESTEP. Where RC must be present depends on the token type and on the field
     * count.
     */
    public static boolean isRCDisplayEnabled(String suiteString) throws BadParameterException {
        boolean toReturn = false;

        //Given inputString has pattern ALGO-TOTP:PIN-0|1:SHA-1:OTPLEN-6:MODE-1:TIMESTEP-30|60:RC-OFF|ON
        //if RC is OFF then return false
        //if RC is ON then return true
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
        }
        String rcString = null;
        String delims1 = "-";
        // The last field must still split into two pieces; for a seven-field suite that field is
        // PBKD, which passes this split and then meets the key checks below.
        String[] rcArray = ByteConverter.split(stringArray[stringArray.length - 1], delims1);
        if (rcArray.length != 2) {
            throw new BadParameterException("Expected --- RC-{OFF|ON}");
        } else {
            // getTokenType validates ALGO again and throws on anything but HOTP or TOTP, so one of
            // the two branches below always runs and rcString is set before use unless the method
            // has already returned.
            String tokenType = getTokenType(suiteString);
            if (tokenType.compareTo("TOTP") == 0) {
                // A nine-field TOTP suite has TIMESTEP at index 7 and must end in RC. With fewer
                // fields a missing RC means no display, e.g. "...:PBKD-0:TIMESTEP-30" returns
                // false.
                if (stringArray.length == 9) {
                    if (rcArray[0].compareTo("RC") != 0) {
                        throw new BadParameterException("Expected --- RC-{OFF|ON}");
                    } else {
                        rcString = rcArray[1];
                    }
                } else {
                    if (rcArray[0].compareTo("RC") != 0) {
                        return toReturn;
                    } else {
                        rcString = rcArray[1];
                    }
                }
            }
            // HOTP suites carry no TIMESTEP, so eight fields means the eighth must be RC; with
            // seven or nine fields a last field that is not RC returns false.
            if (tokenType.compareTo("HOTP") == 0) {
                if (stringArray.length == 8) {
                    if (rcArray[0].compareTo("RC") != 0) {
                        throw new BadParameterException("Expected --- RC-{OFF|ON}");
                    } else {
                        rcString = rcArray[1];
                    }
                } else {
                    if (rcArray[0].compareTo("RC") != 0) {
                        return toReturn;
                    } else {
                        rcString = rcArray[1];
                    }
                }
            }

            // Once RC is found, its value must be exactly "OFF" or "ON"; for example "RC-on"
            // throws.
            if (rcString.compareTo("OFF") == 0) {
                toReturn = false;
            } else {
                if (rcString.compareTo("ON") != 0) {
                    throw new BadParameterException("Expected --- RC-{OFF|ON}");
                } else {
                    toReturn = true;
                }
            }
        }

        return toReturn;
    }

    /**
     * Reads the MODE field at index 4 like isCRModeEnabled but reports true for modes 3 and 4, so
     * mode 4 sets both flags.
     */
    public static boolean isSGModeEnabled(String suiteString) throws BadParameterException {
        boolean toReturn = false;

        //Given inputString has pattern ALGO-TOTP:PIN-0|1:SHA-1:OTPLEN-6:MODE-3
        //if MODE is 3 or 4 then return true
        //else return false
        if (suiteString == null || suiteString.length() == 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String delims = ":";
        String[] stringArray = ByteConverter.split(suiteString, delims);
        if (stringArray.length < 7 || stringArray.length > 9) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String delims1 = "-";
        String[] modeArray = ByteConverter.split(stringArray[4], delims1);
        if (modeArray.length != 2) {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        } else {
            if (modeArray[0].compareTo("MODE") != 0) {
                throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
            } else {
                if (modeArray[1].compareTo("1") == 0) {
                    toReturn = false;
                } else if (modeArray[1].compareTo("2") == 0) {
                    toReturn = false;
                } else if (modeArray[1].compareTo("3") == 0) {
                    toReturn = true;
                } else if (modeArray[1].compareTo("4") == 0) {
                    toReturn = true;
                } else {
                    throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
                }
            }
        }


        return toReturn;
    }

    /**
     * Validates every field through the getters, so any malformed field throws here, and builds
     * three decimal digits, each 0 to 7. Example:
     * "ALGO-TOTP:PIN-1:SHA-256:OTPLEN-6:MODE-2:ENC-AES:PBKD-0:TIMESTEP-30:RC-ON" gives 1|2=3,
     * 1|4=5 and 2|4=6, which is "356".
     */
    public static String toNumeric(final String suiteString) throws BadParameterException {
        //Given inputString has pattern ALGO-TOTP|HOTP:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}
        //return numeric value encoding for this string as three digits
        int firstDigit = 0;
        int secondDigit = 0;
        int thirdDigit = 0;

        /* first digit, BIT 0: PIN */
        if (isPinEnabled(suiteString)) {
            firstDigit |= 0x1;
        } else {
            firstDigit |= 0x0;
        }

        /* first digit, BIT 1-2: MODE */
        if (isCRModeEnabled(suiteString) && isSGModeEnabled(suiteString)) {
            firstDigit |= 0x6;
        } else {
            if (isCRModeEnabled(suiteString)) {
                firstDigit |= 0x2;
            } else {
                if (isSGModeEnabled(suiteString)) {
                    firstDigit |= 0x4;
                } else {
                    firstDigit |= 0x0;
                }
            }
        }

        /* second digit, BIT 0-1: OTPLEN */
        int otpLength = getOTPLength(suiteString);
        // getOTPLength only ever returns 4, 6, 8 or 10, so the default branch is not reached from
        // this call.
        switch (otpLength) {
            case 4:
                secondDigit |= 0x0;
                break;
            case 6:
                secondDigit |= 0x1;
                break;
            case 8:
                secondDigit |= 0x2;
                break;
            case 10:
                secondDigit |= 0x3;
                break;
            default:
                secondDigit |= 0x0;
                break;
        }

        /* second digit, BIT 2: ALGO */
        String tokenType = getTokenType(suiteString);
        if (tokenType.compareTo("HOTP") == 0) {
            secondDigit |= 0x0;
        } else {
            if (tokenType.compareTo("TOTP") == 0) {
                secondDigit |= 0x4;
            } else {
                secondDigit |= 0x0;
            }
        }

        /* third digit, BIT 0: PBKD */
        int pinType = getPinType(suiteString);
        if (pinType == 0) {
            thirdDigit |= 0x0;
        } else {
            thirdDigit |= 0x1;
        }

        /* third digit, BIT 1: RC */
        if (isRCDisplayEnabled(suiteString)) {
            thirdDigit |= 0x2;
        } else {
            thirdDigit |= 0x0;
        }

        /* third digit, BIT 2: ENC/SHA */
        int encType = getEncType(suiteString);
        String shaType = getSHAMode(suiteString);
        // Bit 2 is set only for the AES with SHA-256 pair; a mixed pair such as AES with SHA-1
        // encodes as 0 and so decodes back as 3DES with SHA-1.
        if (encType == 0 && shaType.toUpperCase().equals("SHA1")) {
            thirdDigit |= 0x0;
        } else {
            if (encType == 1 && shaType.toUpperCase().equals("SHA256")) {
                thirdDigit |= 0x4;
            } else {
                thirdDigit |= 0x0;
            }
        }

        // Each digit is at most 7, so the result is always exactly three characters.
        return new StringBuffer(String.valueOf(firstDigit)).append(secondDigit).append(thirdDigit).toString();
    }

    /**
     * Decodes the fourth-, third- and second-from-last characters of the activation code; the last
     * character is not read here. The code needs at least four characters, otherwise the array
     * reads go out of range. For a code ending "3", "5", "6" and one more character, the result is
     * "ALGO-TOTP:PIN-1:SHA-256:OTPLEN-6:MODE-2:ENC-AES:PBKD-0:TIMESTEP-30:RC-ON".
     */
    public String getSuiteString() throws BadParameterException {
        int codeLength;
        char[] codeChars = activationCode.toCharArray();
        // The three reads below count back from codeLength.
        codeLength = activationCode.length();
        String suiteString = null;

        // Subtracting '0' gives the digit value for '0' to '9'; other characters give other
        // numbers, and only their low bits are used below.
        int pinModeBits = codeChars[(codeLength - 4)] - '0';
        // The low bit gives PIN; for 3 the value is odd, so PIN-1.
        int pinBit = (pinModeBits % 2 == 0) ? 0 : 1;
        // Shift binds tighter than '&', so this is (value >> 1) & 3; for 3 that gives 1, which
        // becomes MODE-2.
        int modeBits = pinModeBits >> 1 & 0x3;

        int algoBits = codeChars[(codeLength - 3)] - '0';
        // Bit 2 chooses TOTP; for 5 (binary 101) it is set, and 5 & 3 = 1 gives OTPLEN-6.
        boolean algo = (algoBits >> 2 & 0x1) % 2 != 0;
        int otpLenBits = algoBits & 0x3;

        String modeValue = new String();
        if (modeBits == 0) {
            modeValue = "1";
        } else if (modeBits == 1) {
            modeValue = "2";
        } else if (modeBits == 2) {
            modeValue = "3";
        } else if (modeBits == 3) {
            modeValue = "4";
        }

        String algoValue = algo ? ("TOTP") : ("HOTP");

        String otpLenValue = new String();
        if (otpLenBits == 0) {
            otpLenValue = "4";
        } else if (otpLenBits == 1) {
            otpLenValue = "6";
        } else if (otpLenBits == 2) {
            otpLenValue = "8";
        } else if (otpLenBits == 3) {
            otpLenValue = "10";
        }

        // The second-to-last digit holds the PBKD, RC and ENC/SHA bits in positions 0, 1 and 2,
        // matching toNumeric's third digit; 6 gives PBKD 0, RC on and AES.
        int encryptionFlagsValues = codeChars[(codeLength - 2)] - '0';

        int rcDisplayBits = encryptionFlagsValues >> 1 & 0x1;

        boolean rcDisplay = rcDisplayBits % 2 != 0;
        int pinPolicyBits = encryptionFlagsValues & 0x1;

        int aesSha256Bits = encryptionFlagsValues >> 2 & 0x1;
        boolean aesSha256 = aesSha256Bits % 2 != 0;

        String encAlgoValue = new String();
        String hmacAlgoValue = new String();
        // ENC and SHA share one bit, so the decoded suite is always 3DES with SHA-1 or AES with
        // SHA-256.
        if (!aesSha256) {
            encAlgoValue = "3DES";
            hmacAlgoValue = "1";
        } else {
            encAlgoValue = "AES";
            hmacAlgoValue = "256";
        }

        String rcDisplayValue = rcDisplay ? "ON" : "OFF";

        // The fixed seven fields come first in the order that the static getters index by
        // position, so their results can be read back from this string.
        suiteString = ("ALGO-" + algoValue + ":" + "PIN-" + pinBit + ":" + "SHA-" + hmacAlgoValue + ":" + "OTPLEN-" + otpLenValue + ":" + "MODE-" + modeValue + ":" + "ENC-" + encAlgoValue + ":" + "PBKD-" + pinPolicyBits);

        if (algo) {
            // TOTP tokens always get a 30 second time step
            suiteString = suiteString + ":" + "TIMESTEP-" + "30";
        }

        // RC is always appended last, giving eight fields for HOTP and nine for TOTP, which are
        // the counts isRCDisplayEnabled treats as carrying RC.
        suiteString = suiteString + ":" + "RC-" + rcDisplayValue;
        // The suite is rebuilt from the code on every call and overwrites the cached value, so
        // repeated calls return equal strings.
        cachedSuite = suiteString;
        return cachedSuite;
    }
}
