package com.telrinia.ooredoo.android.eztoken;

import standin.host.CleanPhone;

/**
 * Robolectric creates this in place of EzTokenApplication: the host presents a clean phone, then
 * the app starts as on a device.
 */
public class TestEzTokenApplication extends EzTokenApplication {

    @Override
    public void onCreate() {
        CleanPhone.present(this);
        super.onCreate();
    }
}
