/*
 * Declares an Activity subclass with no fields, methods or overrides of its own.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Activity;

public class EzEnrollActivity extends Activity{
}
