/*
 * Stores ride sessions and their GPS track points in a local SQLite file, in a sessions table and
 * a tracks table linked by session_id. Only openDatabase assigns the shared db field, so it must
 * run before the first query; a few methods (insertTrack, countRowsForSession, getMaxId, getTrack)
 * reopen db themselves when it has been closed. Older files may lack the elev, time, url or
 * hasUpdatedElevation columns, so many reads and writes catch the SQL error, call
 * addMissingColumns and retry once. Totals such as overall distance, average speed and last
 * elevation are computed in Java by walking cursors.
 */
package app.export;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

import app.route.RideSession;
import app.route.AverageSpeedCalculator;

/**
 * DB holding the tables sessions and tracks
 */
public class SessionDatabase {
	/**
	 * used for logging, the class name
	 */
	public final String logTag = SessionDatabase.class.getSimpleName();

	/**
	 * Kept for the default SharedPreferences that insertTrack writes when its fallback insert is
	 * used.
	 */
	public Context ctx;
	/**
	 * Null until openDatabase runs; every query and update goes through this handle.
	 */
	public SQLiteDatabase db;
	/**
	 * Creates or upgrades the file on the first getWritableDatabase or getReadableDatabase call.
	 */
	public DatabaseHelper helper;

	public SessionDatabase(Context ctx) {
		this.ctx = ctx;
		// Version 4 matches the last step in onUpgrade; raising it needs a matching oldVersion
		// block there.
		helper = new DatabaseHelper(ctx, "sessions.db", null, 4);
	}


