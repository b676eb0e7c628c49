// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * A layer drawn over the map that may take taps.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
