/*
 * Uploads a ride to a training-log site. The dialog's values and the stored API key become form
 * fields, the ride is exported to a GPX file, and both are posted as multipart form data to one of
 * two endpoints chosen by the SITE_PREFS setting. showUploadDialog collects the fields, upload
 * shows progress and starts the export, the export's success callback runs post on a new thread,
 * and report returns to the UI thread to end the progress and show the message. The dialog and
 * report cast the stored context to Activity, and loadBikeIds casts the context it is given.
 */
package app.route;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.BikeComputerActivity;
import de.obretra.bikecomputer.data.RennMTBHelper;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.velohero.VeloHeroApi;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import app.export.GpxExporter;
import app.map.AppUtils;
import v1.UnitSubmitListener;

/**
 * uploads a ride to the training log of Rennrad-News or MTB-News, with the user's API key and one
 * of the bike ids stored in the settings
 */
public class RouteUploader {

	public static final String RENNRAD_URL = "https://trainingsverwaltung.rennrad-news.de/api/units";
	public static final String MTB_URL = "https://trainingsverwaltung.mtb-news.de/api/units";

	public final Context context;

	public RouteUploader(Context context) {
		this.context = context;
	}

	public HashMap<String, Integer> loadBikeIds(Context context) {
		// A missing id map becomes an empty one, so callers can iterate it without a null check.
		final HashMap<String, Integer> ids = new RennMTBHelper((Activity) context).readBikeIds();
		return ids != null ? ids : new HashMap<String, Integer>();
	}

	public void showUploadDialog(final RideSession session, final HashMap<String, Integer> bikeIds) {
		new GlobalDialogFactory((Activity) context, session, bikeIds, new UnitSubmitListener() {
			@Override
			public void onSubmit(final Integer bikeId, final String title, final String avgHeartRate, final String maxHeartRate,
					final String weight, final String publicFlag, final String wpFlag, final String category, final String condition,
					final String unitType, final String mood) {
				final HashMap<String, String> fields = new HashMap<String, String>();
				// An unset API key is still sent, as an empty field rather than being left out.
				fields.put("api_key", PreferenceManager.getDefaultSharedPreferences(context).getString("UPLOAD_API_KEY", ""));
				fields.put("bike_id", String.valueOf(bikeId));
				fields.put("title", title);
				fields.put("heartrate_avg", avgHeartRate);
				fields.put("heartrate_max", maxHeartRate);
				fields.put("weight", weight);
				fields.put("public", publicFlag);
				fields.put("publish_wp", wpFlag);
				fields.put("category", category);
				fields.put("condition", condition);
				fields.put("unittype", unitType);
				fields.put("mood", mood);
				upload(session, fields);
			}
		});
	}

	/** exports the ride to GPX and posts it with the dialog's values */
	public void upload(RideSession session, final HashMap<String, String> fields) {
		// Only a BikeComputerActivity shows the progress. report dismisses it under the same
		// check, so the two stay paired.
		if (context instanceof BikeComputerActivity) {
			((BikeComputerActivity) context).showUploadProgress(context.getString(R.string.upload_progress_message));
		}
		new GpxExporter(context, session, true, new VeloHeroApi.TransferCallback() {
			@Override
			public void onTransferSucceeded(final String path) {
				// post blocks on the network and on reading the file, so it runs on its own
				// thread. report then hands the message back to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						report(post(new File(path), fields));
					}
				}).start();
			}

			@Override
			public void onTransferFailed(String error) {
				// A failed export skips the post entirely and shows the exporter's error text
				// unchanged.
				report(error);
			}
		}).start();
	}

	/** @return the message to show: the server's answer, or the error */
	public String post(File gpx, HashMap<String, String> fields) {
		// "2" selects the second endpoint. Any other value, including the default "1", selects the
		// first.
		final String site = PreferenceManager.getDefaultSharedPreferences(context).getString("SITE_PREFS", "1");
		try {
			final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (String key : fields.keySet()) {
				// Null values are sent as empty text parts, so every key in fields appears in the
				// form. For example, a missing mood still sends "mood" with "".
				builder.addTextBody(key, fields.get(key) == null ? "" : fields.get(key));
			}
			builder.addBinaryBody("file", gpx, ContentType.create("application/gpx+xml"), gpx.getName());
			final HttpPost post = new HttpPost(AppUtils.serverUrl("2".equals(site) ? MTB_URL : RENNRAD_URL));
			post.setEntity(builder.build());
			final HttpResponse response = new DefaultHttpClient().execute(post);
			// The body is read before the status check so that a failure message can carry the
			// server's answer, as generic_error followed by the response text.
			final String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				return context.getString(R.string.generic_error) + " " + body;
			}
			return context.getString(R.string.backup_success);
		} catch (Exception e) {
			Log.e("RouteUploader", "upload failed", e);
			return context.getString(R.string.generic_error) + " " + e.getMessage();
		} finally {
			// The temporary GPX file is removed whether the post succeeded, got a non-2xx answer
			// or threw.
			gpx.delete();
		}
	}

	/**
	 * Called from the post thread and from the exporter's failure callback, so it always moves to
	 * the UI thread before touching views.
	 */
	public void report(final String message) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (context instanceof BikeComputerActivity) {
					((BikeComputerActivity) context).dismissUploadProgress();
				}
				android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
			}
		});
	}
}
