// Stand-in for the AMap location SDK: hands every call on to Android's LocationManager, so a
// location set on the device reaches the app. With no provider that fits, it falls back to GPS.
package com.amap.mapapi.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationManagerProxy {

	private final LocationManager manager;
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		// Unlike Android's getBestProvider, GPS comes back even when enabledOnly is true and GPS
		// is off, since only getAllProviders is checked.
		String provider = manager.getBestProvider(criteria, enabledOnly);
		if (provider == null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			provider = LocationManager.GPS_PROVIDER;
		return provider;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		manager.requestLocationUpdates(provider, minTime, minDistance, listener);
		listeners.add(listener);
	}

	public Location getLastKnownLocation(String provider) {
		return manager.getLastKnownLocation(provider);
	}

	public void removeUpdates(LocationListener listener) {
		if (listener == null)
			return;
		manager.removeUpdates(listener);
		listeners.remove(listener);
	}

	/** Stops every update still requested through this proxy. */
	public void destory() {
		for (LocationListener listener : listeners)
			manager.removeUpdates(listener);
		listeners.clear();
	}
}
