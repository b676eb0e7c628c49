// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's position, taken from the platform LocationManager: the newest last-known
 * fix of the enabled providers, then their updates while enabled. Runnables given to
 * runOnFirstFix are posted to the main thread once a fix exists.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mEnabled;
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(Color.BLUE);
	}

	/**
	 * Returns nothing in this stub, unlike the Maps library, whose enableMyLocation returns a
	 * boolean telling whether any provider could be enabled.
	 */
	public void enableMyLocation() {
		for (String provider : mLocationManager.getProviders(true)) {
			Location fix = mLocationManager.getLastKnownLocation(provider);
			if (fix != null && (mLastFix == null || fix.getTime() > mLastFix.getTime())) {
				setFix(fix);
			}
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		mEnabled = true;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
		mEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mEnabled;
	}

	public GeoPoint getMyLocation() {
		if (mLastFix == null) {
			return null;
		}
		return new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
	}

	/**
	 * Returns nothing in this stub, unlike the library's runOnFirstFix, which returns a boolean
	 * telling whether a fix already existed.
	 */
	public void runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			mHandler.post(runnable);
		} else {
			mFirstFixRunnables.add(runnable);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		setFix(location);
		mMapView.postInvalidate();
	}

	private void setFix(Location location) {
		mLastFix = location;
		for (Runnable runnable : mFirstFixRunnables) {
			mHandler.post(runnable);
		}
		mFirstFixRunnables.clear();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && mLastFix != null) {
			Point at = mapView.toPixels(getMyLocation());
			// Only a fixed 8-pixel blue dot is drawn here, whereas the library's overlay also
			// draws a circle for the fix's accuracy.
			canvas.drawCircle(at.x, at.y, 8, mPaint);
		}
	}
}