	/**
	 * Coordinates arrive as integers that getTrack divides by 1,000,000, so 52.520008 degrees is
	 * stored as 52520008. Up to three attempts are made: a full insert, a retry after
	 * addMissingColumns, and a last insert without elev and time.
	 */
	public void insertTrack(int lat, int lon, int elev, long time, int session_id) {
		/*
		 * add a point to current track
		 */
		try {
			ContentValues values = new ContentValues();
			values.put("lat", lat);
			values.put("lon", lon);
			values.put("elev", elev);
			values.put("time", time);
			values.put("session_id", session_id);
			// If reopening fails, the point is dropped without any error reaching the caller.
			if (!db.isOpen()) {
				if (!openDatabase())
					return;
			}
			db.insertOrThrow("tracks", null, values);
		} catch (SQLException e) {
			// A failure here is treated as an old schema lacking elev or time, hence the column
			// repair before retrying.
			Log.e(logTag, "Error inserting in tracks", e);
			/*
			 * Manual db update for databases that have not
			 * been extended automatically
			 */
			addMissingColumns();

			// retry to insert into db
			try {
				ContentValues values = new ContentValues();
				values.put("lat", lat);
				values.put("lon", lon);
				values.put("elev", elev);
				values.put("time", time);
				values.put("session_id", session_id);
				db.insertOrThrow("tracks", null, values);
			} catch (SQLException retryEx) {
				// insert without elev and time and remember that the db update failed
				ContentValues values = new ContentValues();
				values.put("lat", lat);
				values.put("lon", lon);
				values.put("session_id", session_id);
				// Plain insert returns -1 on failure instead of throwing, so a failure of this
				// last attempt is not reported.
				db.insert("tracks", null, values);
				// The flag is written only once; later failures find it already true and skip the
				// preference write.
				if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("dbUpdateFailed", false)) {
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
					edit.putBoolean("dbUpdateFailed", true);
					edit.apply();
				}
			}
		}
	}

	public boolean updateTitleAndBike(String title, String bike, int session_id) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("bike", bike);
		// True only when at least one session row had this _id and was changed.
		return db.update("sessions", values, "_id=" + session_id, null) > 0;
	}

	public void close() {
		try {
			// Exceptions while closing are only logged; the db reference is kept, so the isOpen
			// checks elsewhere can reopen it.
			if(db != null)
				db.close();
		} catch (RuntimeException e) {
			Log.w(logTag, "RuntimeException closing the db");
		}
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		@Override
		public void onCreate(SQLiteDatabase db) {
			// New files get the full version-4 schema here, so onUpgrade and addMissingColumns
			// only matter for older files.
			db.execSQL("CREATE TABLE sessions (_id integer primary key autoincrement, starttime long, sessiontime long, "
					+ "distance float, topspeed float, average float, meters integer, overalltime long, title text,"
					+ " bike text, url text, hasUpdatedElevation integer);");
			db.execSQL("CREATE TABLE tracks (_id integer primary key autoincrement, lat integer, lon integer, elev "
					+ "integer, time integer, session_id integer);");

		}

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("DBOpener", "Upgrading from version " + oldVersion + " to " + newVersion);
			// Steps are cumulative: a file at version 1 runs all three blocks, one at version 2
			// runs only the url and hasUpdatedElevation steps. Each ALTER has its own try, so one
			// failure does not stop the later ones.
			if (oldVersion < 2) {
				try {
					db.execSQL("ALTER TABLE tracks ADD elev INTEGER;");
				} catch (Exception e) {
					Log.e("BikeSessionDatabse", "Error Database Update to 2", e);
				}
				try {
					db.execSQL("ALTER TABLE tracks ADD time INTEGER;");
				} catch (Exception e) {
					Log.e("BikeSessionDatabse", "Error Database Update to 2", e);
				}
			}
			if (oldVersion < 3) {
				try {
					db.execSQL("ALTER TABLE sessions ADD url text;");
					Log.d("BikeSessionDatabse", "success update to 3");
				} catch (Exception e) {
					Log.e("BikeSessionDatabse", "Error Database Update to 3", e);
				}
			}
			if (oldVersion < 4) {
				try {
					db.execSQL("ALTER TABLE sessions ADD hasUpdatedElevation INTEGER;");
				} catch (Exception e) {
					Log.e("BikeSessionDatabase", "Error Database Update to 4", e);
				}
			}
		}
	}

	/**
	 * checks if a column does exist in a table
	 *
	 * @param tableName
	 *            name of the table to check
	 * @param columnName
	 *            the column you're looking for
	 * @return true if the table has at least one row and the column exists
	 */
	public boolean columnExists(String tableName, String columnName) {
		boolean isExists = false;
		try {
			// Selecting the single column makes the query throw when the column is absent, which
			// the catch turns into false; an empty table also gives false.
			Cursor cursor = db.query(true, tableName, new String[] { columnName }, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				isExists = cursor.getColumnIndex(columnName) != -1;
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				return false;
			}
		} catch (Exception e) {
			Log.e(logTag, "error checking column exists");
			isExists = false;
		}
		return isExists;
	}

	/**
	 * Returns every session row with all twelve columns, or null when the query fails even after
	 * addMissingColumns; the caller must close the cursor.
	 */
	public Cursor getAllSessions() {
		Cursor c;
		try {
			c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance", "topspeed",
					"average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" }, null,
					null, null, null, null, null);
		} catch (SQLiteException e2) {
			try {
				// a column may be missing; add missing columns and retry once
				addMissingColumns();

				c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance", "topspeed",
						"average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" },
						null, null, null, null, null, null);
			} catch (SQLiteException e3) {
				Log.e(logTag, "error getAllSessions", e3);
				c = null;
			}
		}
		return c;
	}

	public int countRowsForSession(String db_table, int session_id) {
		int ret;
		Cursor c = null;
		try {
			if (!db.isOpen()) {
				if (!openDatabase()) {
					return 0;
				}
			}
			// COUNT is aliased to _id so the result can be read back by that column name; a
			// session with no points yields one row holding 0.
			c = db.query(db_table, new String[] { "COUNT(_id) AS _id" }, "session_id=?",
					new String[]{ Integer.toString(session_id)}, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = c.getInt(c.getColumnIndex("_id"));
			} else
				return 0;// empty tracks
		} catch (Exception e) {
			// Any error, including an unknown table name, is reported as a count of 0.
			Log.e(logTag, "getCount", e);
			ret = 0;
		}
		if (c != null) {
			c.close();
		}
		return ret;
	}

	/** returns the elevation of the last stored track point */
	public int getLastElevation() {
		// Autoincrement ids grow with each insert, so the highest _id is the most recently stored
		// point; with no rows the result stays 0.
		int maxId = getMaxId("tracks");
		Cursor c = getTrackCursorById(maxId);
		int elev = 0;
		if (c.getCount() != 0 && c.moveToFirst()) {
			// Ids are unique, so the loop sees at most one row and elev ends as that row's value.
			do {
				try {
					// A missing elev column makes getColumnIndex return -1, which getInt rejects;
					// the catch returns the default 0.
					elev = c.getInt(c.getColumnIndex("elev"));
				} catch (ArrayIndexOutOfBoundsException ex) {
					// cursor pointing to invalid index, the column "elev" may be missing
					Log.e(logTag, "AIOOB getLastElevation", ex);
					c.close();
					return elev;
				}
			} while (c.moveToNext());
			c.close();
		} else {
			Log.e(logTag, "getLastElevation Cursor empty");
			c.close();
		}
		return elev;
	}

	/**
	 * @param db_table "tracks" or "sessions"
	 * @return ID of the last element in the corresponding DB-table
	 */
	public int getMaxId(String db_table) {
		int ret;
		Cursor c = null;
		try {
			if (!db.isOpen()) {
				if (!openDatabase()) {
					return 0;
				}
			}
			// The table name is used as given, so only existing table names such as "tracks" or
			// "sessions" succeed; errors give 0.
			c = db.query(db_table, new String[] { "MAX(_id) AS _id" }, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = c.getInt(c.getColumnIndex("_id"));
			} else
				ret = 0;
		} catch (Exception e) {
			ret = 0;
			Log.e(logTag, "error getMax", e);
		}
		if (c != null) {
			c.close();
		}
		return ret;
	}

	public float getAverageSpeed() {
		// 22 is the fallback returned when no session qualifies or the session cursor is empty.
		float avg = 22;
		Cursor c = getAllSessions();
		if (c.getCount() != 0 && c.moveToFirst()) {
			AverageSpeedCalculator sc = null;
			do {
				float distance = c.getFloat(c.getColumnIndex("distance"));
				// Only sessions over 1000 in distance count, and of those only averages strictly
				// between 0 and 50; for rows (500, 20), (1500, 20) and (3000, 60) only the 20 from
				// the 1500 row is sampled.
				if (distance > 1000) {
					if (sc == null)
						sc = new AverageSpeedCalculator();
					float spd = c.getFloat(c.getColumnIndex("average"));
					// ignore implausible speeds
					if (spd > 0 && spd < 50)
						sc.addSample(spd);
				}
			} while (c.moveToNext());
			c.close();
			// sc is created only on the first qualifying session, so null here means none was
			// longer than 1000.
			if(sc == null)
				// no session longer than 1000
				return 22;
			avg = (float)sc.getAverage();
		} else {
			c.close();
		}
		return avg;
	}

	/**
	 * Sums the distance column over all sessions; a null or empty cursor gives 0, and an exception
	 * mid-loop returns the sum so far.
	 */
	public float getOverallDistance() {
		float distance = 0;
		try {
			Cursor c = getAllSessions();
			if (c == null || c.getCount() == 0 || !c.moveToFirst()) {
				Log.w(logTag, "getOverallDistance cursor empty");
				if (c != null) c.close();
				return 0;
			}
			do {
				distance += c.getFloat(c.getColumnIndex("distance"));
			} while (c.moveToNext());
			c.close();
		} catch (Exception e) {
			Log.e(logTag, "exception getOverallDistance", e);
		}
		return distance;
	}

	public RideSession getSession(int session_id) {
		int id;
		// if the session_id is -1 the last session is meant
		Cursor c = null;
		// -1 is resolved to the highest session id, and session_id is overwritten so the returned
		// RideSession carries the real id; with no sessions that id matches nothing and null is
		// returned.
		if(session_id == -1) {
			session_id = id = getMaxId("sessions");
			try {
				c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance", "topspeed",
						"average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" },
						"_id=" + id, null, null, null, null, null);
			} catch (SQLiteException e2) {
				try {
					// a column may be missing; add missing columns and retry once
					addMissingColumns();

					c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance", "topspeed",
							"average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" },
							"_id=" + id, null, null, null, null, null);
				} catch (SQLiteException e3) {
					Log.e(logTag, "error getSessions last", e3);
				}
			}
		} else {
			// Same query as the branch above but with a bound argument; both retry once after
			// addMissingColumns and leave c null if the retry also fails.
			try {
				c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance",
						"topspeed", "average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" }, "_id=?",
						new String[] {Integer.toString(session_id)}, null, null, null, null);
			} catch (SQLiteException e2) {
				try {
					// a column may be missing; add missing columns and retry once
					addMissingColumns();

					c = db.query(true, "sessions", new String[] { "_id", "starttime", "sessiontime", "distance",
									"topspeed", "average", "meters", "title", "bike", "overalltime", "url", "hasUpdatedElevation" }, "_id=?",
							new String[] {Integer.toString(session_id)}, null, null, null, null);
				} catch (SQLiteException e3) {
					Log.e(logTag, "error getSessions last", e3);
				}
			}
		}

		if (c != null && c.getCount() != 0 && c.moveToFirst()) {
			long startTime = c.getLong(c.getColumnIndex("starttime"));
			long time = c.getLong(c.getColumnIndex("sessiontime"));
			long overallTime = c.getLong(c.getColumnIndex("overalltime"));
			float distance = c.getFloat(c.getColumnIndex("distance"));
			float topSpeed = c.getFloat(c.getColumnIndex("topspeed"));
			float averageSpeed = c.getFloat(c.getColumnIndex("average"));
			int ascent = c.getInt(c.getColumnIndex("meters"));
			String title = c.getString(c.getColumnIndex("title"));
			String bike = c.getString(c.getColumnIndex("bike"));
			String url = null;
			boolean hasUpdatedElev = false;
			try {
				// getColumnIndexOrThrow throws IllegalArgumentException for an absent column, so a
				// missing url leaves url null instead of ending the read.
				int ui = c.getColumnIndexOrThrow("url");
				url = c.getString(ui);
			} catch (IllegalArgumentException e) {
				// column Index not found
				Log.e(logTag, "IllegalArgEx url", e);
			}
			try {
				int uHUE = c.getColumnIndexOrThrow("hasUpdatedElevation");
				// Any positive stored value counts as true; NULL or 0 stays false.
				hasUpdatedElev = c.getInt(uHUE) > 0;
			} catch (IllegalArgumentException e) {
				// column Index not found, hasUpdatedElev stays false
				Log.e(logTag, "IllegalArgEx hasUpdatedElev", e);
			}

			c.close();
			return new RideSession(session_id, averageSpeed, distance, ascent, time, startTime, topSpeed, title, bike, overallTime, url, hasUpdatedElev);
		}
		if (c != null) c.close();
		return null;
    }


	public Cursor getTrackCursor(int session_id)
	{
		Cursor c;
		try {
			// If elev or time is missing, the fallback query returns only _id, lat and lon, so
			// readers of this cursor must not assume elev exists.
			c = db.query(true, "tracks", new String[] { "_id", "lat", "lon", "elev", "time"},
					"session_id=?", new String[] { Integer.toString(session_id)}, null, null, null, null);
		}
		catch (SQLiteException e) {
			c = db.query(true, "tracks", new String[] { "_id", "lat", "lon"},
					"session_id=?", new String[] { Integer.toString(session_id)}, null, null, null, null);
		}

		return c;
	}

	public ArrayList<LatLong> getTrack(int session_id) {
		if (!db.isOpen()) {
			if (!openDatabase()) {
				return null;
			}
		}
		Cursor c = getTrackCursor(session_id);
		ArrayList<LatLong> track = new ArrayList<>();
		// No rows or an unopenable db give null rather than an empty list.
		if (c.getCount() != 0 && c.moveToFirst()) {
			int ret = 0;
			do {
				try {
					int lat = c.getInt(c.getColumnIndex("lat"));
					int lon = c.getInt(c.getColumnIndex("lon"));
					// ret always equals the list size, so add(ret, ...) appends; 48137154 becomes
					// 48.137154f.
					track.add(ret, new LatLong(lat / 1000000f, lon / 1000000f));
				} catch (Exception e) {
					Log.e(logTag, "getTrack", e);
					// A row that cannot be read ends the loop and returns the points collected so
					// far.
					return track;
				}
				ret++;
			} while (c.moveToNext());
			c.close();
		} else {
			Log.w(logTag, "getTrack Cursor empty");
			return null;
		}
		return track;
	}

    /**
     * Only seven columns are written; overalltime, bike, url and hasUpdatedElevation stay NULL
     * until later updates. Returns the new row id, or -1 on failure.
     */
    public long insertSession(RideSession session) {
        ContentValues values = new ContentValues();
        values.put("title", session.getTitle());
        values.put("starttime", session.getStartTime());
        values.put("sessiontime", session.getMovingTime());
        values.put("distance", session.getDistance());
        values.put("topspeed", session.getTopSpeed());
        values.put("average", session.getAverageSpeed());
        values.put("meters", session.getAscent());
        return db.insert("sessions", null, values);
    }

	/**
	 * check for missing columns and add them
	 */
	public final void addMissingColumns() {
		try {
			if (!columnExists("tracks", "elev")) {
				db.execSQL("ALTER TABLE tracks ADD elev INTEGER;");
			}
		} catch (Exception e1) {
			Log.e(logTag, "Error manual update elev", e1);
		}
		try {
			if (!columnExists("tracks", "time")) {
				db.execSQL("ALTER TABLE tracks ADD time INTEGER;");
			}
		} catch (Exception e1) {
			Log.e(logTag, "Error manual update time", e1);
		}
		try {
			// check for missing column URL
			if (!columnExists("sessions", "url")) {
				db.execSQL("ALTER TABLE sessions ADD url text;");
			}
		} catch (Exception e1) {
			Log.e(logTag, "Error manual update url", e1);
		}
		try {
			// check for missing column hasUpdatedElevation
			if (!columnExists("sessions", "hasUpdatedElevation")) {
				db.execSQL("ALTER TABLE sessions ADD hasUpdatedElevation INTEGER;");
			}
		} catch (Exception e) {
			Log.e(logTag, "Error manual update hasUpdatedElevations", e);
		}
	}

	public boolean openDatabase() {
		try {
			// If a writable handle cannot be obtained, a readable one is tried; writes through it
			// will then fail.
			db = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			// open readable
			try {
				db = helper.getReadableDatabase();
			} catch (Exception e2) {
				Log.e(logTag, "open DB", e2);
				return false;
			}
		}
		// False is returned only when both opens fail, leaving db as it was.
		return true;
	}

	public boolean clearUrl(String session_id) {
		ContentValues values = new ContentValues();
		// The cast selects the String overload of put so a SQL NULL is stored.
		values.put("url", (String) null);
		return db.update("sessions", values, "_id=?",new String[] {session_id} ) > 0;

	}

	public void updateElevations(int id, int totalAscent) {
		ContentValues values = new ContentValues();
		values.put("meters", totalAscent);
		// getSession reads this flag back as hasUpdatedElev true; a failed update is retried once
		// after adding missing columns.
		values.put("hasUpdatedElevation", 1);
		try {
			db.update("sessions", values, "_id=" + id, null);
		} catch (Exception e) {
			Log.e(logTag, "error updating elevations", e);
			// may be missing hasUpdatedElevation-column!
			try {
				addMissingColumns();
				db.update("sessions", values, "_id=" + id, null);
			} catch (Exception e1) {
				Log.e(logTag, "still error after inserting elevation", e);
			}
		}
	}

	/**
	 * Writes the running statistics only; title, bike, starttime and url are untouched, and errors
	 * are logged and swallowed.
	 */
	public void updateSession(RideSession session) {
		try {
			ContentValues values = new ContentValues();
			int id = session.getSessionId();
			values.put("sessiontime", session.getMovingTime());
			values.put("distance", session.getDistance());
			values.put("topspeed", session.getTopSpeed());
			values.put("average", session.getAverageSpeed());
			values.put("meters", session.getAscent());
			values.put("overalltime", session.getTotalTime());
			db.update("sessions", values, "_id=" + id, null);
		} catch (Exception e) {
			Log.e(logTag, "error updating db");
		}
	}

	public boolean updateStartTime(int session_id, long time) {
		ContentValues values = new ContentValues();
		values.put("starttime", time);
		// True only when a session with this id existed and was changed.
		return db.update("sessions", values, "_id=" + session_id, null) > 0;
	}
	public boolean updateUrl(int Id, String key) {
		ContentValues values = new ContentValues();
		values.put("url", key);
		try {
			// The row count is ignored, so true is returned even when no session has this id; only
			// exceptions give false.
			db.update("sessions", values, "_id=" + Id, null);
		} catch (SQLException e) {
			Log.e(logTag, "failed to update id " + Id, e);
			return false;
		}
		catch (IllegalStateException e) {
			Log.e(logTag, "failed to update id " + Id, e);
			return false;
		}
		return true;
	}

	public Cursor getTrackCursorById(int trackId) {
		// Unlike getTrackCursor there is no fallback, so this throws when elev or time is missing.
		return db.query(true, "tracks", new String[] { "_id", "lat", "lon", "elev", "time" },
				"_id=?", new String[] { Integer.toString(trackId) }, null, null, null, null);
	}

	public boolean hasTracks(int session_id) {
		// A counting error also gives false, since countRowsForSession reports errors as 0.
		return countRowsForSession("tracks", session_id) > 0;
	}
	public boolean deleteSession(String sessionId) {
		// Removes only the session row; its track points stay until deleteTracks is called with
		// the same id.
		return (db.delete("sessions", "_id=?", new String[]{sessionId}) > 0);
	}

	public boolean deleteTracks(int sessionId) {
		return db.delete("tracks", "session_id=?", new String[] {Integer.toString(sessionId)}) > 0;
	}

}
