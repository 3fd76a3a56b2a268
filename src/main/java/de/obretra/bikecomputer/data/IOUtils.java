/*
 * Decides which storage directory holds the app's data and moves that data between directories.
 * getAppDirectory and getAppDirMode both read the PREFS_PREFER_EXTERNAL_FOLDER preference and the
 * volume list from ContextCompat.getExternalFilesDirs. moveAppData checks the source, the target
 * and the free space, then starts a MoveFilesTask. That task counts the files, copies them
 * recursively with copyFile and reports progress through its MoveListener. On full success it
 * rewrites the stored map paths with remapPaths and sets the same preference, so later lookups
 * resolve to the new directory.
 */
package de.obretra.bikecomputer.data;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 
 *utility class for I/O operations 
 *
 */
public class IOUtils {

	/**
	 * Files longer than this (1 MiB) get LARGE_BUFFER_SIZE in copyFile; a file of exactly 1 MiB
	 * still uses the default buffer because the test is strict.
	 */
	private static final int FILESIZE_THRESHOLD = 1024 * 1024;
	
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
	/**
	 * 8 KiB times 64, i.e. 512 KiB.
	 */
	private static final int LARGE_BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 64;
	private static final String TAG = "IOUtils";
	
	/**
	 * MoveFilesTask turns this value back into the preference flag, and getAppDirMode derives it
	 * from that flag.
	 */
	public enum AppDirMode {
		INTERNAL_ANDROID, EXTERNAL_ANDROID;
	}

	/**
	 * checks what directory should be used
	 * @param context
	 * @return
	 */
	public static File getAppDirectory(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The same key is written by MoveFilesTask after a successful move, so both places must
		// use the same literal.
		final boolean preferExternal = prefs.getBoolean(
				"PREFS_PREFER_EXTERNAL_FOLDER", false);

		File file = null;
		// If external storage is preferred but no secondary volume is present, control falls
		// through to the internal directory.
		if (preferExternal) {
			file = getExternalAppDirectory(context);
			if (file != null) {
				return file;
			}
		}
		file = getInternalAppDirectory(context);
		return file;
	}

	/**
	 * 
	 * @param context
	 * @return the app directory 
	 */
	public static File getDefaultAppDirectory(Context context) {
		// Resolves to the package name under the external storage root; moveAppDataToInternal uses
		// it as the source, and getInternalAppDirectory falls back to it.
		return new File(Environment.getExternalStorageDirectory(),
				context.getPackageName());
	}

	public static AppDirMode getAppDirMode(Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		final boolean preferExternal = prefs.getBoolean(
				"PREFS_PREFER_EXTERNAL_FOLDER", false);

		// EXTERNAL is reported only when the flag is set and a secondary volume exists, which
		// matches the directory getAppDirectory returns.
		if (preferExternal && getExternalAppDirectory(context) != null) {
			return AppDirMode.EXTERNAL_ANDROID;
		}
		return AppDirMode.INTERNAL_ANDROID;
	}

	/**
	 * @param context
	 * @return External App dir
	 */
	public static File getExternalAppDirectory(Context context) {

		// Entry 0 is the primary external storage and later entries are secondary volumes; a
		// volume that is unavailable gives a null entry.
		final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		// Only the second entry is considered, so any further volumes are ignored.
		if (dirs.length > 1 && dirs[1] != null) {
			return dirs[1];
		}
		return null;

	}

	/**
	 * @param context
	 * @return internal App dir 
	 */
	public static File getInternalAppDirectory(Context context) {
		final File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		// With an empty array, the default directory under the storage root is used instead.
		if (dirs.length > 0) {
			return dirs[0];
		}
		return getDefaultAppDirectory(context);
	}

