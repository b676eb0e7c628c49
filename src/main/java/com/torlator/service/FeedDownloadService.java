/*
 * Runs HTTP requests for callers on background tasks, caches the response bodies, and reports each
 * outcome through a ResultReceiver. A caller builds an Intent with EXTRA_ keys, usually through a
 * static downloadFeed helper. onStartCommand turns the extras into DownloadSettings, including a
 * cache key that is an MD5 hex digest of the method, URL, query bytes and post bytes. A fresh
 * cache entry is sent straight back; otherwise a DownloadFeedTask runs the request. On the main
 * thread the task's onPostExecute calls downloadCompleted, which stores the body or falls back to
 * an older cached body, and then sendDownloadResult. Each cache entry in the CacheFile preferences
 * holds up to three values: the body under the key or a file path under key plus FDS_File, and the
 * write time under key plus FDS_Timestamp.
 */
package com.torlator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.torlator.tools.BRSerializer;
import com.torlator.tools.NetworkTools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs on the main thread except for DownloadFeedTask.doInBackground, so mDownloadTasks and all
 * cache writes are only touched from the main thread.
 */
public class FeedDownloadService extends Service {

    // private variables
    private static final int DEFAULT_METHOD = FeedDownloadService.METHOD_AUTO;
    /**
     * Name of the single private SharedPreferences file that holds every cache entry; each entry's
     * fields are told apart by the suffixes below.
     */
    private static final String CACHE_FILE = "FeedCache";
    /**
     * Suffix added to a cache key for the entry that stores a file path, used when the body is too
     * large to keep inline.
     */
    private static final String CACHE_FIELD_FILE = "FDS_File";
    /**
     * Suffix added to a cache key for the write time in milliseconds since the epoch; isCacheOk
     * and deleteExpiredCache compare it with a lifetime.
     */
    private static final String CACHE_FIELD_TIMESTAMP = "FDS_Timestamp";
    private static final boolean DEFAULT_DO_NOT_CACHE = false;
    private static final boolean DEFAULT_DO_NOT_SEND_DATA_BACK = false;
    private static final boolean DEFAULT_FORCE_DOWNLOAD = false;
    /**
     * Milliseconds, applied to both the connection timeout and the socket read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * One attempt means no retry at all.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 1;
    /**
     * Milliseconds the task waits between two attempts.
     */
    private static final int DEFAULT_RETRY_DELAY = 2000;
    /**
     * Bodies whose String length is above 6000 characters go to a file in the cache directory
     * instead of into preferences; this counts chars, not encoded bytes.
     */
    private static final int MAX_SHARED_PREF_SIZE = 6 * 1000;
    /**
     * Used when the Intent has no lifetime extra, and by the shorter downloadFeed overloads.
     */
    private static final long DEFAULT_CACHE_LIFETIME = 60 * 1000L; // 1 minute

    // service-related constants
    public static final String TAG = "FeedDownloadService";
    /**
     * Prefix for every EXTRA_ key, so these extras cannot clash with other extras in the same
     * Intent.
     */
    public static final String CANONICAL_NAME =
            FeedDownloadService.class.getCanonicalName();
    public static final String EXTRA_URL = CANONICAL_NAME + ".URL";
    /**
     * Read with getLong, so it is only picked up when it is stored as a long; the downloadFeed
     * overloads pass a long.
     */
    public static final String EXTRA_CACHE_LIFETIME = CANONICAL_NAME + ".lifetime";
    public static final String EXTRA_TIMEOUT = CANONICAL_NAME + ".timeout";
    public static final String EXTRA_FORCE_DOWNLOAD = CANONICAL_NAME + ".forceDownload";
    public static final String EXTRA_MAX_ATTEMPTS = CANONICAL_NAME + ".maxAttempts";
    public static final String EXTRA_RETRY_DELAY = CANONICAL_NAME + ".retryDelay";
    public static final String EXTRA_DO_NOT_CACHE = CANONICAL_NAME + ".doNotCache";
    public static final String EXTRA_DO_NOT_SEND_DATA_BACK = CANONICAL_NAME
            + ".doNotSendDataBack";
    /**
     * Holds a ResultReceiver; without it a request still runs and is cached, but nothing is
     * delivered.
     */
    public static final String EXTRA_RECEIVER = CANONICAL_NAME + ".receiver";
    /**
     * A BRSerializer byte array of a Map of header names to values, applied after User-Agent so
     * that an entry here can replace it.
     */
    public static final String EXTRA_HEADERS = CANONICAL_NAME + ".headers";
    /**
     * A serialized Map of query parameters; its raw bytes, not the decoded map, also feed the
     * cache key.
     */
    public static final String EXTRA_QUERY = CANONICAL_NAME + ".query";
    /**
     * A serialized Map of form fields; when present with METHOD_AUTO the request becomes a POST.
     */
    public static final String EXTRA_POST = CANONICAL_NAME + ".post";
    /**
     * A serialized List of BRMultipartPostDataParameter; the settings constructor fills each
     * entry's data from its fileName.
     */
    public static final String EXTRA_MULTIPART_POST = CANONICAL_NAME + ".multipart";

