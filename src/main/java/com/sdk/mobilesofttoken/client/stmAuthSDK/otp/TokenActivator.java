/*
 * Validates a colon-separated token configuration string once, in the constructor, and keeps the
 * parsed mode, hash version, OTP length, time step and resync flag in instance fields.
 * activateToken then checks and normalizes a serial number and an activation code, seeds a random
 * source with the user's event string, and derives a 20-byte secret from the activation code plus
 * fresh device randomness, salted with the serial. The serial's first digit selects the
 * key-derivation iteration count. That count is passed through the shared static
 * Constants.m_iIterationCount, which is set just before derivation and reset to 5000 after it.
 * Every value is finally bundled into a new Device.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Constants;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.STCredentialEngine;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.KeyDerivation;
import com.sdk.mobilesofttoken.client.stmAuthSDK.crypto.math.random.RandomSource;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.ByteEncoder;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.BadParameterException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.SystemErrorException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions.UPCAException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteConverter;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.UPCA;

public final class TokenActivator implements STCredentialEngine
{
  private int timeStep = 30;
  private int otpLength = 8;
  private int hashVersion = 1;
  /**
   * 0 means HOTP (ALGO-HOTP) and 1 means TOTP; the value stays 1 when the configuration says TOTP.
   */
  private int totpMode = 1;
  /**
   * Becomes 1 only through an optional ninth part "RC-ON", which is read only after TIMESTEP-30 is
   * accepted.
   */
  private int resyncEnabled = 0;
  private int serialDigits=10;
  /**
   * Assigned only after every check passes, so a constructed instance always holds a configuration
   * that was fully validated.
   */
  private String configString = null;
  
  public TokenActivator(String _configString, int _serialDigits) throws BadParameterException, AlgorithmNotSupportedException
  {
	  serialDigits=_serialDigits;
	  if( _configString==null || _configString.length()==0 )
		  throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
	  String parts[] = ByteConverter.split(_configString, ":");
	  // Eight parts are required and a ninth (RC) is optional; parts 1 and 4 (PIN and MODE) are
	  // counted but their values are not read.
	  if( parts.length<8 || parts.length>9 )
		  throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
	  
	  //Check Algorithm - HOTP or TOTP
	  String atom[] = ByteConverter.split(parts[0], "-");
	  // Each part must split on "-" into exactly a name and a value, so "ALGO-HOTP" passes but
	  // "ALGO" or "ALGO-HOTP-X" throws.
	  if( atom.length != 2 )
		  throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
	  if( atom[0].compareTo("ALGO")!=0 )
		  throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
	  if( atom[1].compareTo("HOTP")==0 )
		  totpMode = 0;
	  else if( atom[1].compareTo("TOTP")==0 )
		  totpMode = 1;
	  else
		  throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
	  
	  //Check Hash Function - SHA1 or SHA256
	  atom = ByteConverter.split(parts[2], "-");
	  if(atom.length != 2 )
		  throw new BadParameterException("Expected --- SHA-{1|256}");
	  if( atom[0].compareTo("SHA")!=0 )
		  throw new BadParameterException("Expected --- SHA-{1|256}");
	  if(atom[1].compareTo("1")==0 )
		  hashVersion = 1;
	  else if(atom[1].compareTo("256")==0 )
	  {
		  // hashVersion is set and the constructor then throws at once, so any instance that is
		  // constructed has hashVersion 1.
		  hashVersion = 256;
		  throw new AlgorithmNotSupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
	  }
	  else
		  throw new BadParameterException("Expected --- SHA-{1|256}");
	  
	  //Check OTP Length
	  atom = ByteConverter.split(parts[3], "-");
	  if(atom.length != 2 )
		  throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
	  if( atom[0].compareTo("OTPLEN")!=0 )
		  throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
	  if(atom[1].compareTo("4")==0 )
		  otpLength = 4;
	  else if(atom[1].compareTo("6")==0 )
		  otpLength = 6;
	  else if(atom[1].compareTo("8")==0 )
		  otpLength = 8;
	  else if(atom[1].compareTo("10")==0 )
		  otpLength = 10;
	  else
		  throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");	  

	  //Check Encryption Algorithm
	  atom = ByteConverter.split(parts[5], "-");
	  if(atom.length != 2 )
		  throw new BadParameterException("Expected --- ENC-{3DES|AES}");
	  if( atom[0].compareTo("ENC")!=0 )
		  throw new BadParameterException("Expected --- ENC-{3DES|AES}");
	  if(atom[1].compareTo("3DES")==0 )
	  {
		  if( hashVersion==256 )
			  throw new BadParameterException("ENC-3DES is supported only with SHA-1");
	  }
	  else if(atom[1].compareTo("AES")==0 )
	  {
		  // ENC-AES fails in every case: with SHA-1 it throws BadParameterException, otherwise
		  // AlgorithmNotSupportedException.
		  if( hashVersion==1 )
			  throw new BadParameterException("ENC-AES is supported only with SHA-256");
		  throw new AlgorithmNotSupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
	  }
	  else
		  throw new BadParameterException("Expected --- ENC-{3DES|AES}");	  

	  //Check PBKD flag
	  atom = ByteConverter.split(parts[6], "-");
	  if(atom.length != 2 )
		  throw new BadParameterException("Expected --- PBKD-{0|1}");
	  if( atom[0].compareTo("PBKD")!=0 )
		  throw new BadParameterException("Expected --- PBKD-{0|1}");
	  // The value must be "0" or "1", but it is not stored anywhere.
	  if( atom[1].compareTo("0")!=0 && atom[1].compareTo("1")!=0 )
		  throw new BadParameterException("Expected --- PBKD-{0|1}");

	  //Check TIME STEP approach
	  atom = ByteConverter.split(parts[7], "-");
	  if(atom.length != 2 )
		  throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
	  if( atom[0].compareTo("TIMESTEP")!=0 )
		  throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
	  if( atom[1].compareTo("30")==0 )
	  {
		  timeStep = 30;
		  if( parts.length==9 )
		  {
			  atom = ByteConverter.split(parts[8], "-");
			  if(atom.length != 2 )
				  throw new BadParameterException("Expected --- RC-{OFF|ON}");
			  if( atom[0].compareTo("RC")!=0 )
				  throw new BadParameterException("Expected --- RC-{OFF|ON}");
			  if( atom[1].compareTo("OFF")==0 )
				  resyncEnabled = 0;
			  else if( atom[1].compareTo("ON")==0 )
				  resyncEnabled = 1;
			  else
				  throw new BadParameterException("Expected --- RC-{OFF|ON}");
		  }
	  }
	  else if( atom[1].compareTo("60")==0 )
	  {
		  // Only a 30-second step is accepted; TIMESTEP-60 is recognized but rejected with a
		  // different exception type.
		  throw new AlgorithmNotSupportedException("TIMESTEP-60 seconds IS NOT SUPPORTED IN THIS VERSION.");
	  }
	  else
		  throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
	  
	  configString = _configString;
  }
  
   	
  @Override
  public final Device activateToken(String _serialNo, String _activationCode, String _userEventRnd) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException
  {
	// Uses the default _modifySerial of false.
	return activateToken(_serialNo, _activationCode, _userEventRnd, false);
  }
  
  @Override
  public final Device activateToken(String _serialNo, String _activationCode, String _userEventRnd, boolean _modifySerial) throws BadParameterException, SystemErrorException, AlgorithmNotSupportedException
  {
	  long initEventCntr;
	  if( _userEventRnd==null || _userEventRnd.length()==0 )
		  throw new BadParameterException("User Event RND is NULL or empty");
	  // 16-character serials are reduced to 11 digits plus a recomputed check digit
	  String newSerNo = "";
	  // A 16-character serial is cut to its characters 4..14 and given a recomputed check digit.
	  // For example, "12345678901" has odd-position sum 26 and even-position sum 20, so
	  // 26*3+20=98, 98%10=8, and 10-8=2 gives "123456789012". Serials of any other length pass
	  // through unchanged.
	  if( _serialNo.length()==16 )
	  {
		  String digitsPart = _serialNo.substring(4, 15);
		  int odd=0, even=0;
		  for(int i=1;i<=digitsPart.length();i++)
		  {
			  // Positions count from 1, so the first character is odd and weighted by 3. A
			  // non-digit character makes parseInt throw an unchecked NumberFormatException.
			  if(  (i%2==0 ) )
				  even+=Integer.parseInt(String.valueOf(digitsPart.charAt(i-1)));
			  else
				  odd+=Integer.parseInt(String.valueOf(digitsPart.charAt(i-1)));
		  }
		  int totl = odd*3 + even;
		  totl = totl %10;
		  // A remainder of 0 stays 0, so the appended check digit is always a single digit from 0
		  // to 9.
		  if( totl!=0 )
			  totl = 10 - totl;
		  newSerNo = new StringBuffer(String.valueOf( digitsPart )).append( totl ).toString();
	  }
	  else
		  newSerNo = _serialNo;
	  
	  try{
		   	// The normalized serial is verified, not the caller's. UPCAException is rethrown as
		   	// BadParameterException with the failing method named in the message.
		   	UPCA.verifySerialNo( newSerNo );	  
	  	}
	  	catch( UPCAException ue )
	  	{
	  		throw new BadParameterException(new StringBuffer("[UPCA.verifySerialNo()] ").append(ue.getMessage()).toString());
	  	}
	  	
	  try{
		   	UPCA.verifyCheckDigit( _activationCode );
	  	}
	  	catch( UPCAException ue )
	  	{
	  		throw new BadParameterException(new StringBuffer("[UPCA.verifyCheckDigit()] ").append(ue.getMessage()).toString());
	  	}

	  try{
		   	// The starting event counter is derived from the normalized serial, after both inputs
		   	// have been verified.
		   	initEventCntr = UPCA.getInitialEventCounter( newSerNo );
	  	}
	  	catch( UPCAException ue )
	  	{
	  		throw new BadParameterException(new StringBuffer("[UPCA.verifyCheckDigit()] ").append(ue.getMessage()).toString());
	  	}
	  
	  byte deviceRnd[] = new byte[5];
	  // The generator is seeded from the user event string's bytes in the platform default
	  // charset. It fills exactly 5 bytes.
	  RandomSource rndSource = new RandomSource( _userEventRnd.getBytes() );
	  rndSource.fill(deviceRnd);
	  if( deviceRnd.length==0 )
	  {
		  throw new SystemErrorException("Unable to generate Device RND");
	  }
	  
	  // This encoded form of the device randomness is what the Device stores.
	  String _deviceRnd = ByteEncoder.encode( deviceRnd );

	  byte _activationCodeArr[] = _activationCode.getBytes();
	  byte _newSerNo[] = newSerNo.getBytes();
	  // The password is the activation code's bytes followed by the 5 random bytes, so a
	  // 12-character code yields a 17-byte password. The normalized serial bytes are the salt.
	  byte []password = new byte[_activationCodeArr.length+deviceRnd.length];
	  System.arraycopy(_activationCodeArr, 0, password, 0, _activationCodeArr.length);
	  System.arraycopy(deviceRnd, 0, password, _activationCodeArr.length, deviceRnd.length);
 
	  // the first serial digit selects the iteration count
	  int secLvl = Integer.parseInt( newSerNo.substring(0, 1) );
	  // A first digit of 3 to 9 falls back to level 0. Mapping: 0 gives 5000 iterations, 1 gives
	  // 500, and 2 gives 50.
	  if( secLvl<0 || secLvl>2 )
		  secLvl = 0;
	  if( secLvl==0 )
		  Constants.m_iIterationCount = 5000;
	  else if( secLvl==1 )
		  Constants.m_iIterationCount = 500;
	  else if( secLvl==2 )
		  Constants.m_iIterationCount = 50;
		  
	  //Key derivation
	  KeyDerivation keyDer = new KeyDerivation(password, _newSerNo, Constants.m_iIterationCount);
	  // Twenty bytes match the SHA-1 output length, the only hash a constructed instance can hold.
	  byte[] skey = keyDer.deriveKey(20);
	  // Restores the shared default so later readers of Constants see 5000. This line is skipped
	  // if deriveKey throws.
	  Constants.m_iIterationCount = 5000;
	  
	  Device tDevice;
	  try{
		  // The Device receives the caller's original _serialNo, not the normalized one.
		  tDevice = new Device( totpMode, skey, otpLength, hashVersion, _activationCode, _serialNo, _deviceRnd, initEventCntr, timeStep, "2.0.1.8", _modifySerial );
	  }
	  catch( AlgorithmNotSupportedException anse )
	  {
		// Each failure is rethrown as a new exception of the same type whose message has a prefix.
		// The original exception is not attached as a cause.
		throw new AlgorithmNotSupportedException(new StringBuffer("[TOTP Device() creation] ").append(anse.getMessage()).toString());		
	  }
	  catch( SystemErrorException see )
	  {
		throw new SystemErrorException(new StringBuffer("[TOTP Device() creation] ").append(see.getMessage()).toString());	
	  }
	  catch( BadParameterException bpe )
	  {
		throw new BadParameterException(new StringBuffer("[TOTP Device() creation] ").append(bpe.getMessage()).toString());		
	  }
	    return tDevice;
  }
  

}
