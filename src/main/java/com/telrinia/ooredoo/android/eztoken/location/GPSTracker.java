/*
 * Keeps the best location fix seen so far in one field, fed by two sources. The first is periodic
 * updates from whichever of the network and GPS providers were enabled at construction. The second
 * is each provider's last known fix, queried whenever getLocation is called. Every candidate
 * passes LocationUtils.isBetterLocation before replacing the stored fix. Updates are delivered on
 * the main looper.
 */
package com.telrinia.ooredoo.android.eztoken.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gives the device's newest fix from Android's LocationManager, GPS first, then network.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
				// Providers enabled later are never registered, since onProviderEnabled does
				// nothing; updates use a 60 s minimum interval and a 10 m minimum distance.
				if (locationManager.isProviderEnabled(provider))
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// A missing location permission lands here; getLocation catches the same exception and
			// returns whatever fix is stored.
			e.printStackTrace();
		}
	}

	public boolean canGetLocation() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public Location getLocation() {
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (LocationUtils.isBetterLocation(last, location))
					location = last;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// Null when no provider has ever supplied a fix.
		return location;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (LocationUtils.isBetterLocation(newLocation, location))
			location = newLocation;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
