/*
 * Drives the browse, rebate-detail and reminder screens end to end under Robolectric, starting
 * each flow from a Dashboard built in the test and walking forward through the activities each
 * click starts. Host.setUp and Host.tearDown bracket every test. The private helpers click real
 * list rows and expandable groups, take the next started activity with Host.startNextActivity and
 * then run the services it queued, so each screen's data is in place before the assertions read
 * it. Provider rows are read and seeded directly through the content resolver, and alarms and
 * notifications are checked through the Robolectric shadows.
 */
package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.provider.GoRebate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Browse (categories, retailers, rebate lists), rebate details and reminders, from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * One day in milliseconds, 24 × 3,600,000 = 86,400,000; tests subtract multiples of it from
	 * the current time to put end dates before or after the reminder split.
	 */
	private static final long DAY = 24 * 3600000L;
	/**
	 * The first visible text of the row, used both to find the row to click and to compare list
	 * contents.
	 */
	private static final String TVS = "SmartView 55in LED TV & SmartView 65in LED TV";	// rebate 5001, ends 2030
	private static final String BOOKS = "UltraBook 13, UltraBook 15 & Wireless Mouse";	// rebate 5002, ends 2030
	/**
	 * Set again before each test from RuntimeEnvironment, so the helpers read the same application
	 * the activities run in.
	 */
	private Application app;

	@Before
	public void setUp() {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	// Categories are fetched; a category with subcategories expands; a leaf or a subcategory lists its rebates.
	@Test
	public void browseListsCategoriesAndTheirRebates() {
		ContentValues nearMeOnly = new ContentValues();	// a Near Me category without a parent is no global one
		nearMeOnly.put("_id", 9);
		nearMeOnly.put("name", "Near Me only");
		nearMeOnly.put("global", 0);
		nearMeOnly.putNull("parent_id");
		// Inserted before browse() so the category query sees it; the four-name assertion then
		// shows that a row with global 0 and no parent is left out of the top-level groups.
		app.getContentResolver().insert(GoRebate.Categories.CONTENT_URI, nearMeOnly);
		CategoryList categories = browse();
		ExpandableListView lv = categories.getExpandableListView();
		assertEquals(View.VISIBLE, categories.findViewById(R.id.layout_listholder).getVisibility());
		assertEquals(List.of("Automotive", "Electronics", "Health & Beauty", "Home & Garden"), groupNames(lv));

		// This group has no children, so the click starts ProductList directly with the category
		// id as a string extra instead of expanding.
		clickGroup(lv, "Health & Beauty");
		Intent leaf = shadowOf(categories).getNextStartedActivity();
		assertEquals(ProductList.class.getName(), leaf.getComponent().getClassName());
		assertEquals("4", leaf.getStringExtra("category"));

		// A group with subcategories only expands on click; the returned group index is reused to
		// address its children.
		int electronics = clickGroup(lv, "Electronics");
		assertTrue(lv.isGroupExpanded(electronics));
		ProductList products = openChild(lv, electronics, "Televisions");
		assertEquals("Televisions", products.getTitle().toString());
		assertEquals(List.of(TVS), rows(products.getListView()));

		// Services queued by browse and the clicks so far are dropped first, so the next started
		// service read after the refresh menu is the one the refresh itself started.
		drainServices();
		shadowOf(categories).clickMenuItem(CategoryList.MENU_ITEM_REFRESH);
		assertEquals("category", shadowOf(app).getNextStartedService().getStringExtra("type"));
	}

	// Group by retailer lists the retailers; one lists its default store's rebates; the menu switches back.
	@Test
	public void groupByRetailerListsRetailersAndTheirStoresRebates() {
		// retailers() switches the browse mode through the sort dialog and finishes the category
		// screen, so the returned RetailerList is a new activity.
		RetailerList retailers = retailers(browse());
		assertEquals(List.of("BigBox Electronics", "HomeWorks", "AutoPro Parts", "Garden Depot", "QuickMart Pharmacy"),
				rows(retailers.getListView()));

		// The adapter's cursor is kept before leaving the screen so the test can check later that
		// resuming replaces it and closes it.
		Cursor shown = ((CursorAdapter) retailers.getListAdapter()).getCursor();
		ProductList products = click(retailers.getListView(), "HomeWorks");
		// Clicking a retailer passes one store id, here 1003, as a long extra, and the list holds
		// that store's three rebates.
		assertEquals(1003L, products.getIntent().getLongExtra("store", 0));
		assertEquals(3, products.getListView().getCount());
		// back on the retailers, the list's cursor from before is let go
		Instrumentation lifecycle = ReflectionHelpers.getField(retailers, "mInstrumentation");
		lifecycle.callActivityOnPause(retailers);
		lifecycle.callActivityOnResume(retailers);
		assertTrue(shown.isClosed());
		// After the resume the list has been requeried and still shows all five retailers.
		assertEquals(5, retailers.getListView().getCount());

		// Entry 0 of the sort dialog finishes RetailerList and starts CategoryList with mode 2 in
		// its intent.
		shadowOf(retailers).clickMenuItem(RetailerList.MENU_ITEM_SORT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(retailers.isFinishing());
		CategoryList categories = Host.startNextActivity();
		assertEquals(2, categories.getIntent().getIntExtra("mode", 0));
	}

	// A rebate list filters as you type, by category and by store, and a row opens the details.
	@Test
	public void rebateListsFilterAsYouTypeAndOpenDetails() {
		CategoryList categories = browse();
		ExpandableListView elv = categories.getExpandableListView();
		// openChild starts ProductList and runs its services before the list is read, so the count
		// of 2 is the full list before any filter.
		ListView byCategory = ((ProductList) openChild(elv, clickGroup(elv, "Electronics"), "Computers")).getListView();
		assertEquals(2, byCategory.getCount());
		// filter returns once the row count changes, so the typed text has to narrow the list;
		// "book" keeps one of the two rows.
		assertEquals(List.of(BOOKS), filter(byCategory, "book"));

		// retailers(categories) finishes the category screen, which is why the category list was
		// read and filtered first.
		ListView byStore = ((ProductList) click(retailers(categories).getListView(), "BigBox Electronics")).getListView();
		assertEquals(4, byStore.getCount());
		assertEquals(List.of("HomeSense Smart Thermostat"), filter(byStore, "thermo"));

		RebateDetails details = click(byStore, "HomeSense Smart Thermostat");
		// The rebate id travels as a string extra; in the next check the default of -1 means
		// store_id must be present and equal to 0, not merely absent.
		assertEquals("5009", details.getIntent().getStringExtra("rebate"));
		// By retailer no single store is meant; the retailer's name stands in.
		assertEquals(0, details.getIntent().getIntExtra("store_id", -1));
		assertEquals("BigBox Electronics", details.getIntent().getStringExtra("retailer_name"));
	}

	// The details come from the service; the checkbox makes a favourite and sets its alarm; the menu finds retailers.
	@Test
	public void rebateDetailsShowsTheRebateAndMakesAReminder() {
		// Reminders are on before the details open, so favouriting schedules an alarm; with no
		// reminders_preference stored, the lead time asserted below comes out at 72 hours.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", true).commit();
		ExpandableListView elv = browse().getExpandableListView();
		RebateDetails details = click(((ProductList) openChild(elv, clickGroup(elv, "Electronics"), "Televisions")).getListView(),
				TVS);
		// The details screen fills its texts and product list from what its started services
		// write, so they must run before the views are read.
		Host.runStartedServices();
		assertEquals("Save $50 on SmartView TVs", text(details, R.id.rd_promotion));
		assertEquals("Buy a SmartView 55in or 65in LED TV and get $50 back by mail.", text(details, R.id.promotion_details));
		assertEquals(List.of("SmartView 55in LED TV", "SmartView 65in LED TV"), rows(details.getListView()));

		CheckBox favorited = (CheckBox) details.findViewById(R.id.favorited);
		assertFalse(favorited.isChecked());
		// The first favourite shows the one-time reminder toast, sets the rebate's favorite column
		// to 1 and schedules an alarm.
		favorited.performClick();
		assertEquals(app.getString(R.string.rd_toast_first_time_reminder), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rebate("5001", "favorite"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The trigger is the stored date_end minus 72 × 3,600,000 = 259,200,000 ms.
		assertEquals(rebate("5001", "date_end") - 72 * 3600000L, alarm.getTriggerAtMs());

		// The menu starts FindRetailersTabs with mode 10 and the rebate id as an int extra,
		// although RebateDetails received it as a string.
		shadowOf(details).clickMenuItem(R.id.menu_more);
		Intent find = shadowOf(details).getNextStartedActivity();
		assertEquals(FindRetailersTabs.class.getName(), find.getComponent().getClassName());
		assertEquals(10, find.getIntExtra("mode", 0));
		assertEquals(5001, find.getIntExtra("rebate", 0));
	}

	// Favourites ahead are Available, recently ended ones Expired, long ended ones gone; open and delete.
	@Test
	public void remindersListAvailableAndExpiredFavourites() {
		// Each row is favourited through its details checkbox, so the provider rows carry favorite
		// 1 before any end date is moved.
		favoriteAtBigBox(TVS, BOOKS, "SnapShot X100 Camera");	// the camera's ended in 2020
		// Moving this end date two days into the past puts the rebate in the Expired tab, inside
		// the ten-day window the boundary test pins.
		setDateEnd("5002", System.currentTimeMillis() - 2 * DAY);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.launchReminders(null);
		ReminderTabs tabs = Host.startNextActivity();
		// The Expired tab (index 1) is read first; opening the reminders deleted the long-ended
		// row, so the rebate helper returns -1 for it.
		assertEquals(List.of(BOOKS), rows(tabList(tabs, 1)));
		assertEquals(-1, rebate("5003", "favorite"));	// gone from the provider
		ListView available = tabList(tabs, 0);
		assertEquals(List.of(TVS), rows(available));

		RebateDetails details = click(available, TVS);
		assertEquals("5001", details.getIntent().getStringExtra("rebate"));

		// The activity registered under "map" gets a delete context item built for row 0, the path
		// a long-press menu takes.
		Activity list = tabs.getLocalActivityManager().getActivity("map");
		list.onContextItemSelected(contextItem(available, 0));
		// The delete takes effect only after the main looper runs; the list is then empty and the
		// rebate row stays with favorite 0.
		Host.idleMain();
		assertEquals(0, available.getCount());
		assertEquals(0, rebate("5001", "favorite"));
	}

	// The reminder alarm posts the notification, which opens the Reminders.
	@Test
	public void reminderAlarmNotifiesAndOpensTheReminders() throws Exception {
		// Reminders must be on while favouriting so alarms are scheduled at all; the setting is
		// turned off only before the first alarm fires.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", true).commit();
		favoriteAtBigBox(TVS, BOOKS);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// an alarm that fires after the setting was turned off posts nothing
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", false).commit();
		// The same next alarm is fired once with the setting off and once with it on, which shows
		// the setting is checked when the alarm fires, not when it was scheduled.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Host.idleMain();
		assertNull(shadowOf(nm).getNotification(ReminderReceiver.NOTIFICATION_ID));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", true).commit();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Host.idleMain();
		Notification n = shadowOf(nm).getNotification(ReminderReceiver.NOTIFICATION_ID);
		// The content intent differs from a bare PendingIntent for Dashboard; sending it starts
		// Dashboard with startup 4, which in turn starts ReminderTabs and clears the notification.
		assertNotEquals(PendingIntent.getActivity(app, 0, new Intent(app, Dashboard.class), 0), n.contentIntent);

		n.contentIntent.send();
		Dashboard dashboard = Host.startNextActivity();
		assertEquals(4, dashboard.getIntent().getIntExtra("startup", 0));
		ReminderTabs tabs = Host.startNextActivity();
		// Both favourites still end ahead of now, so both sit in the Available tab.
		assertEquals(List.of(BOOKS, TVS), rows(tabList(tabs, 0)));
		assertNull(shadowOf(nm).getNotification(ReminderReceiver.NOTIFICATION_ID));
	}

	// The split at now and the ten-day cutoff.
	@Test
	public void reminderDatesAtTheBoundaries() {
		long now = System.currentTimeMillis();
		// Four favourites straddle the two cutoffs: now + 1 minute is Available, now − 1 minute
		// and now − 9 days are Expired, and now − 11 days is past the ten-day window and is
		// deleted on open.
		insertFavorite(1, "ends in a minute", now + 60000);
		insertFavorite(2, "ended a minute ago", now - 60000);
		insertFavorite(3, "ended nine days ago", now - 9 * DAY);
		insertFavorite(4, "ended eleven days ago", now - 11 * DAY);
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.launchReminders(null);
		ReminderTabs tabs = Host.startNextActivity();
		assertEquals(List.of("ends in a minute"), rows(tabList(tabs, 0)));
		assertEquals(List.of("ended a minute ago", "ended nine days ago"), rows(tabList(tabs, 1)));
		assertEquals(-1, rebate("4", "favorite"));
	}

	// The alarm: the preferred hours before the end; none for an ended rebate or with reminders off; cleared with the favourite.
	@Test
	public void reminderAlarmRules() {
		// The lead time is stored as a string of hours, as the settings list writes it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", true)
				.putString("reminders_preference", "24").commit();
		// An already ended rebate gets no alarm even with reminders on.
		favorite("5003");	// ended in 2020
		assertNull(alarms().peekNextScheduledAlarm());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", false).commit();
		// With reminders off, a favourite that ends ahead still schedules nothing.
		favorite("5001");
		assertNull(alarms().peekNextScheduledAlarm());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminders", true).commit();
		CheckBox favorited = (CheckBox) favorite("5002").findViewById(R.id.favorited);
		// A 24-hour lead puts the trigger 86,400,000 ms before date_end.
		assertEquals(rebate("5002", "date_end") - 24 * 3600000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		// Clicking the checkbox again sets favorite to 0 and removes the alarm, leaving none
		// scheduled.
		favorited.performClick();
		assertEquals(0, rebate("5002", "favorite"));
		assertNull(alarms().peekNextScheduledAlarm());
	}

	// A rebate whose products were never listed: the details still come, the list says there are none.
	@Test
	public void rebateWithNoProducts() {
		// This rebate has no product rows, yet its promotion text still comes through the services
		// run by details().
		RebateDetails details = details("5008");
		assertEquals("DailyVita buy one get one", text(details, R.id.rd_promotion));
		assertEquals(0, details.getListView().getCount());
		// With no rows the android.R.id.empty view is shown and carries the no_products text.
		assertEquals(View.VISIBLE, details.findViewById(android.R.id.empty).getVisibility());
		assertEquals(app.getString(R.string.no_products), text(details, android.R.id.empty));
	}

	// --- navigation and reading, through the app's screens

	private CategoryList browse() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// Services the Dashboard starts on setup are dropped so they are not run along with the
		// category fetch; running the services after the screen opens fills the category groups.
		drainServices();
		dashboard.launchBrowse(null);
		CategoryList categories = Host.startNextActivity();
		Host.runStartedServices();
		return categories;
	}

	private RetailerList retailers(CategoryList categories) {
		// Entry 1 of the sort dialog switches to retailers and finishes CategoryList;
		// RetailerList's entry 0 switches back.
		shadowOf(categories).clickMenuItem(CategoryList.MENU_ITEM_SORT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(categories.isFinishing());
		RetailerList retailers = Host.startNextActivity();
		Host.runStartedServices();
		return retailers;
	}

	/** Forgets the services started so far. */
	private void drainServices() {
		while (shadowOf(app).getNextStartedService() != null) ;
	}

	/** Opens RebateDetails as its callers do and lets the service answer. */
	private RebateDetails details(String rebateID) {
		RebateDetails details = Robolectric.buildActivity(RebateDetails.class,
				new Intent(app, RebateDetails.class).putExtra("rebate", rebateID)).setup().visible().get();
		Host.runStartedServices();
		return details;
	}

	/** Makes rebates favourites as a user does: Browse, by retailer, BigBox Electronics, a row, its checkbox. */
	private void favoriteAtBigBox(String... rows) {
		// Every row comes from the one store list; each click opens a new RebateDetails whose
		// checkbox is clicked, and the same list is reused for the next row.
		ListView lv = ((ProductList) click(retailers(browse()).getListView(), "BigBox Electronics")).getListView();
		for (String row : rows)
			((CheckBox) ((RebateDetails) click(lv, row)).findViewById(R.id.favorited)).performClick();
	}

	/** Makes a rebate a favourite with the details screen's checkbox. */
	private RebateDetails favorite(String rebateID) {
		RebateDetails details = details(rebateID);
		((CheckBox) details.findViewById(R.id.favorited)).performClick();
		return details;
	}

	private static List<String> groupNames(ExpandableListView lv) {
		List<String> names = new ArrayList<String>();
		// Each group view is built with no convertView and cast to TextView, so its text is the
		// group's label.
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			names.add(((TextView) adapter.getGroupView(g, false, null, lv)).getText().toString());
		return names;
	}

	private static int clickGroup(ExpandableListView lv, String name) {
		int g = groupNames(lv).indexOf(name);
		// performItemClick needs the row's flat position, which counts the rows of expanded
		// groups, so it is derived from the packed group position.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		lv.performItemClick(lv.getExpandableListAdapter().getGroupView(g, false, null, lv), flat, lv.getExpandableListAdapter().getGroupId(g));
		return g;
	}

	private static <T extends Activity> T openChild(ExpandableListView lv, int g, String name) {
		ExpandableListAdapter adapter = lv.getExpandableListAdapter();
		for (int c = 0; c < adapter.getChildrenCount(g); c++) {
			View row = adapter.getChildView(g, c, false, null, lv);
			if (((TextView) row).getText().toString().equals(name)) {
				lv.performItemClick(row, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), adapter.getChildId(g, c));
				return open();
			}
		}
		// A name that matches no child of the group fails with an AssertionError carrying that
		// name.
		throw new AssertionError(name);
	}

	private static <T extends Activity> T click(ListView lv, String row) {
		// Rows are matched by their first visible text, as rows() reports them.
		int position = rows(lv).indexOf(row);
		ListAdapter adapter = lv.getAdapter();
		lv.performItemClick(adapter.getView(position, null, lv), position, adapter.getItemId(position));
		return open();
	}

	private static <T extends Activity> T open() {
		// Each screen returned by click and openChild is the next started activity with its
		// services already run, so its data is loaded.
		T next = Host.startNextActivity();
		Host.runStartedServices();
		return next;
	}

	/** The first text of each row. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(Host.visibleTexts(lv.getAdapter().getView(i, null, lv)).get(0));
		return rows;
	}

	/** Types into the list's filter and waits for the filtered rows. */
	private static List<String> filter(ListView lv, String typed) {
		int before = lv.getCount();
		lv.setFilterText(typed);
		// The list filter runs off the main thread, so this polls every 10 ms for at most 500
		// rounds, about five seconds, idling the main looper until the count changes; if it never
		// changes, the unfiltered rows come back.
		for (int i = 0; i < 500 && lv.getCount() == before; i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
			Host.idleMain();
		}
		return rows(lv);
	}

	private static ListView tabList(ReminderTabs tabs, int tab) {
		// Switching tabs starts the tab's activity in the LocalActivityManager; idling lets it
		// load before its ListView is read.
		tabs.getTabHost().setCurrentTab(tab);
		Host.idleMain();
		return ((android.app.ListActivity) tabs.getLocalActivityManager().getCurrentActivity()).getListView();
	}

	private static RoboMenuItem contextItem(final ListView lv, final int position) {
		// The item carries the delete id and answers getMenuInfo with the row's position and
		// adapter id, which the context menu handler reads to find the row.
		return new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, lv.getAdapter().getItemId(position));
			}
		};
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** A column of a rebate row; -1 when the row is gone. */
	private long rebate(String id, String column) {
		// Reads one column of one rebate as a long; -1 marks a row that is gone, so it cannot tell
		// a stored -1 from a missing row.
		Cursor c = app.getContentResolver().query(GoRebate.Rebates.CONTENT_URI, new String[] {column}, "_id=?", new String[] {id}, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private void setDateEnd(String id, long dateEnd) {
		ContentValues values = new ContentValues();
		values.put("date_end", dateEnd);
		// Writes straight to the provider, so the screens see the new end date only when they
		// query again.
		app.getContentResolver().update(GoRebate.Rebates.CONTENT_URI, values, "_id=?", new String[] {id});
	}

	private void insertFavorite(long id, String products, long dateEnd) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		// The text is stored as both name and product_list, so the reminders row shows it as its
		// first text.
		values.put("name", products);
		values.put("product_list", products);
		values.put("favorite", 1);
		values.put("date_end", dateEnd);
		app.getContentResolver().insert(GoRebate.Rebates.CONTENT_URI, values);
	}
}
