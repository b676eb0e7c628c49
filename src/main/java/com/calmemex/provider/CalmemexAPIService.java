/*
 * Fetches rebate-locator data over HTTP and stores it in the app's content provider. Each intent's
 * "type" extra picks a branch in onHandleIntent, which builds a query URL from the other extras,
 * loads it through JSONLoader, and passes the JSON to one Update method per response shape. Those
 * methods write rows by trying an update and inserting only when no row matched. Most stamp rows
 * with last_modified and then delete rows older than the current pass or older than twelve hours.
 * Most paths finish with notifyChange so observers re-query, and failed fetches or parses start
 * the ConnectionError activity.
 */
package com.calmemex.provider;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.calmemex.gorebate.ConnectionError;
import com.calmemex.gorebate.JSONLoader;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onHandleIntent runs on IntentService's background worker thread, one intent at a time, so the
 * blocking network loads and provider writes below stay off the main thread.
 */
public class CalmemexAPIService extends IntentService {

	private static final String LOG_TAG = "CalmemexAPIService";

	/**
	 * Extra keys read from the incoming intent. PARAM_REBATE_ID is read as an int in the store
	 * branch but as a String in the rebate branch, so a caller must put the type that matches the
	 * branch it targets.
	 */
	public static final String PARAM_CATEGORY = "category";
	public static final String PARAM_REBATE_ID = "rebate";
	public static final String PARAM_STORE = "store";
	public static final String PARAM_RADIUS = "radius";
	public static final String PARAM_LATITUDE = "lat";
	public static final String PARAM_LONGITUDE = "lng";
	public static final String PARAM_TRACKING_NUMBER = "trackingnumber";
	/**
	 * The "type" extra is matched against the TYPE_ values below. Most are compared
	 * case-sensitively with compareTo; only TYPE_GLOBAL_RETAILERS uses equalsIgnoreCase.
	 * TYPE_CATEGORY has the same text as PARAM_CATEGORY, but one is the value of "type" and the
	 * other is an extra key.
	 */
	public static final String PARAM_TYPE = "type";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_CATEGORY = "category";
	public static final String TYPE_REBATE = "rebate";
	public static final String TYPE_STORE = "store";
	public static final String TYPE_MY_REBATE = "my_rebate";
	public static final String TYPE_MY_CARD = "my_card";
	public static final String TYPE_GLOBAL_RETAILERS = "g_retailers";
	
	/**
	 * Int flag for the store branch: only the value REMOTE_LOOKUP_TRUE (1) sets isRemoteSearch; a
	 * missing extra reads as REMOTE_LOOKUP_FALSE.
	 */
	public static final String EXTRA_REMOTE_LOOKUP = "remote_lookup";
	public static final int REMOTE_LOOKUP_FALSE = 0;
	public static final int REMOTE_LOOKUP_TRUE = 1;

	/**
	 * Values of the "status" field in every response. Categories, retailers, stores and rebates
	 * treat anything other than ZERO_RESULTS as data to parse, while UpdateCategoriesFromStores,
	 * UpdateMyRebates and UpdateMyCards act only on OK.
	 */
	private static final String STATUS_OK = "OK";
	private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";

	/**
	 * Query parameters are appended straight after the trailing slash of these bases, joined by
	 * "&" with no "?". For example, URL_CATEGORIES is the base plus "categories/limit=-1".
	 */
	private static final String URL_PRODUCTION = "http://m.service.example/rebatelocator/rest/";
	private static final String URL_BASE = "http://m.service.example/rebatelocator/rest/";

	private static final String URL_REBATES_CATEGORY = "http://m.service.example/rebatelocator/rest/rebates/";

	/**
	 * Several constants resolve to the same path ("rebates/", "stores/", "rebateSubmissions/");
	 * the requests differ only in the parameters onHandleIntent appends.
	 */
	private static final String URL_REBATES_STORE = URL_PRODUCTION + "rebates/";
	private static final String URL_REBATES_GLOBAL_CATEGORY = URL_PRODUCTION + "rebates/";

	private static final String URL_REBATEDETAILS = URL_PRODUCTION + "rebateDetails/";

	private static final String URL_STORES_REBATE = URL_PRODUCTION + "stores/";
	private static final String URL_CATEGORIES = URL_PRODUCTION + "categories/limit=-1";
	private static final String URL_RETAILERS = URL_PRODUCTION + "retailers/limit=-1";

	public static final String URL_STORES_LOCAL = URL_PRODUCTION + "stores/";

	public static final String URL_REBATE_NAME_ZIP = URL_BASE + "rebateSubmissions/";
	public static final String URL_REBATE_TRACKING = URL_BASE + "rebateSubmissions/";
	public static final String URL_CARD_TRACKING = URL_BASE + "cards/";

	/**
	 * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms. Rows whose last_modified is older than now
	 * minus this value are removed by the sweeps in UpdateCategories, UpdateRetailers and
	 * UpdateStores.
	 */
	private static final long TWELVE_HOURS = 43200000L;	// 12 hours in milliseconds

	/**
	 * The system creates services through this no-argument constructor; IntentService uses the
	 * string as the name of its worker thread.
	 */
	public CalmemexAPIService() {
		super("built_internally");
	}

	public CalmemexAPIService(String name) {
		super(name);
	}

