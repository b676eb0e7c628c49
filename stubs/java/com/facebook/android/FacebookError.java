// Stand-in for the Facebook Android SDK (com.facebook.android), for this project running under
// Robolectric.
package com.facebook.android;

/**
 * An error answered by the service.
 */
public class FacebookError extends RuntimeException {
	/**
	 * Message only; the SDK's class also keeps an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
