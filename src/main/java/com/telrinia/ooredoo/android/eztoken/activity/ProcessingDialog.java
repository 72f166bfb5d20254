/*
 * An empty class with no fields or methods of its own.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

public class ProcessingDialog {
}
