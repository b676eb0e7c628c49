package com.calmemex.gorebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app as Android would, from the manifest's launcher entry, and prints
 * each screen it reaches (its activity and visible texts) with a screenshot under target/screens.
 * Run alone with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void launcherReachesTheDashboard() throws Exception {
		Host.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Exactly one launcher entry in the package. Its activity is the one Android would start.
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, launchers.size());
		launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

		// Built with the launch intent, so the splash sees what a real launch gives it.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		show(splash.getClass().getName(), splash.getWindow().getDecorView(), "1-splash");

		// The splash waits a second on its own thread, then asks (first launch) about auto alerts.
		Thread.sleep(1500);
		Host.idleMain();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt != null && prompt.isShowing());
		show("auto-alert prompt", prompt.getWindow().getDecorView(), "2-auto-alert-prompt");
		// Declining auto alerts moves on to the Dashboard.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		Activity dashboard = Host.startNextActivity();
		assertTrue(splash.isFinishing());
		assertEquals(Dashboard.class, dashboard.getClass());
		show(dashboard.getClass().getName(), dashboard.getWindow().getDecorView(), "3-dashboard");
		assertTrue(Host.visibleTexts(dashboard.getWindow().getDecorView()).contains("Near Me"));
		Host.tearDown();
	}

	private static void show(String screen, View root, String file) throws Exception {
		System.out.println("== " + screen);
		for (String text : Host.visibleTexts(root))
			System.out.println("   " + text.replace('\n', ' '));
		System.out.println("   screenshot: " + Host.screenshot(root, file));
	}
}
