/*
 * Declares a receiver class with no members or behaviour.
 */
package com.telrinia.ooredoo.android.eztoken.receiver;

public class EzTokenReceiver {
}
