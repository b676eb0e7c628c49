package com.torlator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import android.util.Base64;
import com.torlator.tools.NetworkTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads a specified image.
 */
public class ImageDownloadService extends Service {
	public static final String TAG = ImageDownloadService.class.getSimpleName();
	public static final String CANONICAL_NAME = ImageDownloadService.class.getCanonicalName();

	public static final String EXTRA_URL = CANONICAL_NAME + ".URL";
	public static final String EXTRA_TIMEOUT = CANONICAL_NAME + ".timeout";
	public static final String EXTRA_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload";
	public static final String EXTRA_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
	public static final String EXTRA_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";
	public static final String EXTRA_PRIORITY = CANONICAL_NAME + ".priority";

	public static final String EXTRA_RECEIVER = CANONICAL_NAME + ".receiver";
	public static final String BUNDLE_URL = CANONICAL_NAME + ".url";
	public static final String BUNDLE_PATH = CANONICAL_NAME + ".path";

	private static final int DEFAULT_PRIORITY = 0;
	/**
	 * This value goes past the simultaneous-download cap instead of waiting in the queue.
	 */
	private static final int IMMEDIATE_PRIORITY = 1000; //no matter queue or not, force this to start downloading

	private static final String CACHE_SUBDIRECTORY = "images";

	// Download statuses
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_SERVER_ERROR = 11;
	public static final int STATUS_TIMEOUT = 12;
	public static final int STATUS_INTERNAL_ERROR = 13;
	public static final int STATUS_NETWORK_OFFLINE = 14;

	/**
	 * Interface definition for a callback to be invoked when an image download is complete.
	 */
	public interface ImageDownloadListener {
		/**
		 * Called when an image download is complete.
		 * @param success <code>true</code> if this called for a successful download, or <code>false</code> otherwise.
		 * @param resultCode result code with extra information.
		 * @param resultData bundle containing extras.
		 */
		void onImageDownloadResult(boolean success, int resultCode, Bundle resultData);
	}

	/** Configuration settings for ImageDownloadService. */
	private static class Configuration {
		private static final int DEFAULT_TIMEOUT = 10000;
		private static final int DEFAULT_MAX_ATTEMPTS = 2;
		private static final int DEFAULT_RETRY_DELAY = 2000;
		private static final boolean DEFAULT_FORCE_DOWNLOAD = false;
		private static final int DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS = 3;

		private static final int SLOW_CONNECT_TIMEOUT = 30000;
		private static final int SLOW_CONNECT_MAX_ATTEMPTS = 2;
		private static final int SLOW_CONNECT_RETRY_DELAY = 2000;
		private static final boolean SLOW_CONNECT_FORCE_DOWNLOAD = false;
		private static final int SLOW_MAX_SIMULTANEOUS_DOWNLOADS = 2;

		/**
		 * This is the age after which onStartCommand rebuilds the configuration.
		 */
		private static final long TIME_UNTIL_NEED_NEW_CONFIG = 20000; //time in ms, equivalent to 20 seconds


		private int timeout = Configuration.DEFAULT_TIMEOUT;
		private int maxAttemps = Configuration.DEFAULT_MAX_ATTEMPTS;
		private int retryDelay = Configuration.DEFAULT_RETRY_DELAY;
		private boolean forceDownload = Configuration.DEFAULT_FORCE_DOWNLOAD;
		private int maxSimultDownloads = Configuration.DEFAULT_MAX_SIMULTANEOUS_DOWNLOADS;
		
		private long mCreationTime; 

		/**
		 * Slow params apply when the connection is not 3G or better. Only the timeout and the
		 * number of simultaneous downloads differ from the defaults.
		 */
		public Configuration(Context context) {
			mCreationTime = System.currentTimeMillis();
			if (!NetworkTools.is3GOrBetterConnected(context)) {
				Log.v(TAG, "using slow params");
				this.timeout = Configuration.SLOW_CONNECT_TIMEOUT;
				this.maxAttemps = Configuration.SLOW_CONNECT_MAX_ATTEMPTS;
				this.retryDelay = Configuration.SLOW_CONNECT_RETRY_DELAY;
				this.forceDownload = Configuration.SLOW_CONNECT_FORCE_DOWNLOAD;
				this.maxSimultDownloads = Configuration.SLOW_MAX_SIMULTANEOUS_DOWNLOADS;
			}
		}

