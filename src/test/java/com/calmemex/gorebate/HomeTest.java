/*
 * Exercises the launch splash, the Dashboard's section buttons, the More tabs (settings, links,
 * about) and the share chooser by building real activities under Robolectric and clicking their
 * views. Screens are reached in the order a user would: a Dashboard, its More button, then a tab
 * whose hosted activity is fetched from the tab host. Helpers find buttons by label text, click
 * list rows by position and tap preferences and their list dialogs. The splash moves on after a
 * delay, so runSplash polls the main looper until it shows a prompt or starts an activity, and its
 * launch counter is seeded and read back directly.
 */
package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmemex.utilities.Launchalot;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Splash, dashboard, More (settings, links, about) and sharing. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private Application app;
	/**
	 * The default shared preferences that the settings screen writes and the code under test
	 * reads.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		Host.tearDown();
	}

	// The first launch asks about auto alerts; Yes turns them on, confirms, then the Dashboard.
	@Test
	public void splashFirstLaunchYesEnablesAutoAlerts() throws Exception {
		// A stored count of 0 makes this the first launch, which prompts.
		AlertDialog prompt = runSplash(0);
		assertNotNull(prompt);
		assertTrue(Host.visibleTexts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.alert_auto_not_enabled1)));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleMain();
		// Yes stores auto_alerts true at once, but no activity starts until the confirmation
		// dialog is accepted.
		assertTrue(prefs.getBoolean("auto_alerts", false));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm != prompt && confirm.isShowing());
		assertNull(shadowOf(app).peekNextStartedActivity());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Dashboard.class, Host.startNextActivity().getClass());
	}

	// Each Dashboard button opens its section; More coming back resyncs the alert service.
	@Test
	public void dashboardButtonsOpenSectionsAndMoreResyncsAlerts() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
		// Setting up the Dashboard starts the alert service with command 0, since auto_alerts
		// starts out false.
		assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("command", -1));
		String[] buttons = { "near_me", "browse", "my_favorites", "reminders", "my_rebates" };
		Class<?>[] sections = { NearMeTabs.class, CategoryList.class, FavoriteStores.class, ReminderTabs.class, MyRebateTabs.class };
		// Buttons are found by the text of the same-named string resources, and each click starts
		// the matching section.
		for (int i = 0; i < buttons.length; i++) {
			click(dashboard, buttons[i]);
			assertEquals(sections[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// Two passes toggle auto_alerts: the first turns it on and expects command 1, the second
		// turns it off and expects command 0.
		for (int command = 1; command >= 0; command--) {
			MoreTabs more = openMore(dashboard);
			assertEquals(3, more.getTabWidget().getTabCount());
			pick((PreferenceActivity) tab(more, 0), "auto_alerts", -1);
			assertEquals(command == 1, prefs.getBoolean("auto_alerts", false));
			more.finish();
			// receiveResult hands More's result to the Dashboard as on return, which starts
			// NearbyRebateService with the command for the current setting.
			shadowOf(dashboard).receiveResult(more.getIntent(), Activity.RESULT_CANCELED, null);
			Intent sync = shadowOf(app).getNextStartedService();
			assertEquals(NearbyRebateService.class.getName(), sync.getComponent().getClassName());
			assertEquals(command, sync.getIntExtra("command", -1));
			// The started sync is run before the next pass toggles the setting again.
			Host.runService(sync);
		}
	}

	// The settings screen stores each choice under the key the code reads.
	@Test
	public void settingsStoreUnderTheirKeys() {
		PreferenceActivity settings = (PreferenceActivity) tab(openMore(dashboard()), 0);
		// Only opening the settings screen has stored these defaults; nothing has been picked yet.
		assertEquals("5", prefs.getString("near_me_radius", null));
		assertEquals("76", prefs.getString("radius_preference", null));
		assertEquals("72", prefs.getString("reminders_preference", null));
		// Entry indexes select list items: entry 2 of near_me_radius stores "10", entry 1 of
		// radius_preference "804", entry 2 of reminders_preference "168"; -1 only toggles a
		// checkbox preference.
		pick(settings, "near_me_radius", 2);
		pick(settings, "auto_alerts", -1);
		pick(settings, "radius_preference", 1);
		pick(settings, "reminders", -1);
		pick(settings, "reminders_preference", 2);
		assertEquals("10", prefs.getString("near_me_radius", null));
		assertTrue(prefs.getBoolean("auto_alerts", false));
		assertEquals("804", prefs.getString("radius_preference", null));
		assertTrue(prefs.getBoolean("reminders", false));
		assertEquals("168", prefs.getString("reminders_preference", null));
	}

	// Links' contact row sends an email; web rows open their URL, or the failover offline.
	@Test
	public void linksSendEmailAndOpenWebPages() {
		Links links = (Links) tab(openMore(dashboard()), 1);
		ListView list = (ListView) links.findViewById(R.id.linkList);
		assertEquals(4, list.getCount());
		assertTrue(Host.visibleTexts(list).contains(app.getString(R.string.link_contact_name)));

		// Row 0 starts ACTION_SEND with the contact address as the first EXTRA_EMAIL entry and the
		// contact subject.
		clickRow(list, 0);
		Intent email = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app.getString(R.string.link_contact_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.link_contact_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));

		clickRow(list, 1);
		// Row 1 opens EmbeddedWebView; its mWebView field is read directly for the loaded URL and
		// the title comes from the link name.
		EmbeddedWebView web = Host.startNextActivity();
		assertEquals(app.getString(R.string.link_support_address), shadowOf(web.mWebView).getLastLoadedUrl());
		assertEquals(app.getString(R.string.link_support_name), web.getTitle().toString());

		// With no active network, row 3 loads the failover address instead of its own.
		shadowOf((ConnectivityManager) links.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickRow(list, 3);
		web = Host.startNextActivity();
		assertEquals(app.getString(R.string.link_calmemex_failover), shadowOf(web.mWebView).getLastLoadedUrl());
	}

	// Tell a friend opens Launchalot, which lists the share apps and Facebook; an app
	// gets the text, and Facebook posts the blurb, link and picture through the stand-in.
	@Test
	public void tellAFriendSharesThroughAnAppOrFacebook() {
		// A mail activity with a text/plain SEND filter gives the chooser one app row next to the
		// social entry, so the list has two rows.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// addDataType declares a checked exception; it is rethrown as AssertionError so a bad type
		// fails the test.
		try { filter.addDataType("text/plain"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

		Links links = (Links) tab(openMore(dashboard()), 1);
		ListView linkList = (ListView) links.findViewById(R.id.linkList);
		clickRow(linkList, 2);
		Launchalot chooser = Host.startNextActivity();
		ListView list = chooser.getListView();
		assertEquals(2, list.getCount());
		assertTrue(Host.visibleTexts(list.getAdapter().getView(0, null, list)).contains("Facebook"));
		// Row 1 is the mail app; choosing it starts that component with the friend text and
		// finishes the chooser.
		clickRow(list, 1);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertEquals(app.getString(R.string.link_friend_text), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(chooser.isFinishing());

		clickRow(linkList, 2);
		chooser = Host.startNextActivity();
		// Row 0 is the social entry; its activity finishes after storing an access token and
		// logging each feed field under the tag read below.
		clickRow(chooser.getListView(), 0);
		ShareFacebookActivity facebook = Host.startNextActivity();
		assertTrue(facebook.isFinishing());
		assertNotNull(app.getSharedPreferences("FBPrefs", 0).getString("access_token", null));
		List<String> posted = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook"))
			posted.add(item.msg);
		assertTrue(posted.contains("feed message: " + app.getString(R.string.link_friend_fb_text)));
		assertTrue(posted.contains("feed link: " + app.getString(R.string.link_friend_fb_link)));
		assertTrue(posted.contains("feed picture: " + app.getString(R.string.fb_brand_img_url)));
	}

	// About shows the manifest's version and the revision.
	@Test
	public void aboutShowsTheVersion() {
		Activity about = tab(openMore(dashboard()), 2);
		// The version name and revision are joined by a newline in the one text view.
		assertEquals("Version 1.0\nr1", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
	}

	// Splash rules: only launches 1, 5 and 10 prompt, and never once auto alerts are on; No goes on.
	@Test
	public void splashPromptsOnlyOnItsLaunchesWhileAlertsAreOff() throws Exception {
		// Stored counts 1, 3, 5 and 10 make launches 2, 4, 6 and 11, none of which prompts while
		// alerts are off; each goes straight to the Dashboard.
		for (long before : new long[] { 1, 3, 5, 10 }) {
			assertNull("launch " + (before + 1), runSplash(before));
			assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// A count of 9 makes this launch 10, which prompts with the tenth-launch text; No still
		// continues to the Dashboard and leaves the count at 10.
		AlertDialog prompt = runSplash(9);
		assertTrue(Host.visibleTexts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.alert_auto_not_enabled10)));
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(Dashboard.class, Host.startNextActivity().getClass());
		assertFalse(prefs.getBoolean("auto_alerts", false));
		assertEquals(10, app.getSharedPreferences(Splash.PREFS_NAME, 0).getLong("launchCount", 0));

		// With auto alerts on, launch 5 (count 4) does not prompt.
		prefs.edit().putBoolean("auto_alerts", true).commit();
		assertNull(runSplash(4));
		assertEquals(Dashboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Back during the wait ends the splash: nothing is launched and no launch is counted
		Robolectric.buildActivity(Splash.class).setup().visible().pause().stop().destroy();
		// The wait and idle let any delayed launch run; nothing starts and the count stays at the
		// 5 stored by the previous run.
		Thread.sleep(1500);
		Host.idleMain();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(5, app.getSharedPreferences(Splash.PREFS_NAME, 0).getLong("launchCount", 0));
	}

	/** Starts the splash after `before` earlier launches; returns its prompt, or null once it moved on. */
	private AlertDialog runSplash(long before) throws InterruptedException {
		// The counter is written before the splash is built, since the splash reads it and stores
		// it plus one.
		app.getSharedPreferences(Splash.PREFS_NAME, 0).edit().putLong("launchCount", before).commit();
		// The latest dialog from before this run is remembered so a dialog left from an earlier
		// call is not taken for this run's prompt.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		Robolectric.buildActivity(Splash.class).setup().visible();
		// Polls up to 200 times at 50 ms, ten seconds in all, idling the main looper each round.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			Host.idleMain();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest != shown && latest.isShowing())
				return latest;
			// peek leaves the started activity queued, so callers can still take it with
			// getNextStartedActivity.
			if (shadowOf(app).peekNextStartedActivity() != null)
				return null;
		}
		throw new AssertionError("splash did not move on");
	}

	private Dashboard dashboard() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
		// Services the Dashboard starts on setup are cleared so later checks see only those the
		// test triggers.
		shadowOf(app).clearStartedServices();
		return dashboard;
	}

	private MoreTabs openMore(Dashboard dashboard) {
		click(dashboard, "more");
		return Host.startNextActivity();
	}

	private static Activity tab(MoreTabs more, int index) {
		more.getTabHost().setCurrentTab(index);
		Host.idleMain();
		// A tab's content is a separate activity held in the tab host's LocalActivityManager.
		return more.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks the Dashboard button labelled with the given string. */
	private static void click(Activity activity, String label) {
		// The label names a string resource; its text is looked up and the first TextView in the
		// window with exactly that text is clicked.
		String text = activity.getString(activity.getResources().getIdentifier(label, "string", activity.getPackageName()));
		View button = find(activity.getWindow().getDecorView(), text);
		assertNotNull(label, button);
		button.performClick();
	}

	private static View find(View view, String text) {
		// Depth-first search that checks a view before its children and returns the first match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void clickRow(ListView list, int position) {
		// The row view is built fresh from the adapter, and the main looper idles afterwards so
		// anything the click posted has run.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		Host.idleMain();
	}

	/** Taps a preference; for a list preference (entry >= 0) then taps that entry in its dialog. */
	private static void pick(PreferenceActivity settings, String key, int entry) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Each row whose key matches is clicked; for a list preference the entry is then tapped in
		// the latest dialog, the one that click opened.
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				clickRow(list, i);
		if (entry >= 0)
			clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), entry);
	}
}