    // public constants which can be passed as extras to the receiver
    public static final String BUNDLE_KEY = "key";
    public static final String BUNDLE_HTTP_STATUS = "httpStatus";
    /**
     * Response headers as a BRSerializer byte array of a Map; deserializeMapFromByteArray turns it
     * back into a Map.
     */
    public static final String BUNDLE_RESPONSE_HEADERS = "responseHeaders";
    /**
     * Body text; it is left out when EXTRA_DO_NOT_SEND_DATA_BACK is true.
     */
    public static final String BUNDLE_FEED = "feed";
    public static final String BUNDLE_REQUEST_ID = "requestId";
    /**
     * Caller-chosen id echoed back under BUNDLE_REQUEST_ID; it is 0 when absent.
     */
    public static final String EXTRA_REQUEST_ID = CANONICAL_NAME + ".id";
    /**
     * One of the METHOD_ constants; when absent it defaults to METHOD_AUTO.
     */
    public static final String EXTRA_METHOD = CANONICAL_NAME + ".method";
    /**
     * Empty or absent means the User-Agent string from NetworkTools is used.
     */
    public static final String EXTRA_USER_AGENT = CANONICAL_NAME + ".userAgent";

    // HTTP methods
    /**
     * Service will pick the appropriate method
     */
    public static final int METHOD_AUTO = 0;
    /**
     * Use HTTP GET method.
     */
    public static final int METHOD_GET = 1;
    /**
     * Use HTTP PUT method.
     */
    public static final int METHOD_PUT = 2;
    /**
     * Use HTTP POST method.
     */
    public static final int METHOD_POST = 3;
    /**
     * Use the HTTP DELETE method.
     */
    public static final int METHOD_DELETE = 4;

    /**
     * Passed as the resultCode of ResultReceiver.send; FeedDownloadResultReceiver treats codes 1
     * and 2 as success and every other code as failure.
     */
    public static final int STATUS_SUCCESS = 1;
    /**
     * The download failed, but a cached body of any age was found and is returned in BUNDLE_FEED.
     */
    public static final int STATUS_FAILED_WITH_STALE_CACHE = 2;
    /**
     * The server answered outside 200 to 299; BUNDLE_HTTP_STATUS carries the actual code.
     */
    public static final int STATUS_SERVER_ERROR = 11;
    public static final int STATUS_TIMEOUT = 12;
    /**
     * Starting status of every task result; it remains when the request cannot be built or when
     * attempts fail with exceptions other than a timeout.
     */
    public static final int STATUS_INTERNAL_ERROR = 13;
    /**
     * Set before any task starts, when NetworkTools reports no connection.
     */
    public static final int STATUS_NETWORK_OFFLINE = 14;

    /**
     * Refreshed on each onStartCommand and used by downloadCompleted for cache reads.
     */
    private Context mAppContext;

    /**
     * When false, isCacheOk always returns false, so every request downloads; this class only
     * reads it.
     */
    private static boolean sUseCachedFeeds = true;

    /**
     * Running tasks grouped by cache key; identical requests each add their own task, and
     * downloadCompleted removes a task and drops an empty list.
     */
    private HashMap<String, List<DownloadFeedTask>> mDownloadTasks; // running tasks
    // for each key
    private final IBinder mCachingDownloadServiceBinder = new CachingDownloadServiceBinder();

    // parameter class
    private class DownloadSettings {

        /**
         * When null, key stays null and the task returns STATUS_INTERNAL_ERROR without sending
         * anything.
         */
        public String url;
        public long cacheLifetime;
        public int timeout;
        public int maxAttempts;
        public int retryDelay;
        public boolean forceDownload;
        public boolean doNotCache;
        public boolean doNotSendDataBack;
        public ResultReceiver resultReceiver;
        /**
         * Computed at the end of the constructor, after the multipart file contents have been
         * read.
         */
        public String key;
        public int requestId;
        /**
         * onStartCommand may change DELETE and PUT handling, and the task replaces METHOD_AUTO
         * with GET or POST, but the key keeps the value read here.
         */
        public int method;
        public Map<String, String> queryParameters;
        public Map<String, String> postParameters;
        public List<NetworkTools.BRMultipartPostDataParameter> multipartPostParameters;
        public Map<String, String> headers;
        public String userAgent;

