/*
 * Declares an Activity subclass that adds no fields, methods or overrides.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Activity;

public class EzAuthenticationActivity extends Activity{
}
