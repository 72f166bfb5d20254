/*
 * Computes a numeric one-time code from a colon-separated suite string. The suite fixes the code
 * length and which optional blocks (counter, question, password hash, session text, timestamp) go
 * into the MAC input. generate parses the suite, writes the suite bytes, a zero byte and each
 * block at fixed offsets into one array, and decodes the hex key. It then MACs the array through
 * hmac and turns four MAC bytes into a zero-padded decimal string. The only shared field is the
 * constant powers-of-ten table.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp3;

import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.HmacSha1;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.bignum.BigNumber;
import com.sdk.mobilesofttoken.crypto.spec.key.params.raw.ByteInput;

public final class OtpGenerator
{
  /**
   * Index d holds 10^d, and digits is used directly as the index, so a value above 10 runs past
   * the end.
   */
  private static final long[] powersOfTen = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L };
  
  public static String generate(String suite, String keyHex, String counterHex, String question, String passwordHashHex, String sessionInfo, String timeStampHex)
    throws Exception
  {
    int suiteLength = suite.length();
    // Takes the text from the first colon, colon included, up to the second colon; for
    // "OCRA-1:HOTP-SHA1-6:QN08" this gives ":HOTP-SHA1-6".
    String cryptoFunction = suite.substring(suite.indexOf(":"), suite.indexOf(":", suite.indexOf(":") + 1));
    // the digit count follows the last '-' between the first two colons
    int lastDash = 0;
    int nextDash;
    while ((nextDash = cryptoFunction.indexOf("-", lastDash + 1)) != -1) {
      lastDash = nextDash;
    }
    // With no dash at all, nextDash is -1, so after the increment the substring starts at 0 and
    // keeps the colon, and parseInt throws NumberFormatException.
    if (lastDash == 0) {
      lastDash = nextDash;
    }
    lastDash++;
    // In the example the last dash is at index 10, so the substring from 11 is "6" and digits is
    // 6.
    int digits = Integer.parseInt(cryptoFunction.substring(lastDash, cryptoFunction.length()));
    
    int counterSize = 0;
    int questionSize = 0;
    int passwordSize = 0;
    int sessionSize = 0;
    int timeStampSize = 0;
    // A tag counts only when it is found past index 1, and each tag sets a fixed block size in
    // bytes.
    if (suite.toLowerCase().indexOf(":c") > 1) {
      counterSize = 8;
    }
    if (suite.toLowerCase().indexOf(":q") > 1) {
      questionSize = 128;
    } else if (suite.toLowerCase().indexOf("-q") > 1) {
      questionSize = 128;
    }
    if (suite.toLowerCase().indexOf(":psha1") > 1) {
      passwordSize = 20;
    } else if (suite.toLowerCase().indexOf("-psha1") > 1) {
      passwordSize = 20;
    }
    if (suite.toLowerCase().indexOf(":s") > 1) {
      sessionSize = 64;
    } else if (suite.toLowerCase().indexOf("-s", suite.indexOf(":", suite.indexOf(":") + 1)) > 1) {
      sessionSize = 64;
    }
    // S064 is the default; S128, S256 and S512 declare larger session blocks
    for (int size = 128; (sessionSize > 0) && (size <= 512); size *= 2) {
      if (suite.toLowerCase().indexOf("s" + size) > 1) {
        sessionSize = size;
      }
    }
    if (suite.toLowerCase().indexOf(":t") > 1) {
      timeStampSize = 8;
    } else if (suite.toLowerCase().indexOf("-t") > 1) {
      timeStampSize = 8;
    }
    // suite, a zero separator, then the optional data blocks
    byte[] message = new byte[suiteLength + counterSize + questionSize + passwordSize + sessionSize + timeStampSize + 1];
    // Offsets are computed from suite.length(), so the suite must encode to one byte per
    // character.
    byte[] suiteBytes = suite.getBytes();
    for (int index = 0; index < suiteBytes.length; index++) {
      message[index] = suiteBytes[index];
    }
    if (counterHex.length() > 0)
    {
      BigNumber counterNumber = new BigNumber(counterHex, 16);
      byte[] counterBytes = counterNumber.toByteArray();
      // A 9-byte array skips its leading byte; shorter values are right-aligned in the 8-byte
      // field, so counter "1F" becomes seven zero bytes followed by 0x1F.
      if (counterBytes.length == 9) {
        for (int index = 0; (index < 8) && (index < counterBytes.length); index++) {
          message[(index + suiteLength + 1)] = counterBytes[(index + 1)];
        }
      } else {
        for (int index = 0; (index < 8) && (index < counterBytes.length); index++) {
          message[(index + 8 - counterBytes.length + suiteLength + 1)] = counterBytes[index];
        }
      }
    }
    if (question.length() > 0)
    {
      byte[] questionBytes = question.getBytes();
      // Question text is left-aligned, cut at 128 bytes and zero-padded.
      for (int index = 0; (index < 128) && (index < questionBytes.length); index++) {
        message[(index + suiteLength + 1 + counterSize)] = questionBytes[index];
      }
    }
    if (passwordHashHex.length() > 0)
    {
      BigNumber passwordNumber = new BigNumber(passwordHashHex, 16);
      byte[] passwordBytes = passwordNumber.toByteArray();
      // Same layout as the counter but over 20 bytes: a 21-byte array drops its first byte, and
      // shorter ones are right-aligned.
      if (passwordBytes.length == 21) {
        for (int index = 0; (index < 20) && (index < passwordBytes.length); index++) {
          message[(index + suiteLength + 1 + counterSize + questionSize)] = passwordBytes[(index + 1)];
        }
      } else {
        for (int index = 0; (index < 20) && (index < passwordBytes.length); index++) {
          message[(index + 20 - passwordBytes.length + suiteLength + 1 + counterSize + questionSize)] = passwordBytes[index];
        }
      }
    }
    if (sessionInfo.length() > 0)
    {
      byte[] sessionBytes = sessionInfo.getBytes();
      // Session text is left-aligned and cut at the declared session size.
      for (int index = 0; (index < sessionSize) && (index < sessionBytes.length); index++) {
        message[(index + suiteLength + 1 + counterSize + questionSize + passwordSize)] = sessionBytes[index];
      }
    }
    if (timeStampHex.length() > 0)
    {
      BigNumber timeStampNumber = new BigNumber(timeStampHex, 16);
      byte[] timeStampBytes = timeStampNumber.toByteArray();
      // The timestamp uses the counter's 8-byte right-aligned layout.
      if (timeStampBytes.length == 9) {
        for (int index = 0; (index < 8) && (index < timeStampBytes.length); index++) {
          message[(index + suiteLength + 1 + counterSize + questionSize + passwordSize + sessionSize)] = timeStampBytes[(index + 1)];
        }
      } else {
        for (int index = 0; (index < 8) && (index < timeStampBytes.length); index++) {
          message[(index + 8 - timeStampBytes.length + suiteLength + 1 + counterSize + questionSize + passwordSize + sessionSize)] = timeStampBytes[index];
        }
      }
    }
    // a leading 0x10 byte keeps the key's leading zero bytes; it is dropped below
    BigNumber keyNumber = new BigNumber("10" + keyHex, 16);
    byte[] keyBytes = keyNumber.toByteArray();
    byte[] key;
    // The prefix fills a whole byte only when keyHex has an even digit count; otherwise this test
    // fails and every byte, prefix included, becomes the key.
    if (keyBytes[0] == 0x10)
    {
      key = new byte[keyBytes.length - 1];
      for (int index = 0; index < key.length; index++) {
        key[index] = keyBytes[(index + 1)];
      }
    }
    else
    {
      key = keyBytes;
    }
    byte[] hash = hmac(key, message);
    
    // dynamic truncation
    int offset = hash[(hash.length - 1)] & 0xF;
    // Masking the top byte with 0x7F keeps the value in 0..2^31-1; bytes 50 EF 7F 19 give
    // 1357872921, which with 6 digits yields 872921.
    long truncated = (hash[(offset + 3)] & 0xFF | (hash[(offset + 2)] & 0xFF) << 8 | (hash[(offset + 1)] & 0xFF) << 16 | (hash[offset] & 0x7F) << 24) % powersOfTen[digits];
    
    String code = Long.toString(truncated);
    // Left-pads with zeros, so 4321 with 6 digits becomes "004321".
    while (code.length() < digits)
    {
      StringBuffer buffer = new StringBuffer("0");
      buffer.append(code);
      code = buffer.toString();
    }
    return code;
  }
  
  private static byte[] hmac(byte[] key, byte[] data)
    throws Exception
  {
    // A fresh MAC instance is made on each call, so generate calls share no MAC state.
    HmacSha1 mac = new HmacSha1();
    mac.init(new ByteInput(key, 0, key.length, "RAW"));
    mac.update(data, 0, data.length);
    return mac.doFinal();
  }
}
