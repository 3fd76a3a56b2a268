package app.callback;

import app.model.ErrorDetail;

/**
 * Callback interface, relays a result message to the caller
 **/
public interface MessageCallback {

	/**
	 * callback used to relay a result message together with its details
	 * to the caller
	 *
	 * @param msg the result or error message
	 * @param detail the details for the outcome
	 */
	void onResult(final String msg, final ErrorDetail detail);

	/**
	 * callback used to relay a message
	 * to the caller
	 *
	 * @param msg the result or error message
	 */
	void onMessage(final String msg);

}
