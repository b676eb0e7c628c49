// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
