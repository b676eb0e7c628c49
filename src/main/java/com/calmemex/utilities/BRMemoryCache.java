/*
 * Keeps response bodies for URLConnection in a static map keyed by URI. Lookups answer only GET
 * requests, and only responses whose status line holds " 200" are stored. The body bytes are
 * collected as the connection writes them and go into the map when the stream closes, unless the
 * request was aborted first.
 */
package com.calmemex.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory response cache for URLConnection reads, such as the map balloons' store logos, so
 * that an image already fetched is not fetched again while the app runs.
 */
public class BRMemoryCache extends ResponseCache {

	/**
	 * The map is static and shared by every instance; each access synchronizes on it.
	 */
	private static final Map<URI, Entry> sEntries = new HashMap<URI, Entry>();

	private static class Entry extends CacheResponse {
		final Map<String, List<String>> headers;
		/**
		 * body is set before the entry goes into the map, so get never returns an entry with a
		 * null body.
		 */
		byte[] body;

		Entry(Map<String, List<String>> headers) {
			this.headers = headers;
		}

		@Override
		public Map<String, List<String>> getHeaders() {
			return headers;
		}

		@Override
		public InputStream getBody() {
			// A new stream on each call lets every reader start at byte 0.
			return new ByteArrayInputStream(body);
		}
	}

	@Override
	public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
		// Returning null is a cache miss, so requests other than GET always go to the network.
		if (!"GET".equals(requestMethod))
			return null;
		synchronized (sEntries) {
			return sEntries.get(uri);
		}
	}

	@Override
	public CacheRequest put(final URI uri, URLConnection connection) {
		// Field 0 is the status line: "HTTP/1.1 200 OK" is stored, while "HTTP/1.1 404 Not Found"
		// is not.
		if (connection.getHeaderField(0) == null || !connection.getHeaderField(0).contains(" 200"))
			return null;
		final Entry entry = new Entry(connection.getHeaderFields());
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		return new CacheRequest() {
			private boolean mAborted = false;

			@Override
			public OutputStream getBody() {
				return new OutputStream() {
					@Override
					public void write(int b) {
						buffer.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) {
						buffer.write(b, off, len);
					}

					@Override
					public void close() throws IOException {
						// After abort, the buffered bytes are dropped; a later successful put for
						// the same URI replaces the old entry.
						if (!mAborted) {
							entry.body = buffer.toByteArray();
							synchronized (sEntries) {
								sEntries.put(uri, entry);
							}
						}
					}
				};
			}

			@Override
			public void abort() {
				mAborted = true;
			}
		};
	}
}
