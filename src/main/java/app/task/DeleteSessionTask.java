package app.task;

import android.app.Activity;
import android.os.AsyncTask;

import de.obretra.bikecomputer.activities.SessionTableActivity;

import java.lang.ref.WeakReference;

import app.export.SessionDatabase;

public class DeleteSessionTask extends AsyncTask<Void, Void, Boolean> {

	public int sessionId;
	public WeakReference<Activity> activityRef;
	public DeleteListener listener;


	public DeleteSessionTask(Activity activity, int sessionId, DeleteListener listener) {
		this.activityRef = new WeakReference<>(activity);
		this.sessionId = sessionId;
		this.listener = listener;
	}

	@Override
	public Boolean doInBackground(Void... params) {

		final SessionDatabase db = new SessionDatabase(activityRef.get());

		if(db.openDatabase()){
			// The result passed on is db.hasTracks(sessionId); it is false when the database
			// cannot be opened.
			boolean success = db.hasTracks(sessionId);
			db.close();
			return success;
		}

		return false;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// Progress is shown and dismissed only when the activity is a SessionTableActivity still
		// reachable through the weak reference.
		if(activityRef.get() instanceof SessionTableActivity){
			((SessionTableActivity) activityRef.get()).showProgress(true);
		}
	}

	@Override
	public void onPostExecute(Boolean success) {
		super.onPostExecute(success);

		if(activityRef.get() != null && activityRef.get() instanceof SessionTableActivity){
			((SessionTableActivity) activityRef.get()).dismissProgress2();
		}
		// A null listener is allowed.
		if(listener != null){
			listener.onDeleted(success);
		}
	}

	public interface DeleteListener{
		void onDeleted(boolean success);
	}
}
