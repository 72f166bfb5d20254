/*
 * Checked exception that can be raised with or without a message.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.exceptions;

public class LogicalException
  extends Exception
{
  public LogicalException(String message)
  {
    super(message);
  }
  
  public LogicalException() {}
}
