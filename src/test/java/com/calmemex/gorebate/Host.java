package com.calmemex.gorebate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.app.TabActivity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.calmemex.stub.RebateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts, builds the
 * activities it starts, lets tab activities start, and keeps the stand-in server running.
 */
public final class Host {

	private Host() {
	}

	// Robolectric's legacy tab shadows start no tab activity; these empty ones (registered in
	// robolectric.properties) let the real TabActivity, TabHost and TabSpec run.
	@Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivityGroup {}
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
	// ShadowActivity answers getParent() from its own field; a tab's activity needs the parent it was started in.
	@Implements(Activity.class) public static class RealParent extends ShadowActivity {
		@RealObject private Activity mReal;
		/**
		 * Reads the real Activity's own parent field, so a tab's activity sees the TabActivity
		 * that holds it and a top-level activity gets null.
		 */
		@Implementation protected Activity getParent() { return ReflectionHelpers.getField(mReal, "mParent"); }
	}

	static {
		// Android has no content handler for images, so getContent() gives the stream; the desktop JVM gives an image source.
		try {
			// Only image types get a handler; returning null for the rest leaves every other
			// content type to URLConnection's own lookup.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override public Object getContent(URLConnection connection) throws IOException { return connection.getInputStream(); }
			});
		} catch (Error alreadySet) {
			// set once per JVM, by an earlier sandbox
		}
	}

	/** The activities alive in this test, oldest first, for tearDown. */
	private static final List<Activity> sActivities = new ArrayList<Activity>();

	/** Starts the rebate server stand-in and readies the sandbox for tab activities. */
	public static void setUp() {
		RebateServer.start();
		allowTabActivities();
		sActivities.clear();
		// The list keeps creation order, so tearDown can destroy the newest activity first.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { sActivities.add(a); }
			public void onActivityDestroyed(Activity a) { sActivities.remove(a); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
	}

	/**
	 * Destroys the test's activities, newest first, as the platform would when they go: their
	 * cursors close here, on the main thread, and not later in the finalizer, where closing one
	 * makes its adapters read cursors that are already freed.
	 */
	public static void tearDown() {
		// Each pass drops the last entry even if the destroy callback already removed it, so the
		// loop always ends. Only activities without a parent are destroyed directly; an embedded
		// one is just dropped from the list.
		while (!sActivities.isEmpty()) {
			Activity activity = sActivities.get(sActivities.size() - 1);
			if (ReflectionHelpers.getField(activity, "mParent") == null)
				((Instrumentation) ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation"))
						.callActivityOnDestroy(activity);
			sActivities.remove(activity);
		}
		// Runs whatever the destroy calls posted to the main thread.
		idleMain();
	}

	/** TabHost intents need these two on SDK 35 under Robolectric. */
	public static void allowTabActivities() {
		try {
			Context base = RuntimeEnvironment.getApplication().getBaseContext();
			Object pm = base.getPackageManager();
			Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
			Object real = ReflectionHelpers.getField(pm, "mPM");
			// Every call except getSdkSandboxPackageName, which answers null, goes through to the
			// real package manager.
			ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(ipm.getClassLoader(), new Class<?>[] {ipm},
					(p, m, a) -> {
						if (m.getName().equals("getSdkSandboxPackageName")) return null;
						// Rethrows the real cause so callers see the same exception as without the
						// proxy.
						try { return m.invoke(real, a); } catch (InvocationTargetException e) { throw e.getCause(); }
					}));
			ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", base);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service start the app has recorded, as the platform would, until none is left. */
	public static List<Intent> runStartedServices() {
		List<Intent> ran = new ArrayList<Intent>();
		// Lets main-thread work run first, so a service it starts is recorded before the queue is
		// read.
		idleMain();
		Intent intent;
		// Each call takes one recorded start off the queue, so the loop ends once no service run
		// starts another.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ran.add(intent);
			runService(intent);
			// Delivers what the service posted back to the main thread before the next start runs.
			idleMain();
		}
		return ran;
	}

	@SuppressWarnings("unchecked")
	public static Service runService(Intent intent) {
		try {
			// The intent must name its component; an intent without one fails here with a
			// NullPointerException.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Start flags 0 and start id 1. An IntentService handles the intent on its own looper,
			// so that looper is idled for the work to happen before returning.
			Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			}
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds and shows the activity the app last asked to start. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNextActivity() {
		idleMain();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// visible() attaches the window, so its views can be found and drawn.
			T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
			idleMain();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the visible TextViews (buttons included) under a view. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws a view tree into a PNG file (needs the native graphics mode). */
	public static File screenshot(View root, String name) throws Exception {
		// A view never laid out has zero size, and a zero-sized bitmap cannot be created. It is
		// laid out 480 wide and at most 800 high.
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
