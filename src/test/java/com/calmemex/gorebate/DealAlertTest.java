package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** Background deal alerts, from the Dashboard's auto-alert sync to the notification. */
@RunWith(RobolectricTestRunner.class)
public class DealAlertTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Starts at 0; each fix adds 30 minutes.
	 */
	private long time;

	@Before
	public void setUp() {
		Host.setUp();
	}

	/** Sets the preferences as Settings would, then opens the Dashboard and runs what it starts. */
	private void openDashboard(boolean autoAlerts, String alertRadius) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_alerts", autoAlerts)
				.putString("radius_preference", alertRadius).commit();
		Robolectric.buildActivity(Dashboard.class).setup();
		Host.runStartedServices();
	}

	/** The app's receiver of the location broadcasts, as the platform knows it from the manifest. */
	private ShadowBroadcastReceiver receiver() {
		BroadcastReceiver receiver = shadowOf((Application) app).getReceiversForIntent(
				new Intent("com.calmemex.gorebate.BACKGROUND_LOCATION_CHANGED")).get(0);
		return Shadow.extract(receiver);
	}

	/** A new fix from the location provider, half an hour after the last one; waits for the store check it starts. */
	private Notification moveTo(double lat, double lng) throws Exception {
		// Clears the alert of an earlier fix, so a null below means this fix posted none.
		nm.cancelAll();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// 1,800,000 ms is 30 minutes.
		fix.setTime(time += 1800000);
		fix.setElapsedRealtimeNanos(time * 1000000);	// the provider passes on fixes 30 minutes apart
		shadowOf(lm).simulateLocation(fix);
		Host.idleMain();
		// The receiver may hand the store check off with goAsync; wait up to 30 s for it, then let
		// the main thread post.
		if (receiver().wentAsync()) {
			ShadowBroadcastPendingResult pending = Shadow.extract(receiver().getOriginalPendingResult());
			pending.getFuture().get(30, TimeUnit.SECONDS);
			Host.idleMain();
		}
		// Null when this fix raised no alert.
		return shadowOf(nm).getNotification(BackgroundLocationUpdated.NOTIFICATION_ID);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void autoAlertsOnRegistersLocationUpdatesAndOffRemovesThem() {
		openDashboard(true, "76");
		List<PendingIntent> registered = shadowOf(lm).getLocationUpdatePendingIntents();
		assertEquals(1, registered.size());
		assertTrue(shadowOf(registered.get(0)).isBroadcastIntent());
		assertEquals("com.calmemex.gorebate.BACKGROUND_LOCATION_CHANGED", shadowOf(registered.get(0)).getSavedIntent().getAction());
		// The registered minimum update distance is the radius setting, in metres.
		assertEquals(76f, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);

		openDashboard(false, "76");
		assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
	}

	@Test
	public void aFixNearAStoreWithRebatesPostsTheDealAlert() throws Exception {
		openDashboard(true, "76");
		// 156 feet from QuickMart Pharmacy Loop (1007), which carries a rebate
		Notification alert = moveTo(41.8781, -87.6298);
		assertTrue("the store check leaves the main thread", receiver().wentAsync());
		assertEquals("GoRebate", shadowOf(alert).getContentTitle());
		assertEquals(app.getString(R.string.alert_deal_nearby), shadowOf(alert).getContentText());

		// far from every store
		assertNull(moveTo(40.0, -100.0));
	}

	@Test
	public void openingTheAlertShowsNearMeOnItsListAndClearsIt() throws Exception {
		openDashboard(true, "76");
		moveTo(41.8781, -87.6298).contentIntent.send();

		Dashboard dashboard = Host.startNextActivity();
		assertEquals(Dashboard.class, dashboard.getClass());
		Intent nearMe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NearMeTabs.class.getName(), nearMe.getComponent().getClassName());
		// Tab 1 of Near Me.
		assertEquals(1, nearMe.getIntExtra("initial_tab", 0));
		// Opening the alert leaves no notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aStoreWithoutRebatesDoesNotAlert() throws Exception {
		openDashboard(true, "76");
		// at QuickMart Pharmacy Oak Lawn (1004), which has no rebates
		assertNull(moveTo(32.812, -96.818));
	}

	@Test
	public void theAlertRadiusSetsHowFarToLookAndTwiceItHowFarToMove() throws Exception {
		openDashboard(true, "76");
		// BigBox River North (1008) is 0.3 miles away: beyond the 0.05 miles looked at for 76 m
		assertNull(moveTo(41.8877, -87.634));

		// Reopening the Dashboard with a new radius registers again with it.
		openDashboard(true, "804");
		// Garden Depot Lincoln Park (1009) is 0.41 miles away, within the 0.5 miles for 804 m
		assertTrue(moveTo(41.9154, -87.6513) != null);
		// 1.1 km on, with 1009 still 0.28 miles away: less than twice 804 m moved
		assertNull(moveTo(41.9254, -87.6513));
	}
}
