/*
 * Checked exception type holding an optional detail message from its caller.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions;

public class SystemErrorException
  extends Exception
{
  public SystemErrorException(String message)
  {
    super(message);
  }
  
  public SystemErrorException() {}
}
