// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

/**
 * Moves and zooms its MapView; there is no animation, animateTo moves the centre at once.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	/**
	 * Unclamped, unlike the library's setZoom.
	 */
	public void setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
