/*
 * Checked exception whose detail message is optional at construction.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions;

public class UPCAException
  extends Exception
{
  public UPCAException(String message)
  {
    super(message);
  }
  
  public UPCAException() {}
}