	/**
	 * Each type check is a separate if, but the TYPE_ strings all differ, so at most one branch
	 * does work per intent. Only HttpException is caught here; JSON errors are handled inside each
	 * Update method. sUrl keeps the last URL built, so the log names the request that failed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts empty on purpose: the my-rebate and my-card branches use a zero length to mean
		// "no URL could be built" and then skip the fetch.
		String sUrl = "";
		String dataType = intent.getStringExtra(PARAM_TYPE);

		try {
			// compareTo returning 0 is an exact, case-sensitive match, so "Category" would not
			// enter this branch.
			if (dataType.compareTo(TYPE_CATEGORY) == 0)
			{
				sUrl = URL_CATEGORIES;
				UpdateCategories(JSONLoader.getJSONObject(sUrl));
			}

			// Unlike the other branches, this match ignores case, so "G_RETAILERS" also loads
			// retailers.
			if (dataType.equalsIgnoreCase(TYPE_GLOBAL_RETAILERS)) {
				UpdateRetailers(JSONLoader.getJSONObject(URL_RETAILERS));
			}

			// stores around a location, optionally limited to one rebate.
			if (dataType.compareTo(TYPE_STORE) == 0) {

				// A missing extra gives 0, and any value of 0 or less takes the unfiltered
				// all-stores query below.
				int rebateID = intent.getIntExtra(PARAM_REBATE_ID, 0);
				
				String sLatitude, sLongitude;
				int nRadius;
				boolean isRemoteSearch = false;
				
				// Radius falls back to 5 when the caller puts no radius extra.
				nRadius = intent.getIntExtra(PARAM_RADIUS, 5);	// default radius is 5.
				
				sLatitude = intent.getStringExtra(PARAM_LATITUDE);
				sLongitude = intent.getStringExtra(PARAM_LONGITUDE);
				// The remote flag is passed through to UpdateStores.
				if (intent.getIntExtra(EXTRA_REMOTE_LOOKUP, REMOTE_LOOKUP_FALSE) == REMOTE_LOOKUP_TRUE)	
					isRemoteSearch = true;
				
				// Example with lat "40.1", lng "-75.2", radius 5, rebate 12: the URL becomes
				// stores/lat=40.1&lng=-75.2&radius=5&rebateId=12&limit=-1, and UpdateStores links
				// every returned store to rebate 12.
				if (rebateID > 0) {
					sUrl = URL_STORES_LOCAL + "lat=" + sLatitude + "&lng=" + sLongitude + "&radius=" + nRadius + "&rebateId=" + rebateID + "&limit=-1";
					UpdateStores(JSONLoader.getJSONObject(sUrl), sLatitude, sLongitude, isRemoteSearch, rebateID);
				}
				else {
					
					// Adds cats=1, and the one response is parsed twice: UpdateStores first fills
					// the store table, then UpdateCategoriesFromStores reads the same object for
					// the categories embedded in each store. A single fetch fills both tables.
					sUrl = URL_STORES_LOCAL + "lat=" + sLatitude + "&lng=" + sLongitude + "&radius=" + nRadius + "&cats=1&limit=-1";
					JSONObject allStoresResponse = JSONLoader.getJSONObject(sUrl);
					UpdateStores(allStoresResponse, sLatitude, sLongitude, isRemoteSearch, 0); // rebate ID 0, no filter.
					UpdateCategoriesFromStores(allStoresResponse);	// this flow only.
				}

			}

			// rebates by category, rebate details or rebates in a store.
			if (dataType.compareTo(TYPE_REBATE) == 0) {

				// All five values are read as Strings. Bundle.getString yields null for an extra
				// stored under another type, so an int rebate id put by a caller arrives here as
				// null and is treated as absent.
				String category, rebate, store, lat, lng;

				category = intent.getStringExtra(PARAM_CATEGORY);
				rebate = intent.getStringExtra(PARAM_REBATE_ID);
				store = intent.getStringExtra(PARAM_STORE);
				lat = intent.getStringExtra(PARAM_LATITUDE);
				lng = intent.getStringExtra(PARAM_LONGITUDE);

				// The category lookup runs first and does not return. An intent carrying both a
				// category and a rebate id therefore updates the category list and then the rebate
				// details.
				if (!TextUtils.isEmpty(category)) {
					sUrl = URL_REBATES_CATEGORY + "catId=" + category + "&limit=-1";

					UpdateRebatesInCategory(JSONLoader.getJSONObject(sUrl), category);
				}

				if (!(TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng))) {
					sUrl = URL_REBATES_GLOBAL_CATEGORY + "lat=" + lat + "&lng=" + lng + "&catId=" + category + "&limit=-1";
				}

				// The return ends the handler, so when a rebate id is present, a store extra in
				// the same intent is never fetched.
				if (!TextUtils.isEmpty(rebate)) {
					sUrl = URL_REBATEDETAILS + "rebateId=" + rebate;
					UpdateRebateDetails(JSONLoader.getJSONObject(sUrl), rebate);
					return;
				}

				if (!TextUtils.isEmpty(store)) {
					sUrl = URL_REBATES_STORE + "storeId=" + store + "&limit=-1";
					UpdateRebatesInStore(JSONLoader.getJSONObject(sUrl), store);
					return;
				}
			}

			// Uses null checks rather than TextUtils.isEmpty, so an empty category or store string
			// still builds a request, e.g. "catId=&limit=-1". Both category and store may be
			// fetched in one intent.
			if (dataType.compareTo(TYPE_PRODUCT) == 0) {
				String category, store;

				category = intent.getStringExtra(PARAM_CATEGORY);
				store = intent.getStringExtra(PARAM_STORE);

				if (category != null) {
					sUrl = URL_REBATES_CATEGORY + "catId=" + category + "&limit=-1";
					UpdateRebatesInCategory(JSONLoader.getJSONObject(sUrl), category);
				}

				if (store != null) {
					sUrl = URL_REBATES_STORE + "storeId=" + store + "&limit=-1";
					UpdateRebatesInStore(JSONLoader.getJSONObject(sUrl), store);
				}
			}

			// Name, zip and tracking number come from the intent extras; "lname", "fname" and
			// "zip" are literal keys with no PARAM_ constant.
			if (dataType.compareTo(TYPE_MY_REBATE) == 0) {
				String lname, fname, zip, trackNum;

				lname = intent.getStringExtra("lname");
				fname = intent.getStringExtra("fname");
				zip = intent.getStringExtra("zip");
				trackNum = intent.getStringExtra(PARAM_TRACKING_NUMBER);

				// When both last name and zip are present, the name/zip query wins even if a
				// tracking number was also given. Values pass through the one-argument
				// URLEncoder.encode, so "O Brien" becomes "O+Brien". The request asks for limit=2.
				if ((lname != null) && (zip != null)) {
					sUrl = URL_REBATE_NAME_ZIP + "firstName=" + URLEncoder.encode(fname) + "&lastName=" + URLEncoder.encode(lname) + "&zip=" + URLEncoder.encode(zip) + "&limit=2";
				} else if (trackNum != null) {
					sUrl = URL_REBATE_TRACKING + "trackNum=" + URLEncoder.encode(trackNum);
				}

				// No usable parameters leaves sUrl empty, so nothing is fetched and no table is
				// touched.
				if (sUrl.length() > 0)
					UpdateMyRebates(JSONLoader.getJSONObject(sUrl));
			}

			if (dataType.compareTo(TYPE_MY_CARD) == 0) {
				String trackNum;

				// Here the tracking number must be non-empty; an empty string builds no URL.
				trackNum = intent.getStringExtra(PARAM_TRACKING_NUMBER);
				if (!TextUtils.isEmpty(trackNum))
					sUrl = URL_CARD_TRACKING + "trackNums=" + URLEncoder.encode(trackNum);

				if (sUrl.length() > 0)
					UpdateMyCards(JSONLoader.getJSONObject(sUrl));
			}
		} catch (HttpException he) {
			// We probably constructed a bad url.
			Log.e(LOG_TAG, "Invalid url: " + sUrl);
			// Reports the failure through the shared error activity after the URL is logged.
			showConnectionError();
		}
	}

	/**
	 * Expects GetCategoryResponse with a categories array whose entries may hold a subCategories
	 * array. It writes global=1 rows, stamps them in UpdateOrAddCategory, and then deletes global
	 * rows not refreshed in twelve hours. A null response or a missing required key shows the
	 * connection error. Rows written before a JSONException stay, and the sweep is skipped.
	 */
	private void UpdateCategories(JSONObject loadCategories) {
		try {
			if (loadCategories != null) {
				JSONObject catResponse = loadCategories.getJSONObject("GetCategoryResponse");
				ContentResolver provider = getContentResolver();

				if (catResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) != 0) {

					JSONArray categories = catResponse.getJSONArray("categories");
					int iCatCount = categories.length();
					ContentValues values = new ContentValues();

					// Iterate the returned records and store each category and its subcategories
					for (int i = 0; i < iCatCount; i++) {
						JSONObject curCategory;
						curCategory = categories.getJSONObject(i);

						// The ContentValues is reused. Clearing it keeps a subcategory's parent_id
						// from leaking into the next top-level row, which does not put parent_id
						// itself.
						values.clear();

						// optLong returns 0 for a missing or non-numeric id. Such a top-level
						// category is not stored, but its subcategories below are still written,
						// with parent_id 0.
						long categoryID = curCategory.optLong("id");
						values.put("_id", categoryID);
						values.put("name", curCategory.getString("name"));
						values.put("global", "1");

						if (categoryID > 0) {
							String where = "_id=" + String.valueOf(categoryID) + " AND global=1";
							UpdateOrAddCategory(provider, values, where);
						}

						JSONArray subCategory = curCategory.optJSONArray("subCategories");
						if (subCategory != null) {
							int subCatCount = subCategory.length();

							for (int j = 0; j < subCatCount; j++) {
								JSONObject curSubCat = subCategory.optJSONObject(j);
								if (curSubCat != null) {
									values.clear();
									values.put("_id", curSubCat.optLong("id"));
									values.put("parent_id", categoryID);
									values.put("name", curSubCat.getString("name"));
									values.put("global", "1");

									// The selection is limited to global=1, so a store-derived
									// (global=0) row with the same _id is never overwritten by
									// this refresh.
									UpdateOrAddCategory(provider, values, "_id=" + curSubCat.optString("id") + " AND global=1");
								}
							}
						}
					}

					// remove any global categories not updated within the last twelve hours.
					provider.delete(GoRebate.Categories.CONTENT_URI, "last_modified<" + String.valueOf(System.currentTimeMillis() - TWELVE_HOURS) + " AND global=1", null);
				}

			} else {
				// no response from categories
				showConnectionError();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showConnectionError();
		}
	}