		public int getMaxSimultDownloads() {
			return this.maxSimultDownloads;
		}

		public boolean getDefaultForceDownload() {
			return this.forceDownload;
		}

		public int getDefaultRetryDelay() {
			return this.retryDelay;
		}

		public int getDefaultMaxAttemps() {
			return this.maxAttemps;
		}

		public int getDefaultTimeout() {
			return this.timeout;
		}
		
		
		public boolean isOld() {
			return (System.currentTimeMillis() - mCreationTime) > TIME_UNTIL_NEED_NEW_CONFIG;
		}

	}

	/**
	 * Used to track files that have been downloaded.
	 */
	private class DownloadResult {
		public String url, localPath;
		public int statusCode;

		public DownloadResult(String url, String localPath, int statusCode) {
			this.url = url;
			this.localPath = localPath;
			this.statusCode = statusCode;
		}
	}

	/**
	 * Used to track metadata when a download task starts.
	 */
	private class DownloadSettings implements Comparable<DownloadSettings> {
		public String url;
		public String localPath;
		public int retryDelay;
		public int timeout;
		public int maxAttempts;
		public boolean forceDownload;
		public int priority;

		/**
		 * Missing extras fall back to the connectivity-based configuration. Priority falls back to
		 * DEFAULT_PRIORITY, which is queued normally.
		 */
		public DownloadSettings(Context context, Bundle extras, Configuration config) {
			this.url = extras.getString(EXTRA_URL);
			this.localPath = getLocalPath(context, this.url);
			this.timeout = extras.getInt(EXTRA_TIMEOUT, config.getDefaultTimeout());
			this.maxAttempts = extras.getInt(EXTRA_MAX_ATTEMPTS, config.getDefaultMaxAttemps());
			this.retryDelay = extras.getInt(EXTRA_RETRY_DELAY, config.getDefaultRetryDelay());
			this.forceDownload = extras.getBoolean(EXTRA_FORCE_DOWNLOAD, config.getDefaultForceDownload());
			this.priority = extras.getInt(EXTRA_PRIORITY, DEFAULT_PRIORITY);
		}

		/**
		 * PriorityBlockingQueue hands out its least element first, so among queued downloads the
		 * one with the lowest priority value is removed first.
		 */
		@Override
		public int compareTo(DownloadSettings another) {
			return this.priority - another.priority;
		}
	}

	/**
	 * Asynchronously downloads an image.
	 */
	private class DownloadImageTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> {

		/**
		 * Waits on this task's monitor for the given time.
		 * @param millis number of milliseconds to wait.
		 * @throws InterruptedException if the wait is interrupted.
		 */
		private synchronized void syncWait(int millis) throws InterruptedException {
			this.wait(millis);
		}