	/**
	 * 
	 * @param dir
	 *            The directory to check
	 * @return the largest file size in bytes
	 */
	public static long getLargestFileSize(File dir) {
		// Takes the maximum over nested directories, not a sum: files of 3 and 7 bytes plus a
		// subdirectory holding a 10-byte file give 10. A null directory or one that can't be
		// listed gives 0.
		long size = 0;
		if (dir == null)
			return 0;

		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isDirectory()) {
					final long subDirSize = getLargestFileSize(file);
					if (subDirSize > size) {
						size = subDirSize;
					}
				} else {

					if (file.length() > size) {
						size = file.length();
					}
				}
			}
		return size;

	}

	/**
	 * 
	 * @param context
	 *            an Application context
	 * @param from
	 *            the from File
	 * @param to
	 *            the to File
	 * @param appDirMode
	 * @param deleteSource
	 * @param moveListener
	 */
	public static void moveAppData(final Context context, final File from,
			final File to, final AppDirMode appDirMode,
			final boolean deleteSource, final MoveFilesTask.MoveListener moveListener) {

		// Copying a directory onto itself and then deleting the source would destroy the data, so
		// the call returns early and the listener receives no callback.
		if (from.equals(to)) {
			Log.w(TAG,
					"from and to are identically, resulting in deleting the data, returning");
			return;
		}
		if (!(from.exists() && from.isDirectory() && from.canRead())) {
			return;
		}
		/**
		 * require 10MB more free space than the largest file
		 */
		final long LARGEST_FILE_SIZE = getLargestFileSize(from);
		// 10 × 1 048 576 = 10 485 760 bytes.
		final long TEN_MB = 1048576 * 10;
		if (to == null || !to.exists() || !to.canRead() || !to.canWrite()) {
			return;

		}
		// With a 50 MiB largest file, more than 60 MiB must be free; an equal amount is rejected.
		// The -1 that getAvailableBytes returns on failure also aborts the move.
		if ((LARGEST_FILE_SIZE + TEN_MB) >= getAvailableBytes(to
				.getAbsolutePath())) {
			return;
		}


		// The AsyncTask must be executed from the main thread; onPreExecute, and with it
		// listener.onStart, runs there before the background work.
		new MoveFilesTask(from, to, appDirMode, deleteSource, moveListener)
				.execute();
	}

	/**
	 * Move application data from external to internal storage.
	 * 
	 * @param context
	 *            an Application context
	 */
	public static void moveAppDataToInternal(
			final Context context,
			final boolean deleteSource,
			final MoveFilesTask.MoveListener moveListener) {
		final File from = getDefaultAppDirectory(context);
		final File to = getInternalAppDirectory(context);

		moveAppData(context, from, to, AppDirMode.INTERNAL_ANDROID,
				deleteSource, moveListener);

	}

	/**
	 * This task is responsible for moving the application folder from external
	 * to internal storage.
	 * <p>
	 */
	public static class MoveFilesTask extends AsyncTask<Void, Void, Boolean> {

		public AppDirMode dirMode;
		public File sourceDirectory;
		public File targetDirectory;
		public MoveListener listener;
		public boolean deleteSource;

		public long startTime;
		/**
		 * totalFileCount is filled in doInBackground before moveFiles runs, and movedFileCount
		 * grows by one per copied file, which gives the "moved x of y" progress messages.
		 */
		public int totalFileCount = 0;
		public int movedFileCount = 0;

		public MoveFilesTask(File sourceDirectory, File targetDirectory,
				AppDirMode dirMode, boolean deleteSource,
				MoveListener moveListener) {

			this.sourceDirectory = sourceDirectory;
			this.targetDirectory = targetDirectory;
			this.dirMode = dirMode;
			this.deleteSource = deleteSource;
			this.listener = moveListener;
			this.startTime = System.currentTimeMillis();
		}

		/**
		 * Counts only regular files, searching subdirectories recursively; a directory that can't
		 * be listed counts as 0.
		 */
		public final int countFiles(File file) {

			int amount = 0;

			final File[] files = file.listFiles();

			if (files == null) {
				return 0;
			}

			for (File f : files) {
				if (!f.isDirectory()) {
					amount++;// branches end here
				} else {
					amount += countFiles(f);
				}
			}

			return amount;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			

			// Counting first gives the progress messages their total; when it is 0, moveFiles
			// sends no per-file messages.
			this.totalFileCount = countFiles(sourceDirectory);

			boolean successfulMove = moveFiles(sourceDirectory,
					targetDirectory);

			// This call and those in moveFiles run on the background thread, so onMessage
			// implementations must not assume they are on the UI thread.
			listener.onMessage(App.getInstance().getAppContext()
					.getString(R.string.app_folder_move_message));

			// Map paths and the folder preference change only if every file was copied; after a
			// partial failure the preference still points to the old location.
			if (successfulMove) {
				/* migrate map paths */
				final Set<String> mapPaths = App.loadMapPaths(App
						.getInstance().getAppContext());

				final Set<String> newPaths = IOUtils.remapPaths(mapPaths,
						sourceDirectory, targetDirectory);
				App.savePaths(App.getInstance().getAppContext(), newPaths);
				
				final SharedPreferences prefsEditor = PreferenceManager
						.getDefaultSharedPreferences(App.getInstance()
								.getAppContext());
				// The preference flag is set to true only for EXTERNAL_ANDROID, which
				// getAppDirectory then honours.
				if (dirMode == AppDirMode.EXTERNAL_ANDROID) {
					prefsEditor.edit()
							.putBoolean("PREFS_PREFER_EXTERNAL_FOLDER",
									true).apply();

				} else {
					prefsEditor.edit()
							.putBoolean("PREFS_PREFER_EXTERNAL_FOLDER",
									false).apply();
				}

			}

			return successfulMove;

		}

		public final boolean moveFiles(File sourceDirectory,
				File targetDirectory) {
			// Results are combined with AND, so one failed copy makes the whole move false, but
			// the loop still goes on with the remaining files.
			boolean allFilesCopied = true;
			File[] children = sourceDirectory.listFiles();
			if (children != null) {
				for (File sourceFile : children) {
					String name = sourceFile.getName();

					File targetFile = new File(targetDirectory, name);

					if (sourceFile.isDirectory()) {
						// The result of mkdir is ignored; if creation fails, the copies into that
						// directory fail and clear allFilesCopied.
						targetFile.mkdir();
						allFilesCopied &= moveFiles(sourceFile, targetFile);
					} else {
						// A source file is deleted only after its copy succeeded.
						if (copy(sourceFile, targetFile)) {
							if (deleteSource)
								sourceFile.delete();

							movedFileCount++;
							if (totalFileCount > 0) {
								listener.onMessage(App
										.getInstance()
										.getAppContext()
										.getString(
												R.string.app_folder_moved,
												movedFileCount,
												totalFileCount));
							}
						} else {
							allFilesCopied = false;
						}
					}
				}
			}
			// The directory is deleted after its children; File.delete removes only empty
			// directories, so a directory that still holds an uncopied file remains.
			if (deleteSource)
				sourceDirectory.delete();

			return allFilesCopied;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread and passes the doInBackground result to the
			// listener.
			listener.onFinished(result);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			listener.onStart();
		}

		public interface MoveListener {

			public void onFinished(boolean success);

			public void onMessage(String msg);

			public void onStart();

		}

	}

	/**
	 * A path that still exists is kept as is. A missing path has its source prefix replaced by the
	 * target path and is kept only if that new file exists; otherwise it is dropped. Example:
	 * /a/maps/x.map with from /a and to /b becomes /b/maps/x.map if that file exists.
	 */
	public static Set<String> remapExistingPaths(Set<String> paths,
			File from, File to) {
		Set<String> newPaths = new HashSet<String>();
		for (final String path : paths) {
			if (!new File(path).exists()) {
				final String newPath = path.replace(from.getAbsolutePath(),
						to.getAbsolutePath());
				final File newFile = new File(newPath);
				if (newFile.exists()) {
					newPaths.add(newFile.getAbsolutePath());
					continue;
				}
			} else {
				/* path still exist -> use it */
				newPaths.add(path);
			}

		}
		return newPaths;

	}

	/**
	 * Adapt a List of paths of map files, so that map paths may be moved
	 * 
	 * @param paths
	 * @param from
	 * @param to
	 * @return
	 */
	public static Set<String> remapPaths(Set<String> paths, File from, File to) {
		return remapExistingPaths(paths, from, to);
	}

	/**
	 * Delegates to {@link #copyFile(File, File)}.
	 */
	public static boolean copy(File sourceFile, File targetFile) {
		return copyFile(sourceFile, targetFile);
	}

	/**
	 * Copy a file using a buffer sized by the source file's length.
	 * 
	 * @param sourceFile
	 *            the source file
	 * @param targetFile
	 *            the file to copy to
	 */
	public static boolean copyFile(File sourceFile, File targetFile) {

		// A 5 MiB file takes the 512 KiB buffer, and a 100 KiB file takes 8 KiB.
		int bufferSize = DEFAULT_BUFFER_SIZE;

		if (sourceFile.length() > FILESIZE_THRESHOLD) {
			bufferSize = LARGE_BUFFER_SIZE;
		}

		InputStream sourceStream = null;
		OutputStream targetStream = null;

		try {

			sourceStream = new FileInputStream(sourceFile);
			// FileOutputStream creates the target or truncates an existing one.
			targetStream = new FileOutputStream(targetFile);

			byte buffer[] = new byte[bufferSize];

			int len;
			while ((len = sourceStream.read(buffer)) > 0) {
				targetStream.write(buffer, 0, len);
			}

			targetStream.flush();
			// The finally block closes both streams again; closing a stream that is already closed
			// has no effect.
			targetStream.close();
			sourceStream.close();

		} catch (final IOException e) {
			Log.e(TAG, String.format(Locale.US, "io exception moving file from %s to %s",
					sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()), e);

			// false tells moveFiles to keep the source file and mark the move as failed.
			return false;
		} finally {
			try {
				if (targetStream != null)
					targetStream.close();
				if (sourceStream != null)
					sourceStream.close();
			} catch (final IOException e) {
				Log.e(TAG, "error closing streams", e);
			}
		}

		return true;
	}

	/**
	 * Get bytes available in given path.
	 * 
	 * @param path
	 * @return bytes available in given path.
	 */
	public static long getAvailableBytes(final String path) {
		// -1 means the free space is unknown; moveAppData then treats it as not enough.
		if (path == null) {
			return -1;
		}

		long availableBytes = -1;
		try {

			final StatFs statFs = new StatFs(path);

			final long blockSize = statFs.getBlockSize();
			final long availableBlocks = statFs.getAvailableBlocks();

			// Both factors are long, so the product can't overflow int: 4096-byte blocks × 1 000
			// 000 available blocks gives 4 096 000 000 bytes.
			availableBytes = blockSize * availableBlocks;

		} catch (Exception e) {
			Log.e(TAG,
					"exception getting memory size",
					e);
		}
		return availableBytes;
	}

}
