/*
 * Reads the device position once, in the constructor: among the enabled providers, it keeps the
 * last known location with the newest time, and on a tie the provider seen first wins. No updates
 * are asked for afterwards. canGetLocation() must be true before the getters are called, because
 * they read the stored location directly.
 */
package de.elravex.myd;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's position: the newest last known location of the enabled providers.
 */
public class GPSTracker {

	private Location location = null;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
		}
	}

	public boolean canGetLocation() { return location != null; }

	public double getLatitude() { return location.getLatitude(); }

	public double getLongitude() { return location.getLongitude(); }
}
