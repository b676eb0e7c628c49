/*
 * Drives the My Rebates screens end to end under Robolectric. Each test opens the tabbed screen
 * from a new Dashboard, acts through the real views and menus, and checks toasts, dialogs, list
 * rows and the provider's columns. Host.setUp and Host.tearDown bracket every test, starting the
 * rebate server and destroying the activities each test made. The private helpers at the bottom
 * play the user's steps: openLookup reaches the lookup screen from the options menu, clickLookup
 * presses the button beside a field, and finishLookup waits for the lookup to finish and then
 * hands its result to the Track Status tab as the tab host would.
 */
package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.provider.GoRebate.MyCards;
import com.calmemex.provider.GoRebate.MyRebates;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** My Rebates (tracked submissions and card balances), started from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class MyRebatesTest {

	/**
	 * The details test expects VALID's submission to show "Valid" and check 884512; the lookup and
	 * reasons tests expect INVALID's submission to show "Invalid" with two joined reasons.
	 */
	private static final String VALID = "RT100200300", INVALID = "RT100200301";

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built, because Host.setUp registers the lifecycle
		// callbacks that record activities for tearDown.
		Host.setUp();
	}

	@After
	public void tearDown() {
		// Destroys this test's activities newest first, so their cursors close on the main thread
		// before the next test.
		Host.tearDown();
	}

	@Test
	public void firstOpenShowsTheDisclaimerOnce() {
		MyRebateTabs tabs = openMyRebates();
		// The disclaimer is the alert shown while the tab screen was being set up.
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		assertEquals(tabs.getString(R.string.alert_calmemex_only), shadowOf(disclaimer).getMessage().toString());
		List<String> texts = Host.visibleTexts(tabs.getTabWidget());
		assertTrue(texts.contains("Track Status") && texts.contains("Card Balances"));
		// Accepting the disclaimer is what lets the second open skip it.
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		openMyRebates();
		// Still one shown dialog: the second open added no disclaimer.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void lookupAddsSubmissionsToTheTrackStatusList() {
		MyRebateTabs tabs = openMyRebates();
		// Track Status is the first tab and is current on opening, so the local activity manager's
		// current activity is MyRebateStatus.
		MyRebateStatus status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();

		// An invalid submission is still one the server knows, so it is added and listed with
		// status "Invalid".
		lookupByTrackingNumber(tabs, status, INVALID);
		assertEquals(status.getString(R.string.rt_rebate_added), ShadowToast.getTextOfLatestToast());
		assertEquals(1, status.getListAdapter().getCount());
		assertTrue(rowTexts(status.getListView(), 0).containsAll(List.of("$100.00 Rebate Check", "Invalid")));

		// an unknown number and empty name fields find nothing and add nothing
		lookupByTrackingNumber(tabs, status, "RT999999999");
		assertEquals(status.getString(R.string.rt_unable_to_find_rebate), ShadowToast.getTextOfLatestToast());
		lookupByName(tabs, status, "", "", "");
		assertEquals(status.getString(R.string.rt_unable_to_find_rebate), ShadowToast.getTextOfLatestToast());
		assertEquals(1, status.getListAdapter().getCount());

		// by name and zip: both of Jane Doe's submissions, the one already tracked not twice
		lookupByName(tabs, status, "Jane", "Doe", "75201");
		assertEquals(status.getString(R.string.rt_rebate_added), ShadowToast.getTextOfLatestToast());
		// One row before, plus Jane Doe's two, less the one already tracked, gives 2.
		assertEquals(2, status.getListAdapter().getCount());
	}

	@Test
	public void openingASubmissionShowsItsDetails() {
		MyRebateTabs tabs = openMyRebates();
		MyRebateStatus status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();
		lookupByTrackingNumber(tabs, status, VALID);

		ListView list = status.getListView();
		// The row id from the list is enough for the click handler, which records a start of the
		// details screen; startNextActivity then builds it.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		MyRebateDetails details = Host.startNextActivity();
		List<String> texts = Host.visibleTexts(details.getWindow().getDecorView());
		// The message lists every visible text, so a failure shows what the screen held.
		assertTrue(texts.toString(), texts.containsAll(List.of("Save $50 on SmartView TVs", "$50.00 Rebate Check",
				"2024-11-02", "Valid", "Check Issued", "884512", "50.00", "2024-12-10", VALID)));
	}

	@Test
	public void openingTheListRefreshesEachSubmissionAndDeleteRemovesOne() {
		MyRebateTabs tabs = openMyRebates();
		MyRebateStatus status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();
		lookupByName(tabs, status, "Jane", "Doe", "75201");
		// Runs whatever the lookup started, so these starts don't mix with the refreshes counted
		// below.
		Host.runStartedServices();
		ContentValues stale = new ContentValues();
		stale.put("subm_status", "Received");
		// A null selection marks every tracked row "Received", so each row differs from the
		// server.
		status.getContentResolver().update(MyRebates.CONTENT_URI, stale, null, null);

		tabs = openMyRebates();
		status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();
		// Reopening starts one refresh per tracked submission; of the services run, exactly 2
		// carry type "my_rebate", one for each row.
		assertEquals(2, Host.runStartedServices().stream().filter(i -> "my_rebate".equals(i.getStringExtra("type"))).count());
		Host.idleMain();
		// Both rows hold the server's statuses again, read in the provider's own order.
		assertEquals(List.of("Check Issued", "Invalid"), column(MyRebates.CONTENT_URI, "subm_status"));
		// The second text of the first row is its status.
		assertEquals("Check Issued", rowTexts(status.getListView(), 0).get(1));

		// Removes the first row, the "Check Issued" submission, so only "Invalid" remains.
		chooseDelete(status.getListView(), 0);
		Host.idleMain();
		assertEquals(List.of("Invalid"), column(MyRebates.CONTENT_URI, "subm_status"));
		assertEquals(1, status.getListAdapter().getCount());
	}

	@Test
	public void cardBalancesAddCardsByTrackingNumberAndDeleteAfterConfirming() {
		MyRebateTabs tabs = openMyRebates();
		// Switching to tab 1 starts the Card Balances activity and makes it current.
		tabs.getTabHost().setCurrentTab(1);
		MyRebateCards cards = (MyRebateCards) tabs.getLocalActivityManager().getCurrentActivity();

		lookupCard(cards, "CD500600700");
		// A card that is found raises no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, cards.getListAdapter().getCount());
		// A row shows holder, balance and tracking number, in that order.
		assertEquals(List.of("Jane Doe", "25.00", "CD500600700"), rowTexts(cards.getListView(), 0));
		lookupCard(cards, "cd500600700");	// typed in lower case: the card the server holds is found
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(1, cards.getListAdapter().getCount());

		lookupCard(cards, "CD000000000");
		assertEquals(cards.getString(R.string.rt_unable_to_find_card), ShadowToast.getTextOfLatestToast());
		assertEquals(1, cards.getListAdapter().getCount());
		clickLookup(cards, R.id.input_trackingNumber, "");	// an empty number starts no lookup
		// Nothing ran, so the empty field recorded no service start.
		assertTrue(Host.runStartedServices().isEmpty());

		chooseDelete(cards.getListView(), 0);
		// Removing a card asks first; nothing is deleted until the positive button is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cards.getString(R.string.alert_delete_card), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleMain();
		assertEquals(0, cards.getListAdapter().getCount());
		assertEquals(0, ShadowToast.shownToastCount());	// and left no watcher to answer the delete
		// The provider's card table is empty too, not only the list.
		assertEquals(List.of(), column(MyCards.CONTENT_URI, "tracking_number"));
	}

	@Test
	public void aSubmissionFoundAgainIsUpdatedInPlace() {
		MyRebateTabs tabs = openMyRebates();
		MyRebateStatus status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();
		lookupByTrackingNumber(tabs, status, VALID);
		// Row ids before the second lookup, to tell an update from a new insert.
		List<String> ids = column(MyRebates.CONTENT_URI, "_id");
		ContentValues stale = new ContentValues();
		stale.put("check_num", "");
		stale.put("subm_status", "Received");
		// Blanking the check number and rewinding the status makes the stored row stale.
		status.getContentResolver().update(MyRebates.CONTENT_URI, stale, null, null);

		lookupByTrackingNumber(tabs, status, VALID);
		// Same ids: the second lookup rewrote the existing row instead of adding one.
		assertEquals(ids, column(MyRebates.CONTENT_URI, "_id"));
		assertEquals(List.of("884512"), column(MyRebates.CONTENT_URI, "check_num"));
		assertEquals(List.of("Check Issued"), column(MyRebates.CONTENT_URI, "subm_status"));
	}

	@Test
	public void invalidReasonsAreJoinedByTheLookupAndByTheRefresh() {
		// Two reasons joined with a comma and a space.
		String joined = "Missing proof of purchase, Postmarked after deadline";
		MyRebateTabs tabs = openMyRebates();
		MyRebateStatus status = (MyRebateStatus) tabs.getLocalActivityManager().getCurrentActivity();
		lookupByTrackingNumber(tabs, status, INVALID);
		assertEquals(List.of(joined), column(MyRebates.CONTENT_URI, "invalid_reasons"));

		ContentValues stale = new ContentValues();
		stale.put("invalid_reasons", "");
		status.getContentResolver().update(MyRebates.CONTENT_URI, stale, null, null);
		// Runs the services recorded so far; the refresh writes the joined text back over the
		// blanked column.
		Host.runStartedServices();
		assertEquals(List.of(joined), column(MyRebates.CONTENT_URI, "invalid_reasons"));

		status.getListView().performItemClick(null, 0, status.getListView().getItemIdAtPosition(0));
		MyRebateDetails details = Host.startNextActivity();
		// The details screen shows the status and the same joined text.
		assertEquals("Invalid", ((TextView) details.findViewById(R.id.rt_valid)).getText().toString());
		assertEquals(joined, ((TextView) details.findViewById(R.id.rt_invalid)).getText().toString());
	}

	// ---- the user's steps ----

	private static MyRebateTabs openMyRebates() {
		// Every open uses a new Dashboard and its own button handler; startNextActivity builds the
		// tab activity the handler recorded.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		dashboard.launchMyRebates(null);
		return Host.startNextActivity();
	}

	/** Menu > Track New Rebate; returns the lookup screen. */
	private static MyRebateLookup openLookup(MyRebateStatus status) {
		// RoboMenu lets the menu be filled without a window; selecting R.id.add must return true,
		// meaning the screen handled it.
		Menu menu = new RoboMenu(status);
		status.onCreateOptionsMenu(menu);
		assertTrue(status.onOptionsItemSelected(menu.findItem(R.id.add)));
		return Host.startNextActivity();
	}

	private static void lookupByTrackingNumber(MyRebateTabs tabs, MyRebateStatus status, String number) {
		MyRebateLookup lookup = openLookup(status);
		clickLookup(lookup, R.id.input_trackingNumber, number);
		finishLookup(tabs, status, lookup);
	}

	private static void lookupByName(MyRebateTabs tabs, MyRebateStatus status, String first, String last, String zip) {
		MyRebateLookup lookup = openLookup(status);
		((EditText) lookup.findViewById(R.id.input_name)).setText(first);
		((EditText) lookup.findViewById(R.id.input_name2)).setText(last);
		clickLookup(lookup, R.id.input_zip, zip);
		finishLookup(tabs, status, lookup);
	}

	/** Types into the field and presses the Look up button beside it. */
	private static void clickLookup(Activity screen, int fieldId, String text) {
		// Clears earlier toasts so checks after this click see only what this lookup raised.
		ShadowToast.reset();
		EditText field = (EditText) screen.findViewById(fieldId);
		field.setText(text);
		// The button is taken to be the last child of the field's row; performClick returns true
		// only if a click listener ran.
		ViewGroup row = (ViewGroup) field.getParent();
		assertTrue(row.getChildAt(row.getChildCount() - 1).performClick());
	}

	/** Waits for the lookup task to finish the screen, then hands its result back as the platform would. */
	private static void finishLookup(MyRebateTabs tabs, MyRebateStatus status, MyRebateLookup lookup) {
		// Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each round so
		// the task's posted result can finish the screen.
		for (int i = 0; i < 1000 && !lookup.isFinishing(); i++) {
			Host.idleMain();
			sleep();
		}
		assertTrue(lookup.isFinishing());
		// Under a tab host, a child's result reaches the parent, which routes it by the embedded
		// id; passing MyRebateStatus's mEmbeddedID with request code 0 delivers the lookup's
		// result code and intent to the status tab.
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(status, "mEmbeddedID")),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, shadowOf(lookup).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(lookup).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		// Lets the status tab's handling of the result run before the caller checks the list.
		Host.idleMain();
	}

	private static void lookupCard(MyRebateCards cards, String number) {
		clickLookup(cards, R.id.input_trackingNumber, number);
		// The card lookup runs in a started service, so it is run here and its results idled onto
		// the main thread.
		Host.runStartedServices();
		Host.idleMain();
	}

	/** Long-presses a row and picks the context menu's Remove. */
	private static void chooseDelete(ListView list, int position) {
		// Rows exist as child views only after layout; position counts from the first visible row.
		layOut(list);
		assertTrue(list.getChildAt(position).performLongClick());
		// The long press shows the context menu as an alert dialog; item 0 is Remove.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
	}

	private static List<String> rowTexts(ListView list, int position) {
		// Laid out first so the row at position exists before its texts are read.
		layOut(list);
		return Host.visibleTexts(list.getChildAt(position));
	}

	private static void layOut(View view) {
		Host.idleMain();
		View root = view.getRootView();
		// Lays out the whole window at exactly 480 by 800 so the list builds its row views.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	private static List<String> column(android.net.Uri uri, String name) {
		// One projected column and no selection: every row, in the provider's default order;
		// getString(0) reads that column, ids included.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { name }, null, null, null);
		List<String> values = new java.util.ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	private static void sleep() {
		try {
			// A short pause between idles gives the lookup task time to make progress.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
