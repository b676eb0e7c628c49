package com.calmemex.gorebate;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object.
 */
public class JSONLoader {

	/**
	 * Applies both to connecting and to each wait for data, so a stalled server fails the call
	 * after 15 seconds.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * @throws HttpException when the request fails, the server does not answer 200, or the body
	 *             is not a JSON object.
	 */
	public static JSONObject getJSONObject(String url) throws HttpException {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MS);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check. A response without an entity is read as
			// empty text, which then fails to parse as a JSON object.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != HttpStatus.SC_OK) {
				throw new HttpException("HTTP " + status + " for " + url);
			}
			return new JSONObject(body);
		} catch (IOException e) {
			throw new HttpException("Request failed for " + url, e);
		} catch (JSONException e) {
			throw new HttpException("Unreadable response from " + url, e);
		} catch (IllegalArgumentException e) {
			// HttpGet rejects a malformed URL string with IllegalArgumentException; it is reported
			// as an HttpException like the other failures.
			throw new HttpException("Bad URL " + url, e);
		} finally {
			// Each call builds its own client. Shutting it down here releases its connections on
			// every exit path, including the rethrows.
			client.getConnectionManager().shutdown();
		}
	}
}