        /**
         * Reads each extra, falling back to the DEFAULT_ constants, deserializes the maps, loads
         * multipart file contents and then derives the cache key.
         */
        public DownloadSettings(Bundle extras) {
            url = extras.getString(EXTRA_URL);
            cacheLifetime = extras.getLong(EXTRA_CACHE_LIFETIME, DEFAULT_CACHE_LIFETIME);
            timeout = extras.getInt(EXTRA_TIMEOUT, DEFAULT_TIMEOUT);
            maxAttempts = extras.getInt(EXTRA_MAX_ATTEMPTS, DEFAULT_MAX_ATTEMPTS);
            retryDelay = extras.getInt(EXTRA_RETRY_DELAY, DEFAULT_RETRY_DELAY);
            forceDownload = extras.getBoolean(EXTRA_FORCE_DOWNLOAD, DEFAULT_FORCE_DOWNLOAD);
            doNotCache = extras.getBoolean(EXTRA_DO_NOT_CACHE, DEFAULT_DO_NOT_CACHE);
            doNotSendDataBack = extras.getBoolean(EXTRA_DO_NOT_SEND_DATA_BACK,
                    DEFAULT_DO_NOT_SEND_DATA_BACK);
            // Null when no receiver extra was given; sendDownloadResult then does nothing.
            resultReceiver = (ResultReceiver) extras.get(EXTRA_RECEIVER);
            requestId = extras.getInt(EXTRA_REQUEST_ID);
            method = extras.getInt(EXTRA_METHOD, DEFAULT_METHOD);
            userAgent = extras.getString(EXTRA_USER_AGENT);
            // Each serialized extra is decoded only when its key is present, so absent ones stay
            // null and the later null checks skip them.
            if (extras.containsKey(EXTRA_HEADERS)) {
                headers = (Map<String, String>) BRSerializer
                        .deserializeFromByteArray(extras.getByteArray(EXTRA_HEADERS));
            }
            if (extras.containsKey(EXTRA_POST)) {
                postParameters = (Map<String, String>) BRSerializer
                        .deserializeFromByteArray(extras.getByteArray(EXTRA_POST));
            }
            if (extras.containsKey(EXTRA_QUERY)) {
                queryParameters = (Map<String, String>) BRSerializer
                        .deserializeFromByteArray(extras.getByteArray(EXTRA_QUERY));
            }
            if (extras.containsKey(EXTRA_MULTIPART_POST)) {
                // The entries' data fields are replaced below, so the files are read in this
                // process when the settings are built.
                multipartPostParameters = (List<NetworkTools.BRMultipartPostDataParameter>) BRSerializer
                        .deserializeFromByteArray(extras.getByteArray(EXTRA_MULTIPART_POST));
                if (multipartPostParameters != null) {
                    for (NetworkTools.BRMultipartPostDataParameter param :
                            multipartPostParameters) {
                        // Loads the file named by fileName into the parameter before the task
                        // builds the multipart body from it.
                        param.data = BRSerializer.serializeFileToByteArray(param.fileName);
                        if (param.data != null) {
                            Log.v(TAG, "Param " + param.fileName + " is " + param.data.length
                                    + " bytes ");
                        }
                    }
                } else {
                    // The extra existed but decoded to null; the request then continues without
                    // multipart parts.
                    Log.e(TAG, "An EXTRA_MULTIPART_POST was provided, but is null");
                }
            }

            // The uploaded parts, with the files' contents read above, are part of the request too.
            byte[] post = extras.getByteArray(EXTRA_POST);
            // Adding the serialized parts, which now include the file contents, makes the key
            // change whenever an uploaded file changes, so different uploads do not share a cache
            // entry.
            if (multipartPostParameters != null) {
                byte[] parts = BRSerializer.serializeToByteArray(multipartPostParameters);
                // Post bytes come first and the part bytes follow; for example, 10 post bytes and
                // 40 part bytes give a 50-byte array.
                post = post == null ? parts : concatByteArrays(post, parts);
            }
            // The key stays null without a URL; otherwise it is hashed from the method, the URL,
            // the raw query bytes and the combined post bytes.
            key = url == null ? null : getKeyFromParameters(url, extras.getByteArray(EXTRA_QUERY),
                    post, method);
        }
    }

    // result class
    private class DownloadResult {

        /**
         * Body text; lines are joined without their line terminators when it is read.
         */
        public String jsonFeed;
        /**
         * One of the STATUS_ codes, sent as the receiver's resultCode.
         */
        public int statusCode;
        public ResultReceiver resultReceiver;
        public int requestId;
        public String key;
        public boolean doNotCache;
        public boolean doNotSendDataBack;
        /**
         * Stays 0 until a response arrives, and also on cache hits and offline results.
         */
        public int httpStatus;
        public Map<String, String> responseHeaders;

        /**
         * settings is null only on the no-extras path, which leaves resultReceiver null so nothing
         * is delivered.
         */
        public DownloadResult(DownloadSettings settings, String feed, int status) {
            jsonFeed = feed;
            statusCode = status;
            if (settings != null) {
                resultReceiver = settings.resultReceiver;
                requestId = settings.requestId;
                doNotCache = settings.doNotCache;
                doNotSendDataBack = settings.doNotSendDataBack;
                key = settings.key;
            }
            httpStatus = 0;
            responseHeaders = new HashMap<String, String>();
        }

