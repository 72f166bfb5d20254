/*
 * Checked exception that carries either a caller-supplied message or no message at all.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions;

public class AlgorithmNotSupportedException
  extends Exception
{
  public AlgorithmNotSupportedException(String message)
  {
    super(message);
  }
  
  public AlgorithmNotSupportedException() {}
}
