package com.telrinia.ezcodeguard;

import android.content.Context;

/*
    Scores 10 when the app was not installed from Google Play.
*/
public class Stage33 {

    public static int stage33Check(Context context) {
        String playStorePackage = "com.android.vending";
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer scores 10; startsWith also accepts names beginning with the Play Store
        // package.
        return ((installer != null && installer.startsWith(playStorePackage)) ) ? 0: 10;
    }

}
