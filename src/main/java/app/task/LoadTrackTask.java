/*
 * Loads the stored points of one session's track on a background thread and hands them as LatLong
 * objects to the listener on the main thread. A start intent is broadcast before the work and a
 * stop intent after it, each only while the context is still reachable. Failing to open the
 * database or to get a cursor yields an empty list.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

import app.export.SessionDatabase;

public class LoadTrackTask extends AsyncTask<Void, Void, ArrayList<LatLong>> {

	public interface TrackListener {
		void onTrackLoaded(ArrayList<LatLong> track);
	}

	public WeakReference<Context> contextRef;

	public int sessionId;

	public TrackListener listener;

	public LoadTrackTask(WeakReference<Context> ref, int sessionId, TrackListener listener) {
		this.contextRef = ref;
		this.sessionId = sessionId;
		this.listener = listener;
	}

	@Override
	public ArrayList<LatLong> doInBackground(Void... params) {

		final ArrayList<LatLong> route = new ArrayList<LatLong>();

		final SessionDatabase db = new SessionDatabase(contextRef.get());

		if(!db.openDatabase()){
			return route;
		}

		final Cursor cursor = db.getTrackCursor(sessionId);

		if(cursor == null) {
			db.close();
			return route;
		}

		if (cursor.getCount() > 0 && cursor.moveToFirst()) {

			int index = 0;

			try {

				do {
					// Coordinates are stored as integers in millionths of a degree; a lat of
					// 52520000 becomes 52.52 after the division by 1E6 below.
					final int lat = cursor.getInt(cursor.getColumnIndex("lat"));
					final int lon = cursor.getInt(cursor.getColumnIndex("lon"));

					final LatLong latlong = new LatLong(lat / 1E6, lon / 1E6);

					// index grows with each row, so add(index++) appends in cursor order.
					route.add(index++, latlong);

				} while (cursor.moveToNext());

			} catch (Exception e) {
				// A row that throws ends the loop, but the points read so far are kept and still
				// returned.
				Log.e("GetTrackTask", "Error getTrackTask", e);
			}

		}
		cursor.close();
		db.close();

		return route;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if(contextRef.get() != null){
			contextRef.get().sendBroadcast(new Intent("de.roeehler.bikecomputer.DATABASE_ACTIVITY_START"));
		}
	}

	@Override
	public void onPostExecute(ArrayList<LatLong> result) {
		super.onPostExecute(result);
		if(contextRef.get() != null){
			// The stop broadcast goes out before the listener runs; the listener is called without
			// a null check, so it must be set.
			contextRef.get().sendBroadcast(new Intent("de.roeehler.bikecomputer.DATABASE_ACTIVITY_STOP"));
		}
		listener.onTrackLoaded(result);
	}

}
