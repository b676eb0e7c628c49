/*
 * Tests CalmemexAPIService job by job. Each test starts the service with the extras a screen
 * sends, has Host run it, then reads the provider back with the projection, selection and sort
 * order that screen uses and compares rows rendered as pipe-joined strings. Store searches around
 * Dallas, Chicago and a point with no results cover distances, units, favourites and replacement
 * of stale rows; other jobs fill categories, retailers, rebates, products, submissions and cards.
 * One test stops the rebate server to check the connection-error screen and that earlier rows
 * survive.
 */
package com.calmemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.calmemex.gorebate.ConnectionError;
import com.calmemex.gorebate.Host;
import com.calmemex.gorebate.R;
import com.calmemex.stub.RebateServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data jobs of CalmemexAPIService: each is started with the intent its real sender builds, run
 * as the platform would against the server stand-in, and read back as its screen queries the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

	/**
	 * Coordinates are strings because the screens send them as strings.
	 */
	private static final String DALLAS_LAT = "32.7767", DALLAS_LNG = "-96.797";
	private static final String CHICAGO_LAT = "41.8781", CHICAGO_LNG = "-87.6298";
	// NearMeMap's where for Near Me (radius 5): feet rows always, mile rows under the radius
	private static final String MAP_WHERE = "(CAST(distance AS FLOAT) < 5 AND dist_unit='miles') OR dist_unit='feet'";

	private Application app;

	@Before
	public void setUp() {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** The intent every sender builds: new Intent(context, CalmemexAPIService.class) with "type". */
	private Intent service(String type) {
		return new Intent(app, CalmemexAPIService.class).putExtra("type", type);
	}

	private void run(Intent intent) {
		// Under Robolectric startService only queues the intent; Host.runStartedServices then runs
		// it, so rows exist before the caller queries.
		app.startService(intent);
		Host.runStartedServices();
	}

	/** As NearMeMap.RequestNearbyStores / StoreMapObserver send it (radius is the int preference). */
	private void runStores(String lat, String lng) {
		run(service("store").putExtra("lat", lat).putExtra("lng", lng).putExtra("radius", 5));
	}

	private List<String> rows(Uri uri, String[] projection, String where, String sort) {
		List<String> rows = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(uri, projection, where, null, sort);
		// Each row becomes its columns joined by '|'; a null column is appended as "null", so
		// (5009, null) reads "5009|null". The selection takes no arguments, so values are written
		// into where.
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.append(i == 0 ? "" : "|").append(c.getString(i));
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private String startedActivity() {
		// Peeking leaves the intent queued, so a later Host.startNextActivity can still start it;
		// null means nothing was started.
		Intent next = shadowOf(app).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	@Test
	public void categoriesFillTheBrowseList() {
		run(service("category"));	// CategoryList.UpdateCategoriesFromCalmemex
		String[] projection = {"_id", "name"};
		// Top-level global categories have parent_id 0 or NULL; the second query lists the
		// children of Electronics (id 1). Both sort case-insensitively.
		assertEquals(Arrays.asList("3|Automotive", "1|Electronics", "4|Health & Beauty", "2|Home & Garden"),
				rows(GoRebate.Categories.CONTENT_URI, projection, "global=1 AND (parent_id=0 OR parent_id IS NULL)", "UPPER(name) ASC"));
		assertEquals(Arrays.asList("103|Cameras", "102|Computers", "101|Televisions"),
				rows(GoRebate.Categories.CONTENT_URI, projection, "global=1 AND parent_id=1", "UPPER(name) ASC"));
	}

	@Test
	public void retailersFillTheRetailerList() {
		run(service("g_retailers"));	// RetailerList.RequestRetailers
		// Sorted by retailer type, then name, so the type 1, 2 and 3 retailers form groups.
		assertEquals(Arrays.asList("1|BigBox Electronics|1001|1", "2|HomeWorks|1003|1", "3|AutoPro Parts|1002|2",
				"5|Garden Depot|1009|2", "4|QuickMart Pharmacy|1007|3"),
				rows(GoRebate.Retailers.CONTENT_URI, new String[] {"_id", "name", "def_store_id", "type"}, "global = 1", "type ASC, UPPER(name) ASC"));
	}

	@Test
	public void storesNearAPointWithDistancesAndNearMeCategories() {
		runStores(DALLAS_LAT, DALLAS_LNG);
		// MAP_WHERE keeps 1001, in feet, and the mile rows under 5; casting sort_dist orders
		// numerically, nearest first.
		List<String> stores = rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id", "dist_unit", "count", "city"}, MAP_WHERE, "CAST(sort_dist AS REAL) ASC");
		assertEquals(Arrays.asList("1001|feet|4|Dallas", "1002|miles|2|Dallas", "1003|miles|3|Dallas", "1004|miles|0|Dallas"), stores);
		List<String> distances = rows(GoRebate.Stores.CONTENT_URI, new String[] {"distance"}, null, null);
		// With no sort order, index 0 is taken as 1001 and index 3 as 1004.
		double feet = Double.parseDouble(distances.get(0)), miles = Double.parseDouble(distances.get(3));
		assertTrue(feet > 150 && feet < 250 && miles > 2.5 && miles < 3);	// 1001 ~190 ft, 1004 ~2.7 mi

		// the Near Me categories (CategoryList in Near Me mode) are those of the stores found
		String[] projection = {"_id", "name"};
		// global=0 marks the categories derived from the stores found, kept apart from the
		// global=1 browse list.
		assertEquals(Arrays.asList("3|Automotive", "1|Electronics", "4|Health & Beauty", "2|Home & Garden"),
				rows(GoRebate.Categories.CONTENT_URI, projection, "global=0 AND (parent_id=0 OR parent_id IS NULL)", "UPPER(name) ASC"));
		assertEquals(Arrays.asList("201|Appliances", "202|Lawn & Garden"),
				rows(GoRebate.Categories.CONTENT_URI, projection, "global=0 AND parent_id=2", "UPPER(name) ASC"));

		// the stores of one rebate (NearMeList.RequestRetailersForRebate / StoreMapObserver), read as the map reads them
		run(service("store").putExtra("rebate", 5009).putExtra("lat", DALLAS_LAT).putExtra("lng", DALLAS_LNG).putExtra("radius", 5));
		// MAP_WHERE is parenthesised before AND so its OR cannot bypass the x_rebate_id filter.
		assertEquals(Arrays.asList("1001", "1003"), rows(GoRebate.Stores.X_REBATE_CONTENT_URI, new String[] {"_id"},
				"(" + MAP_WHERE + ") AND x_rebate_id=5009", "_id"));
	}

	@Test
	public void rebatesOfACategoryAndOfAStore() {
		String[] projection = {"_id", "product_list", "type", "logo_url"};	// ProductList
		run(service("product").putExtra("category", "102"));	// ProductList.updateProductsFromCalmemex
		// Type sorts first, so the type-1 thermostat rebate precedes the type-2 laptop rebate.
		assertEquals(Arrays.asList("5009|HomeSense Smart Thermostat|1|http://m.service.example/rebatelocator/images/rebate_thermostat.png",
				"5002|UltraBook 13, UltraBook 15 & Wireless Mouse|2|http://m.service.example/rebatelocator/images/rebate_laptop.png"),
				rows(GoRebate.Rebates.CONTENT_URI, projection, "category=102", "type, upper(product_list)"));
		assertEquals(Arrays.asList("UltraBook 13", "UltraBook 15", "Wireless Mouse"),	// RebateDetails' product list
				rows(GoRebate.Products.CONTENT_URI, new String[] {"name"}, "rebateId=5002", "UPPER(name) ASC"));

		run(service("rebate").putExtra("store", "1003"));	// StoreDetails.updateStoreRebatesFromCalmemex
		// With a store extra the rebate job fills the store-rebate join, read through
		// X_STORE_CONTENT_URI.
		assertEquals(Arrays.asList("5004|1", "5009|1", "5007|2"), rows(GoRebate.Rebates.X_STORE_CONTENT_URI,
				new String[] {"_id", "type"}, "store_id=1003", "type, upper(product_list)"));
	}

	@Test
	public void refreshingACategoryKeepsTheDetailsOfItsRebates() {
		run(service("product").putExtra("category", "102"));
		run(service("rebate").putExtra("rebate", "5002"));	// the details, opened from the list
		run(service("product").putExtra("category", "102"));	// the list is refreshed
		// The second category fetch must not blank the name and details the rebate job wrote for
		// 5002; 5009, never opened, keeps the list's placeholder name and null details.
		assertEquals(Arrays.asList("5002|$25 back on UltraBook laptops|Purchase any UltraBook laptop and receive a $25 prepaid card.",
				"5009|Unknown Rebate|null"), rows(GoRebate.Rebates.CONTENT_URI, new String[] {"_id", "name", "details"}, "category=102", "_id"));
	}

	@Test
	public void itemUrisReadAndDeleteTheRowOfTheirIdOnly() {
		runStores(DALLAS_LAT, DALLAS_LNG);
		run(service("category"));
		run(service("product").putExtra("category", "102"));
		// Two rows each in MyRebates and MyCards, so deleting one item leaves another to compare
		// against.
		for (String tracking : new String[] {"RT1", "RT2"}) {
			ContentValues values = new ContentValues();
			values.put("tracking_number", tracking);
			app.getContentResolver().insert(GoRebate.MyRebates.CONTENT_URI, values);
			app.getContentResolver().insert(GoRebate.MyCards.CONTENT_URI, values);
		}
		// Item URIs report the single-item MIME type.
		assertEquals("vnd.android.cursor.item/vnd.calmemex.mycard",
				app.getContentResolver().getType(Uri.withAppendedPath(GoRebate.MyCards.CONTENT_URI, "2")));
		String[] id = {"_id"};
		for (Uri dir : new Uri[] {GoRebate.Categories.CONTENT_URI, GoRebate.Stores.CONTENT_URI, GoRebate.Rebates.CONTENT_URI,
				GoRebate.Products.CONTENT_URI, GoRebate.MyRebates.CONTENT_URI, GoRebate.MyCards.CONTENT_URI}) {
			List<String> all = rows(dir, id, null, "_id");
			List<String> ofId = rows(dir, id, "_id=" + all.get(0), null);	// a category id is in the Near Me and the global set
			Uri item = Uri.withAppendedPath(dir, all.get(0));
			// The item URI must return exactly the rows the _id selection returns, delete must
			// report that many, and every other row must remain.
			assertEquals(dir.toString(), ofId, rows(item, id, null, null));
			assertEquals(dir.toString(), ofId.size(), app.getContentResolver().delete(item, null, null));
			all.removeAll(ofId);
			assertEquals(dir.toString(), all, rows(dir, id, null, "_id"));
		}
	}

	@Test
	public void rebateDetailsFillTheRebateRow() {
		run(service("rebate").putExtra("rebate", "5002"));	// RebateDetails' request: a String rebate id
		Cursor c = app.getContentResolver().query(GoRebate.Rebates.CONTENT_URI, new String[] {"_id", "name", "date_start",
				"date_end", "date_postmark", "details", "reward1", "reward2", "reward_name", "std_text"}, "_id=5002", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("$25 back on UltraBook laptops", c.getString(1));
		assertEquals("2024-03-01", c.getString(2));
		// The end date is stored in milliseconds and compared in whole seconds; GregorianCalendar
		// months count from 0, so 5 is June.
		assertEquals(new GregorianCalendar(2030, 5, 30).getTimeInMillis() / 1000, c.getLong(3) / 1000);
		assertEquals("07-31-2030", c.getString(4));
		assertEquals("Purchase any UltraBook laptop and receive a $25 prepaid card.", c.getString(5));
		assertEquals("$25.00 Prepaid Card|$5.00 off a Wireless Mouse|$25 Prepaid Card|Offer valid for purchases in the US only.",
				c.getString(6) + "|" + c.getString(7) + "|" + c.getString(8) + "|" + c.getString(9));
		c.close();
	}

	@Test
	public void submissionsByTrackingNumberAndCards() {
		run(service("my_rebate").putExtra("trackingnumber", "RT100200301"));	// MyRebateStatus.updateRebateFromCalmemex
		assertEquals(Arrays.asList("Energy Star laundry $100 rebate|$100.00 Rebate Check|CW100-2024|FALSE|RT100200301|Invalid"
				+ "|Missing proof of purchase, Postmarked after deadline|Dallas"), rows(GoRebate.MyRebates.CONTENT_URI, new String[] {
				"promo_name", "reward_descr", "promo_code", "valid", "tracking_number", "subm_status", "invalid_reasons", "city"}, null, "subm_date ASC"));

		run(service("my_card").putExtra("trackingnumber", "CD500600700"));	// MyRebateCards.lookup2_onClick
		assertEquals(Arrays.asList("Jane Doe|25.00|CD500600700"), rows(GoRebate.MyCards.CONTENT_URI,
				new String[] {"card_holder", "balance", "tracking_number"}, null, "date_create ASC"));
		// Neither job started an activity, so no connection error was raised.
		assertNull(startedActivity());
	}

	@Test
	public void unreachableServerOrFailingUrlShowsConnectionErrorAndKeepsData() {
		runStores(DALLAS_LAT, DALLAS_LNG);
		run(service("category"));
		// start().stop() leaves the server down for the next request; the finally block restarts
		// it even if run throws, so later steps and tests reach it.
		RebateServer.start().stop();
		try {
			run(service("category"));
		} finally {
			RebateServer.start();
		}
		Activity error = Host.startNextActivity();
		assertEquals(ConnectionError.class, error.getClass());
		assertTrue(Host.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.connection_error)));
		// The failing fetch kept all 11 global categories from the earlier one.
		assertEquals(11, rows(GoRebate.Categories.CONTENT_URI, new String[] {"_id"}, "global=1", null).size());

		run(service("store"));	// FavoriteStores.UpdateStoresFromCalmemex: no lat/lng, the server refuses the URL
		// startedActivity only peeks, so the ConnectionError queued here stays queued; the four
		// Dallas stores remain.
		assertEquals(ConnectionError.class.getName(), startedActivity());
		assertEquals(4, rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id"}, null, null).size());
	}

	@Test
	public void zeroResultsAndFavouritesWhenStoresAreReplaced() {
		runStores(DALLAS_LAT, DALLAS_LNG);
		ContentValues favourite = new ContentValues();	// as StoreDetails stores the checkbox
		favourite.put("favorited", 1);
		assertEquals(1, app.getContentResolver().update(GoRebate.Stores.CONTENT_URI, favourite, "_id=?", new String[] {"1003"}));
		ContentValues old = new ContentValues();	// a day later the Dallas rows are stale
		// 86400000 ms is one day; every store row is back-dated so the next search treats the
		// Dallas rows as stale.
		old.put("last_modified", System.currentTimeMillis() - 86400000L);
		app.getContentResolver().update(GoRebate.Stores.CONTENT_URI, old, null, null);

		runStores(CHICAGO_LAT, CHICAGO_LNG);	// stale stores replaced, the favourite kept and measured from Chicago in miles
		assertEquals(Arrays.asList("1003|miles", "1007|feet", "1008|miles", "1009|miles"),
				rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id", "dist_unit"}, null, "_id"));
		// 1003 is kept as a favourite but lies far outside the 5-mile radius, so MAP_WHERE leaves
		// it out.
		assertEquals(Arrays.asList("1007", "1008", "1009"), rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id"}, MAP_WHERE, "_id"));

		runStores("39.7392", "-104.9903");	// ZERO_RESULTS: every store goes but the favourite
		assertEquals(Arrays.asList("1003|1"), rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id", "favorited"}, null, null));

		ContentValues gone = new ContentValues();	// a rebate the server no longer has
		gone.put("_id", 9999);
		app.getContentResolver().insert(GoRebate.Rebates.CONTENT_URI, gone);
		run(service("rebate").putExtra("rebate", "5009"));
		run(service("rebate").putExtra("rebate", "9999"));	// ZERO_RESULTS for its details drops it
		run(service("my_rebate").putExtra("trackingnumber", "RT999"));	// and a submission the server lacks adds nothing
		// Only 5009, fetched again, remains; the hand-inserted 9999 was dropped.
		assertEquals(Arrays.asList("5009"), rows(GoRebate.Rebates.CONTENT_URI, new String[] {"_id"}, null, null));
		assertEquals(0, rows(GoRebate.MyRebates.CONTENT_URI, new String[] {"_id"}, null, null).size());
		assertNull(startedActivity());
	}

	@Test
	public void refreshedRowsKeepTheirDistanceUnitAndOutliveTheTwelveHourSweep() {
		runStores(DALLAS_LAT, DALLAS_LNG);
		runStores(DALLAS_LAT, DALLAS_LNG);	// refreshed rows keep the server's distance and unit
		assertEquals(Arrays.asList("1001|feet", "1002|miles"),
				rows(GoRebate.Stores.CONTENT_URI, new String[] {"_id", "dist_unit"}, "_id<1003", "_id"));

		run(service("category"));
		run(service("g_retailers"));
		ContentValues old = new ContentValues();	// fetched thirteen hours ago, then refreshed
		old.put("last_modified", System.currentTimeMillis() - 13 * 3600000L);
		app.getContentResolver().update(GoRebate.Categories.CONTENT_URI, old, null, null);
		app.getContentResolver().update(GoRebate.Retailers.CONTENT_URI, old, null, null);
		run(service("category"));
		run(service("g_retailers"));
		// After the second fetch all 11 categories and 5 retailers remain; none of the back-dated
		// rows were swept.
		assertEquals(11, rows(GoRebate.Categories.CONTENT_URI, new String[] {"_id"}, "global=1", null).size());
		assertEquals(5, rows(GoRebate.Retailers.CONTENT_URI, new String[] {"_id"}, "global = 1", null).size());
	}
}
