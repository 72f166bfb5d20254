/*
 * Models one one-time-password token: it holds the secret key, counters, time step and display or
 * PIN settings, and computes event-based HOTP, time-based and OCRA challenge or signature codes
 * from them. A token is built either from an activation code, through the public constructor,
 * which also derives a registration code from the first OTP, or from an OATH import through
 * activateOATHToken. persist writes the fields as a fixed sequence of writeUTF strings, and each
 * resurrect overload reads them back in the same order. Reading accepts both a versioned layout
 * that starts with a dotted version string and an older layout that stores the version last. With
 * a PIN, the seed is 3DES-encrypted under a key derived from the PIN and a salt taken from the
 * serial number, and resurrect reverses that. Event-based generation advances eventCounter, so the
 * device must be persisted again to keep the stored counter in step.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.ByteEncoder;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp3.OtpGenerator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ActivationCodeParser;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;
import com.sdk.mobilesofttoken.crypto.CbcCipher;
import com.sdk.mobilesofttoken.crypto.engines.TripleDesEngine;
import com.sdk.mobilesofttoken.crypto.params.IvParameter;
import com.sdk.mobilesofttoken.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class Device {
   /**
    * Passed to the byte-based OtpCalculator in generateOTP. It is static, so one value serves
    * every instance, and the no-argument constructor resets it to 16 for all of them.
    */
   protected static int truncationOffset = 16;
   /**
    * Checksum flag for the byte-based OtpCalculator. It is static and reset to false by the
    * no-argument constructor.
    */
   protected static boolean useChecksum = false;
   /**
    * Set by resurrect: true when the stored data began with a dotted version string.
    * persist(String) combines it with keyProtection to choose which of the two layouts to write.
    */
   private boolean isVersionedFormat = false;
   /**
    * Decoded PIN-hash field from stored data. persist(String) writes it back unchanged only when
    * it rewrites the old layout.
    */
   protected byte[] pinHash;
   /**
    * SHA-1 of the PIN. resurrect compares it with a freshly hashed PIN when pinMode is 0.
    */
   protected byte[] pinDigest;
   /**
    * Becomes 1 only when resurrect cannot decrypt an old-layout seed for PIN type 1.
    * persist(String) then writes the still-encrypted seed back instead of encrypting secretKey
    * again.
    */
   protected int keyProtection;
   /**
    * 3DES ciphertext of secretKey. While it is null, persist(String) encrypts secretKey under the
    * PIN first; otherwise the existing ciphertext is reused.
    */
   protected byte[] encryptedSeed;
   /**
    * Milliseconds since the epoch. persist(String) takes its last eight digits as the challenge
    * for the PIN-encryption key.
    */
   protected long createdDate;
   protected long lastUsedDate;
   /**
    * Raw HMAC key. persist(String) can encrypt only 20- or 32-byte keys, which fill three or four
    * 8-byte 3DES blocks after padding.
    */
   protected byte[] secretKey;
   protected int digits;
   /**
    * 256 selects HMAC-SHA256 in generateOTP; computeTotp appends the value to "HmacSHA", so 1
    * gives "HmacSHA1".
    */
   protected int hashBits;
   protected String serialNumber;
   protected String registrationPrefix;
   /**
    * For event tokens this is the starting counter. computeTotp instead subtracts it, in
    * milliseconds, from the current time before dividing into steps.
    */
   protected long initialCounter;
   /**
    * Next counter value fed to HOTP or OCRA. It is incremented after each successful event-based
    * code.
    */
   protected long eventCounter;
   /**
    * Step length in seconds, used by the time-based and time-signature paths.
    */
   protected int timeStep;
   protected String version;
   /**
    * 0 means event-based and 1 means time-based; any other value makes the generate methods throw
    * BadParameterException.
    */
   protected int tokenType;
   protected String activationCode;
   protected String registrationCode;
   /**
    * 1 means the registration code is written to, and read from, the versioned layout.
    */
   protected int rcDisplayMode;
   /**
    * 0 to 3, combining challenge-response and signature support as decoded by parseTokenMode.
    */
   protected int tokenMode;
   protected int pinType;
   /**
    * When 0, the versioned layout carries two extra PIN fields: the encrypted PIN and the PIN
    * digest.
    */
   protected int pinMode;
   protected int otpDisplayDuration;
   /**
    * Static and shared. The constructors and getVersionNumber set it; while it is true,
    * loadActivationSettings keeps rcDisplayMode at 0.
    */
   protected static boolean strictMode;

   /**
    * Builds an OATH-imported token without an activation code. It copies the secret into a new
    * array, encodes a random 5-byte registration prefix, and sets the display duration to the time
    * step. No registration code is computed, and strictMode is switched on for every instance.
    */
   private Device(int tokenType, byte[] secret, int digits, int hashBits, String serialNumber, long initialCounter, int timeStep) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException, Exception {
      this.createdDate = (new Date()).getTime();
      this.lastUsedDate = this.createdDate;
      this.secretKey = new byte[secret.length];
      System.arraycopy(secret, 0, this.secretKey, 0, secret.length);
      this.digits = digits;
      this.hashBits = hashBits;
      this.serialNumber = serialNumber;
      byte[] prefixBytes = new byte[5];
      (new RandomSource((new StringBuffer()).append(System.currentTimeMillis()).toString().getBytes())).nextBytes(prefixBytes);
      this.registrationPrefix = ByteEncoder.encode(prefixBytes);
      this.initialCounter = initialCounter;
      this.eventCounter = initialCounter;
      this.timeStep = timeStep;
      this.version = "2.0.1.8";
      this.keyProtection = 0;
      this.encryptedSeed = null;
      this.tokenType = 0;
      strictMode = true;
      this.activationCode = "";
      this.registrationCode = "";
      this.tokenType = tokenType;
      this.rcDisplayMode = 0;
      this.tokenMode = 0;
      this.pinType = 0;
      this.pinMode = 0;
      this.otpDisplayDuration = timeStep;
   }

   /**
    * Empty shell meant to be filled by resurrect. Because truncationOffset and useChecksum are
    * static, creating one resets them for every existing device.
    */
   public Device() {
      truncationOffset = 16;
      useChecksum = false;
      this.keyProtection = 0;
      this.encryptedSeed = null;
   }

   /**
    * Same as the full constructor with strict mode off, so the activation code may enable
    * registration-code display.
    */
   public Device(int tokenType, byte[] secretKey, int digits, int hashBits, String activationCode, String serialNumber, String registrationPrefix, long initialCounter, int timeStep, String version) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      this(tokenType, secretKey, digits, hashBits, activationCode, serialNumber, registrationPrefix, initialCounter, timeStep, version, false);
   }

   /**
    * Builds a token from activation data. The registration code is computed here from the first
    * event OTP.
    */
   public Device(int tokenType, byte[] secretKey, int digits, int hashBits, String activationCode, String serialNumber, String registrationPrefix, long initialCounter, int timeStep, String version, boolean strict) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      this.createdDate = (new Date()).getTime();
      this.secretKey = secretKey;
      this.digits = digits;
      this.hashBits = hashBits;
      this.serialNumber = serialNumber;
      this.registrationPrefix = registrationPrefix;
      this.initialCounter = initialCounter;
      this.eventCounter = initialCounter;
      this.timeStep = timeStep;
      this.version = version;
      this.keyProtection = 0;
      this.encryptedSeed = null;
      // tokenType is forced to 0 so the generateOTP call below takes the HOTP path even for time
      // tokens; the real type is assigned only afterwards. That call also advances eventCounter,
      // so a new device starts at initialCounter + 1.
      this.tokenType = 0;
      strictMode = strict;
      // The registration code is the prefix followed by the first two digits of an event-based OTP
      String otpPrefix = this.generateOTP().substring(0, 2);
      // For example, prefix "ab1" and OTP "482913" give "ab148", which the next line upper-cases
      // to "AB148".
      this.registrationCode = (new StringBuffer(String.valueOf(registrationPrefix))).append(otpPrefix).toString();
      this.registrationCode = this.registrationCode.toUpperCase();
      this.tokenType = tokenType;
      // Parses the activation code into display, PIN and mode settings; a code the parser rejects
      // leaves the defaults.
      this.loadActivationSettings(activationCode);
   }

   /**
    * Maps the suite's two flags to a mode: challenge-response only gives 1, signature only gives
    * 2, both give 3 and neither gives 0. Every assignment happens after all checks in its
    * condition, so a BadParameterException from the parser leaves 0.
    */
   private static int parseTokenMode(String suite) {
      int mode = 0;

      try {
         if (ActivationCodeParser.isCRModeEnabled(suite) && !ActivationCodeParser.isSGModeEnabled(suite)) {
            mode = 1;
         } else if (ActivationCodeParser.isCRModeEnabled(suite) && ActivationCodeParser.isSGModeEnabled(suite)) {
            mode = 3;
         } else if (!ActivationCodeParser.isCRModeEnabled(suite) && ActivationCodeParser.isSGModeEnabled(suite)) {
            mode = 2;
         } else {
            mode = 0;
         }
      } catch (BadParameterException e) {
         ;
      }

      return mode;
   }

   /**
    * Time-based code: steps = (now − initialCounter) / (timeStep × 1000), all in milliseconds. For
    * example, now = 1,000,000, initialCounter = 0 and timeStep = 30 give 1,000,000 / 30,000 = 33
    * steps. The eventCounter is not changed.
    */
   private String computeTotp() throws Exception {
      TimeZone timeZone = TimeZone.getDefault();
      timeZone.useDaylightTime();
      String keyHex = ByteConverter.toHex(this.secretKey);
      BigNumber now;
      if (0L != 0L) {
         now = new BigNumber((new StringBuffer("0")).append(System.currentTimeMillis()).append(0L).toString());
      } else {
         now = new BigNumber((new StringBuffer("0")).append(System.currentTimeMillis()).toString());
      }

      BigNumber start = new BigNumber((new StringBuffer("0")).append(this.initialCounter).toString());
      // Builds the divisor as text: timeStep 30 becomes "30000".
      String stepMillis = (new StringBuffer(String.valueOf(this.timeStep))).append("000").toString();
      BigNumber steps = now.subtract(start).divide(new BigNumber(stepMillis));
      String algorithm = (new StringBuffer("HmacSHA")).append(this.hashBits).toString();
      BigNumber stepCount = new BigNumber(steps.toString());
      // 33 becomes "21", and the loop below left-pads it to 16 hex digits, "0000000000000021", the
      // 8-byte counter the hex calculator expects.
      String hexSteps = stepCount.toString(16).toUpperCase();

      String paddedSteps;
      for(paddedSteps = hexSteps; paddedSteps.length() < 16; paddedSteps = (new StringBuffer("0")).append(paddedSteps).toString()) {
         ;
      }

      // Uses the hex-string calculator, with the key, counter and digit count all passed as
      // strings.
      String otp = com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(keyHex, paddedSteps, (new StringBuffer()).append(this.digits).toString(), algorithm);
      if (otp == null) {
         throw new SystemErrorException("TOTP One-Time Password generation algorithm returned null");
      } else {
         return otp;
      }
   }

   /**
    * Left-pads single-digit values, so 7 becomes "07" while 12 stays "12". It gives the challenge
    * length its two-digit form in OCRA suite strings.
    */
   private static String padTwoDigits(int value) {
      String text = String.valueOf(value);
      if (text.length() == 1) {
         text = (new StringBuffer("0")).append(value).toString();
      }

      return text;
   }

   /**
    * OCRA challenge-response with a counter. For 6 digits and the question "12345678", the suite
    * is "OCRA-1:HOTP-SHA1-6:C-QA08". The password, session and timestamp inputs are the hex of an
    * empty array.
    */
   private String generateOcraOtp(String question) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException {
      String suite = (new StringBuffer()).append("OCRA-1:HOTP-SHA1-").append(this.digits).append(":C-QA").append(padTwoDigits(question.length())).toString();
      String keyHex = ByteConverter.toHex(this.secretKey);
      byte[] empty = "".getBytes();
      String password = ByteConverter.toHex(empty);
      String session = ByteConverter.toHex(empty);
      String timeStamp = ByteConverter.toHex(empty);
      String counter = new String(ByteConverter.longToHex(this.eventCounter));

      String otp;
      try {
         otp = OtpGenerator.generate(suite, keyHex, counter, question, password, session, timeStamp);
      } catch (Exception e) {
         // Any generator failure is reported as SystemErrorException, and the counter stays where
         // it was.
         throw new SystemErrorException("OCRA One-Time Password generation algorithm exception");
      }

      if (otp == null) {
         throw new SystemErrorException("OCRA One-Time Password generation algorithm returned null");
      } else {
         // The counter advances only after a non-null result.
         ++this.eventCounter;
         return otp;
      }
   }

   /**
    * Like generateOcraOtp, but the challenge is all fields joined with no separator. For example,
    * {"12", "345"} becomes "12345" with suite part "QA05".
    */
   private String generateSignatureOtp(String[] fields) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      String question = "";

      for(int index = 0; index < fields.length; ++index) {
         question = (new StringBuffer(String.valueOf(question))).append(fields[index]).toString();
      }

      String suite = (new StringBuffer()).append("OCRA-1:HOTP-SHA1-").append(this.digits).append(":C-QA").append(padTwoDigits(question.length())).toString();
      String keyHex = ByteConverter.toHex(this.secretKey);
      String counter = new String(ByteConverter.longToHex(this.eventCounter));
      byte[] empty = "".getBytes();
      String password = ByteConverter.toHex(empty);
      String session = ByteConverter.toHex(empty);
      String timeStamp = ByteConverter.toHex(empty);

      String otp;
      try {
         otp = OtpGenerator.generate(suite, keyHex, counter, question, password, session, timeStamp);
      } catch (Exception e) {
         throw new SystemErrorException("OCRA One-Time Password generation algorithm exception");
      }

      if (otp == null) {
         throw new SystemErrorException("OCRA One-Time Password generation algorithm returned null");
      } else {
         ++this.eventCounter;
         return otp;
      }
   }

   /**
    * Starts from fixed defaults (all modes 0, display 60 seconds) so no value survives from
    * earlier state. An activation code the parser rejects leaves those defaults.
    */
   private void loadActivationSettings(String code) {
      this.rcDisplayMode = 0;
      this.tokenMode = 0;
      this.pinType = 0;
      this.pinMode = 0;
      this.otpDisplayDuration = 60;
      ActivationCodeParser parser = null;

      try {
         parser = new ActivationCodeParser(code);
      } catch (UPCAException e) {
         ;
      } catch (BadParameterException e) {
         ;
      }

      if (parser != null) {
         String suite = null;

         try {
            suite = parser.getSuiteString();
         } catch (BadParameterException e) {
            // A failure here leaves suite null, and the queries below still run with it.
            e.printStackTrace();
         }

         boolean rcDisplayEnabled = false;

         try {
            // Strict mode always suppresses registration-code display, whatever the suite says.
            if (strictMode) {
               rcDisplayEnabled = false;
            } else {
               rcDisplayEnabled = ActivationCodeParser.isRCDisplayEnabled(suite);
            }
         } catch (BadParameterException e) {
            rcDisplayEnabled = false;
         }

         if (rcDisplayEnabled) {
            this.rcDisplayMode = 1;
         } else {
            this.rcDisplayMode = 0;
         }

         this.tokenMode = parseTokenMode(suite);
         boolean pinEnabled = false;

         try {
            pinEnabled = ActivationCodeParser.isPinEnabled(suite);
         } catch (BadParameterException e) {
            pinEnabled = false;
         }

         if (pinEnabled) {
            this.pinType = 1;
         } else {
            this.pinType = 0;
         }

         try {
            // Each suite query that throws BadParameterException falls back to that field's
            // default rather than failing the whole load.
            this.pinMode = ActivationCodeParser.getPinType(suite);
         } catch (BadParameterException e) {
            this.pinMode = 0;
         }

         try {
            this.otpDisplayDuration = ActivationCodeParser.getOTPDisplayDuration(suite);
         } catch (BadParameterException e) {
            this.otpDisplayDuration = 60;
         }

      }
   }

   /**
    * Byte-wise equality. The same reference, including two nulls, is equal; one null or different
    * lengths are not.
    */
   private static boolean bytesEqual(byte[] first, byte[] second) {
      if (first == second) {
         return true;
      } else if (first != null && second != null) {
         int length = first.length;
         if (second.length != length) {
            return false;
         } else {
            for(int index = 0; index < length; ++index) {
               if (first[index] != second[index]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * The names "SHA-256" and "SHA256", in any case, store 256; anything else stores 1. With 1,
    * generateOTP uses the byte-based calculator and computeTotp forms "HmacSHA1".
    */
   public static Device activateOATHToken(String serialNumber, byte[] secret, int digits, long initialCounter, int timeStep, int tokenType, String algorithm) throws Exception {
      int hashBits = algorithm.equalsIgnoreCase("SHA-256") || algorithm.equalsIgnoreCase("SHA256") ? 256 : 1;
      return new Device(tokenType, secret, digits, hashBits, serialNumber, initialCounter, timeStep);
   }

   /**
    * Computes an OCRA code with counter 0 and then restores the saved counter. The increment
    * inside generateOcraOtp is therefore undone, and equal questions give equal codes. Any failure
    * returns null.
    */
   private String generateCrOtpNoAdvance(String question) {
      String otp = null;
      long savedCounter = this.eventCounter;
      this.eventCounter = 0L;

      try {
         otp = this.generateOcraOtp(question);
      } catch (BadParameterException e) {
         ;
      } catch (SystemErrorException e) {
         ;
      } catch (AlgorithmNotSupportedException e) {
         ;
      }

      this.eventCounter = savedCounter;
      return otp;
   }

   /**
    * Time-based signature. For 6 digits, fields {"12", "345"} and a 60-second step, the suite is
    * "OCRA-1:HOTP-SHA1-6:QA05-T1M"; a 30-second step ends in "-T30S", and other steps leave a bare
    * "-T".
    */
   private String generateTimeSignatureOtp(String[] fields) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      TimeZone timeZone = TimeZone.getDefault();
      timeZone.useDaylightTime();
      String question = "";

      for(int index = 0; index < fields.length; ++index) {
         question = (new StringBuffer(String.valueOf(question))).append(fields[index]).toString();
      }

      String suite = (new StringBuffer()).append("OCRA-1:HOTP-SHA1-").append(this.digits).append(":QA").append(padTwoDigits(question.length())).append("-T").toString();
      if (this.timeStep == 60) {
         suite = (new StringBuffer(String.valueOf(suite))).append("1M").toString();
      } else if (this.timeStep == 30) {
         suite = (new StringBuffer(String.valueOf(suite))).append("30S").toString();
      }

      String keyHex = ByteConverter.toHex(this.secretKey);
      byte[] empty = "".getBytes();
      String counter = ByteConverter.toHex(empty);
      String password = ByteConverter.toHex(empty);
      String session = ByteConverter.toHex(empty);
      long offset = 0L;
      long timeSteps;
      if (0L != 0L) {
         offset = offset + System.currentTimeMillis();
         timeSteps = offset / 1000L / this.timeStep;
      } else {
         // Time value = whole seconds / timeStep. For example, 90,000 ms with a 30-second step
         // gives 3.
         timeSteps = System.currentTimeMillis() / 1000L / this.timeStep;
      }

      String table = "";
      table = (new StringBuffer(String.valueOf(table))).append("+------------------+--------+--------+\n").toString();
      table = (new StringBuffer(String.valueOf(table))).append("|    Value of T    |OCRA-OTP| Mode   |\n").toString();
      table = (new StringBuffer(String.valueOf(table))).append("+------------------+--------+--------+\n").toString();
      String timeStamp = new String(ByteConverter.longToHex(timeSteps));
      String otp = null;

      try {
         // A generator exception returns null rather than throwing. No counter is used or changed.
         otp = OtpGenerator.generate(suite, keyHex, counter, question, password, session, timeStamp);
      } catch (Exception e) {
         return otp;
      }

      while(timeStamp.length() < 16) {
         timeStamp = (new StringBuffer("0")).append(timeStamp).toString();
      }

      table = (new StringBuffer(String.valueOf(table))).append("  ").append(timeStamp).append(" |").append(otp).append("| SHA1   |\n").toString();
      return otp;
   }

   // Takes characters 4..14 of the serial number and appends a UPC-A style check digit
   private static String toUpcaSerial(String serial) {
      int evenSum = 0;
      int oddSum = 0;
      // Needs at least 15 characters, with digits at positions 4 to 14; shorter or non-numeric
      // serials throw unchecked exceptions.
      String digitsPart = serial.substring(4, 15);

      int position;
      // Positions count from 1, and odd positions are weighted by 3. For "12345678901", odd
      // positions hold 1, 3, 5, 7, 9 and 1, which sum to 26, and even positions hold 2, 4, 6, 8
      // and 0, which sum to 20.
      for(position = 1; position <= digitsPart.length(); ++position) {
         if (position % 2 == 0) {
            evenSum += Integer.parseInt(String.valueOf(digitsPart.charAt(position - 1)));
         } else {
            oddSum += Integer.parseInt(String.valueOf(digitsPart.charAt(position - 1)));
         }
      }

      position = 0;
      // Continuing the example: 26 × 3 + 20 = 98, 98 % 10 = 8, so the check digit is 10 − 8 = 2
      // and the result is "123456789012"; a remainder of 0 gives check digit 0.
      int remainder = (oddSum * 3 + evenSum) % 10;
      if (remainder != 0) {
         position = 10 - remainder;
      }

      digitsPart = (new StringBuffer(String.valueOf(digitsPart))).append(position).toString();
      return digitsPart;
   }

   /**
    * Reports the stored format version without building a device. As a side effect it sets the
    * static strictMode for every instance.
    */
   public static String getVersionNumber(byte[] data, boolean strict) throws IOException {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      strictMode = strict;

      String version;
      try {
         version = in.readUTF();
         // The old format has no leading version; it is stored as the last field
         if (version.indexOf(".") < 0) {
            // In the old layout the first field is createdDate, and these fourteen further reads
            // land on the fifteenth field, the version. Their count must match the old layout's
            // field order.
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
            version = in.readUTF();
         }

         return version;
      } catch (Exception e) {
         // Any failure, including a truncated stream, is wrapped as an IOException.
         throw new IOException((new StringBuffer("Error reading the device object data. Exception [")).append(e.getMessage()).append("]").toString());
      }
   }

   /**
    * Event tokens answer the question with counter-based OCRA, which advances the counter; time
    * tokens treat it as a single signature field. lastUsedDate is updated even when the type check
    * then throws.
    */
   public String generateCROTP(String question) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      String otp = null;
      this.lastUsedDate = (new Date()).getTime();
      if (this.tokenType == 0) {
         otp = this.generateOcraOtp(question);
      } else {
         if (this.tokenType != 1) {
            throw new BadParameterException((new StringBuffer("Token Mode: [")).append(this.tokenType).append("] (Event=0 | Time=1) not initialized or unknown in Device object").toString());
         }

         otp = this.generateTimeSignatureOtp(new String[]{question});
      }

      return otp;
   }

   /**
    * For event tokens, HOTP on eventCounter; for time tokens, computeTotp. lastUsedDate is stamped
    * before any failure.
    */
   public String generateOTP() throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      String otp = null;
      this.lastUsedDate = (new Date()).getTime();
      if (this.tokenType == 0) {
         if (this.hashBits == 256) {
            // The byte calculator is SHA-1 only; SHA-256 tokens (OATH imports) use the hex one
            try {
               otp = com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(ByteConverter.toHex(this.secretKey), new String(ByteConverter.longToHex(this.eventCounter)), String.valueOf(this.digits), "HmacSHA256");
            } catch (Exception e) {
               throw new SystemErrorException("HOTP Algorithm");
            }
         } else {
            // The truncation offset and checksum flag come from the static fields shared by all
            // devices.
            otp = OtpCalculator.generateOtp(this.secretKey, this.eventCounter, this.digits, useChecksum, truncationOffset);
         }
         if (otp == null) {
            throw new SystemErrorException("HOTP One-Time Password generation algorithm returned null");
         }

         // Only event tokens advance; time codes leave the counter alone.
         ++this.eventCounter;
      } else {
         if (this.tokenType != 1) {
            throw new BadParameterException((new StringBuffer("Token Mode: [")).append(this.tokenType).append("] (Event=0 | Time=1) not initialized or unknown in Device object").toString());
         }

         try {
            otp = this.computeTotp();
         } catch (Exception e) {
            throw new SystemErrorException("TOTP Algorithm");
         }
      }

      return otp;
   }

   /**
    * Dispatches signature codes: counter-based OCRA for event tokens, time-based OCRA for time
    * tokens.
    */
   public String generateSIGOTP(String[] fields) throws AlgorithmNotSupportedException, SystemErrorException, BadParameterException {
      String otp = null;
      this.lastUsedDate = (new Date()).getTime();
      if (this.tokenType == 0) {
         otp = this.generateSignatureOtp(fields);
      } else {
         if (this.tokenType != 1) {
            throw new BadParameterException((new StringBuffer("Token Mode: [")).append(this.tokenType).append("] (Event=0 | Time=1) not initialized or unknown in Device object").toString());
         }

         otp = this.generateTimeSignatureOtp(fields);
      }

      return otp;
   }

   public String getClock() {
      String clock = "";
      if (this.tokenType == 0) {
         clock = "";
      } else {
         // For time tokens, (current seconds − 788893200) × 2. For example, 788,893,260 seconds
         // gives 60 × 2 = 120.
         clock = String.valueOf((System.currentTimeMillis() / 1000L - 788893200L) * 2L);
      }

      return clock;
   }

   public long getCreatedDate() {
      return this.createdDate;
   }

   public long getEC() {
      return this.eventCounter;
   }

   public long getIEC() {
      return this.initialCounter;
   }

   public long getLastUsedDate() {
      return this.lastUsedDate;
   }

   public int getOTPDisplayDuration() {
      return this.otpDisplayDuration;
   }

   public int getPinMode() {
      return this.pinMode;
   }

   public int getPinType() {
      return this.pinType;
   }

   public int getRCDisplayMode() {
      return this.rcDisplayMode;
   }

   public String getRegistrationCode() {
      return this.registrationCode;
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   public int getTokenMode() {
      return this.tokenMode;
   }

   public int getTokenType() {
      return this.tokenType;
   }

   public String getVersion() {
      return this.version;
   }

   /**
    * Writes the versioned layout with the seed in plain Base64. When pinMode is 0, the two PIN
    * slots hold Base64 of "NOPIN" and of its SHA-1. The field order must match the versioned
    * branch of both resurrect overloads.
    */
   public byte[] persist() throws IOException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      try {
         out.writeUTF("2.0.1.8");
         out.writeUTF(String.valueOf(this.getCreatedDate()));
         out.writeUTF(String.valueOf(this.getLastUsedDate()));
         out.writeUTF(String.valueOf(this.getTokenType()));
         out.writeUTF(String.valueOf(this.hashBits));
         out.writeUTF(String.valueOf(this.digits));
         out.writeUTF(String.valueOf(this.timeStep));
         out.writeUTF(String.valueOf(this.getIEC()));
         out.writeUTF(String.valueOf(this.getEC()));
         out.writeUTF(this.getSerialNumber());
         out.writeUTF(String.valueOf(this.getOTPDisplayDuration()));
         out.writeUTF(String.valueOf(this.rcDisplayMode));
         if (this.rcDisplayMode == 1) {
            out.writeUTF(this.getRegistrationCode());
         }

         out.writeUTF(new String(Base64.encode(this.secretKey)));
         out.writeUTF(String.valueOf(this.pinMode));
         if (this.pinMode == 0) {
            out.writeUTF(new String(Base64.encode("NOPIN".getBytes())));
            Sha1Digest digest = new Sha1Digest();
            byte[] noPin = "NOPIN".getBytes();
            digest.update(noPin, 0, noPin.length);
            byte[] noPinDigest = digest.digest();
            out.writeUTF(new String(Base64.encode(noPinDigest)));
         }

         out.writeUTF(String.valueOf(this.tokenMode));
         out.writeUTF(String.valueOf(this.pinType));
         out.flush();
      } catch (IOException e) {
         throw new IOException((new StringBuffer("Error in creating Persistence object. Exception: [")).append(e.getMessage()).append("]").toString());
      }

      return byteStream.toByteArray();
   }

   /**
    * Three outcomes. An old-layout device with a seed it could not decrypt is written back in the
    * old layout. Otherwise the seed is encrypted under the PIN if there is no ciphertext yet. The
    * versioned layout is then written with the PIN itself encrypted under a key derived from the
    * creation date.
    */
   public byte[] persist(String pin) throws IOException, SystemErrorException {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);
      byte[] storedPinHash = null;
      // The stored PIN hash is reused only for the old layout; a versioned device writes the new
      // layout below with the existing ciphertext.
      if (this.keyProtection == 1) {
         if (!isVersionedFormat) {
            storedPinHash = this.pinHash;
         }
      } else if (this.encryptedSeed == null) {
         String salt = this.serialNumber;
         byte digitOffset = 0;
         // Sixteen-character serials are reduced to a 12-digit UPC-A style string whose first
         // digit drives the iteration count; other serials are used whole.
         if (this.serialNumber.length() == 16) {
            salt = toUpcaSerial(this.serialNumber);
            digitOffset = 0;
         }

         // The first digit of the salt selects the key derivation iteration count
         int level = Integer.parseInt(salt.substring(digitOffset, digitOffset + 1));
         // Digits 3 to 9 fall back to level 0, so the counts are 1000 for '0', 500 for '1' and 50
         // for '2', and 1000 otherwise. A non-digit first character throws NumberFormatException.
         if (level < 0 || level > 2) {
            level = 0;
         }

         if (level == 0) {
            Constants.m_iIterationCount = 1000;
         } else if (level == 1) {
            Constants.m_iIterationCount = 500;
         } else if (level == 2) {
            Constants.m_iIterationCount = 50;
         }

         KeyDerivation keyDerivation = new KeyDerivation(pin.getBytes(), salt.getBytes(), Constants.m_iIterationCount);
         // The derivation reads the shared static count when it is constructed, so it must be
         // built before the count is set back to 5000 for other users.
         Constants.m_iIterationCount = 5000;
         byte[] derivedKey = keyDerivation.deriveKey(24);
         byte[] desKey = new byte[24];
         System.arraycopy(derivedKey, 0, desKey, 0, desKey.length);
         byte[] iv = new byte[8];
         System.arraycopy(desKey, 0, iv, 0, iv.length);
         KeyParameter keyParameter = new KeyParameter(desKey);
         byte[] buffer;
         int offset;
         // A 20-byte seed gets 4 random pad bytes to fill three 8-byte blocks. Each block is
         // encrypted on its own with the raw engine, and resurrect keeps only the first 20
         // decrypted bytes.
         if (this.secretKey.length == 20) {
            buffer = new byte[4];
            (new RandomSource()).nextBytes(buffer);
            byte[] plainSeed = new byte[24];
            System.arraycopy(this.secretKey, 0, plainSeed, 0, this.secretKey.length);
            System.arraycopy(buffer, 0, plainSeed, this.secretKey.length, buffer.length);
            TripleDesEngine engine = new TripleDesEngine();
            engine.init(true, keyParameter);
            byte[] cipherText = new byte[24];
            offset = 0;
            byte[] block = new byte[8];

            for(int index = 0; index < 3; ++index) {
               engine.processBlock(plainSeed, offset, block, 0);
               System.arraycopy(block, 0, cipherText, offset, 8);
               offset += 8;
            }

            buffer = new byte[24];
            System.arraycopy(cipherText, 0, buffer, 0, cipherText.length);
            this.encryptedSeed = new byte[24];
            System.arraycopy(buffer, 0, this.encryptedSeed, 0, buffer.length);
         } else if (this.secretKey.length == 32) {
            buffer = new byte[4];
            (new RandomSource()).nextBytes(buffer);
            byte[] plainSeed = new byte[32];
            System.arraycopy(this.secretKey, 0, plainSeed, 0, this.secretKey.length);
            TripleDesEngine engine = new TripleDesEngine();
            engine.init(true, keyParameter);
            byte[] cipherText = new byte[32];
            offset = 0;
            byte[] block = new byte[8];

            for(int index = 0; index < 4; ++index) {
               engine.processBlock(plainSeed, offset, block, 0);
               System.arraycopy(block, 0, cipherText, offset, 8);
               offset += 8;
            }

            buffer = new byte[32];
            System.arraycopy(cipherText, 0, buffer, 0, cipherText.length);
            this.encryptedSeed = new byte[32];
            System.arraycopy(buffer, 0, this.encryptedSeed, 0, buffer.length);
         }

         // The PIN digest exists only in PIN mode 0, matching the extra fields written and read
         // for that mode.
         if (this.pinMode == 0) {
            Sha1Digest digest = new Sha1Digest();
            byte[] pinBytes = pin.getBytes();
            digest.update(pinBytes, 0, pinBytes.length);
            this.pinDigest = digest.digest();
         } else {
            this.pinDigest = null;
         }
      }

      // Rewrites the old layout: the version goes last and the first field is createdDate, which
      // is how readers tell the layouts apart.
      if (this.keyProtection == 1 && !isVersionedFormat) {
         try {
            out.writeUTF(String.valueOf(this.getCreatedDate()));
            out.writeUTF(String.valueOf(this.getLastUsedDate()));
            out.writeUTF(String.valueOf(this.getTokenType()));
            out.writeUTF(String.valueOf(this.hashBits));
            out.writeUTF(String.valueOf(this.digits));
            out.writeUTF(String.valueOf(this.timeStep));
            out.writeUTF(String.valueOf(this.getIEC()));
            out.writeUTF(String.valueOf(this.getEC()));
            out.writeUTF(this.activationCode);
            out.writeUTF(this.getSerialNumber());
            out.writeUTF(this.getRegistrationCode());
            out.writeUTF(this.registrationPrefix);
            out.writeUTF(new String(Base64.encode(this.encryptedSeed)));
            out.writeUTF(new String(Base64.encode(storedPinHash)));
            out.writeUTF(this.version);
            out.flush();
         } catch (IOException e) {
            throw new IOException((new StringBuffer("Error in creating Persistence object. Exception: [")).append(e.getMessage()).append("]").toString());
         }
      } else {
         // The PIN is encrypted under a key derived from an OTP over the creation date
         String createdText = String.valueOf(this.createdDate);
         // Keeps the last eight digits: createdDate 1234567890123 gives "67890123", which becomes
         // the OCRA challenge without moving eventCounter.
         createdText = createdText.substring(createdText.length() - 8, createdText.length());
         String dateOtp = this.generateCrOtpNoAdvance(createdText);
         String salt = this.serialNumber;
         byte digitOffset = 0;
         if (this.serialNumber.length() == 16) {
            salt = toUpcaSerial(this.serialNumber);
            digitOffset = 0;
         }

         // Uses the same salt and iteration rule as the seed encryption above, so the two keys
         // share one derivation procedure.
         int level = Integer.parseInt(salt.substring(digitOffset, digitOffset + 1));
         if (level < 0 || level > 2) {
            level = 0;
         }

         if (level == 0) {
            Constants.m_iIterationCount = 1000;
         } else if (level == 1) {
            Constants.m_iIterationCount = 500;
         } else if (level == 2) {
            Constants.m_iIterationCount = 50;
         }

         KeyDerivation keyDerivation = new KeyDerivation(dateOtp.getBytes(), salt.getBytes(), Constants.m_iIterationCount);
         Constants.m_iIterationCount = 5000;
         byte[] derivedKey = keyDerivation.deriveKey(24);
         byte[] desKey = new byte[24];
         System.arraycopy(derivedKey, 0, desKey, 0, desKey.length);
         byte[] iv = new byte[8];
         System.arraycopy(desKey, 0, iv, 0, iv.length);
         KeyParameter keyParameter = new KeyParameter(desKey);
         // Unlike the seed, which is encrypted block by block, the PIN goes through the CBC cipher
         // with the IV copied from the first 8 key bytes.
         IvParameter ivParameter = new IvParameter(keyParameter, iv);
         CbcCipher cipher = new CbcCipher();
         if (!cipher.init("1.2.840.113549.3.7", ivParameter)) {
            throw new SystemErrorException("3DES ENCRYPTION FAILED");
         } else {
            byte[] pinData = pin.getBytes();
            if (!cipher.update(pinData, 0, pinData.length)) {
               throw new SystemErrorException("3DES ENCRYPTION FAILED");
            } else {
               // The encrypted PIN fills the pinHash slot of the versioned layout when pinMode is
               // 0.
               pinData = cipher.doFinal();

               try {
                  out.writeUTF("2.0.1.8");
                  out.writeUTF(String.valueOf(this.getCreatedDate()));
                  out.writeUTF(String.valueOf(this.getLastUsedDate()));
                  out.writeUTF(String.valueOf(this.getTokenType()));
                  out.writeUTF(String.valueOf(this.hashBits));
                  out.writeUTF(String.valueOf(this.digits));
                  out.writeUTF(String.valueOf(this.timeStep));
                  out.writeUTF(String.valueOf(this.getIEC()));
                  out.writeUTF(String.valueOf(this.getEC()));
                  out.writeUTF(this.getSerialNumber());
                  out.writeUTF(String.valueOf(this.getOTPDisplayDuration()));
                  out.writeUTF(String.valueOf(this.rcDisplayMode));
                  if (this.rcDisplayMode == 1) {
                     out.writeUTF(this.getRegistrationCode());
                  }

                  out.writeUTF(new String(Base64.encode(this.encryptedSeed)));
                  out.writeUTF(String.valueOf(this.pinMode));
                  if (this.pinMode == 0) {
                     out.writeUTF(new String(Base64.encode(pinData)));
                     out.writeUTF(new String(Base64.encode(this.pinDigest)));
                  }

                  out.writeUTF(String.valueOf(this.tokenMode));
                  out.writeUTF(String.valueOf(this.pinType));
                  out.flush();
               } catch (IOException e) {
                  throw new IOException((new StringBuffer("Error in creating Persistence object. Exception: [")).append(e.getMessage()).append("]").toString());
               }
            }
         }
      }

      return byteStream.toByteArray();
   }

   /**
    * Dropping the ciphertext makes the next persist(String) encrypt secretKey again under whatever
    * PIN it is given.
    */
   public void reset() {
      this.encryptedSeed = null;
   }

   /**
    * Restores a device and decrypts its seed with the PIN. It returns 0 on success and 1 when the
    * PIN check or decryption fails. It returns -1 when the suite's PIN type cannot be read or the
    * old-layout cipher will not initialise.
    */
   public int resurrect(byte[] data, String pin, String suite) throws IOException {
      int result = 1;

      boolean isPinTypeOne;
      try {
         if (1 == ActivationCodeParser.getPinType(suite)) {
            isPinTypeOne = true;
         } else {
            isPinTypeOne = false;
         }
      } catch (BadParameterException e) {
         return -1;
      }

      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);

      try {
         this.version = in.readUTF();
         byte[] storedSeed;
         // No dot in the first field means the old layout, where that field is createdDate.
         if (this.version.indexOf(".") == -1) {
            isVersionedFormat = false;
            this.createdDate = Long.parseLong(this.version);
            this.lastUsedDate = Long.parseLong(in.readUTF());
            this.tokenType = Integer.parseInt(in.readUTF());
            this.hashBits = Integer.parseInt(in.readUTF());
            this.digits = Integer.parseInt(in.readUTF());
            this.timeStep = Integer.parseInt(in.readUTF());
            this.initialCounter = Long.parseLong(in.readUTF());
            this.eventCounter = Long.parseLong(in.readUTF());
            this.activationCode = in.readUTF();
            this.serialNumber = in.readUTF();
            this.registrationCode = in.readUTF();
            this.registrationPrefix = in.readUTF();
            storedSeed = Base64.decode(in.readUTF());
            this.pinHash = Base64.decode(in.readUTF());
            this.version = in.readUTF();
            // The old layout stores the activation code instead of the individual settings, so
            // they are parsed from it.
            this.loadActivationSettings(this.activationCode);
         } else {
            isVersionedFormat = true;
            this.createdDate = Long.parseLong(in.readUTF());
            this.lastUsedDate = Long.parseLong(in.readUTF());
            this.tokenType = Integer.parseInt(in.readUTF());
            this.hashBits = Integer.parseInt(in.readUTF());
            this.digits = Integer.parseInt(in.readUTF());
            this.timeStep = Integer.parseInt(in.readUTF());
            this.initialCounter = Long.parseLong(in.readUTF());
            this.eventCounter = Long.parseLong(in.readUTF());
            this.serialNumber = in.readUTF();
            this.otpDisplayDuration = Integer.parseInt(in.readUTF());
            this.rcDisplayMode = Integer.parseInt(in.readUTF());
            if (this.rcDisplayMode == 1) {
               this.registrationCode = in.readUTF();
            }

            storedSeed = Base64.decode(in.readUTF());
            // The ciphertext is kept so a later persist(String) can write it without encrypting
            // again.
            this.encryptedSeed = new byte[storedSeed.length];
            System.arraycopy(storedSeed, 0, this.encryptedSeed, 0, storedSeed.length);
            this.pinMode = Integer.parseInt(in.readUTF());
            if (this.pinMode == 0) {
               this.pinHash = Base64.decode(in.readUTF());
               this.pinDigest = Base64.decode(in.readUTF());
            }

            this.tokenMode = Integer.parseInt(in.readUTF());
            this.pinType = Integer.parseInt(in.readUTF());
         }

         in.close();
         KeyDerivation keyDerivation;
         if (isVersionedFormat) {
            // In PIN mode 0, a wrong PIN is rejected by comparing SHA-1 digests before any
            // decryption is tried, and the method returns 1.
            if (this.pinMode == 0) {
               Sha1Digest digest = new Sha1Digest();
               byte[] pinBytes = pin.getBytes();
               digest.update(pinBytes, 0, pinBytes.length);
               byte[] computedDigest = digest.digest();
               boolean pinMatches = bytesEqual(computedDigest, this.pinDigest);
               System.out.println(">> track 1");
               if (!pinMatches) {
                  return result;
               }
            }

            String salt = this.serialNumber;
            byte digitOffset = 0;
            if (this.serialNumber.length() == 16) {
               salt = toUpcaSerial(this.serialNumber);
               digitOffset = 0;
            }

            int level = Integer.parseInt(salt.substring(digitOffset, digitOffset + 1));
            if (level < 0 || level > 2) {
               level = 0;
            }

            if (level == 0) {
               Constants.m_iIterationCount = 1000;
            } else if (level == 1) {
               Constants.m_iIterationCount = 500;
            } else if (level == 2) {
               Constants.m_iIterationCount = 50;
            }

            keyDerivation = new KeyDerivation(pin.getBytes(), salt.getBytes(), Constants.m_iIterationCount);
            Constants.m_iIterationCount = 5000;
         } else {
            // The old layout uses the raw serial as salt and a fixed 50 iterations, with no UPC-A
            // reduction.
            keyDerivation = new KeyDerivation(pin.getBytes(), this.getSerialNumber().getBytes(), 50);
         }

         byte[] derivedKey = keyDerivation.deriveKey(24);
         byte[] desKey = new byte[24];
         System.arraycopy(derivedKey, 0, desKey, 0, desKey.length);
         byte[] iv = new byte[8];
         System.arraycopy(desKey, 0, iv, 0, iv.length);
         KeyParameter keyParameter = new KeyParameter(desKey);
         byte[] block;
         int offset;
         int index;
         if (isVersionedFormat) {
            // Each 8-byte block is decrypted independently, mirroring persist(String). The first
            // 20 bytes are kept and the 4 pad bytes dropped; other lengths leave secretKey
            // unchanged.
            if (this.encryptedSeed.length == 24) {
               TripleDesEngine engine = new TripleDesEngine();
               engine.init(false, keyParameter);
               byte[] plainText = new byte[24];
               offset = 0;
               block = new byte[8];

               for(index = 0; index < 3; ++index) {
                  engine.processBlock(storedSeed, offset, block, 0);
                  System.arraycopy(block, 0, plainText, offset, 8);
                  offset += 8;
               }

               storedSeed = new byte[20];
               System.arraycopy(plainText, 0, storedSeed, 0, storedSeed.length);
               this.secretKey = new byte[20];
               System.arraycopy(storedSeed, 0, this.secretKey, 0, storedSeed.length);
            } else if (this.encryptedSeed.length == 32) {
               TripleDesEngine engine = new TripleDesEngine();
               engine.init(false, keyParameter);
               byte[] plainText = new byte[32];
               offset = 0;
               block = new byte[8];

               for(index = 0; index < 4; ++index) {
                  engine.processBlock(storedSeed, offset, block, 0);
                  System.arraycopy(block, 0, plainText, offset, 8);
                  offset += 8;
               }

               storedSeed = new byte[32];
               System.arraycopy(plainText, 0, storedSeed, 0, storedSeed.length);
               this.secretKey = new byte[32];
               System.arraycopy(storedSeed, 0, this.secretKey, 0, storedSeed.length);
            }
         } else {
            IvParameter ivParameter = new IvParameter(keyParameter, iv);
            CbcCipher cipher = new CbcCipher();
            if (!cipher.init("1.2.840.113549.3.7", ivParameter)) {
               return -1;
            }

            boolean decrypted = true;

            try {
               // The old-layout seed is decrypted with CBC. A thrown exception returns 0 for PIN
               // type 1 and 1 otherwise.
               decrypted = cipher.process(storedSeed, 0, storedSeed.length);
            } catch (Exception e) {
               if (isPinTypeOne) {
                  result = 0;
               }

               return result;
            }

            // For PIN type 1 a failed decryption is not an error. The device keeps the ciphertext,
            // marks keyProtection 1, and generates codes from a random 24-byte key.
            if (isPinTypeOne && !decrypted) {
               // The seed stays encrypted; a random placeholder key is used until it can be decrypted
               this.keyProtection = 1;
               this.encryptedSeed = new byte[storedSeed.length];
               System.arraycopy(storedSeed, 0, this.encryptedSeed, 0, storedSeed.length);
               this.secretKey = new byte[24];
               (new RandomSource()).nextBytes(this.secretKey);
            } else {
               if (!isPinTypeOne && !decrypted) {
                  return result;
               }

               // A successful decryption yields the seed as the output of the final step.
               this.secretKey = cipher.doFinal();
            }
         }

         System.out.println(">> resurrect ok");
         return 0;
      } catch (NumberFormatException e) {
         throw new IOException((new StringBuffer("Error in reviving Persistence object. Number Format Exception: [")).append(e.getMessage()).append("]").toString());
      } catch (IOException e) {
         throw new IOException((new StringBuffer("Error in reviving Persistence object. Exception: [")).append(e.getMessage()).append("]").toString());
      }
   }

   /**
    * Restores a device without any PIN handling: the stored seed field becomes secretKey exactly
    * as decoded. That matches the plain-seed layout persist() writes.
    */
   public void resurrect(byte[] data) throws IOException {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);

      try {
         this.version = in.readUTF();
         if (this.version.indexOf(".") < 0) {
            isVersionedFormat = false;
            this.createdDate = Long.parseLong(this.version);
            this.lastUsedDate = Long.parseLong(in.readUTF());
            this.tokenType = Integer.parseInt(in.readUTF());
            this.hashBits = Integer.parseInt(in.readUTF());
            this.digits = Integer.parseInt(in.readUTF());
            this.timeStep = Integer.parseInt(in.readUTF());
            this.initialCounter = Long.parseLong(in.readUTF());
            this.eventCounter = Long.parseLong(in.readUTF());
            this.activationCode = in.readUTF();
            this.serialNumber = in.readUTF();
            this.registrationCode = in.readUTF();
            this.registrationPrefix = in.readUTF();
            this.secretKey = Base64.decode(in.readUTF());
            // The old layout's PIN-hash field is read only to advance the stream to the trailing
            // version.
            data = Base64.decode(in.readUTF());
            this.version = in.readUTF();
            this.loadActivationSettings(this.activationCode);
         } else {
            isVersionedFormat = true;
            this.createdDate = Long.parseLong(in.readUTF());
            this.lastUsedDate = Long.parseLong(in.readUTF());
            this.tokenType = Integer.parseInt(in.readUTF());
            this.hashBits = Integer.parseInt(in.readUTF());
            this.digits = Integer.parseInt(in.readUTF());
            this.timeStep = Integer.parseInt(in.readUTF());
            this.initialCounter = Long.parseLong(in.readUTF());
            this.eventCounter = Long.parseLong(in.readUTF());
            this.serialNumber = in.readUTF();
            this.otpDisplayDuration = Integer.parseInt(in.readUTF());
            this.rcDisplayMode = Integer.parseInt(in.readUTF());
            if (this.rcDisplayMode == 1) {
               this.registrationCode = in.readUTF();
            }

            data = Base64.decode(in.readUTF());
            this.secretKey = data;
            this.pinMode = Integer.parseInt(in.readUTF());
            if (this.pinMode == 0) {
               // The two PIN fields are read and discarded so the stream reaches tokenMode and
               // pinType.
               data = Base64.decode(in.readUTF());
               data = Base64.decode(in.readUTF());
            }

            this.tokenMode = Integer.parseInt(in.readUTF());
            this.pinType = Integer.parseInt(in.readUTF());
         }

         in.close();
      } catch (NumberFormatException e) {
         throw new IOException((new StringBuffer("Error in reviving Persistence object. Number Format Exception: [")).append(e.getMessage()).append("]").toString());
      } catch (IOException e) {
         throw new IOException((new StringBuffer("Error in reviving Persistence object. Exception: [")).append(e.getMessage()).append("]").toString());
      }

      if (!isVersionedFormat) {
         // Old-layout settings are rebuilt from the activation code; the versioned layout already
         // restored them field by field.
         this.loadActivationSettings(this.activationCode);
      }
   }
}
