package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Near Me (issue 7): from the Dashboard's Near Me button, with the stores the stand-in finds around a fix. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NearMeTest.RealTabActivity.class, NearMeTest.RealTabHost.class, NearMeTest.RealTabSpec.class,
		NearMeTest.RealParent.class })
public class NearMeTest {
	// Robolectric's legacy tab shadows start no tab activity; these empty ones let the real classes run.
	@Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivityGroup {}
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
	// ShadowActivity answers getParent() from its own field; a tab's activity needs the parent it was started in.
	@Implements(Activity.class) public static class RealParent extends ShadowActivity {
		@RealObject private Activity mReal;
		@Implementation protected Activity getParent() { return ReflectionHelpers.getField(mReal, "mParent"); }
	}

	private static final double DALLAS_LAT = 32.7767, DALLAS_LNG = -96.797;
	private LocationManager mLocationManager;

	@Before
	public void setUp() {
		Host.setUp();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// Host.allowTabActivities skips this when mPM is already a proxy, and Robolectric's own is one.
		Object pm = RuntimeEnvironment.getApplication().getBaseContext().getPackageManager();
		Object real = ReflectionHelpers.getField(pm, "mPM");
		Class<?> ipm = real.getClass().getInterfaces()[0];
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] { ipm }, (p, m, a) -> {
			if (m.getName().equals("getSdkSandboxPackageName")) return null;
			try { return m.invoke(real, a); } catch (InvocationTargetException e) { throw e.getCause(); }
		}));
		mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void listsStoresByDistanceAndByStoreFiltersAndOpensAStore() {
		NearMeTabs tabs = openNearMe(true);
		fix(DALLAS_LAT, DALLAS_LNG);

		ListActivity byDistance = tab(tabs, 2);
		assertEquals(List.of("BigBox Electronics Downtown|188 feet|4", "AutoPro Parts Deep Ellum|0.96 miles|2",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byDistance));

		ListActivity byStore = tab(tabs, 1);
		assertEquals(List.of("AutoPro Parts Deep Ellum|0.96 miles|2", "BigBox Electronics Downtown|188 feet|4",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byStore));

		byStore.getListView().setFilterText("mart");
		for (int i = 0; i < 100 && byStore.getListAdapter().getCount() != 1; i++)
			idle(20);
		assertEquals(List.of("QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byStore));

		byStore.getListView().performItemClick(null, 0, byStore.getListAdapter().getItemId(0));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StoreDetails.class.getName(), started.getComponent().getClassName());
		assertEquals("1004", started.getStringExtra("store"));
	}

	/** Near Me from the Dashboard's button, with the location providers on or off. */
	private NearMeTabs openNearMe(boolean providersOn) {
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		Host.runStartedServices();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		dashboard.launchNearMe(null);
		NearMeTabs tabs = Host.startNextActivity();
		System.out.println("DBG tabs " + tabs + " t=" + System.currentTimeMillis() + " count=" + tabs.getTabHost().getTabWidget().getTabCount() + " cur=" + tabs.getTabHost().getCurrentTab()
			+ " acts=" + org.robolectric.util.ReflectionHelpers.getField(tabs.getLocalActivityManager(), "mActivities") + " st=" + org.robolectric.util.ReflectionHelpers.getField(tabs.getLocalActivityManager(), "mCurState")
			+ " view=" + tabs.getTabHost().getCurrentView());
		System.out.println("DBG ran " + Host.runStartedServices() + " t=" + System.currentTimeMillis());
		return tabs;
	}

	/** A location fix from the device, then the searches it starts. */
	private List<Intent> fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(mLocationManager).simulateLocation(location);
		System.out.println("DBG fix t=" + System.currentTimeMillis());
		List<Intent> ran = Host.runStartedServices();
		System.out.println("DBG ran " + ran + " t=" + System.currentTimeMillis());
		return ran;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T tab(NearMeTabs tabs, int index) {
		tabs.getTabHost().setCurrentTab(index);
		Host.idleMain();
		System.out.println("DBG tab " + index + " " + tabs.getLocalActivityManager().getCurrentActivity() + " t=" + System.currentTimeMillis());
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Each row as the list shows it: name|distance unit|rebate count. */
	private static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list.getListView());
			rows.add(text(row, R.id.name) + "|" + text(row, R.id.distance) + " " + text(row, R.id.distance_unit) + "|"
					+ text(row, R.id.rebate_count));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		Host.idleMain();
	}
}
