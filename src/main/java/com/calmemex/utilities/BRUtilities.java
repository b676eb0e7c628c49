package com.calmemex.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.calmemex.gorebate.R;
import com.torlator.tools.NetworkTools;

/**
 * Small helpers shared by the screens.
 */
public class BRUtilities {

	private static final String FIRST_RUN_PREFS = "first_run";
	/**
	 * Mean Earth radius in miles. Distances scale directly with it.
	 */
	private static final double EARTH_RADIUS_MILES = 3959;

	/**
	 * Shows a dialog with the given title and message and a single OK button that closes it.
	 */
	public static void showDialogOK(Activity activity, int titleId, int messageId) {
		new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * Haversine great-circle distance in miles between two points given in degrees.
	 */
	public static double distanceBetweenInMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// e.g. (0,0) to (1,0): dLat = 0.017453 rad, a = 7.615e-5, c = 0.017453, giving 3959 ×
		// 0.017453 ≈ 69.1 miles.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS_MILES * c;
	}

	/**
	 * True the first time it is asked for a key, false ever after; the answer is kept across runs.
	 */
	public static boolean isFirstTimeRun(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(FIRST_RUN_PREFS, Context.MODE_PRIVATE);
		// An unset key reads as false, so it counts as the first time.
		if (prefs.getBoolean(key, false))
			return false;
		// The key is marked before returning true, so later calls with the same key return false.
		prefs.edit().putBoolean(key, true).commit();
		return true;
	}

	/**
	 * The build for the Amazon store sets the amazon_mode string to true.
	 */
	public static boolean isAmazonMode(Context context) {
		// Only "true", in any case, turns it on. Any other text reads as false.
		return Boolean.parseBoolean(context.getString(R.string.amazon_mode));
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkTools.isNetworkConnected(context);
	}
}
