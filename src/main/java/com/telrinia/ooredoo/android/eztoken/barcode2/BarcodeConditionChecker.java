package com.telrinia.ooredoo.android.eztoken.barcode2;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * it checks that the app can run fine on the given device by checking multiple conditions
 */

public class BarcodeConditionChecker {

    public BarcodeConditionChecker() {
    }

    /**
     * it checks if the device from has the availability of camera
     * @param context context from of the application
     * @return true if the camera is available, else otherwise
     */
    public boolean isCameraAvailableOnDevice(Activity context) {
        boolean isCameraAvailable = false;
        // Check for a back or front camera
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            isCameraAvailable = true;
        }

        return isCameraAvailable;
    }
    /**
     * it checks if google play services is available from the context
     * @param context context from of the application
     * @return true if the google play services is available, else otherwise
     */
    public boolean isGooglePlayServicesAvailable(Activity context) {

        // check Google Play service is available
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // check if google play service are up to date

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context.getApplicationContext());
        // Any status other than SUCCESS counts as unavailable, including when the service is
        // installed but missing, outdated or disabled.
        return (resultCode != ConnectionResult.SUCCESS) ? false : true;
    }

    /**
     * This will query the sticky broadcast for low device storage
     * @param context context from of the application
     * @return true only if the device has low storage
     */
    public boolean isLowStorage(Activity context){
        final IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        // Passing a null receiver registers nothing and only returns the current sticky broadcast.
        // A non-null intent means the low-storage broadcast is still in effect, so the result is
        // true for as long as storage stays low.
        Intent intent = context.registerReceiver(null, lowstorageFilter);
        return intent != null;
    }

}
