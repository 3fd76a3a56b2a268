/*
 * Gets an app-only token from Twitter by posting the key and secret as Basic credentials, stores
 * it in the default shared preferences under TOKEN_KEY, and later posts status updates with that
 * token as a Bearer header. authorize runs the token request on its own thread and hands the
 * outcome to report, which moves to the UI thread before calling authListener. tweet and post
 * block on the network, so they must run off the main thread. Every request goes through post,
 * which passes the address through AppUtils.serverUrl and throws on any status outside 2xx.
 */
package app.base;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import app.map.AppUtils;

/**
 * signs in to Twitter with the app's key and secret and posts tweets with the token it gets
 */
public class TwitterHelper {

	/**
	 * onMessage receives the text "Twitter" after a successful sign-in. onError receives the
	 * exception message, which may be null.
	 */
	public interface Callback {
		void onMessage(String message);

		void onError(String message);
	}

	public static final String TOKEN_KEY = "de.obretra.bikecomputer.twitter_token";

	public final Activity activity;
	public final String key;
	public final String secret;
	/**
	 * May stay null. report then drops the result without telling anyone.
	 */
	public Callback authListener;

	public TwitterHelper(Activity activity, String key, String secret) {
		this.activity = activity;
		this.key = key;
		this.secret = secret;
	}

	public boolean hasAccessToken() {
		// Only checks that a token was stored. It does not check whether the server still accepts
		// it.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(TOKEN_KEY, null) != null;
	}

	public void setAuthListener(Callback listener) {
		authListener = listener;
	}

	/** fetches a token in the background and tells the listener on the main thread */
	public void authorize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// NO_WRAP keeps the Base64 text on one line, because a line break inside the
					// Authorization header would corrupt the request.
					final String credentials = Base64.encodeToString((key + ":" + secret).getBytes("UTF-8"), Base64.NO_WRAP);
					final JSONObject answer = new JSONObject(post("https://api.twitter.com/oauth2/token", "Basic " + credentials,
							"grant_type=client_credentials"));
					// apply writes to disk later, but the in-memory preferences change at once, so
					// hasAccessToken is already true when the listener runs.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(TOKEN_KEY, answer.getString("access_token")).apply();
					report(true, "Twitter");
				} catch (Exception e) {
					Log.e("TwitterHelper", "sign in failed", e);
					report(false, e.getMessage());
				}
			}
		}).start();
	}

	/** posts a tweet with the stored token; call it off the main thread */
	public void tweet(String text) throws Exception {
		// tweet never fetches a token itself, so authorize has to have succeeded before it is
		// called.
		final String token = PreferenceManager.getDefaultSharedPreferences(activity).getString(TOKEN_KEY, null);
		// URLEncoder form-encodes the text, e.g. "a b&c" becomes "a+b%26c", so an & or = inside
		// the tweet cannot split the form body.
		post("https://api.twitter.com/1.1/statuses/update.json", "Bearer " + token, "status=" + URLEncoder.encode(text, "UTF-8"));
	}

	public String post(String url, String authorization, String body) throws Exception {
		final HttpURLConnection c = (HttpURLConnection) new URL(AppUtils.serverUrl(url)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", authorization);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		final OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Integer division maps 200 to 299 onto 2, so any 2xx passes. A 401, for example, throws
		// "HTTP 401".
		if (c.getResponseCode() / 100 != 2) {
			throw new Exception("HTTP " + c.getResponseCode());
		}
		final InputStream in = c.getInputStream();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop. All chunks are collected
		// before decoding, so a UTF-8 character split across two 4096-byte reads still decodes
		// correctly.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	public void report(final boolean success, final String message) {
		// authListener is read when the Runnable runs, not when report is called, so a listener
		// set while the request was running still gets the result.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (authListener == null) {
					return;
				}
				if (success) {
					authListener.onMessage(message);
				} else {
					authListener.onError(message);
				}
			}
		});
	}
}
