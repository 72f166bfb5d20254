/*
 * Checked exception type, built either with a detail message or with none.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions;

public class BadParameterException
  extends Exception
{
  public BadParameterException(String message)
  {
    super(message);
  }
  
  public BadParameterException() {}
}
