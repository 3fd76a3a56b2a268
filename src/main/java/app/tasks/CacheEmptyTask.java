/*
 * Deletes cached tile files under a cache root on a background thread and shows a non-cancelable
 * progress dialog meanwhile; afterwards it dismisses the dialog and tells the completion listener.
 * A top-level folder named "offline" holds region folders, each with zoom, x and y folder levels
 * above the tiles. Every other top-level folder has two folder levels above its tiles. Only
 * readable regular files ending in ".tile" are removed, and folders are removed on the way back up
 * once they are empty. setRegionName limits the offline branch to a single region.
 */
package app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.obretra.bikecomputer.R;

import java.io.File;
import java.lang.ref.WeakReference;

import callbacks.CompletionListener;

public class CacheEmptyTask extends AsyncTask<File,Void,Void>{

	/**
	 * Held weakly so the task does not keep the context alive; if the reference is null or
	 * cleared, onPreExecute shows no dialog.
	 */
	public WeakReference<Context> contextRef;
	
	/**
	 * onPreExecute creates this only when it is still null, so a dialog assigned beforehand is
	 * reused and only gets the message.
	 */
	public ProgressDialog progressDialog;

    public CompletionListener listener;

    /**
     * Null means every region under the offline folder is cleared.
     */
    public String regionName;


    /**
     * With this constructor the context and listener stay null, so no dialog is shown and no
     * completion is reported.
     */
    public CacheEmptyTask() {}

	@Override
	public Void doInBackground(File... cacheRoots) {
        // Only the first root is used, so execute must be given at least one file.
        final File cacheRoot = cacheRoots[0];

		// listFiles returns null when the root is not a readable directory; nothing is then
		// deleted and "files deleted 0" is logged.
		File[] level1Dirs = cacheRoot.listFiles();

		int filesdeleted = 0;

		if (level1Dirs != null) {

            for (final File level1 : level1Dirs){

                // The offline layout is region/zoom/x/y/tile, while other folders use
                // level2/level3/file.
                if (level1.getName().equals("offline")) {
                    File[] region_dirs = level1.listFiles();
                    if (region_dirs != null) {

                        for (File region_dir : region_dirs) {
                            // only the region with the given name is deleted, or all regions if no name is set
                            if (this.regionName == null || region_dir.getName().equals(regionName)){

                                File[] zoomDirs = region_dir.listFiles();

                                if (zoomDirs != null) {
                                    for (File zoom : zoomDirs) {
                                        File[] x1Dirs = zoom.listFiles();

                                        if (x1Dirs != null) {
                                            for (File x : x1Dirs) {
                                                File[] y1Dirs = x.listFiles();
                                                if (y1Dirs != null) {

                                                    for (File y : y1Dirs) {
                                                        File[] tileFiles = y.listFiles();
                                                        if (tileFiles != null) {
                                                            for (File tile : tileFiles) {

                                                                {
                                                                    if (isValidTile(tile) && tile.getName().endsWith(".tile")) {
                                                                        // A failed delete is still counted, so filesdeleted
                                                                        // counts attempts rather than confirmed removals.
                                                                        if (!tile.delete()) {
                                                                            Log.w(getClass().getSimpleName(), "error deleting cached file");
                                                                        }
                                                                        filesdeleted++;
                                                                    } else {
                                                                        // Entries skipped here, such as subfolders or files
                                                                        // without the .tile ending, stay on disk and keep
                                                                        // their parent folders from being removed.
                                                                        Log.w(getClass().getSimpleName(), "invalid cached file " + tile.getAbsolutePath());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // File.delete removes a directory only when it is
                                                        // empty, and the result is ignored, so a y folder
                                                        // with skipped entries remains.
                                                        y.delete();
                                                    }
                                                }
                                                x.delete();
                                            }
                                        }
                                        zoom.delete();
                                    }
                                }
                                // Regions skipped by the name filter are left alone, and they keep
                                // the offline folder itself from being deleted at the top level.
                                region_dir.delete();
                            }
                        }
                    }

                }else {

                    File[] level2Dirs = level1.listFiles();

                    if (level2Dirs != null) {
                        for (File level2 : level2Dirs) {
                            File[] level3Dirs = level2.listFiles();

                            if (level3Dirs != null) {
                                for (File level3 : level3Dirs) {
                                    File[] filesl2 = level3.listFiles();

                                    if (filesl2 != null) {
                                        for (File f : filesl2) {

                                            if (isValidTile(f) && f.getName().endsWith(".tile")) {
                                                if (!f.delete()) {
                                                    Log.w(getClass().getSimpleName(), "error deleting cached file");
                                                }
                                                filesdeleted++;
                                            } else {
                                                Log.w(getClass().getSimpleName(), "invalid cached file " + f.getAbsolutePath());
                                            }

                                        }
                                    }
                                    level3.delete();

                                }
                            }
                            level2.delete();
                        }
                    }

                }
                // Runs for every top-level entry, including a stray file directly under the root,
                // which gets deleted here without the tile checks.
                level1.delete();
            }
		}

		Log.i(getClass().getSimpleName(), "files deleted " + filesdeleted);
		return null;
	}

    /**
     * Null, directories and unreadable files fail this check; both tile levels combine it with the
     * .tile suffix test.
     */
    public final boolean isValidTile(File file){
        return file != null && file.isFile() && file.canRead();
    }

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		try{
			// Dismissing can throw when the dialog's window is gone; the exception is caught and
			// logged, so the listener is still notified.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch(Exception e){
			Log.e("EmptyCacheTask","exception dismissing progress",e);
		}

        /* inform the listener of success*/
        if (listener !=null) {
            // Reports true whenever a listener is set, even if some deletes failed.
            listener.onComplete(true);
        }
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		
		// Without a live context no dialog is shown, but the background deletion still runs.
		if(contextRef == null || contextRef.get() == null) return;
	
		if(progressDialog == null){
			progressDialog = new ProgressDialog(contextRef.get(), 0);

			// Not cancelable, so the user cannot dismiss the dialog before deletion ends.
			progressDialog.setCancelable(false);
	        progressDialog.setIcon(R.drawable.ic_launcher_round);
		}

		progressDialog.setMessage(contextRef.get().getString(R.string.deleting));
		progressDialog.show();
		
	}

    /**
     * Constructor
     * @param context A Context Reference
     * @param completionListener A {@link CompletionListener} reacting to the end of the task
     */
    public CacheEmptyTask(Context context, CompletionListener completionListener) {
        super();

        contextRef = new WeakReference<>(context);
        listener = completionListener;
    }



    /**
     * Sets the region name, so that only that cache data will be deleted
     * @param regionName A String with the region name
     */
    public void setRegionName(String regionName) {
        // doInBackground reads this value, so set it before calling execute.
        this.regionName = regionName;
    }
}
