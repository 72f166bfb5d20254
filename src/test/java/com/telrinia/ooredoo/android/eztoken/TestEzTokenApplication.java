package com.telrinia.ooredoo.android.eztoken;

import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import java.lang.reflect.Field;

import standin.host.CleanPhone;

/**
 * Robolectric creates this in place of EzTokenApplication: the host presents a clean phone, then
 * the app starts as on a device, in a new process: without the singletons of an earlier test.
 */
public class TestEzTokenApplication extends EzTokenApplication {

    @Override
    public void onCreate() {
        try {
            for (Class<?> c : new Class<?>[]{EzAccountManager.class, AppData.class})
                for (Field f : c.getDeclaredFields())
                    if (f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        CleanPhone.present(this);
        super.onCreate();
    }
}