	/**
	 * Upsert helper. It adds last_modified to the caller's values, runs an update with the given
	 * selection, and inserts only when the update matched zero rows. Callers clear the values
	 * before reusing them, so the added stamp does not carry over.
	 */
	private void UpdateOrAddCategory(ContentResolver provider, ContentValues values, String where) {
		values.put("last_modified", System.currentTimeMillis());	// refreshed rows survive the twelve-hour sweep
		int updated = provider.update(GoRebate.Categories.CONTENT_URI, values, where, null);
		if (updated == 0) {
			provider.insert(GoRebate.Categories.CONTENT_URI, values);
		}
	}

	/**
	 * Same pattern as UpdateCategories for GetRetailerResponse. Each retailer is stamped, written
	 * as global=1, and global retailers not refreshed in twelve hours are deleted afterward.
	 * Retailers with an id of 0 or less are parsed but never stored.
	 */
	private void UpdateRetailers(JSONObject loadResponse) {
		try {
			if (loadResponse != null) {
				JSONObject retResponse = loadResponse.getJSONObject("GetRetailerResponse");
				ContentResolver provider = getContentResolver();

				if (retResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) != 0) {

					JSONArray retailers = retResponse.getJSONArray("retailers");
					int iRetCount = retailers.length();
					ContentValues values = new ContentValues();

					// Iterate the returned records and store each retailer
					for (int i = 0; i < iRetCount; i++) {
						JSONObject curRetailer;
						curRetailer = retailers.getJSONObject(i);

						values.clear();

						long retailerID = curRetailer.optLong("id");
						values.put("name", curRetailer.getString("name"));
						// optLong gives 0 and optString gives "" when a key is missing, so absent
						// logo or type fields overwrite older values with empty ones.
						values.put("def_store_id", curRetailer.optLong("defaultStoreId"));
						values.put("thumb_url", curRetailer.optString("logoURL"));
						values.put("type",  curRetailer.optString("typeId"));
						values.put("global", "1");

						if (retailerID > 0) {
							values.put("_id", retailerID);
							String where = "_id=" + String.valueOf(retailerID) + " AND global=1";
							UpdateOrAddRetailer(provider, values, where);
						}
					}

					// remove any global retailers not updated within the last twelve hours.
					provider.delete(GoRebate.Retailers.CONTENT_URI, "last_modified<" + String.valueOf(System.currentTimeMillis() - TWELVE_HOURS) + " AND global=1", null);
				}

			} else {
				// no response from retailers
				showConnectionError();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showConnectionError();
		}
	}

	/**
	 * Stamps last_modified on the caller's values, then updates by the given selection, inserting
	 * when nothing matched.
	 */
	private void UpdateOrAddRetailer(ContentResolver provider, ContentValues values, String where) {
		values.put("last_modified", System.currentTimeMillis());	// refreshed rows survive the twelve-hour sweep
		int updated = provider.update(GoRebate.Retailers.CONTENT_URI, values, where, null);
		if (updated == 0)
			provider.insert(GoRebate.Retailers.CONTENT_URI, values);
	}

