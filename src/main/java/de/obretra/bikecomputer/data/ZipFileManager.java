/*
 * Downloads a zip archive into app storage and unpacks it next to the downloaded file. The
 * constructor shows a confirmation dialog at once. Confirming picks internal or external storage,
 * then startDownload creates the target subdirectory and asks RemoteFileSizeTask for the remote
 * size to check free space, and fetchFile hands the transfer to MapDownloadTask. On success
 * ExtractTask unzips in the background, classifies the entries as map, theme or both, deletes the
 * archive and reports through the four abstract callbacks a subclass implements. The public fields
 * url, activity, targetSubDir, dialog and downloader carry the shared state between these steps.
 */
package de.obretra.bikecomputer.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import app.map.AppUtils;
import app.tasks.MapDownloadTask;
import app.tasks.RemoteFileSizeTask;
import v1.ChoiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipFileManager {


    /**
     * Remote archive address; its last path segment becomes the local file name.
     */
    public String url;

	public Activity activity;

	/**
	 * Kept so the download callback's cancel handler can cancel the running task.
	 */
	public MapDownloadTask downloader;
    
	/**
	 * Joined to the file name by plain string concatenation, e.g. "maps/" + "region.zip" gives
	 * maps/region.zip under the chosen storage root.
	 */
	public String targetSubDir;
	
	public AlertDialog dialog;
	
    /**
     * Shows the confirmation dialog immediately, so construction must happen where the activity
     * can show dialogs, i.e. on the UI thread.
     */
    public ZipFileManager(final Activity pActivity, final String pUrl,
			final String pTargetDir, final String pTitle, final String pMessage) {
		this.activity = pActivity;
    	this.url = pUrl;
    	this.targetSubDir = pTargetDir;
    	this.showConfirmDialog(pUrl, pTitle, pMessage);
	}

    /**
     * shows the download confirmation dialog and, if possible,
     * offers to select internal or external storage as target
     */
	public final void showConfirmDialog(final String pUrl, final String pTitle, final String pMessage){
    	
    	this.dialog = new AlertDialog.Builder(this.activity)
        .setTitle(pTitle)
        .setMessage(pMessage)
        .setCancelable(false)
        //download button
        .setPositiveButton(R.string.voc_download, new DialogInterface.OnClickListener() 
        {
            public void onClick(final DialogInterface pDialog, final int pWhich) 
            {

                // Dismissal is guarded and any exception only logged, so a dialog already gone
                // cannot break the flow.
                if (dialog != null && dialog.isShowing()) {
                    try{ dialog.dismiss(); }catch(final Exception e){
                        Log.e("ZipFileManager", "error hiding progress", e);
                    }
                }

                final File externalDir = IOUtils.getExternalAppDirectory(activity);


                final boolean validSrc = AppUtils.isValidElevationSource(pUrl);
                // External storage is offered only when an external directory exists, AppUtils
                // accepts the URL as an elevation source and the device runs Lollipop or later;
                // otherwise internal storage is used without asking.
                final boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

                if(externalDir == null || !validSrc || !hasPermission){

                    startDownload(IOUtils.getAppDirectory(activity).getAbsolutePath());

                }else {

                    final CharSequence[] dirChoices = {
                            activity.getString(R.string.download_target_internal),
                            activity.getString(R.string.download_target_external)
                    };

                    new GlobalDialogFactory(activity, GlobalDialogFactory.DialogTypes.ITEM_SELECTION, activity.getString(R.string.download_select_target), dirChoices, new ChoiceCallback() {

                        @Override
                        public void onChoice(final int position) {

                            // Position 0 is internal storage, 1 is external; any other position
                            // starts nothing.
                            switch (position) {

                                case 0: //internal
                                    startDownload(IOUtils.getAppDirectory(activity).getAbsolutePath());
                                    break;
                                case 1://external

                                    startDownload(externalDir.getAbsolutePath());

                                    break;
                            }
                        }
                    });
                }
            }
        })
        //no download
        .setNegativeButton(R.string.login_button_cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(final DialogInterface pDialog, final int which) 
            {
                if (dialog != null && dialog.isShowing()) {
                    try{ dialog.dismiss(); }catch(final Exception e){
                        Log.e("ZipFileManager", "error hiding progress", e);
                    }
                }
            }
        })
        .create();
    	
    	this.dialog.show();
	}
	
	/**
	 * download confirmed, check the free space and start downloading
	 */
	public final void startDownload(final String pTargetDir){

        final File target = new File(pTargetDir, targetSubDir);

        if ( !target.exists()) {
            // try to create it
            if( ! target.mkdirs() || !target.canWrite()) {
                onError(activity.getString(R.string.download_error_create_dir));
                return;
            }
        }

		final RemoteFileSizeTask sizeTask = new RemoteFileSizeTask(new RemoteFileSizeTask.FileSizeListener() {
			
			// In this listener showProgress carries an error message, which is forwarded to
			// onDownloadError.
			@Override
			public void showProgress(final String pError) {
				
				onDownloadError(pError);
			}
			
			@Override
			public void onSizeReceived(final long pLengthInBytes) {
				
				if (pLengthInBytes != -1) {

                    final File targetDir = new File(pTargetDir);

                    // Free space must cover 2.4 times the archive size: a 104,857,600-byte (100
                    // MiB) archive needs 240 MB, with the fraction truncated by the int cast.
                    final float EXTRACT_NEEDED_THRESHOLD = 2.4f;

                    final int possibleMegaBytes = (int) (pLengthInBytes * EXTRACT_NEEDED_THRESHOLD / 1048576);
                    long availableCardSpace = AppUtils.getAvailableMegabytes(pTargetDir);

                    // When free space cannot be determined the download still proceeds; only a
                    // known shortfall stops it.
                    if (availableCardSpace == -1) {
                        // -1 means the free space could not be determined
                        Log.w("ZipFileManager", "Could not determine free disk space for " + pTargetDir);
                    } else if (possibleMegaBytes > availableCardSpace) {
                        onError(activity.getString(R.string.download_not_enough_space));
                        return;
                    }

					// E.g. ".../region.zip" yields "region.zip", saved as pTargetDir/targetSubDir
					// + "region.zip".
					final String toDownload = url.substring(url.lastIndexOf("/") + 1);
					final File newFile = new File(pTargetDir,targetSubDir + toDownload);

					fetchFile(newFile, pTargetDir,pLengthInBytes);

				}else {

					// A size of -1 means the remote size is unknown, which aborts before any
					// download.
					onError(activity.getString(R.string.zip_dwld_remote_size_error));
				}				
			}

			@Override
			public void hideProgress() {

				// The size task's hideProgress is treated as cancellation and reported through
				// onCancelled.
				ZipFileManager.this.onCancelled();
			}
		});
		
		// Runs asynchronously; everything after this point happens in the listener callbacks
		// above.
		sizeTask.execute(this.url);
	}
	
	/**
	 * 
	 * @param pFile the target path of the zip file
	 * @param pZipDir the target directory for the clear content of the zip
	 * @param pExpectedSize the supposed size of the .zip file
	 * starts downloading a .zip from the Internet
	 */
	public final void fetchFile(final File pFile,final String pZipDir,final long pExpectedSize){
		
		// Overwrite confirmation is switched off, and a successful download starts ExtractTask
		// with the path the downloader reports.
		this.downloader = new MapDownloadTask(this.activity, new MapDownloadTask.DownloadCallback() {
			
			@Override
			public void onDownloadCancelled() {
				// click on cancel
				if (downloader != null ) {
					downloader.cancel(true);
				}				
			}

			@Override
			public void onOverwriteConfirmed() {
				//not used in ZIP Downloader
			}

			@Override
			public boolean shouldConfirmOverwrite() {
				return false;
			}
			
			@Override
			public void onError(final String pError) {
				ZipFileManager.this.onError(pError);				
			}
			
			@Override
			public void onSuccess(final String pZipFile) {
				
			   // starts extracting of the downloaded .zipped file
			   new ExtractTask().execute(pZipFile);	
			   			    
			}
		});

		
		// Download parameters passed as strings under the keys this task reads; the expected size
		// travels as a decimal string, and the request is made as POST.
		final HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("URL", this.url);
        params.put("TARGET", pFile.getAbsolutePath());
	    params.put("SIZE_IN_BYTES_AS_LONG",  String.valueOf(pExpectedSize));
	    this.downloader.setUsePost(true);
	    this.downloader.startDownload(params);
		
	}
	
	/**
	 * Result pair: first is the success flag, second the ExtractResult, which is null whenever
	 * first is false.
	 */
	public class ExtractTask extends AsyncTask<String, Integer, Pair<Boolean,ExtractResult>> {

        public ProgressDialog progressDialog;

        @Override
        public Pair<Boolean, ExtractResult> doInBackground(String... pParams) {

            //parameter 0 is the path to the zipped file
            final String zipPath = pParams[0];
            if (zipPath == null) {
                Log.e("ZipTask", "zip file is null");
                return new Pair<>(false, null);
            } else if (!new File(zipPath).exists()) {
                Log.e("ZipTask", "zip file " + zipPath + " does not exist");
                return new Pair<>(false, null);
            }

            //extract to the path of the zipped file
            final int i = zipPath.lastIndexOf("/") + 1;
            if (i == -1) {
                Log.e("ZipTask", "cannot determine dir to extract");
                return new Pair<>(false, null);
            }

            final String extractDirPath = zipPath.substring(0, i);
            OutputStream bufferedOutputStream = null;
            FileInputStream fis = null;
            ZipInputStream zis = null;
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[16384];
            ZipContent content = ZipContent.None;
            String mapPath = null;
            try {
                fis = new FileInputStream(zipPath);
                zis = new ZipInputStream(fis);
                while ((ze = zis.getNextEntry()) != null) {

                    // an entry must stay inside the directory it is extracted to
                    if (!new File(extractDirPath, ze.getName()).getCanonicalPath()
                            .startsWith(new File(extractDirPath).getCanonicalPath() + File.separator)) {
                        throw new IOException("zip entry outside the target directory: " + ze.getName());
                    }

                    //inspect ZipEntry
                    final String fileEnding = ze.getName()
                            .substring(ze.getName().lastIndexOf(".") + 1);

                    // Entries ending in "map" mark Map, every other entry, directories included,
                    // marks Theme, and seeing both kinds gives Both, e.g. "theme/" then
                    // "region.map" goes None, Theme, Both.
                    if (fileEnding.equals("map")) {
                        if (content == ZipContent.Theme) {
                            content = ZipContent.Both;
                        } else if (content == ZipContent.None) {
                            content = ZipContent.Map;
                        }
                    } else {
                        if (content == ZipContent.Map) {
                            content = ZipContent.Both;
                        } else if (content == ZipContent.None) {
                            content = ZipContent.Theme;
                        }
                    }

                    if (ze.isDirectory()) {

                        ensureDirectory(extractDirPath + ze.getName());

                    } else {

                        // With several .map or .xml files, the last one extracted is the path
                        // reported.
                        if (fileEnding.equals("map") || fileEnding.equals("xml")) {
                            mapPath = extractDirPath + ze.getName();
                        }
                        final File extractedFile = new File(extractDirPath + ze.getName());
                        // The stream below opens in append mode, so an old file must be removed
                        // first or its bytes would precede the new content.
                        if (extractedFile.exists() && !extractedFile.delete()) {
                            Log.w("ZipFileManager", "error deleting existing file " + ze.getName());
                        }

                        bufferedOutputStream = new FileOutputStream(extractDirPath + ze.getName(), true);
                        // Copies the current entry in 16 KiB chunks until read returns -1 at the
                        // entry's end.
                        while ((size = zis.read(buffer)) != -1) {
                            bufferedOutputStream.write(buffer, 0, size);
                        }
                        bufferedOutputStream.close();
                    }
                }
                return new Pair<>(true, new ExtractResult(content, mapPath));
            } catch (final Exception e) {
                Log.e("ZipFileManager", "Error extracting zip", e);
                return new Pair<>(false, null);
            } finally {
                // The archive is deleted whether extraction succeeded or failed; a failed delete
                // is only logged.
                File file = new File(zipPath);
                String error = null;
                if (file.exists()) {
                    if (!file.delete()) {
                        error = ("Could not delete zip file : " + zipPath);
                    }
                } else {
                    error = ("Zip file does not exist ? : " + zipPath);
                }

                if (error != null) {
                    Log.w("ZipFileManager", error);
                }

                // Streams are closed quietly, since the result has already been decided.
                try {
                    if (zis != null)
                        zis.close();
                } catch (IOException e) {
                    ;
                }
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    ;
                }
                try {
                    if (bufferedOutputStream != null)
                        bufferedOutputStream.close();
                } catch (IOException e) {
                    ;
                }
            }
        }

        /**
         * Returns true for an existing directory, otherwise the mkdirs outcome; the extraction
         * loop ignores this value.
         */
        public final boolean ensureDirectory(final String pDirName) {
			
			final File dir = new File(pDirName);
			
			if ( ! dir.exists()) {
				
				return dir.mkdirs();
			}
			
			return true;
		}
		
		@Override
		public void onPostExecute(Pair<Boolean, ExtractResult> pResult) {

            if ( this.progressDialog != null && this.progressDialog.isShowing()) {
                try{ this.progressDialog.dismiss(); }catch(final Exception e){
                    Log.e("ZipFileManager", "error hiding progress", e);
                }
            }

			if (pResult.first) {
				
				onExtracted(pResult.second);
			}else {
				
				onError(activity.getString(R.string.zip_dwld_error_extracting));
			}		
			
		}

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setTitle(activity.getResources().getString(R.string.app_name));
            this.progressDialog.setMessage(activity.getResources().getString(R.string.voc_extracting));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
	}

    /**
     * What the archive held and the path of the last .map or .xml file extracted, which is null if
     * there was none.
     */
    public class ExtractResult{

        public ZipContent content;
        public String path;

        public ExtractResult(ZipContent content, String path) {
            this.content = content;
            this.path = path;
        }

        public ZipContent getContent() {
            return content;
        }

        public String getPath() {
            return path;
        }
    }

    public enum ZipContent{
        /**
         * None remains only for an archive with no entries at all.
         */
        None,
        Theme,
        Map,
        Both
    }
	
	
	/**
	 * Called for local failures: directory creation, too little space, unknown remote size,
	 * download and extraction errors.
	 */
	public abstract void onError(String pMsg);
	/**
	 * Called when the size task's hideProgress fires.
	 */
	public abstract void onCancelled();
	/**
	 * Called with the size task's error message.
	 */
	public abstract void onDownloadError(String pMsg);
	/**
	 * Called on the UI thread after a successful extraction.
	 */
	public abstract void onExtracted(ExtractResult pResult);
	
}
