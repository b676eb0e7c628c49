/*
 * Exercises the Near Me tabs (map, by store, by distance, by category) under Robolectric, with the
 * stores the server returns around a location. Each test sets the location providers and opens
 * Near Me from a new Dashboard, then fix sends a GPS location to each LocationManager the open
 * tabs hold and runs the store searches it starts. Results are read through helpers: rows renders
 * each list row as name|distance unit|count, layers gives each marker layer's sorted store ids,
 * and storeSearch picks the last store search among the services run. Host.setUp and Host.tearDown
 * bracket every test.
 */
package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Near Me, from the Dashboard's Near Me button, with the stores the stand-in finds around a fix. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {
	/**
	 * The default fix; the distances in the expected rows are measured from this point.
	 */
	private static final double DALLAS_LAT = 32.7767, DALLAS_LNG = -96.797;
	/**
	 * The application's manager; openNearMe switches providers on it, and fix sends it the
	 * location along with the tabs' own managers.
	 */
	private LocationManager mLocationManager;

	@Before
	public void setUp() {
		Host.setUp();
		// Fetched after Host.setUp so it belongs to this test's application.
		mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void listsStoresByDistanceAndByStoreFiltersAndOpensAStore() {
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);

		// Tab 2 sorts by distance, nearest first: 188 feet, then 0.96, 1.7 and 2.73 miles.
		ListActivity byDistance = tab(tabs, 2);
		assertEquals(List.of("BigBox Electronics Downtown|188 feet|4", "AutoPro Parts Deep Ellum|0.96 miles|2",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byDistance));

		// Tab 1 holds the same four stores sorted by name.
		ListActivity byStore = tab(tabs, 1);
		assertEquals(List.of("AutoPro Parts Deep Ellum|0.96 miles|2", "BigBox Electronics Downtown|188 feet|4",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byStore));

		byStore.getListView().setFilterText("mart");
		// Filtering completes asynchronously, so this polls up to 100 times at 20 ms until one row
		// is left.
		for (int i = 0; i < 100 && byStore.getListAdapter().getCount() != 1; i++)
			idle(20);
		assertEquals(List.of("QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(byStore));

		byStore.getListView().performItemClick(null, 0, byStore.getListAdapter().getItemId(0));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StoreDetails.class.getName(), started.getComponent().getClassName());
		// The single row left is QuickMart, and its click starts StoreDetails with that store's
		// id.
		assertEquals("1004", started.getStringExtra("store"));
	}

	@Test
	public void radiusMenuWidensTheSearch() {
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		ListActivity byDistance = tab(tabs, 2);
		assertEquals(4, byDistance.getListAdapter().getCount());

		// The radius dialog's item 3 gives a search radius of 20.
		shadowOf(byDistance).clickMenuItem(R.id.change_radius);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(20, storeSearch(Host.runStartedServices()).getIntExtra("radius", 0));
		// The wider radius adds two farther stores at 9.19 and 17.74 miles after the four nearer
		// ones.
		assertEquals(List.of("BigBox Electronics Downtown|188 feet|4", "AutoPro Parts Deep Ellum|0.96 miles|2",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0", "AutoPro Parts Irving|9.19 miles|1",
				"BigBox Electronics Plano|17.74 miles|2"), rows(byDistance));
	}

	@Test
	public void mapShowsMarkersAndBalloonsAndSearchesAgain() {
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		NearMeMap map = tab(tabs, 0);
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// Three marker layers, one id list per layer, bottom to top.
		assertEquals(List.of("[1004]", "[1002]", "[1001, 1003]"), layers(mapView));

		// The top layer holds stores 1001 and 1003.
		StoresItemizedOverlay vip = storeLayers(mapView).get(2);
		// A tap on a marker's point returns true and opens that store's balloon.
		assertTrue(mapView.dispatchTap(point(vip, "1001")));
		View balloon = mapView.findViewById(R.id.balloon_main_layout);
		assertEquals(List.of("BigBox Electronics Downtown", "4 Products Available"), Host.visibleTexts(balloon));
		// Tapping the balloon starts StoreDetails for the store it shows.
		tap(balloon);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StoreDetails.class.getName(), started.getComponent().getClassName());
		assertEquals("1001", started.getStringExtra("store"));

		// A point away from every marker still counts as handled and closes the open balloon.
		assertTrue(mapView.dispatchTap(new GeoPoint(33500000, -97500000)));
		assertFalse(vip.isBalloonVisible());

		shadowOf(map).clickMenuItem(R.id.my_location);
		// My Location searches again from the last fix, passing the latitude as a string.
		assertEquals(String.valueOf(DALLAS_LAT), storeSearch(Host.runStartedServices()).getStringExtra("lat"));

		mapView.getController().setCenter(new GeoPoint(41878100, -87629800));
		shadowOf(map).clickMenuItem(R.id.refresh);
		// Refresh searches around the map's centre: 41878100 microdegrees becomes "41.8781".
		assertEquals("41.8781", storeSearch(Host.runStartedServices()).getStringExtra("lat"));
		assertEquals(List.of("[1007]", "[1009]", "[1008]"), layers(mapView));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBalloonShowsTheLogoOfTheLastStoreTapped() {
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		MapView mapView = (MapView) ((NearMeMap) tab(tabs, 0)).findViewById(R.id.map);
		StoresItemizedOverlay vip = storeLayers(mapView).get(2);
		// BigBox's map logo is still loading when HomeWorks is tapped, and arrives last
		List<Runnable> downloads = new ArrayList<Runnable>();
		// AsyncTasks queue into downloads instead of running, so the test decides the order in
		// which logos arrive.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		mapView.dispatchTap(point(vip, "1001"));
		mapView.dispatchTap(point(vip, "1003"));
		// Index 0 is the 1001 logo and index 1 the 1003 logo, by tap order; the later tap's
		// download finishes first, and each idle delivers that result on the main thread.
		downloads.get(1).run();
		Host.idleMain();
		downloads.get(0).run();
		Host.idleMain();
		Bitmap shown = ((BitmapDrawable) ((ImageView) mapView.findViewById(R.id.balloon_image)).getDrawable()).getBitmap();
		// The pixel at (12, 12) matches the HomeWorks file, so BigBox's late logo did not replace
		// the one of the store tapped last.
		assertEquals(BitmapFactory.decodeFile("stubs/server/images/map_homeworks.png").getPixel(12, 12), shown.getPixel(12, 12));
	}

	@Test
	public void byCategoryListsTheCategoriesOfTheStoresFoundAndOpensRebates() {
		// Set before opening, so the first search uses a 1-mile radius and only the categories of
		// those stores appear.
		prefs().edit().putString("near_me_radius", "1").commit();
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		ExpandableListActivity categories = tab(tabs, 3);
		ExpandableListView list = categories.getExpandableListView();
		ExpandableListAdapter adapter = categories.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			groups.add(text(adapter.getGroupView(i, false, null, list), R.id.category_name));
		assertEquals(List.of("Automotive", "Electronics", "Home & Garden"), groups);

		// With all groups collapsed, flat position 1 is group 1; clicking it expands it.
		list.performItemClick(null, 1, adapter.getGroupId(1));
		assertTrue(list.isGroupExpanded(1));
		assertEquals("Televisions", text(adapter.getChildView(1, 2, false, null, list), R.id.category_name));
		// Once group 1 is expanded, flat positions are group 0 at 0, group 1 at 1 and its children
		// from 2, so child 2 sits at 2 + 2 = 4.
		list.performItemClick(null, 2 + 2, adapter.getChildId(1, 2));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductList.class.getName(), started.getComponent().getClassName());
		// The child's click opens ProductList for that category's id.
		assertEquals("101", started.getStringExtra("category"));
	}

	@Test
	public void withNoLocationProviderSaysSoOnce() {
		// With every provider off, opening Near Me shows the no-location alert.
		NearMeTabs tabs = openNearMe(false);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.alert_no_location_services_title), shadowOf(alert).getTitle().toString());
		alert.dismiss();
		instrumentation(tabs).callActivityOnPause(tabs);
		instrumentation(tabs).callActivityOnResume(tabs);
		Host.idleMain();
		// Pausing and resuming after the first alert shows no second one, so the count stays at 1.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void myLocationBalloonShowsItsPointAndHidesStoreBalloons() {
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		NearMeMap map = tab(tabs, 0);
		MapView mapView = (MapView) map.findViewById(R.id.map);
		StoresItemizedOverlay vip = storeLayers(mapView).get(2);
		// Opens a store balloon first, so the test can check that the user's own balloon hides it.
		mapView.dispatchTap(point(vip, "1003"));
		assertTrue(vip.isBalloonVisible());

		// The map itself holds the user's position, at the newest fix (here, clear of the stores).
		fix(tabs, 32.793, -96.79);
		BRMyLocationOverlay me = null;
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof BRMyLocationOverlay)
				me = (BRMyLocationOverlay) overlay;
		GeoPoint here = me.getItem(0).getPoint();
		// The fix in microdegrees: 32.793 becomes 32793000 and -96.79 becomes -96790000.
		assertEquals(List.of(32793000, -96790000), List.of(here.getLatitudeE6(), here.getLongitudeE6()));
		assertTrue(mapView.dispatchTap(here));
		assertEquals(List.of(map.getString(R.string.my_location)), Host.visibleTexts(mapView.findViewById(R.id.balloon_layout)));
		assertTrue(me.isBalloonVisible());
		// Showing the user's balloon closed the store balloon.
		assertFalse(vip.isBalloonVisible());

		// Tapping the balloon itself closes it.
		tap(mapView.findViewById(R.id.balloon_layout));
		assertFalse(me.isBalloonVisible());
		// Tapping the empty map hides it too.
		assertTrue(mapView.dispatchTap(here));
		assertTrue(mapView.dispatchTap(new GeoPoint(33500000, -97500000)));
		assertFalse(me.isBalloonVisible());
	}

	@Test
	public void radiusPreferenceAndItsTemporaryOverride() {
		prefs().edit().putString("near_me_radius", "10").commit();
		NearMeTabs tabs = openNearMe(true);
		// The first search after a fix uses the stored 10-mile preference.
		assertEquals(10, storeSearch(fix(tabs, DALLAS_LAT, DALLAS_LNG)).getIntExtra("radius", 0));

		NearMeMap map = tab(tabs, 0);
		shadowOf(map).clickMenuItem(R.id.change_radius);
		// Item 0 of the radius dialog overrides the radius with 1 for this visit only.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, storeSearch(Host.runStartedServices()).getIntExtra("radius", 0));
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The map zooms to level 15 for the 1-mile radius.
		assertEquals(15, mapView.getZoomLevel());
		// Only stores 1002 and 1001 lie within a mile, one per layer.
		assertEquals(List.of("[1002]", "[1001]"), layers(mapView));
		// The by-distance tab shows the same two stores.
		assertEquals(List.of("BigBox Electronics Downtown|188 feet|4", "AutoPro Parts Deep Ellum|0.96 miles|2"), rows(tab(tabs, 2)));

		// Leaving Near Me drops the override: the next visit searches with the preference again.
		instrumentation(tabs).callActivityOnDestroy(tabs);
		tabs = openNearMe(true);
		// Back to the stored 10 after the earlier tabs were destroyed.
		assertEquals(10, storeSearch(fix(tabs, DALLAS_LAT, DALLAS_LNG)).getIntExtra("radius", 0));
	}

	@Test
	public void aStoreAtExactlyOneMileIsListedAsOneMileAndMapped() {
		NearMeTabs tabs = openNearMe(true);
		// A fix chosen so that AutoPro Parts Deep Ellum is exactly one mile away.
		fix(tabs, 32.7985, -96.783);
		// Exactly one mile is shown singular, "1 mile", and is still listed.
		assertEquals("AutoPro Parts Deep Ellum|1 mile|2", rows(tab(tabs, 2)).get(0));
		// At one mile the store is still mapped, in the second layer, as it is from the default
		// fix.
		assertEquals("[1002]", layers((MapView) tab(tabs, 0).findViewById(R.id.map)).get(1));
	}

	@Test
	public void byStoreShowsEachRetailersNearestStore() {
		// A 20-mile radius also finds the Irving and Plano stores, yet by store still lists four
		// rows: each retailer's nearest store only.
		prefs().edit().putString("near_me_radius", "20").commit();
		NearMeTabs tabs = openNearMe(true);
		fix(tabs, DALLAS_LAT, DALLAS_LNG);
		assertEquals(List.of("AutoPro Parts Deep Ellum|0.96 miles|2", "BigBox Electronics Downtown|188 feet|4",
				"HomeWorks Uptown|1.7 miles|3", "QuickMart Pharmacy Oak Lawn|2.73 miles|0"), rows(tab(tabs, 1)));
	}

	/** Near Me from the Dashboard's button, with the location providers on or off. */
	private NearMeTabs openNearMe(boolean providersOn) {
		// All three providers are switched together, so the app sees either some provider or none
		// at all.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, providersOn);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// Runs what the Dashboard started on setup and drops its recorded starts, so the next
		// recorded activity start is Near Me's.
		Host.runStartedServices();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		dashboard.launchNearMe(null);
		NearMeTabs tabs = Host.startNextActivity();
		// Runs the services Near Me starts on opening.
		Host.runStartedServices();
		return tabs;
	}

	/** A location fix from the device, then the searches it starts. */
	private List<Intent> fix(NearMeTabs tabs, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		// Built as a GPS provider would report it, with an accuracy and the current time.
		location.setTime(System.currentTimeMillis());
		// A device's LocationManagers share one system service; here each context has its own, so each gets the fix.
		Set<LocationManager> managers = new LinkedHashSet<LocationManager>(List.of(mLocationManager));
		// Only tabs already started have an activity to reach; the rest are skipped.
		for (String tag : new String[] { "map", "list", "distance", "category" })
			if (tabs.getLocalActivityManager().getActivity(tag) != null)
				managers.add((LocationManager) tabs.getLocalActivityManager().getActivity(tag).getSystemService(Context.LOCATION_SERVICE));
		for (LocationManager manager : managers)
			shadowOf(manager).simulateLocation(location);
		// The services the fix started, for storeSearch to pick from.
		return Host.runStartedServices();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T tab(NearMeTabs tabs, int index) {
		// Switching to a tab starts its activity on first use; idling lets its setup finish.
		tabs.getTabHost().setCurrentTab(index);
		Host.idleMain();
		return (T) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** The store search among the services that ran. */
	private static Intent storeSearch(List<Intent> ran) {
		Intent found = null;
		for (Intent intent : ran)
			if ("store".equals(intent.getStringExtra("type")))
				found = intent;
		assertNotNull(found);
		return found;
	}

	private static List<StoresItemizedOverlay> storeLayers(MapView mapView) {
		List<StoresItemizedOverlay> layers = new ArrayList<StoresItemizedOverlay>();
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof StoresItemizedOverlay)
				layers.add((StoresItemizedOverlay) overlay);
		return layers;
	}

	/** The store ids of each marker layer, bottom to top. */
	private static List<String> layers(MapView mapView) {
		List<String> layers = new ArrayList<String>();
		for (StoresItemizedOverlay layer : storeLayers(mapView)) {
			List<String> ids = new ArrayList<String>();
			// Each marker's snippet holds its store id; sorting makes a layer's list independent
			// of marker order.
			for (int i = 0; i < layer.size(); i++)
				ids.add(layer.getItem(i).getSnippet());
			Collections.sort(ids);
			layers.add(ids.toString());
		}
		return layers;
	}

	private static GeoPoint point(StoresItemizedOverlay layer, String storeId) {
		for (int i = 0; i < layer.size(); i++)
			if (layer.getItem(i).getSnippet().equals(storeId))
				return layer.getItem(i).getPoint();
		// Names the missing store id when the layer has no such marker.
		throw new AssertionError(storeId);
	}

	private static void tap(View view) {
		// A down and an up at (1, 1), inside the view, make a tap that its click handling accepts.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The platform's lifecycle calls, for leaving and coming back. */
	private static Instrumentation instrumentation(Activity activity) {
		// Activity's own mInstrumentation, so pause, resume and destroy go through the platform's
		// lifecycle calls.
		return ReflectionHelpers.getField(activity, "mInstrumentation");
	}

	private static SharedPreferences prefs() {
		// The default shared preferences, where the tests store near_me_radius before opening Near
		// Me.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Each row as the list shows it: name|distance unit|rebate count. */
	private static List<String> rows(ListActivity list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView builds each row fresh, so rows are read without laying out the
			// list.
			View row = adapter.getView(i, null, list.getListView());
			// Distance and unit join with a space, as in "188 feet".
			rows.add(text(row, R.id.name) + "|" + text(row, R.id.distance) + " " + text(row, R.id.distance_unit) + "|"
					+ text(row, R.id.rebate_count));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		// The id must name a TextView in the given view.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// The sleep lets background filtering progress; the idle then delivers its results to the
		// main thread.
		Host.idleMain();
	}
}