	/**
	 * A ZERO_RESULTS status deletes every store. Any other status first drops stores older than
	 * twelve hours, then upserts each returned store stamped with now and links it to
	 * nMainRebateID when that is positive. Afterwards it recomputes distances for rows older than
	 * startTime and notifies both store URIs. A JSONException part-way leaves earlier rows written
	 * and skips the recompute and notify.
	 */
	private void UpdateStores(JSONObject loadStores, String searchLat, String searchLng, boolean isRemoteSearch, int nMainRebateID) {

		if (loadStores != null) {

			try {
				JSONObject storeResponse = loadStores.getJSONObject("GetStoreResponse");
				ContentResolver provider = getContentResolver();
				// Taken before any write; every row written in this pass gets a stamp at or after
				// it, so UpdateDistancesOnStores touches only stores this response did not
				// refresh.
				long startTime = System.currentTimeMillis();

				// With zero results the table is emptied. The distance pass that follows then
				// finds no rows and does not parse the search coordinates.
				if (storeResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) == 0) {
					// remove any existing stores
	                provider.delete(GoRebate.Stores.CONTENT_URI, null, null);
				} else {

					JSONArray stores = storeResponse.getJSONArray("stores");
					ContentValues values = new ContentValues();

					// The formatter uses the default locale with at most two fraction digits:
					// 3.14159 is stored as "3.14", and in a US locale 1234.5 becomes "1,234.5".
					// The distance column therefore holds display text; sorting uses sort_dist.
					NumberFormat formatter = NumberFormat.getInstance();
					formatter.setMaximumFractionDigits(2);

					JSONObject curStore;
					int store_count = stores.length();
					// One timestamp for the whole pass, so the stale sweep, every store row and
					// every rebate link share it.
					Long now = System.currentTimeMillis();

					// remove stores not updated within the last twelve hours.
	                provider.delete(GoRebate.Stores.CONTENT_URI, "last_modified<" + String.valueOf(now - TWELVE_HOURS), null);

					for (int i = 0; i < store_count; i++) {
						String sDistUnit, sLogoURL, sBannerURL, sMapLogoURL, retailerID;
						int nID, nCount;
						Double dDistance;

						curStore = stores.optJSONObject(i);

						if (curStore != null) {
							values.clear();

							// Store ID and store name are assumed to be mandatory.
							nID = curStore.optInt("id");
							// optInt yields 0 for a missing id. Such a store is still parsed, but
							// the nID > 0 checks below keep it out of the table and the link
							// table.
							values.put("_id", nID);
							values.put("last_modified", now);	// refreshed in this pass
							values.put("name", curStore.optString("name"));
							nCount = curStore.optInt("count");
							values.put("count", nCount);
							values.put("type", curStore.optString("typeId"));

							retailerID = curStore.optString("retailerId");
							values.put("retailer_id", retailerID);

							// optDouble returns NaN for a missing or non-numeric distance, and NaN
							// > 0 is false, so missing, zero or negative distances take the else
							// branch and store 0.
							dDistance = curStore.optDouble("distance");
							if ((dDistance != Double.NaN) && (dDistance > 0))
								values.put("distance", formatter.format(dDistance));
							else {
								dDistance = 0.0;
								values.put("distance", 0);
							}

							sDistUnit = curStore.optString("distUnit");

							// sort_dist puts miles into feet: 2.5 "mile" gives dist_unit "miles"
							// and sort_dist 13200.0. A unit other than "mile" keeps multiplier 1,
							// so 2.5 "km" sorts as 2.5.
							int distance_multiplier = 1;
							if (sDistUnit.compareTo("mile") == 0) {
								distance_multiplier = 5280;

								// Pluralizes except for exactly 1: a distance of 1 mile keeps
								// "mile", with sort_dist 5280.0.
								if ((dDistance != Double.NaN) && (dDistance != 1) && (sDistUnit.compareTo("mile") == 0)) {
									sDistUnit += "s";
								}
							}

							values.put("dist_unit", sDistUnit);
							values.put("sort_dist", dDistance * distance_multiplier);

							sLogoURL = curStore.optString("logoURL");
							values.put("logo_url", sLogoURL);
							sMapLogoURL = curStore.optString("mapLogoURL");
							values.put("maplogo_url", sMapLogoURL);
							sBannerURL = curStore.optString("bannerURL");
							values.put("banner_url", sBannerURL);

							// Without contactInfo the address and coordinate columns are not put,
							// so an update keeps the stored values while an insert leaves them
							// unset.
							JSONObject contactInfo = curStore.optJSONObject("contactInfo");
							if (contactInfo != null) {
								values.put("address", contactInfo.optString("address"));
								values.put("city", contactInfo.optString("city"));
								values.put("state", contactInfo.optString("state"));
								values.put("zip", contactInfo.optString("zip"));
								values.put("country", contactInfo.optString("country"));
								values.put("lat", contactInfo.optString("lat"));
								values.put("lng", contactInfo.optString("lng"));
								values.put("phone", contactInfo.optString("phone"));
							}

							boolean isExistingRetailerACloserStore = false;
							// Give priority to remote searches; never clobber a remote searched retailer.
							if (isRemoteSearch == true)
								isExistingRetailerACloserStore = false;

							// Upsert keyed only on _id: update first, insert when no row matched.
							if (nID > 0 && (isExistingRetailerACloserStore == false)) {
								String where = "_id=" + String.valueOf(nID);
								int update = provider.update(GoRebate.Stores.CONTENT_URI, values, where, null);
								if (update == 0)
									provider.insert(GoRebate.Stores.CONTENT_URI, values);
							}

							// associate the store with the rebate being searched for.
							if (nID > 0 && nMainRebateID > 0) {
								// Links this store to the rebate being searched, stamped with the
								// same now so the link counts as current.
								this.AddRebateForStore(nMainRebateID, String.valueOf(nID), now);
							}
						}
					}
				}

				// recompute distances of stores not refreshed in this pass.
				UpdateDistancesOnStores(provider, startTime, searchLat, searchLng);
				
				// Runs after both the zero-results and data paths, so observers of stores and
				// store-rebate links re-query either way.
				notifyStores();
			} catch (JSONException e) {
				e.printStackTrace();
				showConnectionError();
			}
		} else {
			// no response from stores
			showConnectionError();
		}
	}


	// recomputes the distance from the search point for every store last modified before earliestTimePoint
	private void UpdateDistancesOnStores(ContentResolver provider, long earliestTimePoint, String myLat, String myLng) {

		// Only id and coordinates are needed to compute and write back each distance.
		String[] PROJECTION = new String[] {"_id", "lat", "lng"};

		float startLat = 0;
		float startLng = 0;
		int index_Lat = 0;
		int index_Lng = 0;
		int index_id = 0;
		NumberFormat formatter = null;

		// loop the list and update each one with an invocation of distanceBetween
		Cursor c = provider.query(GoRebate.Stores.CONTENT_URI, PROJECTION, "last_modified<" + earliestTimePoint, null, "_id");
		// The search coordinates are parsed only when at least one stale store exists. In that
		// case myLat and myLng must be parseable floats, because Float.parseFloat throws an
		// unchecked exception that no caller here catches.
		c.moveToFirst();

		if (!c.isAfterLast()) {
			startLat = Float.parseFloat(myLat);
			startLng = Float.parseFloat(myLng);

			index_id = c.getColumnIndex("_id");
			index_Lat = c.getColumnIndex("lat");
			index_Lng = c.getColumnIndex("lng");

			formatter = NumberFormat.getInstance();
			formatter.setMaximumFractionDigits(2);
		}

		ContentValues cv = new ContentValues();
		while (!c.isAfterLast()) {
			float endLat = c.getFloat(index_Lat);
			float endLng = c.getFloat(index_Lng);

			// Example: stores one degree of latitude apart on the same meridian give about 69.1
			// miles, stored as "69.1".
			float miles = distanceBetween(startLat, startLng, endLat, endLng);

			// store this new calculated distance back in the db
			cv.clear();
			// The unit here is always written as "miles", even for a distance of exactly 1, unlike
			// the singular handling in UpdateStores.
			cv.put("distance", formatter.format(miles));
			cv.put("dist_unit", "miles");
			
			// last_modified is not touched, so these rows stay stale. They are recomputed on each
			// later pass and still fall to the twelve-hour sweep in UpdateStores.
			provider.update(GoRebate.Stores.CONTENT_URI, cv, "_id="+c.getInt(index_id), null);
			
			c.moveToNext();
		}
		c.close();
	}
	
	/**
	 * Requires status OK. It first builds an id-to-{name, parent id} map from the categories
	 * embedded in every store; a missing id or name makes getInt or getString throw before any row
	 * is written. It then upserts each entry as a global=0 row and removes older global=0 rows.
	 * Example: two stores both listing category 7 yield one row, and its subcategory 9 gets
	 * parent_id "7".
	 */
	private void UpdateCategoriesFromStores(JSONObject loadStores) {

		if (loadStores != null) {
			try {
				JSONObject storeResponse = loadStores.getJSONObject("GetStoreResponse");
				ContentResolver provider = getContentResolver();
				long updateTime = System.currentTimeMillis();

				if (storeResponse.getString("status").compareTo(STATUS_OK) == 0) {

					// Put the splurge of categories in a nice, organized hashmap
					HashMap<Integer, String[]> categoryMap = new HashMap<Integer, String[]>();

					JSONArray stores = storeResponse.getJSONArray("stores");
					ContentValues values = new ContentValues();

					JSONObject curStore;
					int store_count = stores.length();

					//get each store object
					for (int i = 0; i < store_count; i++) {
						// Null or non-object entries in the stores array are skipped rather than
						// failing the whole pass.
						curStore = stores.optJSONObject(i);

						if (curStore != null) {
							// get the categories and subcategories
							JSONArray categories = curStore.optJSONArray("categories");
							if (categories != null) {
								// get each of the categories and subcategories
								// and add them to the hashmap

								String[] categoryInfo;
								String[] subCategoryInfo;
								int category_count = categories.length();

								JSONObject curCategory;
								for (int c = 0; c < category_count; c++) {
									curCategory = categories.optJSONObject(c);
									if (curCategory != null) {
										categoryInfo = new String[2];
										int categoryID = curCategory.getInt("id");

										// in categoryInfo 0 = category name
										// 1 = parent id (0 for no parent)
										categoryInfo[0] = curCategory.getString("name");
										categoryInfo[1] = "0";

										// only the first occurrence of each id is kept
										if (!(categoryMap.containsKey(categoryID)))
											categoryMap.put(categoryID, categoryInfo);

										// get the subcategories for this category
										JSONArray subCategories = curCategory.optJSONArray("subCategories");
										if (subCategories != null) {
											int subCategory_count = subCategories.length();

											for (int j = 0; j < subCategory_count; j++) {
												JSONObject curSubCat = subCategories.optJSONObject(j);
												if (curSubCat != null) {
													subCategoryInfo = new String[2];
													int subCategoryID = curSubCat.getInt("id");
													subCategoryInfo[0] = curSubCat.getString("name");
													subCategoryInfo[1] = String.valueOf(categoryID);

													// As for top-level ids, the first store to mention a
													// subcategory id decides its name and parent.
													if (!(categoryMap.containsKey(subCategoryID)))
														categoryMap.put(subCategoryID, subCategoryInfo);
												}
											}	
										}
									}
								}
							}
						}
					}

					// Every collected id is written with the same updateTime stamp, which the
					// cleanup after this loop compares against.
					Iterator<Integer> idIterator = categoryMap.keySet().iterator();
					while (idIterator.hasNext()) {
						Integer id = idIterator.next();
						values.clear();
						values.put("_id", id.intValue());
						values.put("global", 0);
						values.put("name", categoryMap.get(id)[0]);
						values.put("parent_id", categoryMap.get(id)[1]);
						values.put("last_modified", updateTime);

						// Restricted to global=0, so categories from the global list that share an
						// id are left untouched.
						int update = provider.update(GoRebate.Categories.CONTENT_URI, values, "global=0 AND _id=" + id.intValue(), null);
						if (update == 0)
							provider.insert(GoRebate.Categories.CONTENT_URI, values);
					}

					// Cleanup runs only when at least one category was collected. A store response
					// without categories keeps the previous local set rather than emptying it.
					if (categoryMap.size() > 0)
						provider.delete(GoRebate.Categories.CONTENT_URI, "global=0 AND last_modified<" + updateTime, null);
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				showConnectionError();
			}
		} else {
			// no response from stores
			showConnectionError();
		}
	}


	/**
	 * A ZERO_RESULTS status removes only the link rows for storeID. Otherwise each rebate is
	 * upserted by _id with its product list, logo and type, and linked to the store. Its product
	 * categories are collected into the store-category table, the store count is set, and links
	 * not refreshed in this pass are deleted. These values carry no last_modified or category, so
	 * an update leaves those columns as they were.
	 */
	private void UpdateRebatesInStore(JSONObject loadRebates, String storeID) {

		try {
			// Make sure we have some data to process; if not, fall into the catch-all
			if (loadRebates != null) {

				JSONObject rebateResponse = loadRebates.getJSONObject("GetRebateResponse");

				ContentResolver provider = getContentResolver();

				// Were any rebates actually returned?
	            if (rebateResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) == 0)
	            {
	                // remove any existing rebates
	                provider.delete(GoRebate.Rebates.X_STORE_CONTENT_URI, "store_id=?", new String[] {storeID});
	            }	
	            else
	            {
	            	Long now = System.currentTimeMillis();
	            	// get the json array of rebates (single rebates are returned with no array)
					JSONArray rebates = this.getJSONArrayChild(rebateResponse, "rebates");

					int rebate_count = rebates.length();
					JSONObject curRebate;
					JSONArray products;

					long rebateID = 0;

					// We need to keep track of the number of real (not null) rebates we've seen
					// Once the enum is finished, we'll use it for the rebate counts
					int realRebateCount = 0;

					ContentValues values = new ContentValues();

					// get the rebate categories to apply to the store
					HashMap<Integer, String> categories = new HashMap<Integer, String>();

					for (int r = 0; r < rebate_count; r++) {
						curRebate = rebates.optJSONObject(r);

						if (curRebate != null) {
							// >> update the real rebate count
							realRebateCount++;

							String sLogoURL, sRebateType;

							// Get the associated products to build the product list and get the id
							products = curRebate.optJSONArray("products");
							rebateID = curRebate.optLong("id");

							values.clear();
							values.put("_id", rebateID);
							// getProductList also replaces this rebate's rows in the product table
							// as a side effect, before the rebate row itself is written.
							values.put("product_list", this.getProductList(products, rebateID));

							sLogoURL = curRebate.optString("logoURL");
							values.put("logo_url", sLogoURL);

							sRebateType = curRebate.optString("typeId");
							values.put("type", sRebateType);

							String where = "_id=" + rebateID;
							int update = provider.update(GoRebate.Rebates.CONTENT_URI, values, where, null);
							if (update == 0)
								provider.insert(GoRebate.Rebates.CONTENT_URI, values);

							// add the rebate-store link record for this rebate.
							if (storeID != null) {
								// Uses the same now later passed to the stale-link delete, so
								// links written in this loop survive it.
								this.AddRebateForStore(rebateID, storeID, now);

								// getCategoryList also replaces this rebate's category links.
								// putAll keeps the name from the last rebate that lists a given
								// category id.
								HashMap<Integer, String> productCategories = getCategoryList(products, rebateID);
								if (productCategories != null)
									categories.putAll(productCategories);
							}
						}
					}

					// update the store rebate count
					if (!TextUtils.isEmpty(storeID)) {

						// Replaces the store's category links with the union gathered from all its
						// rebates. An empty map clears them.
						updateStoreCategories(categories, storeID);

						values.clear();
						values.put("count", realRebateCount);
						
						// Sets the count only on an existing store row; no store is inserted when
						// storeID matches none.
						provider.update(GoRebate.Stores.CONTENT_URI, values, "_id=?", new String[] {storeID});
						
						// remove link records that were NOT updated in this pass.
						int dels = provider.delete(GoRebate.Rebates.X_STORE_CONTENT_URI, "store_id=? AND last_modified < " + now, new String[] {storeID});
					
						// if nothing was deleted, notify on the link table.  Otherwise, this notification
						// will happen after the delete.
						if (dels == 0)
							this.getBaseContext().getContentResolver().notifyChange(GoRebate.Rebates.X_STORE_CONTENT_URI, null);
						
					} else {
						// With no store id there is no link table to notify, so only the rebates
						// URI is signalled.
						this.getBaseContext().getContentResolver().notifyChange(GoRebate.Rebates.CONTENT_URI, null);
					}
				}	
			} else {
				// Raising JSONException routes a missing response to the same handler as a
				// malformed one.
				throw new JSONException("no response from rebate service.");
			}

			// Runs after both branches, so store lists re-query even when the store had no
			// rebates.
			notifyStores();
		} catch (JSONException e) {
			showConnectionError();
			e.printStackTrace();

		}	
	}

	/**
	 * Upserts one rebate–store link. The rebate id goes into the selection as a literal and the
	 * store id as a bound argument. Stamping with the caller's now keeps the link out of the
	 * "last_modified < now" cleanup in UpdateRebatesInStore.
	 */
	private void AddRebateForStore(long rebateID, String storeID, Long now) {
		ContentResolver provider = getContentResolver();

		ContentValues values = new ContentValues();
		values.put("x_rebate_id", rebateID);
		values.put("store_id", storeID);
		values.put("last_modified", now);

		int update = provider.update(GoRebate.Rebates.X_STORE_CONTENT_URI, values, "x_rebate_id=" + rebateID + " AND store_id = ?", new String[] {storeID});
		if (update == 0)
			provider.insert(GoRebate.Rebates.X_STORE_CONTENT_URI, values);	
	}

	/**
	 * A ZERO_RESULTS status deletes every rebate whose category column equals categoryID.
	 * Otherwise each rebate is upserted with category and last_modified set, then the category's
	 * rows older than now are deleted. Because category is a single column overwritten by _id, a
	 * rebate fetched under two categories ends up labelled with whichever was loaded last.
	 */
	private void UpdateRebatesInCategory(JSONObject loadRebates, String categoryID) {
		try {
			// Make sure we have some data to process; if not, fall into the catch-all
			if (loadRebates != null) {

				JSONObject rebateResponse = loadRebates.getJSONObject("GetRebateResponse");

				ContentResolver provider = getContentResolver();

				// Were any rebates actually returned?
				if (rebateResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) == 0) {
					// remove any existing rebates
					provider.delete(GoRebate.Rebates.CONTENT_URI, "category=?", new String[] {categoryID});
				} else {
					Long now = System.currentTimeMillis();

					// get the json array of rebates (single rebates are returned with no array)
					JSONArray rebates = this.getJSONArrayChild(rebateResponse, "rebates");

					int rebate_count = rebates.length();
					JSONObject curRebate;
					JSONArray products;

					long rebateID = 0;

					// number of real (not null) rebates seen
					int realRebateCount = 0;

					ContentValues values = new ContentValues();

					for (int r = 0; r < rebate_count; r++) {
						curRebate = rebates.optJSONObject(r);

						if (curRebate != null) {
							// >> update the real rebate count
							realRebateCount++;

							String sLogoURL, sRebateType;

							// Get the associated products to build the product list and get the id
							products = curRebate.optJSONArray("products");
							// optLong gives 0 for a missing id; such an entry is still written,
							// keyed on _id 0.
							rebateID = curRebate.optLong("id");

							values.clear();
							values.put("_id", rebateID);
							values.put("product_list", this.getProductList(products, rebateID));

							sLogoURL = curRebate.optString("logoURL");
							values.put("logo_url", sLogoURL);

							sRebateType = curRebate.optString("typeId");
							values.put("type", sRebateType);
							values.put("category", categoryID);
							values.put("last_modified", now);	// refreshed in this pass

							String where = "_id=" + rebateID;
							int update = provider.update(GoRebate.Rebates.CONTENT_URI, values, where, null);
							if (update == 0)
								provider.insert(GoRebate.Rebates.CONTENT_URI, values);

						}
					}

					// remove the rebates of this category that were NOT updated in this pass; refreshed rows
					// keep their favorite flag and loaded details.
					provider.delete(GoRebate.Rebates.CONTENT_URI, "category=? AND last_modified<?", new String[] {categoryID, String.valueOf(now)});
				}	
			} else {
				throw new JSONException("no response from rebate service.");
			}

			// Notifies after both the zero-results delete and the refresh.
			this.getBaseContext().getContentResolver().notifyChange(GoRebate.Rebates.CONTENT_URI, null);

		} catch (JSONException e) {
			showConnectionError();
			e.printStackTrace();

		}	
	}

	/**
	 * Every entry of rebateDetails is written to the same _id (rebateID), so with several entries
	 * the last one wins. dEndDate is declared outside the loop: an entry with no endDate reuses
	 * the previous entry's date, or 0 (the epoch) when none was parsed.
	 */
	private void UpdateRebateDetails(JSONObject loadRebateDetailsObject, String rebateID) {
		try {
			// Make sure we have some data to process; if not, fall into the catch-all
			if (loadRebateDetailsObject != null) {

				JSONObject rebateResponse = loadRebateDetailsObject.getJSONObject("GetRebateDetailsResponse");

				ContentResolver provider = getContentResolver();

				// Were any rebates actually returned?
				if (rebateResponse.getString("status").compareTo(STATUS_ZERO_RESULTS) == 0) {
					// remove the rebate unless it is a favorite
					provider.delete(GoRebate.Rebates.CONTENT_URI, "_id=? AND favorite=0", new String[] {rebateID});
				} else {

					JSONArray rebateDetails = rebateResponse.getJSONArray("rebateDetails");

					JSONObject curRebate;

					Date dEndDate = new Date(0);
					String endDate;

					ContentValues values = new ContentValues();

					for (int i = 0; i < rebateDetails.length(); i++) {
						curRebate = rebateDetails.optJSONObject(i);

						if (curRebate != null) {

							String promoName, startDate, primaryReward, secondaryRewards, promoDetails, standardText, postmarkByDate, rewardName;

							endDate = curRebate.optString("endDate");
							if (!TextUtils.isEmpty(endDate))
								dEndDate = this.getDateFromCalmemexString(endDate);

							values.clear();
							values.put("_id", rebateID);

							promoName = curRebate.optString("promotionName");		
							values.put("name", promoName);

							startDate = curRebate.optString("startDate");		
							values.put("date_start", startDate);

							values.put("date_end", dEndDate.getTime());

							primaryReward = curRebate.optString("primaryReward");		
							values.put("reward1", primaryReward);

							secondaryRewards = curRebate.optString("secondaryRewards");		
							values.put("reward2", secondaryRewards);

							promoDetails = curRebate.optString("promotionDetails");		
							values.put("details", promoDetails);

							standardText = curRebate.optString("standardText");		
							values.put("std_text", standardText);

							// yyyy-mm-dd is rewritten as mm-dd-yyyy
							postmarkByDate = curRebate.optString("postmarkedByDate");		
							// Slashes become dashes first, so "yyyy/mm/dd" and "yyyy-mm-dd" are
							// both caught. matches needs the whole string to fit, so a value with
							// a time part is stored unchanged. substring(5) keeps "mm-dd" and the
							// year is appended: "yyyy-mm-dd" becomes "mm-dd-yyyy".
							postmarkByDate = postmarkByDate.replace("/", "-").toString();
							if(postmarkByDate.matches("^\\d\\d\\d\\d.\\d\\d.\\d\\d")) {
								postmarkByDate = postmarkByDate.substring(5) + "-" + postmarkByDate.subSequence(0,4);
							}
							values.put("date_postmark", postmarkByDate);

							rewardName = curRebate.optString("rewardName");		
							values.put("reward_name", rewardName);

							// Keyed on the rebateID string passed by the caller rather than on any
							// id inside the response.
							int update = provider.update(GoRebate.Rebates.CONTENT_URI, values, "_id=?", new String[] {rebateID});
							if (update == 0)
								provider.insert(GoRebate.Rebates.CONTENT_URI, values);

						}
					}
				}	
			} else {
				throw new JSONException("no response from rebate Details.");
			}

			this.getBaseContext().getContentResolver().notifyChange(GoRebate.Rebates.CONTENT_URI, null);

		} catch (JSONException e) {
			showConnectionError();
			e.printStackTrace();

		}	
	}

	/**
	 * Reads year, month and day from fixed positions and returns local-time midnight of that day.
	 * The month has 1 subtracted because Calendar months run from 0. The calendar starts at the
	 * current time and set() leaves MILLISECOND alone, so the result can be up to 999 ms past
	 * midnight.
	 */
	private Date getDateFromCalmemexString(String calmemexDate) {
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.set(
				Integer.parseInt(calmemexDate.substring(0,4)),
				Integer.parseInt(calmemexDate.substring(5, 7))-1,
				Integer.parseInt(calmemexDate.substring(8, 10)),
				0,
				0,
				0
		);

		return cal.getTime();
	}

	// stores the products of a rebate and returns their names alphabetized as a single string
	private String getProductList(JSONArray products, long rebateID) {

		// A null products array returns "" and leaves the product table untouched. Otherwise the
		// rebate's products are deleted and re-inserted. Names are sorted in natural String order,
		// so uppercase sorts before lowercase: "Zinc" comes before "apple". They are joined with
		// ", " and " & " before the last: "Saw", "Drill", "Bit" become "Bit, Drill & Saw".
		String productList = "";
		int count_products = 0;

		if (products != null) {
			count_products = products.length();
			JSONObject curProduct;
			String productName = "";
			String[] results = new String[count_products];

			ContentResolver provider = getContentResolver();
			ContentValues[] ca = new ContentValues[count_products];

			// replace the rebate's existing products
			provider.delete(GoRebate.Products.CONTENT_URI, "rebateId=" + rebateID, null);

			// create a parallel array for sorting alphabetically
			for (int i = 0; i < count_products; i++) {
				curProduct = products.optJSONObject(i);
				// Missing products keep "" in results so the sort sees no null. Empty names sort
				// first and are skipped when joining.
				results[i] = "";

				if (curProduct != null) {		
					productName = curProduct.optString("name");
					results[i] = productName;
					if (productName.length() > 0) 
					{

						// A ContentValues is created only for non-empty names; other slots of ca
						// stay null.
						ca[i] = new ContentValues();
						ca[i].put("rebateId", rebateID);
						ca[i].put("name", productName);
					}
				} 
			}

			provider.bulkInsert(GoRebate.Products.CONTENT_URI, ca);

			Arrays.sort(results);
			for (int i = 0; i < count_products; i++) {

				productName = results[i];

				if (productName.length() > 0) {
					if (productList.length() > 0) {
						// Because empty strings sort to the front, the last index holds the
						// largest name, which therefore gets the " & " joiner. Two names "A" and
						// "B" give "A & B".
						if (i == count_products - 1) 
							productList += " & " + productName; 
						else
							productList += ", " + productName;
					}
					else {
						productList = productName;
					}
				}
			}
		}

		return productList;	
	}

	// extracts categories from products and adds them to the rebate
	private HashMap<Integer, String> getCategoryList(JSONArray products, long rebateID) {

		// Returns null for a null products array and then does not touch the rebate's category
		// links. Otherwise it collects id-to-name pairs from every product's categories, dropping
		// pairs with an empty id or name. A later duplicate id overwrites the name. Ids must be
		// numeric, because Integer.parseInt throws on anything else.
		if (products != null) {

			int count_products = products.length();

	        // Add the categories to the hashmap
	        HashMap<Integer, String> categoryList = new HashMap<Integer, String>();
			
			JSONObject curProduct;
			JSONArray curCategories;
			JSONObject curCategory;
			
			String categoryID, categoryName;
			
	        for (int i = 0; i < count_products; i++) {
	            curProduct = products.optJSONObject(i);
	            
	            if (curProduct != null) {
	            	
	            	curCategories = curProduct.optJSONArray("categories");
	            	if (curCategories != null) {
	            		
	            		for (int j = 0; j < curCategories.length(); j++) {
	            			curCategory = curCategories.optJSONObject(j);
	            			
	            			if (curCategory != null) {
	            				
	            				categoryID = curCategory.optString("id");
	            				categoryName = curCategory.optString("name");
	            				if (!(TextUtils.isEmpty(categoryID) || TextUtils.isEmpty(categoryName)))
	            					categoryList.put(Integer.parseInt(categoryID), categoryName);
	            				
	            			}
	            		}
	            	}
	            }
	        }
	        
	        // Replaces this rebate's category links even when the map is empty, which removes them
	        // all.
	        this.updateRebateCategories(categoryList, rebateID);

			return categoryList;
		}
		else
			return null;
	}

	// Should actually be in the GRContentProvider class to wrap in a transaction
	private void updateStoreCategories(HashMap<Integer, String> storeCategories, String storeID) {

		// Builds one link row per map key, deletes the store's existing links, then bulk-inserts
		// the new set. The delete and insert run as separate provider calls.
		ContentResolver provider = getContentResolver();
		ContentValues[] cv = new ContentValues[storeCategories.size()];

		int i = 0;
		Iterator<Integer> iterator = storeCategories.keySet().iterator();  

		while (iterator.hasNext()) {
			Integer key = iterator.next();

			cv[i] = new ContentValues();
			cv[i].put("category_id", key);
			cv[i].put("store_id", storeID);
			i++;
		}

		// remove the existing store-categories
		provider.delete(GoRebate.Categories.X_STORE_CONTENT_URI, "store_id=?", new String[] {storeID});

		// insert the new store-categories
		provider.bulkInsert(GoRebate.Categories.X_STORE_CONTENT_URI, cv);
	}
	
	// Should actually be in the GRContentProvider class to wrap in a transaction
	private void updateRebateCategories(HashMap<Integer, String> rebateCategories, long rebateID) {
		// Same replace-all pattern keyed on the rebate. The rebate id is quoted in the selection,
		// e.g. "_id='42'", and each row pairs that id with one category key.
		ContentResolver provider = getContentResolver();
		ContentValues[] cv = new ContentValues[rebateCategories.size()];

		int i = 0;
		Iterator<Integer> iterator = rebateCategories.keySet().iterator();  

		while (iterator.hasNext()) {
			Integer key = iterator.next();

			cv[i] = new ContentValues();

			cv[i].put("category", key);
			cv[i].put("_id", rebateID);

			i++;
		}

		// remove the existing rebate-categories
		provider.delete(GoRebate.Rebates.X_CATEGORY_CONTENT_URI, "_id='" + rebateID + "'", null);

		// insert the new rebate-categories
		provider.bulkInsert(GoRebate.Rebates.X_CATEGORY_CONTENT_URI, cv);
	}

	/**
	 * Acts only on status OK. Entries without a promotionName are skipped, and the rest are
	 * upserted into my-rebates keyed by tracking number. A JSONException only prints a stack
	 * trace: unlike the other updaters, this method shows no connection error and sends no change
	 * notification.
	 */
	private void UpdateMyRebates(JSONObject loadMyRebates) {
		try {
			JSONObject rebateResponse = loadMyRebates.getJSONObject("GetRebateSubmissionResponse");

			ContentResolver provider = getContentResolver();

			if (rebateResponse.getString("status").compareTo(STATUS_OK) == 0) {

				JSONArray rebateSubmissions = rebateResponse.getJSONArray("rebateSubmission");
				JSONObject curRebate, curSubInfo;
				JSONArray invalidReasons;
				int size = rebateSubmissions.length();
				String trackingNumber, promotionName, invalidReason;
				int rebatesUpdated;
				ContentValues values = new ContentValues();
				invalidReason = "";

				for (int i = 0; i < size; i++) {
					curRebate = rebateSubmissions.optJSONObject(i);

					if (curRebate != null) {
						trackingNumber = curRebate.optString("trackNum");
						promotionName = curRebate.optString("promotionName");

						if (!TextUtils.isEmpty(promotionName)) {
							values.clear();
							// Reset for each submission, so reasons from one entry do not run into
							// the next.
							invalidReason = "";

							values.put("promo_name", curRebate.optString("promotionName"));
							values.put("promo_code", curRebate.optString("promotionCode"));
							values.put("subm_date", curRebate.optString("submDate"));
							values.put("subm_status", curRebate.optString("submStatus"));
							values.put("subm_type", curRebate.optString("submType"));
							values.put("tracking_number", trackingNumber);
							values.put("invalid_reasons", curRebate.optString("invalidReasons"));
							values.put("valid", curRebate.optString("isValid"));

							curSubInfo = curRebate.optJSONObject("demogInfo");
							if (curSubInfo != null) {
								values.put("add1", curSubInfo.optString("address1"));
								values.put("add2", curSubInfo.optString("address2"));
								values.put("city", curSubInfo.optString("city"));
								values.put("state", curSubInfo.optString("state"));
								values.put("zip", curSubInfo.optString("zip"));
								values.put("country", curSubInfo.optString("country"));
								values.put("phone", curSubInfo.optString("phone"));
							}

							curSubInfo = curRebate.optJSONObject("rewardInfo");
							if (curSubInfo != null) {
								values.put("reward_descr", curSubInfo.optString("rewardDescription"));
								values.put("reward_type", curSubInfo.optString("typeId"));
								values.put("check_num", curSubInfo.optString("checkNumber"));
								values.put("check_amt", curSubInfo.optString("checkAmount"));
								values.put("check_date_issued", curSubInfo.optString("checkIssueDate"));
								values.put("check_date_cleared", curSubInfo.optString("checkClearedDate"));
								values.put("check_date_returned", curSubInfo.optString("checkReturnedDate"));
								values.put("check_date_stopped", curSubInfo.optString("checkStoppedDate"));
							}

							invalidReasons = curRebate.optJSONArray("invalidReasons");
							if (invalidReasons != null) {
								for (int j = 0; j < invalidReasons.length(); j++) {
									curSubInfo = invalidReasons.optJSONObject(j);
									if (curSubInfo != null) {
										if (invalidReason.length() == 0)
											invalidReason = curSubInfo.optString("invalidReasonText");
										else
											invalidReason += ", " + curSubInfo.optString("invalidReasonText");
									}
								}
							}
							// Replaces the raw invalidReasons value put earlier with readable
							// text: reasons "A" and "B" become "A, B", and no array gives "".
							values.put("invalid_reasons", invalidReason);

							// Upsert keyed on tracking_number. Entries with no trackNum all share
							// the key "" and overwrite one another.
							rebatesUpdated = provider.update(GoRebate.MyRebates.CONTENT_URI, values, "tracking_number=?", new String[] {trackingNumber});
							if (rebatesUpdated == 0)
								provider.insert(GoRebate.MyRebates.CONTENT_URI, values);

						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only on status OK. Each card is upserted by tracking number with its balance and
	 * holder. A JSONException is swallowed, and the notification below runs after success, zero
	 * results or a parse failure alike.
	 */
	private void UpdateMyCards(JSONObject loadMyCards) {
		try {
			JSONObject cardResponse = loadMyCards.getJSONObject("GetCardResponse");

			ContentResolver provider = getContentResolver();

			if (cardResponse.getString("status").compareTo(STATUS_OK) == 0) {

				JSONArray cards = cardResponse.getJSONArray("card");
				JSONObject curCard;
				int size = cards.length();
				int cardsUpdated;
				String trackingNumber;

				ContentValues values = new ContentValues();

				for (int i = 0; i < size; i++) {
					curCard = cards.optJSONObject(i);
					if (curCard != null) {
						trackingNumber = curCard.optString("trackingNumber");

						values.clear();

						values.put("balance", curCard.optString("balance"));
						values.put("card_holder", curCard.optString("cardHolder"));
						values.put("tracking_number", trackingNumber);

						cardsUpdated = provider.update(GoRebate.MyCards.CONTENT_URI, values, "tracking_number=?", new String[] {trackingNumber});
						if (cardsUpdated == 0)
							provider.insert(GoRebate.MyCards.CONTENT_URI, values);
					}
				}
			}
		} catch (JSONException e) {
			// malformed responses are ignored
		}

		this.getBaseContext().getContentResolver().notifyChange(GoRebate.MyCards.CONTENT_URI, null);
	}

	/**
	 * Signals both the store list and the store–rebate link URI, since UpdateStores and
	 * UpdateRebatesInStore change both tables.
	 */
	public void notifyStores() {
		this.getBaseContext().getContentResolver().notifyChange(GoRebate.Stores.CONTENT_URI, null);
		this.getBaseContext().getContentResolver().notifyChange(GoRebate.Stores.X_REBATE_CONTENT_URI, null);
	}

	/* Description: Pulls an array off of the 'parent' JSONObject
	 * 				May also pull a JSONObject off the 'parent'
	 * 					and stuff it into a JSONArray to be fed to the parser later
	 */
	private JSONArray getJSONArrayChild(JSONObject fromObject, String withName) {
		// Check to see if we got a JSONObject instead of a single-member array
		JSONObject possibleObject = fromObject.optJSONObject(withName);
		JSONArray outputArray;

		// The object case is checked first. {"rebates": {…}} becomes a one-element array,
		// {"rebates": […]} is returned as it is, and a missing key or any other value type gives
		// an empty array. Callers then loop zero times instead of failing.
		if (possibleObject == null) {
			JSONArray possibleArray = fromObject.optJSONArray(withName);
			if (possibleArray != null)
				outputArray = possibleArray;
			else
				outputArray = new JSONArray();
		} else {
			outputArray = new JSONArray();
			outputArray.put(possibleObject);
		}

		return outputArray;
	}

	/**
	 * Great-circle (haversine) distance in miles between two latitude/longitude points.
	 */
	private static float distanceBetween(float lat1, float lng1, float lat2, float lng2) {   
		// Inputs are degrees. The math runs in double and is cast to float at the end, with 3959
		// as the earth radius in miles. Example: one degree of latitude on the same meridian gives
		// c ≈ 0.017453 and about 69.1 miles.
		double earthRadius = 3959; //miles
   
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
   
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
   
	    float dist = (float)(earthRadius * c);
   
	    return dist;
	}

	/**
	 * Starts the ConnectionError activity. Starting an activity from a service context requires
	 * FLAG_ACTIVITY_NEW_TASK, which is why the flag is added.
	 */
	private void showConnectionError() {
		// run connection error activity, which returns to calling act.
		Intent alert = new Intent(getApplicationContext(), ConnectionError.class);
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alert);
	}

	//Hold strings for json keys from returned json files
	public static class RebateFeed {
		public static final String REBATE_DETAILS = "rebateDetails";
		public static final String STATUS = "status";
		public static final String START_DATE = "startDate";
		public static final String END_DATE ="endDate";
		public static final String SECONDARY_REWARDS = "secondaryRewards";
		public static final String PROMOTION_DETAILS = "promotionDetails";
		public static final String PROMOTION_NAME = "promotionName";
		public static final String REWARD_NAME = "rewardName";
		public static final String PRIMARY_REWARD = "primaryReward";
		public static final String STANDARD_TEXT = "standardText";
		public static final String POSTMARK_BY_DATE = "postmarkedByDate";
	}
}
