// Stand-in for the Facebook Android SDK (com.facebook.android), for this project running under
// Robolectric.
package com.facebook.android;

/**
 * A dialog that could not be shown or loaded.
 */
public class DialogError extends Throwable {
	/**
	 * This takes a message only; the SDK's DialogError also takes an error code and the failing
	 * URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
