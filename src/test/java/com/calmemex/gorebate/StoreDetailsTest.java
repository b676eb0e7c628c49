/*
 * Tests the store screens under Robolectric against the test rebate server. Most tests first fill
 * the Stores table with a Near Me search around Dallas through CalmemexAPIService, then open
 * StoreDetails, FavoriteStores, NearMeMap or FindRetailersTabs and check visible texts, list rows,
 * started intents and provider rows. The helpers share the application field set in setUp. Work
 * the app does off the main thread is pumped by waitFor, which repeatedly runs started services,
 * sleeps and idles the main looper until a condition holds or its rounds run out. List rows are
 * read by populating the ListView's shadow and joining the texts of one child view.
 */
package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.provider.CalmemexAPIService;
import com.calmemex.provider.GoRebate;
import com.calmemex.utilities.Launchalot;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Store details, favourite stores and the stores of one rebate, with stores and rebates
 * from the rebate server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailsTest {

	/**
	 * The Robolectric application, read in setUp after Host.setUp; every helper starts activities
	 * and services and queries the provider through it.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** A Near Me search, as the Near Me screens ask the service for it. */
	private void search(String lat, String lng) {
		// Sends the extras the Near Me screens send: lat and lng as strings and the radius as the
		// int 5, so the service parses the same types it gets in the app.
		Host.runService(new Intent(app, CalmemexAPIService.class)
				.putExtra("type", "store").putExtra("lat", lat).putExtra("lng", lng).putExtra("radius", 5));
	}

	/** Opens a store as the Near Me list does (a store id string), and lets its rebate request run. */
	private StoreDetails openStore(String id) {
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity; the store id goes in as a string, as the Near Me list
		// sends it.
		app.startActivity(new Intent(app, StoreDetails.class).putExtra("store", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		StoreDetails details = Host.startNextActivity();
		// Runs the rebate request the new screen started, so the caller reads the store's rebate
		// list only after that request has been handled.
		Host.runStartedServices();
		return details;
	}

	/** Waits (bounded) for work the app does on its own threads: services, downloads, queries. */
	private static boolean waitFor(BooleanSupplier done) {
		// At most 100 rounds of about 50 ms, so a condition that never holds fails the caller's
		// assertion after roughly five seconds instead of hanging. Each round runs newly started
		// services, sleeps so background threads can progress, then idles the main looper so
		// results they posted reach the views.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Host.runStartedServices();
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
			Host.idleMain();
		}
		// Checked once more after the loop, so the result reports the final state whether the loop
		// stopped on success or ran out of rounds.
		return done.getAsBoolean();
	}

	private static List<String> texts(Activity activity) {
		return Host.visibleTexts(activity.getWindow().getDecorView());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void clickRow(ListView list, int position) {
		// Idling first applies pending adapter changes; populateItems then creates the row views
		// so getChildAt has a view to click. Positions count a header view as the list itself
		// does, so in StoreDetails position 0 is the banner.
		Host.idleMain();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static String rowText(ListView list, int position) {
		// populateItems creates the row views so getChildAt(position) returns one; the result is
		// the row's texts as a list string, such as "[name, 8.5, miles]".
		shadowOf(list).populateItems();
		return Host.visibleTexts(list.getChildAt(position)).toString();
	}

	private int favorited(String id) {
		Cursor c = app.getContentResolver().query(GoRebate.Stores.CONTENT_URI, new String[] {"favorited"}, "_id=?", new String[] {id}, null);
		// -1 means no store row with that id exists, which lets tests tell a deleted store from
		// one whose flag is merely 0.
		int value = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return value;
	}

	private void setFavorited(String id) {
		ContentValues values = new ContentValues();
		// Marks the store a favourite directly in the provider, without any screen, so a test can
		// prepare favourites before opening a list.
		values.put("favorited", 1);
		app.getContentResolver().update(GoRebate.Stores.CONTENT_URI, values, "_id=?", new String[] {id});
	}

	private void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are enabled so code asking for either GPS or network sees it enabled; the
		// simulated fix is stamped with the current time.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
	}

	private List<Intent> startedServices() {
		// Drains the queue of started service intents. Calling it once before an action discards
		// older entries, so the next call returns only what that action started.
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			started.add(intent);
		return started;
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void storeDetailsShowTheStoreItsRebatesAndItsCategories() {
		search("32.7767", "-96.797");
		StoreDetails details = openStore("1001");
		List<String> texts = texts(details);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("BigBox Electronics Downtown", "1601 Main St",
				"Dallas,", "TX", "75201", "214-555-0101", "4 Products", "188", "feet")));
		final ImageView logo = (ImageView) details.findViewById(R.id.sd_logo);
		// The logo is set off the main thread, so the test polls until the ImageView has a
		// drawable.
		assertTrue(waitFor(() -> logo.getDrawable() != null));

		// The list (after the banner header) holds the store's rebates by product.
		ListView list = details.getListView();
		// One banner header plus four rebate rows, matching the "4 Products" text.
		assertEquals(1 + 4, list.getCount());
		assertTrue(rowText(list, 2), rowText(list, 2).contains("SmartView 55in LED TV & SmartView 65in LED TV"));

		// A rebate opens the rebate details with the rebate and the store.
		clickRow(list, 2);
		// The click only starts the next activity; its intent carries the rebate id as a string,
		// the store id as a long and the retailer name.
		Intent rebate = shadowOf(app).getNextStartedActivity();
		assertEquals(RebateDetails.class.getName(), rebate.getComponent().getClassName());
		assertEquals("5001", rebate.getStringExtra("rebate"));
		assertEquals(1001L, rebate.getLongExtra("store_id", 0));
		assertEquals("BigBox Electronics Downtown", rebate.getStringExtra("retailer_name"));

		// A row shown for a rebate with a logo (type 1, first) and reused for one without (last)
		// keeps the listing icon when the first logo arrives (in another row, shown after it).
		ListAdapter rebates = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// getView is called directly on the wrapped adapter to force reuse: reused is built for
		// position 0 and then passed as convertView for the last position, while witness is a
		// separate position-0 row whose type icon turns visible when its logo arrives. Once that
		// happens, the reused row must still show the listing icon.
		View reused = rebates.getView(0, null, list);
		ImageView witness = (ImageView) rebates.getView(0, null, list).findViewById(R.id.list_item_type);
		ImageView icon = (ImageView) rebates.getView(rebates.getCount() - 1, reused, list).findViewById(R.id.list_item_type);
		assertTrue(waitFor(() -> witness.getVisibility() == View.VISIBLE));
		assertEquals(app.getDrawable(R.drawable.ic_calmemex_listing).getConstantState(), icon.getDrawable().getConstantState());

		// The group menu regroups by category; a category opens its rebates.
		shadowOf(details).clickMenuItem(R.id.change_group);
		// Item 1 of the group dialog groups by category; the list is rebuilt asynchronously, so
		// row 2 is polled until it names a category.
		AlertDialog group = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(group).clickOnItem(1);
		assertTrue(waitFor(() -> rowText(list, 2).contains("Cameras")));
		assertEquals(1 + 4, list.getCount());
		clickRow(list, 2);
		// A category row opens another StoreDetails for that category; its list is the header plus
		// one rebate, so the count is 2.
		StoreDetails category = Host.startNextActivity();
		assertTrue(waitFor(() -> category.getListView().getCount() == 2));
		assertTrue(rowText(category.getListView(), 1).contains("SnapShot X100 Camera"));
	}

	@Test
	public void theFavouriteCheckboxMarksAndUnmarksTheStore() {
		search("32.7767", "-96.797");
		StoreDetails details = openStore("1003");
		CheckBox star = (CheckBox) details.findViewById(R.id.sd_favorited);
		// Store 1003 comes from the search unfavourited.
		assertFalse(star.isChecked());
		// Tapping the name reveals a text that does not claim the store is saved.
		assertTrue(details.findViewById(R.id.store_details_header).performClick());
		assertEquals(View.VISIBLE, details.findViewById(R.id.rd_detail).getVisibility());
		assertFalse(text(details, R.id.rd_detail).equals(app.getString(R.string.sd_toast_first_time_reminder)));
		// The first check writes favorited=1 and shows the reminder toast; the next click writes
		// 0.
		star.performClick();
		assertEquals(1, favorited("1003"));
		assertEquals(app.getString(R.string.sd_toast_first_time_reminder), ShadowToast.getTextOfLatestToast());
		star.performClick();
		assertEquals(0, favorited("1003"));
		// The reminder comes only with the first favourite.
		ShadowToast.reset();
		star.performClick();
		assertEquals(1, favorited("1003"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void theStoreButtonsAndShareOpenMapDirectionsCallStreetViewAndLaunchalot() {
		search("32.7767", "-96.797");
		StoreDetails details = openStore("1001");

		// The Map button starts NearMeMap in mode 2; its overlays must then hold this store alone.
		press(details, app.getText(R.string.map));
		NearMeMap map = Host.startNextActivity();
		assertEquals(2, map.getIntent().getIntExtra("mode", 0));
		assertTrue(waitFor(() -> storesOnMap(map).equals("[BigBox Electronics Downtown]")));

		// Directions asks for confirmation first; the positive button starts a maps URL with the
		// store's coordinates as daddr once the main looper has run the click.
		press(details, app.getText(R.string.sd_alert_directions_title));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleMain();
		Intent directions = shadowOf(app).getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?daddr=32.777,-96.7975", directions.getDataString());

		press(details, app.getText(R.string.call));
		// ACTION_DIAL opens the dialer with the number filled in, without placing a call.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:214-555-0101", call.getDataString());

		press(details, "Street View");
		assertEquals("google.streetview:cbll=32.777,-96.7975", shadowOf(app).getNextStartedActivity().getDataString());

		shadowOf(details).clickMenuItem(R.id.menu_share);
		// Share starts Launchalot with the share text followed by the store name.
		Launchalot share = Host.startNextActivity();
		assertEquals(app.getString(R.string.share_store_text1) + " BigBox Electronics Downtown",
				share.getIntent().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Clicks the button that shows the word. */
	private static void press(Activity activity, CharSequence word) {
		// findViewsWithText can match plain TextViews too; the first match that is a Button is
		// clicked, and performClick must report the click as handled.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button) {
				assertTrue(view.performClick());
				return;
			}
		throw new AssertionError("no button shows " + word);
	}

	private static String storesOnMap(NearMeMap map) {
		// Titles of every item in each StoresItemizedOverlay, in overlay and item order; other
		// overlays are skipped. The list's string form, e.g. "[BigBox Electronics Downtown]", is
		// what tests compare.
		List<String> titles = new ArrayList<String>();
		for (Overlay overlay : ((com.google.android.maps.MapView) map.findViewById(R.id.map)).getOverlays())
			if (overlay instanceof StoresItemizedOverlay)
				for (int i = 0; i < ((StoresItemizedOverlay) overlay).size(); i++)
					titles.add(((StoresItemizedOverlay) overlay).getItem(i).getTitle());
		return titles.toString();
	}

	@Test
	public void favoritesListOpensDeletesAndRefreshesTheFavouriteStores() {
		search("32.7767", "-96.797");
		setFavorited("1001");
		setFavorited("1003");
		// Building the dashboard can start services; startedServices discards whatever is queued
		// so far.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		startedServices();
		// Called directly with a null view, as a click handler would be.
		dashboard.launchFavorites(null);
		FavoriteStores favorites = Host.startNextActivity();
		ListView list = favorites.getListView();
		// Both favourites are listed, 1001 before 1003.
		assertEquals(2, list.getCount());
		assertTrue(rowText(list, 0).contains("BigBox Electronics Downtown"));
		assertTrue(rowText(list, 1).contains("HomeWorks Uptown"));

		// A row click starts StoreDetails with the store id as a string.
		clickRow(list, 1);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(StoreDetails.class.getName(), open.getComponent().getClassName());
		assertEquals("1003", open.getStringExtra("store"));

		// Refresh searches around the user's last known location: from Chicago, the Dallas
		// favourites stay, their distances updated.
		setLocation(41.8781, -87.6298);
		shadowOf(favorites).clickMenuItem(FavoriteStores.MENU_ITEM_REFRESH);
		Host.runStartedServices();
		assertTrue(waitFor(() -> rowText(list, 0).contains("miles")));
		assertEquals(2, list.getCount());
		// The pattern accepts 800 to 899 miles with an optional fraction, the range the assertion
		// expects for Dallas stores measured from Chicago.
		assertTrue(rowText(list, 0), rowText(list, 0).matches(".*BigBox Electronics Downtown.*, 8\\d\\d(\\.\\d+)?, miles.*"));

		// Delete (the row's context menu) unfavourites the store.
		final View row = list.getChildAt(0);
		// The menu item carries menu info for row 0 with id 1001, as a long-press on that row
		// would supply it.
		favorites.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 1001);
			}
		});
		assertEquals(0, favorited("1001"));
		// The list reloads asynchronously, so its shrink to one row is polled.
		assertTrue(waitFor(() -> list.getCount() == 1));
	}

	@Test
	public void findRetailersListsAndMapsTheStoresOfARebateAndAsksAgain() {
		// Started as the rebate details screen starts it: mode 10 and the rebate id as an int.
		app.startActivity(new Intent(app, FindRetailersTabs.class).putExtra("mode", 10).putExtra("rebate", 5001)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		FindRetailersTabs tabs = Host.startNextActivity();
		// The tab host opens on the list tab here, so the current local activity is the
		// NearMeList.
		NearMeList list = (NearMeList) tabs.getLocalActivityManager().getCurrentActivity();
		setLocation(32.7767, -96.797);
		assertTrue(waitFor(() -> list.getListView().getCount() == 1));
		assertTrue(rowText(list.getListView(), 0).contains("BigBox Electronics Downtown"));
		// A radius chosen on the list, before the map is first shown, holds on the map too.
		shadowOf(list).clickMenuItem(R.id.change_radius);
		// Item 3 of the radius dialog widens the search so a second store appears.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertTrue(waitFor(() -> list.getListView().getCount() == 2));

		// Tab 0 is the map, shown for the first time here; both stores on it prove the radius
		// chosen on the list carried over.
		tabs.getTabHost().setCurrentTab(0);
		NearMeMap map = (NearMeMap) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(waitFor(() -> storesOnMap(map).equals("[BigBox Electronics Downtown, BigBox Electronics Plano]")));

		// Refresh and a radius change on the map ask the service again for the rebate's stores.
		startedServices();
		shadowOf(map).clickMenuItem(R.id.refresh);
		// Refresh repeats the request with radius 20, the value item 3 chose earlier; item 1 then
		// gives radius 5.
		assertTrue(asksForRebateStores(startedServices(), 20));
		shadowOf(map).clickMenuItem(R.id.change_radius);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(asksForRebateStores(startedServices(), 5));
	}

	private static boolean asksForRebateStores(List<Intent> started, int radius) {
		// True when any started intent is a store request for rebate 5001 with a latitude and the
		// given int radius; missing extras read as 0 or null and fail the match.
		for (Intent intent : started)
			if ("store".equals(intent.getStringExtra("type")) && intent.getIntExtra("rebate", 0) == 5001
					&& intent.getStringExtra("lat") != null && intent.getIntExtra("radius", 0) == radius)
				return true;
		return false;
	}

	// Rules
	@Test
	public void favouritesSurviveNewNearMeSearches() {
		search("32.7767", "-96.797");
		setFavorited("1001");
		// A search that finds nothing clears the stores, all but the favourites.
		search("10.0", "10.0");
		// The search at 10,10 deleted 1002 (-1) but kept the favourite 1001.
		assertEquals(1, favorited("1001"));
		assertEquals(-1, favorited("1002"));
		// A search that finds the favourite again updates it and keeps it a favourite.
		search("32.7767", "-96.797");
		// The second Dallas search brings 1002 back with favorited 0 and leaves 1001 at 1.
		assertEquals(1, favorited("1001"));
		assertEquals(0, favorited("1002"));
	}

	@Test
	public void aStoreWithNoRebatesSaysSo() {
		search("32.7767", "-96.797");
		StoreDetails details = openStore("1004");
		// Store 1004 has no rebates: the empty view shows no_rebates once the request ends,
		// loading is hidden, and the list holds only the header.
		assertTrue(waitFor(() -> text(details, android.R.id.empty).equals(app.getString(R.string.no_rebates))));
		assertEquals(View.GONE, details.findViewById(R.id.loading).getVisibility());
		assertEquals("0 Products", text(details, R.id.sd_productCount));
		assertEquals(1, details.getListView().getCount());
	}
}
