/*
 * Gets one position and publishes it. storeFix writes latitude, longitude and locAvailable into
 * Global, broadcasts location_updated and stops the service. onStartCommand tries GPS and then
 * network: the first enabled provider that has a last known position ends the search at once.
 * Otherwise each enabled provider is asked for updates, and the first callback goes through
 * storeFix. onDestroy removes the listener, so pending requests end once the service has been
 * stopped.
 */
package com.torrorio.sgbuses;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Asks the enabled location providers for a fix, stores the first one in Global, broadcasts
 * com.torrorio.sgbuses.location_updated and stops itself. A last known fix is used at once.
 */
public class LocationFixerService extends Service {
	LocationManager locationManager;

	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			storeFix(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		try {
			for (String provider : providers) {
				if (locationManager.isProviderEnabled(provider)) {
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						storeFix(last);
						return START_NOT_STICKY;
					}
					// Zero minimum time and distance ask for the first update as soon as possible,
					// and the main looper delivers the callback on the main thread, where Global
					// is written.
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			// Without location permission the service stops without storing a position or
			// broadcasting, so Global keeps whatever it held.
			Log.d("LocationFixerService", "no location permission: " + e);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	void storeFix(Location location) {
		Global.latitude = location.getLatitude();
		Global.longitude = location.getLongitude();
		Global.locAvailable = true;

		sendBroadcast(new Intent("com.torrorio.sgbuses.location_updated"));
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
