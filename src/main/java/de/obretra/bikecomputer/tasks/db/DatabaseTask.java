/*
 * Runs one operation, chosen by op, on the session with sessionId in the session database off the
 * main thread, and returns whether it worked. The listener may be null; it hears onStart before
 * and onFinish after. For UPDATE_SESSION_ELEVATION, setElevation() must be called before
 * execute(), otherwise 0 is written.
 */
package de.obretra.bikecomputer.tasks.db;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.export.SessionDatabase;
import callbacks.DatabaseTaskListener;

/**
 * runs one change of a session in the session database off the main thread
 */
public class DatabaseTask extends AsyncTask<Void, Void, Boolean> {

	public enum DatabaseOp {
		DELETE_SESSION, UPDATE_SESSION_ELEVATION, DELETE_MAP_PREVIEW
	}

	public final WeakReference<Context> contextRef;
	public final DatabaseOp op;
	public final int sessionId;
	public final DatabaseTaskListener listener;
	public int elevation;

	public DatabaseTask(WeakReference<Context> contextRef, DatabaseOp op, int sessionId, DatabaseTaskListener listener) {
		this.contextRef = contextRef;
		this.op = op;
		this.sessionId = sessionId;
		this.listener = listener;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	@Override
	public void onPreExecute() {
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	public Boolean doInBackground(Void... params) {
		final Context context = contextRef.get();
		if (context == null) {
			return false;
		}
		final SessionDatabase db = new SessionDatabase(context);
		if (!db.openDatabase()) {
			return false;
		}
		// the finally closes the database on every path once it was opened, including each return.
		try {
			switch (op) {
			case DELETE_SESSION:
				// the session's tracks are deleted first; the result is only that of deleting the
				// session itself.
				db.deleteTracks(sessionId);
				return db.deleteSession(Integer.toString(sessionId));
			case UPDATE_SESSION_ELEVATION:
				db.updateElevations(sessionId, elevation);
				return true;
			default:
				// DELETE_MAP_PREVIEW lands here and clears the session's stored URL.
				return db.clearUrl(Integer.toString(sessionId));
			}
		} finally {
			db.close();
		}
	}

	@Override
	public void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onFinish();
		}
	}
}
