/*
 * Reads every ride session from the session database on a background thread and turns each row
 * into a RideSession. The listener hears onLoadStart before the work, then onLoadEnd followed by
 * onSessionsLoaded with the list, both on the main thread. The list is empty when the database
 * does not open or has no rows.
 */
package app.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.export.SessionDatabase;
import app.route.RideSession;

public class LoadSessionsTask extends AsyncTask<Void, Void, List<RideSession>> {

	public WeakReference<Context> contextRef;
	public SessionsListener callback;

	public interface SessionsListener {
		void onLoadStart();
		void onSessionsLoaded(List<RideSession> sessions);
		void onLoadEnd();
	}

	public LoadSessionsTask(Context ref, SessionsListener listener) {
		contextRef = new WeakReference<>(ref);
		this.callback = listener;
	}

	@Override
	public List<RideSession> doInBackground(Void... params) {

		final SessionDatabase db =
				new SessionDatabase(contextRef.get());

		final List<RideSession> sessions = new ArrayList<>();

		try {
			if(db.openDatabase()) {

				Cursor cursor = db.getAllSessions();

				// Walks from the last row back to the first, so the list is the reverse of the
				// cursor order; for rows A, B, C the list becomes C, B, A.
				if (cursor.getCount() > 0 && cursor.moveToLast()) {

					do {

						final int id = cursor.getInt(cursor.getColumnIndex("_id"));
						final float average = cursor.getFloat(cursor.getColumnIndex("average"));
						final float distance = cursor.getFloat(cursor.getColumnIndex("distance"));
						final int meters = cursor.getInt(cursor.getColumnIndex("meters"));
						final long sessionTime = cursor.getLong(cursor.getColumnIndex("sessiontime"));
						final long time = cursor.getLong(cursor.getColumnIndex("starttime"));
						final long overallTime = cursor.getLong(cursor.getColumnIndex("overalltime"));
						final float topspeed = cursor.getFloat(cursor.getColumnIndex("topspeed"));
						final String title = cursor.getString(cursor.getColumnIndex("title"));
						final String bike = cursor.getString(cursor.getColumnIndex("bike"));

						// url and hasUpdatedElevation are read with getColumnIndexOrThrow so that
						// a table without these columns yields null and false instead of failing
						// the whole load.
						String url = null;
						try{
							url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
						} catch (IllegalArgumentException e) {
							//assume old column
							Log.w("GetAllSessionsTask", "error parsing url");
						}
						boolean hasUpdatedElevations = false;
						try{
							hasUpdatedElevations = cursor.getInt(cursor.getColumnIndexOrThrow("hasUpdatedElevation")) > 0;
						} catch (IllegalArgumentException e) {
							//assume old column
							Log.w("GetAllSessionsTask", "error parsing hasUpdatedElevs");
							hasUpdatedElevations = false;
						}

						final RideSession session = new RideSession(
								id,
								average,
								distance,
								meters,
								sessionTime,
								time,
								topspeed,
								title,
								bike,
								overallTime,
								url,
								hasUpdatedElevations);

						sessions.add(session);

					} while (cursor.moveToPrevious());
				}
				cursor.close();
			}
		} finally {
			// Closing in finally releases the database even if reading a row throws; that
			// exception still propagates out of doInBackground.
			db.close();
		}
		return sessions;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		callback.onLoadStart();
	}

	@Override
	public void onPostExecute(List<RideSession> sessions) {
		super.onPostExecute(sessions);
		// onLoadEnd fires before the sessions are delivered, so a listener that hides a progress
		// view does so before it receives the data.
		callback.onLoadEnd();
		callback.onSessionsLoaded(sessions);
	}
}
