/*
 * Hash contract where bytes go in through update, come out via digest, and reset clears state.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

public abstract interface Digest
{
  public abstract int getDigestSize();
  
  public abstract void update(byte[] input, int offset, int length);
  
  public abstract byte[] digest();
  
  public abstract void reset();
}