        /**
         * Headers are stored by name, so a later header with the same name replaces an earlier
         * one; two Set-Cookie headers keep only the second value.
         */
        public void storeResponseHeaders(Header[] headers) {
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    responseHeaders.put(header.getName(), header.getValue());
                }
            }

        }
    }

    // download task class
    private class DownloadFeedTask extends AsyncTask<DownloadSettings, Integer, DownloadResult> {

        /**
         * Runs on a background thread: it builds the request from settings, makes up to
         * maxAttempts attempts and returns a result that starts as STATUS_INTERNAL_ERROR.
         */
        @Override
        protected DownloadResult doInBackground(DownloadSettings... params) {
            DownloadSettings settings = params[0];
            // Returned unchanged by every early exit below that happens before a request is sent.
            DownloadResult result = new DownloadResult(settings, null, STATUS_INTERNAL_ERROR);
            Log.d(TAG, "Downloading: " + settings.url + " Method: " + settings.method);
            HttpUriRequest request;
            // Checked before URL building and URI.create, both of which need a URL.
            if (settings.url == null) {
                Log.i(TAG, "Null URL parameter");
                return result;
            }

            // NetworkTools appends the query parameters to the base URL.
            String fullUrl = NetworkTools.buildURL(settings.url, settings.queryParameters);

            // With METHOD_AUTO, a request with no form fields and no multipart parts becomes GET;
            // one with either becomes POST.
            if (settings.method == METHOD_AUTO) {
                if (settings.postParameters == null && settings.multipartPostParameters == null) {
                    // there are no POST parameters, so use GET
                    settings.method = METHOD_GET;
                } else {
                    // there are POST parameters, so use POST
                    settings.method = METHOD_POST;
                }
            }

            // POST and PUT share body handling; GET and DELETE send no body.
            switch (settings.method) {
                case METHOD_POST:
                case METHOD_PUT:

                    if (settings.method == METHOD_POST) {
                        request = new HttpPost(URI.create(fullUrl));
                    } else {
                        request = new HttpPut(URI.create(fullUrl));
                    }

                    try {
                        // Multipart takes precedence, and the plain form fields are passed into
                        // the multipart body as well.
                        if (settings.multipartPostParameters != null && settings.multipartPostParameters.size() > 0) {
                            // The same boundary string goes into the Content-Type header and into
                            // the body builder, and the two must match for the server to split the
                            // parts.
                            String stringBoundary = "0xKhTmLbOuNdArY";
                            ((HttpEntityEnclosingRequestBase) request).setHeader("Content-Type",
                                    String.format("multipart/form-data; boundary=%s",
                                            stringBoundary));

                            ((HttpEntityEnclosingRequestBase) request).setEntity(NetworkTools
                                    .dataForMultipartFormPostWithParameters(settings
                                                    .postParameters,
                                            settings.multipartPostParameters, stringBoundary));
                        } else if (settings.postParameters != null && settings
                                .postParameters.size() > 0) {
                            // Without multipart parts, the form fields are sent as a UTF-8
                            // url-encoded form.
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            for (String key : settings.postParameters.keySet()) {
                                nameValuePairs.add(
                                        new BasicNameValuePair(key, settings.postParameters.get
                                                (key)));
                            }
                            ((HttpEntityEnclosingRequestBase) request)
                                    .setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                        } else {
                            // A POST or PUT with no fields and no parts, for example a PUT sent
                            // without post extras, stops here with STATUS_INTERNAL_ERROR and sends
                            // nothing.
                            Log.e(TAG, "An empty set of post or multipartpost parameters were " +
                                    "supplied.");
                            return result;
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Returns the internal-error result without sending the request.
                        Log.e(TAG, "Unsupported Encoding ", e);
                        return result;
                    }
                    break;

                case METHOD_GET:
                    // GET requests send only the URL and headers.
                    request = new HttpGet(URI.create(fullUrl));

                    break;
                case METHOD_DELETE:
                    // DELETE requests send no body; onStartCommand has already made them skip the
                    // cache.
                    request = new HttpDelete(URI.create(fullUrl));
                    break;
                // A value outside the METHOD_ constants, such as 5, ends with
                // STATUS_INTERNAL_ERROR.
                default:
                    Log.e(TAG, "Unsupported method: " + settings.method);
                    return result;
            }

            // An empty or missing caller value falls back to the NetworkTools default User-Agent.
            if (TextUtils.isEmpty(settings.userAgent)) {
                request.setHeader("User-Agent",
                        NetworkTools.getUserAgentString(getApplicationContext()));
            } else {
                request.setHeader("User-Agent", settings.userAgent);
            }

            // setHeader replaces an existing header of the same name, so caller headers set here
            // override the User-Agent set above.
            if (settings.headers != null && settings.headers.size() > 0) {
                for (String name : settings.headers.keySet()) {
                    request.setHeader(name, settings.headers.get(name));
                }
            }

            // The timeouts below apply to every attempt made by this client.
            HttpParams httpParameters = new BasicHttpParams();

            // The same value limits both the connect and the read; the default gives 10000 ms for
            // each.
            HttpConnectionParams.setConnectionTimeout(httpParameters, settings.timeout);
            HttpConnectionParams.setSoTimeout(httpParameters, settings.timeout);

            // One client per task, shut down on both returns that follow.
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);

            // For example, maxAttempts 3 runs attempts 0, 1 and 2, waiting retryDelay after the
            // first two only; maxAttempts 0 or less sends nothing and returns
            // STATUS_INTERNAL_ERROR.
            for (int attempts = 0; attempts < settings.maxAttempts; attempts++) {
                HttpResponse response;
                BufferedReader reader = null;
                try {
                    // The same request object is sent again on each attempt.
                    response = client.execute(request);

                    // Recorded on every attempt, so the result holds the last attempt's code and
                    // headers.
                    result.httpStatus = response.getStatusLine().getStatusCode();
                    result.storeResponseHeaders(response.getAllHeaders());

                    // Any 2xx answers the request, such as 201 Created or 204 No Content (no body).
                    if (result.httpStatus < HttpStatus.SC_OK || result.httpStatus >= HttpStatus.SC_MULTIPLE_CHOICES) {
                        // A non-2xx reply leaves reader null, so this attempt counts as failed and
                        // is retried.
                        result.statusCode = STATUS_SERVER_ERROR;
                    } else {
                        // A reply with no entity, such as 204, reads as an empty stream and
                        // succeeds with an empty body.
                        InputStream data = response.getEntity() == null ? new ByteArrayInputStream(new byte[0])
                                : response.getEntity().getContent();
                        // InputStreamReader without a charset decodes with the platform default.
                        reader = new BufferedReader(new InputStreamReader(data));
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "Download timed out");
                    // Stays as the final status unless a later attempt sets another code or
                    // succeeds.
                    result.statusCode = STATUS_TIMEOUT;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a 2xx reply creates a reader.
                if (reader != null) {
                    String line;
                    StringBuilder builder = new StringBuilder();

                    try {
                        // readLine drops line terminators, so a body of "a\nb" becomes "ab".
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);

                        }
                        // Success ends the loop at once, with no further attempts.
                        result.statusCode = STATUS_SUCCESS;
                        result.jsonFeed = builder.toString();
                        // Releases the connections before the early return.
                        client.getConnectionManager().shutdown();
                        return result;
                    } catch (IOException e) {
                        // A failed read falls through to the retry step with the status unchanged.
                        e.printStackTrace();
                    }
                }

                // retry
                if (attempts < settings.maxAttempts - 1) {
                    // No wait after the last attempt.
                    try {
                        Log.d(TAG, "Retrying in " + settings.retryDelay + "ms");
                        // Blocks this background thread, not the main thread.
                        syncWait(settings.retryDelay);
                    } catch (InterruptedException e) {
                        // An interrupted wait sets STATUS_INTERNAL_ERROR, but the loop still goes
                        // on to the next attempt.
                        result.statusCode = STATUS_INTERNAL_ERROR;
                        e.printStackTrace();
                    }
                }

            }

            // Reached only when every attempt failed; result carries the last status, HTTP code
            // and headers.
            client.getConnectionManager().shutdown();
            return result;
        }

        /**
         * Runs on the main thread, so downloadCompleted's map updates, cache writes and send
         * happen there.
         */
        @Override
        protected void onPostExecute(DownloadResult result) {
            downloadCompleted(result, this);
        }

        // convenience function
        private synchronized void syncWait(int millis) throws InterruptedException {
            // wait needs the object's monitor, hence synchronized; this class never calls notify,
            // so it works as a timed sleep that an interrupt can end early.
            this.wait(millis);
        }
    }

    // this receiver is used when the caller wants to receive callbacks
    public static class FeedDownloadResultReceiver extends ResultReceiver {

        /**
         * A weak reference, so a pending request does not keep the listener alive; once it is
         * collected, results are dropped with a warning.
         */
        WeakReference<FeedDownloadListener> mParent;

        /**
         * new Handler() binds to the calling thread's Looper, so this must run on a thread with a
         * Looper, and callbacks arrive on that thread.
         */
        public FeedDownloadResultReceiver(FeedDownloadListener parent) {
            this(new Handler(), parent);
        }

        public FeedDownloadResultReceiver(Handler handler, FeedDownloadListener parent) {
            super(handler);
            mParent = new WeakReference<FeedDownloadListener>(parent);
        }

        /**
         * Runs on the Handler's thread and maps the status code to a success flag for the
         * listener.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if (mParent != null && mParent.get() != null) {
                switch (resultCode) {
                    // A stale-cache result also counts as success; the listener can tell the two
                    // apart by statusCode.
                    case STATUS_SUCCESS:
                    case STATUS_FAILED_WITH_STALE_CACHE:
                        mParent.get().onFeedDownloadResult(true, resultCode, resultData);
                        break;
                    default:
                        mParent.get().onFeedDownloadResult(false, resultCode, resultData);
                }
            } else {
                // Logs and drops the result when no live listener remains.
                Log.w(TAG, "FeedDownloadResultReceiver.onReceiveResult() - null parent error.");
            }
        }
    }

    // this interface is implemented by the parent object
    public interface FeedDownloadListener {

        /**
         * success is true for STATUS_SUCCESS and STATUS_FAILED_WITH_STALE_CACHE; result is the
         * Bundle built by sendDownloadResult.
         */
        void onFeedDownloadResult(boolean success, int statusCode, Bundle result);
    }

    /**
     * Creates the task map once per service instance, before any onStartCommand.
     */
    @Override
    public void onCreate() {
        // host.startService() calls this automatically
        super.onCreate();

        mDownloadTasks = new HashMap<String, List<DownloadFeedTask>>();
    }

    /**
     * Decides per Intent whether to answer from the cache, report offline or start a task; it
     * returns right away, and tasks report back later through onPostExecute.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // called each time the host calls host.startService()
        mAppContext = getApplicationContext();

        // With no extras, no settings and no receiver exist, so the result below reaches no one.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i(TAG, "Service started without extras.");
            // The result has a null receiver, so sendDownloadResult does nothing.
            sendDownloadResult(new DownloadResult(null, null, STATUS_INTERNAL_ERROR));
        } else {
            DownloadSettings settings = new DownloadSettings(extras);

            // DELETE is never answered from the cache and its response is never stored.
            if (settings.method == METHOD_DELETE) {
                settings.forceDownload = true;
                settings.doNotCache = true;
            }

            // PUT always goes to the network, but its response is still cached unless doNotCache
            // is set.
            if (settings.method == METHOD_PUT) {
                settings.forceDownload = true;
            }

            // A download happens when it is forced or when isCacheOk finds no entry younger than
            // cacheLifetime.
            if (settings.forceDownload || !isCacheOk(mAppContext, settings.key,
                    settings.cacheLifetime)) {
                // Offline requests still go through downloadCompleted, so a cached body of any age
                // can come back as STATUS_FAILED_WITH_STALE_CACHE.
                if (!NetworkTools.isNetworkConnected(this)) {
                    downloadCompleted(new DownloadResult(settings, null, STATUS_NETWORK_OFFLINE),
                            null);
                } else {
                    // Trigger the DownloadFeedTask
                    DownloadFeedTask task = new DownloadFeedTask();

                    // Identical requests already running share one list under the same key.
                    if (!mDownloadTasks.containsKey(settings.key)) {
                        List<DownloadFeedTask> list = new ArrayList<DownloadFeedTask>();
                        list.add(task);
                        mDownloadTasks.put(settings.key, list);
                    } else {
                        mDownloadTasks.get(settings.key).add(task);
                    }
                    // AsyncTask.execute uses the default serial executor, so queued downloads run
                    // one after another.
                    task.execute(settings);
                } // end !isCacheOk
            } else {
                // Fresh cache hit: no task starts.
                Log.d(TAG, "Used Cache");
                // A cache hit reports STATUS_SUCCESS with httpStatus 0 and an empty header map.
                sendDownloadResult(new DownloadResult(settings,
                        getCachedFeed(mAppContext, settings.key), STATUS_SUCCESS));
            }
        }
        // The system does not restart the service after killing it, so pending requests are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Uses DEFAULT_CACHE_LIFETIME and every other default.
     */
    public static void downloadFeed(
            Context context,
            FeedDownloadListener listener,
            String url,
            int requestId) {
        downloadFeed(context, listener, url, requestId, DEFAULT_CACHE_LIFETIME);
    }

    /**
     * Sets only URL, id, lifetime and an optional receiver; all other settings use the defaults.
     */
    public static void downloadFeed(
            Context context,
            FeedDownloadListener listener,
            String url,
            int requestId,
            long cacheLifetime) {
        // An explicit Intent aimed at this service.
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_CACHE_LIFETIME, cacheLifetime);

        // this bundle allows feedback to be passed back to the parent activity
        if (listener != null) {
            // The receiver is created on the calling thread, which therefore needs a Looper.
            intent.putExtra(EXTRA_RECEIVER, new FeedDownloadResultReceiver(listener));
        }
        context.startService(intent);
    }

    /**
     * Same as the lifetime overload, plus a caller-chosen User-Agent.
     */
    public static void downloadFeed(
            Context context,
            FeedDownloadListener listener,
            String url,
            int requestId,
            long cacheLifetime,
            String userAgent) {
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_CACHE_LIFETIME, cacheLifetime);

        // this bundle allows feedback to be passed back to the parent activity
        if (listener != null) {
            intent.putExtra(EXTRA_RECEIVER, new FeedDownloadResultReceiver(listener));
        }
        // A null value is read back as null and the default User-Agent is used.
        intent.putExtra(EXTRA_USER_AGENT, userAgent);
        context.startService(intent);
    }
    // static helper method
    public static void downloadFeed(
            Context context,
            FeedDownloadListener listener,
            String url,
            int requestId,
            long cacheLifetime,
            int timeout,
            int maxAttempts,
            int retryDelay,
            boolean forceDownload,
            boolean doNotCache) {
        // Sets every retry and cache option explicitly; the method stays METHOD_AUTO and no
        // headers or parameters are sent.
        Intent intent = new Intent(context, FeedDownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_CACHE_LIFETIME, cacheLifetime);
        intent.putExtra(EXTRA_TIMEOUT, timeout);
        intent.putExtra(EXTRA_MAX_ATTEMPTS, maxAttempts);
        intent.putExtra(EXTRA_RETRY_DELAY, retryDelay);
        // True skips the cache check; the result is still stored unless doNotCache is also true.
        intent.putExtra(EXTRA_FORCE_DOWNLOAD, forceDownload);
        intent.putExtra(EXTRA_DO_NOT_CACHE, doNotCache);

        // this bundle allows feedback to be passed back to the parent activity
        if (listener != null) {
            intent.putExtra(EXTRA_RECEIVER, new FeedDownloadResultReceiver(listener));
        }
        // The download starts asynchronously; the result arrives later through the listener.
        context.startService(intent);
    }

    /**
     * Packs the result into a Bundle and passes statusCode as the resultCode; it does nothing when
     * there is no receiver.
     */
    public void sendDownloadResult(DownloadResult result) {
        if (result.resultReceiver != null) {

            // send happens here
            Bundle bundle = new Bundle();
            bundle.putInt(BUNDLE_REQUEST_ID, result.requestId);
            bundle.putInt(BUNDLE_HTTP_STATUS, result.httpStatus);
            bundle.putString(BUNDLE_KEY, result.key);
            // Headers are always sent, as an empty map for cache hits and offline results.
            bundle.putByteArray(BUNDLE_RESPONSE_HEADERS, BRSerializer.serializeToByteArray(result.responseHeaders));
            // The body is left out on request, but the status, key and headers still go back.
            if (!result.doNotSendDataBack) {
                bundle.putString(BUNDLE_FEED, result.jsonFeed);
            }
            // The receiver's Handler decides the thread on which the listener runs.
            result.resultReceiver.send(result.statusCode, bundle);
        }
    }

    /**
     * task is null for offline results; otherwise the finished task is removed from the map before
     * the cache is consulted or written.
     */
    private void downloadCompleted(DownloadResult result, DownloadFeedTask task) {

        // Found under the same key the task was registered with in onStartCommand.
        List<DownloadFeedTask> tasks = mDownloadTasks.get(result.key);
        if (tasks != null) {
            tasks.remove(task);
            if (tasks.isEmpty()) {
                mDownloadTasks.remove(result.key);
            }
        }

        // Any failure falls back to a cached body of any age; for example, a timeout with a
        // five-minute-old entry returns that entry as STATUS_FAILED_WITH_STALE_CACHE.
        if (result.statusCode != STATUS_SUCCESS) {
            result.jsonFeed = getCachedFeed(mAppContext, result.key);
            // Without a cached body the original failure code is kept.
            if (result.jsonFeed != null) {
                Log.d(TAG, "Sending Stale Cache");
                result.statusCode = STATUS_FAILED_WITH_STALE_CACHE;
            }
        } else if (!result.doNotCache) {
            // Successful bodies are stored with a new timestamp, unless doNotCache is set.
            storeFeed(result.key, result.jsonFeed);
        }
        // Every completed task reaches the receiver, on success and on failure.
        sendDownloadResult(result);
    }

    /**
     * Returns false when the file write fails; in that case no preference change is committed.
     */
    public boolean storeFeed(String key, String feed) {
        SharedPreferences prefs = getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // add the feed data
        if (feed.length() > MAX_SHARED_PREF_SIZE) {
            // The path is the cache directory, then the key, then ".feed"; the keys made here are
            // hex digests, which are valid file names.
            String localFile = getLocalFilePath(getApplicationContext(), key);
            File file = new File(localFile);
            BufferedOutputStream outputStream;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
                // getBytes uses the platform charset, and getCachedFeed reads the file back with
                // FileReader, which also uses the platform charset.
                outputStream.write(feed.getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Only the path is kept in preferences; getCachedFeed checks for it first.
            editor.putString(key + CACHE_FIELD_FILE, localFile);

            // remove the string if it was previously saved, but is now stored locally
            editor.remove(key);
        } else {
            editor.putString(key, feed);

            // remove the file path if it was previously saved, but is now stored in preferences
            editor.remove(key + CACHE_FIELD_FILE);
        }

        // add the timestamp
        editor.putLong(key + CACHE_FIELD_TIMESTAMP, System.currentTimeMillis());

        // commit writes synchronously, on the main thread when called from downloadCompleted.
        editor.commit();
        // True once the body is stored and the preference changes have been committed.
        return true;
    }

    /**
     * Deletes one entry's file, path, body and timestamp, and commits at once.
     */
    public static void deleteFeed(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        deleteFeed(prefs, editor, key);
        editor.commit();
    }

    /**
     * Stages the removals on the caller's editor without committing; the file itself is deleted
     * immediately.
     */
    private static void deleteFeed(SharedPreferences prefs, SharedPreferences.Editor editor,
            String key) {

        // remove the timestamp
        editor.remove(key + CACHE_FIELD_TIMESTAMP);

        // The file is deleted only when a path was stored for this key.
        if (prefs.contains(key + CACHE_FIELD_FILE)) {
            // The path comes from the prefs snapshot, not from the staged edits.
            File file = new File(prefs.getString(key + CACHE_FIELD_FILE, null));
            if (file.exists()) file.delete();
            // remove filepath from SharedPreferences
            editor.remove(key + CACHE_FIELD_FILE);
        }

        // remove the string if it was previously saved
        editor.remove(key);
    }

    /**
     * For example, with cacheLifetime 60000, an entry written 90000 ms ago is removed and one
     * written 30000 ms ago stays.
     */
    public static void deleteExpiredCache(Context context, long cacheLifetime) {

        SharedPreferences prefs = context.getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> preferencesMap = prefs.getAll();
        long currentTime = System.currentTimeMillis();
        for (String key : preferencesMap.keySet()) {
            if (key.contains(CACHE_FIELD_TIMESTAMP)) {
                // The time stored by storeFeed; the 0 fallback would make an entry look very old.
                long timestamp = prefs.getLong(key, 0);
                // Strips the timestamp suffix from the end of the stored name to recover the cache
                // key.
                String origKey = key.substring(0, key.length() - CACHE_FIELD_TIMESTAMP.length());

                // Strictly greater, so an entry exactly cacheLifetime old is kept.
                if (currentTime - timestamp > cacheLifetime) {
                    deleteFeed(prefs, editor, origKey);
                }
            }
        }
        // All removals are committed together.
        editor.commit();
    }

    /**
     * Delete __all__ cache entries.
     */
    public static void deleteAllCache(Context context) {

        // Clears the whole CacheFile preferences, with the file deletions done first.
        SharedPreferences prefs = context.getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> preferencesMap = prefs.getAll();
        for (String key : preferencesMap.keySet()) {
            // Files are deleted before clear, which only removes the stored paths.
            if (key.contains(CACHE_FIELD_FILE)) {
                File file = new File(prefs.getString(key, null));
                if (file.exists()) file.delete();
            }
        }
        // Removes every entry in the CacheFile preferences.
        editor.clear();
        editor.commit();
    }

    /**
     * Retrieve a cached feed.
     */
    public static String getCachedFeed(Context context, String key) {
        // Returns null when nothing is stored; it never checks the age.
        String feed = null;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        // A stored file path takes precedence over an inline body.
        if (prefs.contains(key + CACHE_FIELD_FILE)) {
            // the data was stored to a file
            String fileName = prefs.getString(key + CACHE_FIELD_FILE, null);
            FileReader file;
            try {
                // A missing file throws FileNotFoundException, which removes the whole entry.
                file = new FileReader(fileName);
                StringBuilder sb = new StringBuilder();
                try {
                    BufferedReader bufferedReader = new BufferedReader(file, 8 * 1024);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without terminators, matching how downloaded bodies
                        // were read.
                        sb.append(line);
                    }
                    feed = sb.toString();
                } catch (IOException e) {
                    // exception occurred reading file - remove it from SharedPreferences
                    deleteFeed(context, key);
                    Log.e(TAG, "IOException when reading cached file", e);
                } finally {
                    // An IOException from close is handled by the outer catch, which drops the
                    // entry and returns null.
                    file.close();
                }
            } catch (FileNotFoundException e1) {
                // file not found - remove it from SharedPreferences
                deleteFeed(context, key);
                // The whole entry, including its timestamp, is removed so later checks treat the
                // key as uncached.
                Log.e(TAG, "FileNotFoundException when reading cached file", e1);
            } catch (IOException e) {
                // file not closing - remove it from SharedPreferences
                deleteFeed(context, key);
                Log.e(TAG, "IOException when closing cached file", e);
                // Returns null even if the content was read before close failed.
                feed = null;
            }
        } else {
            // The inline body, or null when the key was never stored.
            feed = prefs.getString(key, null);
        }
        return feed;
    }

    /**
     * True only when the timestamp is younger than cacheLifetime and the body still exists inline
     * or as a file.
     */
    public static boolean isCacheOk(Context context, String key, long cacheLifetime) {
        if (!sUseCachedFeeds) {
            return false;
        }
        boolean isCacheOK = false;
        SharedPreferences prefs = context.getSharedPreferences(CACHE_FILE, MODE_PRIVATE);
        // A missing timestamp reads as 0, so the age is the full epoch time and the check fails
        // for any realistic lifetime.
        long timestamp = prefs.getLong(key + CACHE_FIELD_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        // Strictly less, so a lifetime of 0 or below never counts as fresh.
        if (currentTime - timestamp < cacheLifetime) {
            // A stored path whose file was deleted counts as a miss.
            if (prefs.contains(key + CACHE_FIELD_FILE)) {
                File file = new File(prefs.getString(key + CACHE_FIELD_FILE, null));
                isCacheOK = file.exists();
            } else {
                // Checks the inline body under the bare key.
                isCacheOK = prefs.contains(key);
            }
        }
        return isCacheOK;
    }

    /**
     * Builds the file path used for bodies stored outside preferences.
     */
    private static String getLocalFilePath(Context context, String key) {
        return context.getCacheDir().getAbsolutePath() + "/" + key + ".feed";
    }

    /**
     * Binding clients get the binder below, from which they can reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mCachingDownloadServiceBinder;
    }

    /**
     * Gives clients in the same process direct access to the service.
     */
    public class CachingDownloadServiceBinder extends Binder {

        /**
         * Package-private, so only code in this package can call it.
         */
        FeedDownloadService getService() {
            return FeedDownloadService.this;
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 digest of data, or null if MD5 is unavailable.
     */
    public static String getKeyFromData(byte[] data) {
        MessageDigest messageDigest;
        String key = null;
        try {

            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            key = byteArrayToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 algorithm is missing!");
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Each byte becomes two lowercase hex digits; Formatter treats a negative byte as unsigned, so
     * -1 gives "ff".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        final StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * The result holds a first and then b; lengths 3 and 4 give a 7-byte array.
     */
    public static byte[] concatByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String getKeyFromParameters(String url, byte[] queryParams, byte[] postParams,
            int method) {
        byte[] bytes = Integer.toString(method).getBytes();
        // Only non-null parts are joined, with no separators between them.
        if (queryParams != null && postParams != null) {
            return getKeyFromData(concatByteArrays(bytes,
                    concatByteArrays(url.getBytes(), concatByteArrays(queryParams, postParams))));
        } else if (postParams != null) {
            return getKeyFromData(
                    concatByteArrays(bytes, concatByteArrays(url.getBytes(), postParams)));
        } else if (queryParams != null) {
            return getKeyFromData(
                    concatByteArrays(bytes, concatByteArrays(url.getBytes(), queryParams)));
        }
        // No parameters: only the method and the URL make up the key.
        return getKeyFromData(concatByteArrays(bytes, url.getBytes()));
    }

    /**
     * Decodes the BUNDLE_RESPONSE_HEADERS byte array back into a map of header names to values.
     */
    public static Map<String, String> deserializeMapFromByteArray(byte[] byteArray) {
        return (Map<String, String>) BRSerializer.deserializeFromByteArray(byteArray);
    }
}