		@Override
		protected DownloadResult doInBackground(DownloadSettings... params) {
			DownloadSettings settings = params[0]; //We just take the first group of settings
			// The status starts as an internal error and is overwritten by each failed attempt's
			// cause. After the final attempt it reflects the last failure only, unless an attempt
			// succeeds.
			DownloadResult result = new DownloadResult(settings.url, settings.localPath, STATUS_INTERNAL_ERROR);
			if (null != settings.url) {
				Log.d(TAG, "Downloading: " + truncateForLog(settings.url));
				// The request and its params are reused by every attempt, but each attempt builds
				// a fresh client.
				HttpGet req;
				try {
					req = new HttpGet(URI.create(settings.url));
				} catch (IllegalArgumentException e) {
					// not a legal URI (an unencoded space, say): nothing to download
					Log.d(TAG, "download error", e);
					return result;
				}

				HttpParams hparams = new BasicHttpParams();
				// One timeout value covers both connecting and each socket read. For example,
				// 10000 means up to 10 s to connect and up to 10 s between received chunks.
				HttpConnectionParams.setConnectionTimeout(hparams, settings.timeout);
				HttpConnectionParams.setSoTimeout(hparams, settings.timeout);

				// Try each attempt
				for (int i = 0; i < settings.maxAttempts; i++) {
					InputStream is = null;
					DefaultHttpClient client = new DefaultHttpClient(hparams);

					try {
						HttpResponse response = client.execute(req);
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							result.statusCode = STATUS_SERVER_ERROR;
						} else {
							HttpEntity entity = response.getEntity();
							is = new BufferedInputStream(entity.getContent(), 8192);
						}
					} catch (ClientProtocolException e) {
						is = null;
						Log.d(TAG, "download error", e);
					} catch (IllegalStateException e) {
						is = null;
						Log.d(TAG, "download error", e);
					} catch (SocketTimeoutException e) {
						is = null;
						// SocketTimeoutException is an IOException, so it must be caught before
						// the general IOException handler to report STATUS_TIMEOUT.
						Log.d(TAG, "Download timed out", e);
						result.statusCode = STATUS_TIMEOUT;
					} catch (IOException e) {
						is = null;
						Log.d(TAG, "download error", e);
					}

					//Write new file to temp location before writing to actual location
					int totalBytesRead = 0;
					if (is != null) {
						try {
							byte[] buf = new byte[2000];
							File tmpFile = new File(settings.localPath + ".tmp");
							tmpFile.deleteOnExit();
							FileOutputStream fos = new FileOutputStream(tmpFile);
							OutputStream os = new BufferedOutputStream(fos, 8192);
							int bytesRead = 0;
							while ((bytesRead = is.read(buf)) != -1) {
								totalBytesRead += bytesRead;
								os.write(buf, 0, bytesRead);
							}
							os.close();
							fos.close();
							is.close();
							tmpFile.renameTo(new File(settings.localPath));
							Log.d(TAG, "finished downloading: " + settings.url);
						} catch (FileNotFoundException e) {
							totalBytesRead = 0;
							Log.d(TAG, "download build error", e);
						} catch (IOException e) {
							totalBytesRead = 0;
							Log.d(TAG, "download build error", e);
						}
					}

					client.getConnectionManager().shutdown();

					// On success the loop stops early and no retry delay is spent.
					if (totalBytesRead > 0) {
						result.statusCode = STATUS_SUCCESS;
						break;
					} else {
						// Clean up in case this failed during download.
						File tmpFile = new File(settings.localPath + ".tmp");
						if (tmpFile.exists()) {
							Log.d(TAG, "Deleting partial download: " + settings.localPath + ".tmp");
							tmpFile.delete();
						}

						// Only an empty answer reaches the cache file; a failed attempt leaves a
						// previously cached image in place.
						File cacheFile = new File(settings.localPath);
						if (cacheFile.exists() && cacheFile.length() == 0) {
							Log.d(TAG, "Deleting empty download: " + settings.localPath);
							cacheFile.delete();
						}

						// Wait between retries, but not after the last.
						if (i < settings.maxAttempts - 1) {
							try {
								Log.d(TAG, "Retrying in " + settings.retryDelay + "ms");
								syncWait(settings.retryDelay); // delay for given amount of time
							} catch (InterruptedException e) {
								result.statusCode = STATUS_INTERNAL_ERROR;
								Log.d(TAG, "image re-download error", e);
							}
						}
					}
				} //end for
			} else {
				Log.i(TAG, "Null URL parameter");
			}

			return result;
		}

