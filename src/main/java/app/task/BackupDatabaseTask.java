/*
 * Copies the app's sessions.db database into backuped_sessions.db in the app directory on a
 * background thread. The listener hears onStart first and later gets the result together with the
 * target file. The result is TRUE whenever the directory is writable, even if sessions.db does not
 * exist and nothing is copied; it is FALSE on any exception.
 */
package app.task;

import android.os.AsyncTask;
import android.util.Log;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.data.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import app.listener.BackupListener;

public class BackupDatabaseTask extends AsyncTask<Void, Void, Boolean> {

	public final BackupListener listener;
	public File backupFile;

	public BackupDatabaseTask(BackupListener listener) {
		this.listener = listener;
	}

	@Override
	public Boolean doInBackground(Void... params) {
		try {
			final File sd = IOUtils.getAppDirectory(App.getInstance().getAppContext());

			if (sd.canWrite()) {
				if (!sd.exists()) {
					if (!sd.mkdirs()) {
						Log.w("BackupDBTask", "error creating dir");
					}
				}
				String backupDBPath = "backuped_sessions.db";
				File currentSessionDB = App.getInstance().getAppContext().getDatabasePath("sessions.db");
				backupFile = new File(sd, backupDBPath);

				if (currentSessionDB.exists()) {
					try (FileInputStream fis = new FileInputStream(currentSessionDB);
							FileOutputStream fos = new FileOutputStream(backupFile)) {
					FileChannel src = fis.getChannel();
					FileChannel dst = fos.getChannel();
					// transferFrom copies src.size() bytes to position 0 of the output file;
					// opening the FileOutputStream truncated that file, so an older backup is
					// fully replaced.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					}
				}

				return Boolean.TRUE;
			}
		} catch (Exception e) {
			Log.e("BackupDBTask", "Error DatabaseBackup", e);
			return Boolean.FALSE;
		}

		// Reached only when the directory is not writable; backupFile then stays null.
		return Boolean.FALSE;

	}

	@Override
	public void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// Runs on the main thread after doInBackground; backupFile is null here if the writable
		// check failed.
		listener.onBackupFinished(success, backupFile);
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		listener.onStart();
	}

}
