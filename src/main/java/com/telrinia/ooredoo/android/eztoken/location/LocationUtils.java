/*
 * Decides whether a candidate fix should replace the current best one, which GPSTracker uses for
 * both pushed and last-known fixes.
 */
package com.telrinia.ooredoo.android.eztoken.location;

import android.location.Location;

/**
 * Picks the better of two fixes by age, accuracy and provider.
 */
public class LocationUtils {

	private static final long TWO_MINUTES = 1000 * 60 * 2;

	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return false;
		if (currentBestLocation == null)
			return true;

		// A gap over two minutes decides by age alone: a fix 150 s newer wins and one 150 s older
		// loses, whatever the accuracy.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		boolean isNewer = timeDelta > 0;

		// Accuracy is a radius in metres, so smaller is better; the cast to int truncates, so 10.0
		// against 10.7 gives 0 and does not count as more accurate.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean sameProvider = location.getProvider() == null
				? currentBestLocation.getProvider() == null
				: location.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate)
			return true;
		if (isNewer && accuracyDelta <= 0)
			return true;
		// A newer fix up to 200 m less accurate still wins only from the same provider: 30 s newer
		// and 150 m worse wins when both are gps, but loses when a network fix is compared with a
		// gps one.
		return isNewer && accuracyDelta <= 200 && sameProvider;
	}
}
