/*
 * Checked exception with a message, constructible only from inside its own package.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.rsa;

public final class CryptoException
	extends Exception
{
  CryptoException(String message)
  {
    super(message);
  }
}
