/*
 * Asks the session database on a background thread whether one session has tracks. It shows a
 * progress indicator while a SessionTableActivity is attached and hands the answer to an optional
 * listener.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import de.obretra.bikecomputer.activities.SessionTableActivity;

import java.lang.ref.WeakReference;

import app.export.SessionDatabase;

public class HasTracksTask extends AsyncTask<Void, Void, Boolean> {

	public int sessionId;
	/**
	 * Held weakly so the task does not keep an activity alive; each use re-reads it and may get
	 * null.
	 */
	public WeakReference<Activity> activityRef;
	public HasTracksListener listener;


	public HasTracksTask(Activity activity, int sessionId, HasTracksListener listener) {
		this.activityRef = new WeakReference<>(activity);
		this.sessionId = sessionId;
		this.listener = listener;
	}

	@Override
	public Boolean doInBackground(Void... params) {

		final SessionDatabase db = new SessionDatabase(activityRef.get());

		if(db.openDatabase()){
			boolean hasTracks = db.hasTracks(sessionId);
			db.close();
			return hasTracks;
		}

		// A database that fails to open is reported as false, the same as a session without
		// tracks.
		return false;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if(activityRef.get() instanceof SessionTableActivity){
			((SessionTableActivity) activityRef.get()).showProgress(true);
		}
	}

	@Override
	public void onPostExecute(Boolean hasTracks) {
		super.onPostExecute(hasTracks);

		if(activityRef.get() != null && activityRef.get() instanceof SessionTableActivity){
			((SessionTableActivity) activityRef.get()).dismissProgress();
		}
		// The listener may be null; the progress indicator is still dismissed first.
		if(listener != null){
			listener.onHasTracks(hasTracks);
		}
	}

	public interface HasTracksListener{
		void onHasTracks(boolean hasTracks);
	}
}
