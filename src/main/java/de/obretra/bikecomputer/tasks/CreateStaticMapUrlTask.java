/*
 * Reads a session's track from the session database in the background, thins it to about
 * MAX_POINTS points and builds a static map address from the size and the track as a URL-encoded
 * polyline. On the main thread the listener hears onStart before the work, then the address with
 * the full track, then onFinish. The track is kept in a field between doInBackground and
 * onPostExecute.
 */
package de.obretra.bikecomputer.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

import app.export.SessionDatabase;
import app.map.AppUtils;
import app.route.PolylineCodec;

/**
 * builds the address of a static map image that shows a session's track, null when the session
 * has no points
 */
public class CreateStaticMapUrlTask extends AsyncTask<Void, Void, String> {

	public enum StaticMapProvider {
		RoProducts("https://staticmap.openstreetmap.de/staticmap.php");

		public final String url;

		StaticMapProvider(String url) {
			this.url = url;
		}
	}

	public interface StaticMapListener {
		void onStart();

		void onResult(String url, ArrayList<LatLong> track);

		void onFinish();
	}

	/** a longer path does not fit into an address */
	public static final int MAX_POINTS = 100;

	public final WeakReference<Context> contextRef;
	public final int sessionId;
	public final int width;
	public final int height;
	public final StaticMapProvider provider;
	public final StaticMapListener listener;
	public ArrayList<LatLong> track;

	public CreateStaticMapUrlTask(Context context, int sessionId, int width, int height, StaticMapProvider provider, StaticMapListener listener) {
		// a weak reference does not keep the context alive; if it is gone before the work runs,
		// the result is null.
		this.contextRef = new WeakReference<Context>(context);
		this.sessionId = sessionId;
		this.width = width;
		this.height = height;
		this.provider = provider;
		this.listener = listener;
	}

	@Override
	public void onPreExecute() {
		listener.onStart();
	}

	@Override
	public String doInBackground(Void... params) {
		final Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		final SessionDatabase db = new SessionDatabase(context);
		if (!db.openDatabase()) {
			return null;
		}
		track = db.getTrack(sessionId);
		db.close();
		if (track == null || track.isEmpty()) {
			return null;
		}
		final List<LatLong> path = new ArrayList<LatLong>();
		// step is the track length divided by MAX_POINTS, rounded up: 251 points give step 3 and
		// take indices 0, 3, ... 249.
		final int step = (track.size() + MAX_POINTS - 1) / MAX_POINTS;
		for (int i = 0; i < track.size(); i += step) {
			path.add(track.get(i));
		}
		// the last point is added when the stepping missed it: for 251 points, 250 % 3 is 1, so
		// index 250 follows as the 85th point.
		if ((track.size() - 1) % step != 0) {
			path.add(track.get(track.size() - 1));
		}
		// Uri.encode escapes characters such as ? that an encoded polyline can contain and that
		// would break the query.
		return String.format(Locale.US, "%s?size=%dx%d&path=%s", AppUtils.serverUrl(provider.url),
				width, height, android.net.Uri.encode(PolylineCodec.encode(path)));
	}

	@Override
	public void onPostExecute(String url) {
		listener.onResult(url, track);
		listener.onFinish();
	}
}