		@Override
		protected void onPostExecute(DownloadResult result) {
			downloadCompleted(result);
		}

	} //end async task

	/**
	 * Used to send download status.
	 */
	public static class ImageDownloadResultReceiver extends ResultReceiver {
		/**
		 * A weak reference lets the listener be collected even while a download is pending.
		 */
		WeakReference<ImageDownloadListener> mParent;

		public ImageDownloadResultReceiver(ImageDownloadListener parent) {
			this(new Handler(), parent);
		}

		public ImageDownloadResultReceiver(Handler handler, ImageDownloadListener parent) {
			super(handler);

			// Use a weak reference so we don't prevent the parent from being GC'ed.
			mParent = new WeakReference<ImageDownloadListener>(parent);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (mParent != null && mParent.get() != null) {
				switch (resultCode) {
				case STATUS_SUCCESS:
					mParent.get().onImageDownloadResult(true, resultCode, resultData);
					break;

				default:
					mParent.get().onImageDownloadResult(false, resultCode, resultData);
					break;
				}

			} else {
				Log.w(TAG, "ImageDownloadResultReceiver.onReceiveResult() - null parent error.");
			}
		}
	}

	private static class DeleteCacheSettings {
		/** Absolute path of the directory where cached files are stored. */
		private String directory;

		/** Max allowed age in milliseconds. */
		private long maxAge;

		public DeleteCacheSettings(String directory, long maxAge) {
			this.directory = directory;
			this.maxAge = maxAge;
		}

		public String getDirectory() {
			return directory;
		}

		public long getMaxAge() {
			return maxAge;
		}
	}

	/**
	 * Background task used to delete stale cached images.
	 */
	private static class DeleteCacheTask extends AsyncTask<DeleteCacheSettings, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(DeleteCacheSettings... params) {
			// A file is deleted when last modified before now minus maxAge. For example, a maxAge
			// of 86400000 removes files untouched for over a day.
			for (DeleteCacheSettings settings : params) {
				File directory = new File(settings.getDirectory());
				if (directory.exists()) {
					File[] files = directory.listFiles();
					long oldestTime = System.currentTimeMillis() - settings.getMaxAge();
					for (File file : files) {
						if (file.lastModified() < oldestTime) {
							file.delete();
						}
					}
				}
			}
			// The result is always false and carries no meaning.
			return false;
		}
	}

	/**
	 * Binder used to access the service.
	 */
	public class CachingDownloadServiceBinder extends Binder {
		/**
		 * This is only reachable from the same package, since the method has default access.
		 */
		ImageDownloadService getService() {
			return ImageDownloadService.this;
		}
	}

	/* Implementation */

	private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();
	private Map<String, DownloadImageTask> mDownloadTasks;
	private PriorityBlockingQueue<DownloadSettings> mPendingDownloads;
	private Configuration mConfiguration;
	private Map<String, Set<ResultReceiver>> mResultReceivers;

	@Override
	public void onCreate() {
		super.onCreate();

		mDownloadTasks = new HashMap<String, DownloadImageTask>();
		mPendingDownloads = new PriorityBlockingQueue<ImageDownloadService.DownloadSettings>();
		mResultReceivers = new HashMap<String, Set<ResultReceiver>>();

		// Make sure cache directory exists. 
		File file = new File(getLocalDirectory(this));
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e(TAG, "Could not create local cache subdirectory:" + getLocalDirectory(this));
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Load the configuration settings based on current connectivity status. 
		if (mConfiguration == null || mConfiguration.isOld()) {
			mConfiguration = new Configuration(this);
		}

		Bundle extras = intent.getExtras();
		if (null == extras) {
			Log.e(TAG, "Service started without extras.");
		} else {

			DownloadSettings settings = new DownloadSettings(getApplicationContext(), extras, mConfiguration);

			// The receiver is registered before the in-progress check. A second caller asking for
			// a URL that is already downloading still joins the receiver set and is notified when
			// that single download completes.
			if (!addResultReceiver(settings.url, extras)) {
				Log.e(TAG, "Result receiver is missing");
			} else if (mDownloadTasks.containsKey(settings.url)) {
				if(settings.priority == IMMEDIATE_PRIORITY){
					Log.i(TAG, "Download already in progress, skipping PRIORTY download.");
				} else {
					Log.i(TAG, "Download already in progress, skipping download.");
				}
			} else if (settings.forceDownload || !isCacheOk(getApplicationContext(), settings.url)) {

				// Download network connected or not
				if (!NetworkTools.isNetworkConnected(this)) {

					// No path is reported when offline. The result goes through downloadCompleted
					// like a finished task, so queued work is still checked and receivers are
					// cleared.
					DownloadResult result = new DownloadResult(settings.url, null, STATUS_NETWORK_OFFLINE);
					downloadCompleted(result);
				} else {
					startDownload(settings);
				}
			} else {
				DownloadResult result = new DownloadResult(settings.url, settings.localPath, STATUS_SUCCESS);
				sendBroadcastResult(result);
			}
		}

		// If the process is killed, the system does not recreate the service to redeliver a start,
		// so pending requests are dropped.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Adds the specified result receiver to the set of result receivers for the URL.
	 * @param url key to the set of result receivers.
	 * @param extras used to access the result receiver.
	 * @return <code>true</code> if a result receiver exists in the specified extras, or <code>false</code> otherwise.
	 */
	public boolean addResultReceiver(String url, Bundle extras) {
		boolean result = false;
		if (extras.containsKey(EXTRA_RECEIVER)) {
			result = true;
			ResultReceiver resultReceiver = (ResultReceiver) extras.get(EXTRA_RECEIVER);
			// One set per URL collects every caller waiting on that download. It is synchronized
			// because the receivers are plain objects shared across requests.
			Set<ResultReceiver> resultReceivers = mResultReceivers.get(url);
			if (resultReceivers == null) {
				resultReceivers = Collections.synchronizedSet(new HashSet<ResultReceiver>());
			}
			resultReceivers.add(resultReceiver);
			mResultReceivers.put(url, resultReceivers);
		}
		return result;
	}

	/**
	 * Gets a key to uniquely identify the file which corresponds to the specified image URL.
	 * 
	 * <pre>
	 * The naming convention is:
	 *  1. The url is Base64 encoded.
	 *  2. The Base64 string is URL encoded.
	 * </pre>
	 * 
	 * @param url the unique URL for the image.
	 * @return a unique key for the specified URL.
	 */
	public static String getImageKey(String url) {
		// The file name comes only from the URL bytes, so the same URL always maps to the same
		// cache file.
		return Uri.encode(Base64.encodeToString(url.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
	}

	/**
	 * Gets the absolute, local path for the file corresponding to the specified image URL.
	 * 
	 * @param context used to access the local cache directory.
	 * @param url the unique URL for the image.
	 * @return the absolute, local path for the file corresponding to the specified image URL.
	 */
	public static String getLocalPath(Context context, String url) {
		// An empty or null URL maps to an empty path, not to a file in the cache directory.
		return TextUtils.isEmpty(url) ? "" : getLocalDirectory(context) + "/" + getImageKey(url);
	}

	/**
	 * Gets the absolute, local path of the directory containing cached files.
	 * @param context used to access the application cache directory.
	 * @return the absolute, local path of the directory containing cached files.
	 */
	public static String getLocalDirectory(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/" + CACHE_SUBDIRECTORY;
	}

	/**
	 * Starts a download for the specified image URL.
	 * @param context used to access the device's file system.
	 * @param url unique URL of the image to download.
	 * @param receiver used to notify the caller when the download is complete.
	 */
	public static void downloadImage(Context context, String url, ImageDownloadListener receiver) {
		Intent intent = new Intent(context, ImageDownloadService.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_RECEIVER, new ImageDownloadResultReceiver(receiver));
		context.startService(intent);
	}

	/**
	 * Starts a download for the specified image URL.
	 * @param context used to access the device's file system.
	 * @param url unique URL of the image to download.
	 * @param priority <code>true</code> if the download should occur the next available download slot without queueing,
	 *  or <code>false</code> if the download should be queued (allowing for some throttling).
	 * @param receiver used to notify the caller when the download is complete.
	 */
	public static void downloadImage(Context context, String url, boolean priority, ImageDownloadListener receiver) {
		Intent intent = new Intent(context, ImageDownloadService.class);
		intent.putExtra(EXTRA_URL, url);
		if(priority){
			intent.putExtra(EXTRA_PRIORITY, IMMEDIATE_PRIORITY);
		}
		intent.putExtra(EXTRA_RECEIVER, new ImageDownloadResultReceiver(receiver));
		context.startService(intent);
	}

	/**
	 * Starts a download for the specified image URL.
	 * @param context used to access the device's file system.
	 * @param url unique URL of the image to download.
	 * @param timeout connection and read timeout, in milliseconds.
	 * @param maxAttempts maximum number of attempts to download the image.
	 * @param retryDelay time to wait between download attempts, in milliseconds.
	 * @param forceDownload <code>true</code> if the file should be downloaded, 
	 *    or <code>false</code> if the file should only be downloaded if it is not already cached.
	 * @param priority queue priority of the download; a value of 1000 starts it without queueing.
	 * @param receiver used to notify the caller when the download is complete.
	 */
	public static void downloadImage(Context context, String url, int timeout, int maxAttempts, int retryDelay,
			boolean forceDownload, int priority, ImageDownloadListener receiver) {

		Intent intent = new Intent(context, ImageDownloadService.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TIMEOUT, timeout);
		intent.putExtra(EXTRA_MAX_ATTEMPTS, maxAttempts);
		intent.putExtra(EXTRA_RETRY_DELAY, retryDelay);
		intent.putExtra(EXTRA_FORCE_DOWNLOAD, forceDownload);
		intent.putExtra(EXTRA_PRIORITY, priority);
		intent.putExtra(EXTRA_RECEIVER, new ImageDownloadResultReceiver(receiver));
		context.startService(intent);
	}

	/**
	 * Each receiver for the URL gets the status code as resultCode, plus a bundle with the URL and
	 * local path. The set is removed afterwards, so a later request for the same URL must register
	 * again.
	 */
	private void sendBroadcastResult(DownloadResult result) {
		Bundle data = new Bundle();
		data.putString(BUNDLE_URL, result.url);
		data.putString(BUNDLE_PATH, result.localPath);

		// A null set means nobody registered for this URL, or it was already notified.
		Set<ResultReceiver> resultReceivers = mResultReceivers.get(result.url);
		if (resultReceivers == null) {
			Log.i(TAG, "There are no ResultReceivers for this URL: " + result.url);
		} else {
			for (ResultReceiver receiver : resultReceivers) {
				receiver.send(result.statusCode, data);
			}
			// We are done sending data for this url, so remove it from the list.
			mResultReceivers.remove(result.url);
		}
	}

	/**
	 * At most one queued download starts per completion, since each completion frees one slot.
	 */
	private void startNextQueuedDownload() {
		if (!mPendingDownloads.isEmpty() && mDownloadTasks.size() < mConfiguration.getMaxSimultDownloads()) {
			DownloadSettings settings = mPendingDownloads.remove();
			Log.d(TAG, "Running queued download. Queue length: " + mPendingDownloads.size() + " file "
					+ truncateForLog(settings.url));
			startDownload(settings);
		}
	}

	/**
	 * Requests at IMMEDIATE_PRIORITY skip the cap and start at once, so more than
	 * getMaxSimultDownloads() tasks can run together. Every started task is keyed by URL in
	 * mDownloadTasks, and that map's size is what the cap counts.
	 */
	private void startDownload(DownloadSettings settings) {
		// If we have to many simultaneous downloads, then add this one to the queue.
		if (mDownloadTasks.size() >= mConfiguration.getMaxSimultDownloads() && settings.priority != IMMEDIATE_PRIORITY) {
			mPendingDownloads.add(settings);
			Log.d(TAG, "Adding queued download. Queue length: " + mPendingDownloads.size() + " file "
					+ truncateForLog(settings.url));
		} else {
			// Otherwise lets download.
			DownloadImageTask task = new DownloadImageTask();
			mDownloadTasks.put(settings.url, task);
			task.execute(settings);
		}
	}

	/**
	 * The order matters. The task is removed first so its slot is free before a queued download is
	 * tried. Receivers are notified last, and sendBroadcastResult then drops them for this URL.
	 */
	private void downloadCompleted(DownloadResult result) {
		mDownloadTasks.remove(result.url);
		startNextQueuedDownload(); // Check if we should start any queued downloads.
		sendBroadcastResult(result);
	}

	/**
	 * Checks the cache to see if the image file has already been downloaded.
	 * @param context used to access the device's file system.
	 * @param url the remote location of the image file.
	 * @return <code>true</code> if the file is in the cache, or <code>false</code> if the file is not in the cache.
	 */
	public static boolean isCacheOk(Context context, String url) {
		boolean result = false;
		// A null URL is reported as not cached, which leads to a download attempt that fails on
		// the null URL.
		if (url == null) {
			Log.w(TAG, "checking cache for null file");
		} else {
			String path = getLocalPath(context, url);
			result = new File(path).exists();
		}
		return result;
	}

	/**
	 * Deletes the cached file at the specified file system location.
	 * @param path absolute path of the local file to delete.
	 */
	public static void deleteCachedFile(String path) {
		if (path == null) {
			Log.w(TAG, "trying to delete null file");
		} else {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Removes all cached files that are older than the specified maximum age.
	 * @param context used to locate the cache directory.
	 * @param maxAge maximum allowed age, in milliseconds, for cached files.
	 */
	public static void deleteOldCachedImages(Context context, long maxAge) {
		DeleteCacheTask deleteTask = new DeleteCacheTask();
		deleteTask.execute(new DeleteCacheSettings(getLocalDirectory(context), maxAge));
	}

	/**
	 * Only the last 30 characters are kept. For example, a 45-character URL logs characters 15 to
	 * 44.
	 */
	public static String truncateForLog(String message) {
		if (message == null) {
			return message;
		} else if (message.length() > 30) {
			return message.substring(message.length() - 30);
		} else {
			return message;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mCachingDownloadServiceBinder;
	}
}
