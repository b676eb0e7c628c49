package com.calmemex.gorebate;

import java.util.Observable;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the latest location fix and tells its observers (the near-me list and map) of each new
 * one.
 */
public class RebateLocationListener extends Observable implements LocationListener {

	/**
	 * Null until the first fix arrives.
	 */
	private Location mLastLocation = null;

	public Location getLastLocation() {
		return mLastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		// java.util.Observable notifies nobody unless setChanged is called first.
		setChanged();
		notifyObservers(location);
	}

	/**
	 * Provider and status changes are ignored; only new fixes reach the observers.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
