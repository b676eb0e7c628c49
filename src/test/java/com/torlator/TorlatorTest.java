/*
 * Robolectric tests that drive the library's image cache, feed download service, encrypted
 * configuration store, serializer and image decoder through their public calls. The tests share
 * the application context, a loopback HttpServer made by feedUrl, a request counter and the status
 * that server answers, plus the answers list filled by one listener. Every test that starts a
 * service calls Host.runStartedServices before Host.idleMain, so that callbacks posted to the main
 * looper reach the views and the listener. setUp makes AsyncTask work run inline, and tearDown
 * stops any server before Host.tearDown.
 */
package com.torlator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.calmemex.gorebate.Host;
import com.sun.net.httpserver.HttpServer;
import com.torlator.service.FeedDownloadService;
import com.torlator.service.ImageDownloadService;
import com.torlator.tools.BRSerializer;
import com.torlator.tools.ImageManager;
import com.torlator.tools.ImageTools;
import com.torlator.tools.NetworkTools;
import com.torlator.tools.WebConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The com.torlator library's jobs through its public calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorlatorTest {

	/**
	 * The first test compares the shown logo with stubs/server/images/logo_bigbox.png, so a
	 * download of this URL must yield that file's image.
	 */
	private static final String LOGO = "http://m.service.example/rebatelocator/images/logo_bigbox.png";
	/**
	 * The server sends this body for any status under 300, and the tests expect it back as the
	 * feed string.
	 */
	private static final String FEED = "{\"feed\":[1,2,3]}";

	private Context context;
	private HttpServer server;
	/**
	 * Counts the requests that reach the server; the tests check that answers served from the
	 * cache do not raise it.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile int httpStatus = 200;
	/** Each listener answer: success, status code, feed. Held here as the receiver keeps it weakly. */
	private final List<Object[]> answers = new ArrayList<Object[]>();
	/**
	 * Checks the request id 7 that download and the upload intents pass, then records the answer
	 * in the order that assertAnswer reads.
	 */
	private final FeedDownloadService.FeedDownloadListener listener = (success, code, result) -> {
		assertEquals(7, result.getInt(FeedDownloadService.BUNDLE_REQUEST_ID));
		answers.add(new Object[] {success, code, result.getString(FeedDownloadService.BUNDLE_FEED)});
	};

	@Before
	public void setUp() {
		Host.setUp();
		context = RuntimeEnvironment.getApplication();
		// AsyncTask work runs where it is started; onPostExecute still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Null in the tests that never call feedUrl.
		if (server != null)
			server.stop(0);
		Host.tearDown();
	}

	/** A feed server on this run's loopback address, counting requests, answering httpStatus. */
	private String feedUrl() throws Exception {
		// Port 0 lets the system pick a free port, so the URL at the end is built from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.15", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			// A status of 300 or more gets the body "failed", so an error body served as a feed
			// would fail the FEED comparison.
			byte[] body = (httpStatus < 300 ? FEED : "failed").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(httpStatus, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.15:" + server.getAddress().getPort() + "/feed";
	}

	/**
	 * Fails unless the call starts exactly one service and the main looper then delivers exactly
	 * one answer; lifetime goes to downloadFeed unchanged.
	 */
	private Object[] download(String url, long lifetime) {
		answers.clear();
		FeedDownloadService.downloadFeed(context, listener, url, 7, lifetime);
		assertEquals(1, Host.runStartedServices().size());
		Host.idleMain();
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	private static void assertAnswer(Object[] answer, boolean success, int code, String feed) {
		assertEquals(success, answer[0]);
		assertEquals(code, answer[1]);
		assertEquals(feed, answer[2]);
	}

	@Test
	public void logoIsDownloadedOnceShownThenServedFromTheCache() {
		ImageManager manager = new ImageManager(context);
		ImageView view = new ImageView(context);
		manager.getImage(LOGO, new ImageManager.ImageViewImageRunnable(view, 7));
		assertEquals(1, Host.runStartedServices().size());
		Host.idleMain();

		// The downloaded file must be at the local path for the URL, which is what the second
		// request below is served from.
		assertTrue(new File(ImageDownloadService.getLocalPath(context, LOGO)).isFile());
		Bitmap served = BitmapFactory.decodeFile("stubs/server/images/logo_bigbox.png");
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(served.getWidth(), shown.getWidth());
		// A single pixel sample at (16, 16), together with the width, stands in for a full image
		// comparison.
		assertEquals(served.getPixel(16, 16), shown.getPixel(16, 16));

		ImageView again = new ImageView(context);
		manager.getImage(LOGO, new ImageManager.ImageViewImageRunnable(again, 7));
		// A cached URL starts no service at all.
		assertTrue(Host.runStartedServices().isEmpty());
		Host.idleMain();
		assertEquals(served.getPixel(16, 16), ((BitmapDrawable) again.getDrawable()).getBitmap().getPixel(16, 16));

		// a size-limited image decoded in the background reaches its view at the fitted size
		ImageView small = new ImageView(context);
		// Asks for at most 10 by 10, and the decoded bitmap comes back 10 pixels wide.
		manager.getImage(LOGO, new ImageManager.ImageViewImageRunnable(small, 7, 10, 10));
		Host.idleMain();
		assertEquals(10, ((BitmapDrawable) small.getDrawable()).getBitmap().getWidth());

		// a retained bitmap is served again after one clearing of unused ones, and let go at the next
		ImageManager.ImageViewImageRunnable held = new ImageManager.ImageViewImageRunnable(new ImageView(context), 7);
		manager.getImage(LOGO, held);
		Host.idleMain();
		// With the cached file gone, a later request can only be served from a retained bitmap;
		// otherwise a download service must start.
		new File(ImageDownloadService.getLocalPath(context, LOGO)).delete();
		// With one clearing the retained bitmap is still served and no service starts; with two it
		// is released, so a download starts and the check at the end expects true.
		for (int clearings = 1; clearings <= 2; clearings++) {
			manager.retainBitmap(held);
			for (int i = 0; i < clearings; i++)
				manager.clearUnusedRetainedBitmaps();
			// Reassigned so that the next pass retains the bitmap held by this new runnable.
			manager.getImage(LOGO, held = new ImageManager.ImageViewImageRunnable(new ImageView(context), 7));
			assertEquals(clearings == 2, !Host.runStartedServices().isEmpty());
			Host.idleMain();
		}
	}

	@Test
	public void splashCleanupRemovesOnlyImagesOlderThanTheAge() throws Exception {
		// 3,600,000 ms.
		long hour = 60 * 60 * 1000L;
		File dir = new File(ImageDownloadService.getLocalDirectory(context));
		dir.mkdirs();
		File old = new File(dir, "old"), fresh = new File(dir, "fresh");
		Files.write(old.toPath(), new byte[] {1});
		Files.write(fresh.toPath(), new byte[] {1});
		old.setLastModified(System.currentTimeMillis() - 5 * hour);
		fresh.setLastModified(System.currentTimeMillis() - 3 * hour);

		// With a 4 hour limit, the file aged 5 hours is removed and the one aged 3 hours stays.
		ImageDownloadService.deleteOldCachedImages(context, 4 * hour);
		Host.idleMain();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void feedIsFetchedThenAnsweredFromTheCacheThenStaleWhenTheServerFails() throws Exception {
		String url = feedUrl();
		assertAnswer(download(url, 60000), true, FeedDownloadService.STATUS_SUCCESS, FEED);
		assertEquals(1, hits.get());

		// Within the 60000 ms lifetime the cached copy answers, so the hit count stays at 1.
		assertAnswer(download(url, 60000), true, FeedDownloadService.STATUS_SUCCESS, FEED);
		assertEquals(1, hits.get());

		httpStatus = 500;
		// A lifetime of 0 forces a request; the 500 then makes the service answer with the cached
		// feed as stale, still marked a success.
		assertAnswer(download(url, 0), true, FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE, FEED);
		assertEquals(2, hits.get());
	}

	@Test
	public void eachUploadIsSentAndCreatedAnswersIt() throws Exception {
		String url = feedUrl();
		// 201 is under 300, so the server sends FEED and the upload counts as a success.
		httpStatus = 201;
		for (String file : new String[] {"stubs/server/images/logo_bigbox.png", "stubs/server/images/logo_homeworks.png"}) {
			NetworkTools.BRMultipartPostDataParameter part = new NetworkTools.BRMultipartPostDataParameter();
			part.fileName = file;
			answers.clear();
			// Starts the service directly so that a serialized list holding one multipart part
			// rides along; the receiver wraps the shared listener.
			context.startService(new Intent(context, FeedDownloadService.class).putExtra(FeedDownloadService.EXTRA_URL, url)
					.putExtra(FeedDownloadService.EXTRA_REQUEST_ID, 7)
					.putExtra(FeedDownloadService.EXTRA_MULTIPART_POST, BRSerializer.serializeToByteArray(new ArrayList<Object>(List.of(part))))
					.putExtra(FeedDownloadService.EXTRA_RECEIVER, new FeedDownloadService.FeedDownloadResultReceiver(listener)));
			Host.runStartedServices();
			Host.idleMain();
			assertAnswer(answers.get(0), true, FeedDownloadService.STATUS_SUCCESS, FEED);
		}
		// One request for each upload, so neither was answered from a cache.
		assertEquals(2, hits.get());
	}

	@Test
	public void failuresWithoutACopyAnswerNothingAndExpiredCopiesAreDropped() throws Exception {
		ImageManager images = new ImageManager(context);	// held: the download's answer reaches it through a weak reference
		ImageManager.ImageViewImageRunnable unencoded = new ImageManager.ImageViewImageRunnable(new ImageView(context), 7);
		// Putting a space in the URL makes the image service answer STATUS_INTERNAL_ERROR.
		images.getImage(LOGO.replace("logo_", "logo "), unencoded);
		Host.runStartedServices();
		Host.idleMain();
		assertEquals(ImageDownloadService.STATUS_INTERNAL_ERROR, unencoded.getStatusCode());

		String url = feedUrl();
		httpStatus = 500;
		// The query string gives a key with no cached copy, so the 500 answers failure with no
		// feed.
		assertAnswer(download(url + "?none", 60000), false, FeedDownloadService.STATUS_SERVER_ERROR, null);

		httpStatus = 200;
		// Stores a fresh copy for url, the second and last request this test makes.
		download(url, 60000);
		// With no active network and a lifetime of 0, the copy stored above is answered as stale
		// without a request.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertAnswer(download(url, 0), true, FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE, FEED);

		// Built from the same url with null parameters and METHOD_AUTO, which matches the key that
		// download stored under, as the check at 231 shows.
		String key = FeedDownloadService.getKeyFromParameters(url, null, null, FeedDownloadService.METHOD_AUTO);
		FeedDownloadService.deleteExpiredCache(context, 60000);
		assertEquals(FEED, FeedDownloadService.getCachedFeed(context, key));
		// Ages the entry past the 10 ms limit of the next cleanup.
		Thread.sleep(20);
		FeedDownloadService.deleteExpiredCache(context, 10);
		assertNull(FeedDownloadService.getCachedFeed(context, key));
		// Offline with no copy left gives failure with no feed; hits is still 2, from the requests
		// at 222 and 225.
		assertAnswer(download(url, 0), false, FeedDownloadService.STATUS_NETWORK_OFFLINE, null);
		assertEquals(2, hits.get());

		ImageView view = new ImageView(context);
		ImageManager.ImageViewImageRunnable runnable = new ImageManager.ImageViewImageRunnable(view, 7);
		images.getImage(LOGO, runnable);
		Host.runStartedServices();
		Host.idleMain();
		assertEquals(ImageDownloadService.STATUS_NETWORK_OFFLINE, runnable.getStatusCode());
		// The view ends up with a drawable that holds no bitmap, and nothing is cached for the
		// logo.
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
		assertFalse(ImageDownloadService.isCacheOk(context, LOGO));
	}

	/** A configuration as a caller of WebConfigurationManager would write it. */
	public static class Config implements WebConfigurationManager.WebConfiguration {
		String json;

		public String serializeToString() {
			return json;
		}

		/**
		 * Takes any string and always reports success.
		 */
		public boolean deserializeFromString(String json) {
			this.json = json;
			return true;
		}
	}

	@Test
	public void configurationIsStoredEncryptedAndOnlyItsSeedReadsItBack() {
		WebConfigurationManager manager = WebConfigurationManager.getInstance();
		Config config = new Config();
		config.json = "{\"endpoint\":\"m.service.example\"}";
		manager.setConfiguration(context, config);
		// The manager stores the configuration under key "Config" in the "WebConfig" preferences.
		String stored = context.getSharedPreferences("WebConfig", 0).getString("Config", null);
		assertNotNull(stored);
		// The stored text must not contain the plain JSON.
		assertFalse(stored.contains("endpoint"));

		// A new process starts without the manager's in-memory copy.
		ReflectionHelpers.setField(manager, "mConfig", null);
		// A different seed cannot read the stored text and gives null; the call without a seed
		// reads it back.
		assertNull(manager.getConfiguration(context, Config.class, "another seed"));
		assertEquals(config.json, ((Config) manager.getConfiguration(context, Config.class)).json);
	}

	@Test
	public void serializerRoundTripsAMapAndAFile() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("zip", "75201");
		assertEquals(map, BRSerializer.deserializeFromByteArray(BRSerializer.serializeToByteArray(map)));

		File file = new File("stubs/server/images/logo_bigbox.png");
		// For a file, the serializer returns exactly the file's bytes.
		assertArrayEquals(Files.readAllBytes(file.toPath()), BRSerializer.serializeFileToByteArray(file.getPath()));
	}

	@Test
	public void imageToolsDecodesScaledTowardsTheWidth() throws Exception {
		// A 4:1 image, so the scaled height can be checked.
		Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		File file = new File(context.getCacheDir(), "wide.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap scaled = ImageTools.decodeToApproximateWidth(file.getPath(), 100);
		assertEquals(100, scaled.getWidth());
		// Width 100 out of 400 keeps the 4:1 ratio, giving a height of 25.
		assertEquals(25, scaled.getHeight());
		assertEquals(200, ImageTools.decodeToApproximateWidth("file://" + file.getPath(), 200).getWidth());
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// A content URI that no provider answers decodes to null.
		assertNull(ImageTools.decodeToApproximateWidth(activity, Uri.parse("content://media/external/images/media/1"), 100));
	}
}
