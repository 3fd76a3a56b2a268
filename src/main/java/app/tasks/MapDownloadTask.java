package app.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import v1.ConfirmCallback;

/**
 * This {@link AsyncTask} downloads a single map-file and writes it to the provided location<br/>
 * It inserts the file into the MediaStore in order to make the map-file visible for other apps<br/>
 * The download process can be cancelled by the user and shows the remaining download time with a Progress dialog<br/>
 */
public class MapDownloadTask extends AsyncTask<HashMap<String, String>, BigInteger, Pair<Boolean, String>>{


    /**
     * Used as the log tag in every Log call of this task.
     */
    public static final String TAG = MapDownloadTask.class.getSimpleName();

    public interface DownloadCallback {

        boolean shouldConfirmOverwrite();

        void onOverwriteConfirmed();

        void onSuccess(String path);

        void onDownloadCancelled();

        void onError(String msg);
    }

    // references for the callbacks
    public WeakReference<Activity> 		activityRef;
    public DownloadCallback callback;

    public DownloadProgressDialog progressDialog;
    public long 				startTimeMillis;

    /**
     * Defaults to false and is read only in downloadFile when choosing the request method.
     */
    public boolean usePost;

    public MapDownloadTask(Activity activity, @NonNull DownloadCallback callback){
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    /**
     * start the download of the file
     * @param params HashMap with target and urls and size
     */
    public void startDownload(final HashMap<String,String> params){
        // When confirmation is required the task starts only after the user confirms; declining
        // leaves it unstarted.
        if(callback.shouldConfirmOverwrite()) {
            new GlobalDialogFactory(
                    activityRef.get(),
                    GlobalDialogFactory.DialogTypes.GENERIC_DIALOG,
                    activityRef.get().getString(R.string.mapfile_download_title),
                    activityRef.get().getString(R.string.overwrite_map_file),
                    activityRef.get().getString(R.string.dialog_no),
                    true,
                    new ConfirmCallback() {

                        @Override
                        public void onConfirm() {
                            callback.onOverwriteConfirmed();
                            // An AsyncTask can be executed only once, so each download needs a new
                            // MapDownloadTask.
                            MapDownloadTask.this.execute(params);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            );
        }else{
            MapDownloadTask.this.execute(params);
        }
    }

    /**
     * @param params first value sets the HashMap containing the data <br/>
     * @return a Pair with a boolean if the download was successful and the path or an error message <br/>
     * */
    @Override
    public Pair<Boolean, String> doInBackground(HashMap<String, String>... params) {
        startTimeMillis = System.currentTimeMillis();

        // TARGET and URL are optional keys; a missing URL ends the task with an error before any
        // connection.
        final String path          = params[0].containsKey("TARGET") ? params[0].get("TARGET") : null;
        final String url           = params[0].containsKey("URL") ? params[0].get("URL") : null;
        // 50 MB are used if the size in MB can't be parsed
        long downloadSize = 50 * 1024 * 1024;

        // the size may be given in MB as a String or in Bytes as a long
        if(params[0].containsKey("SIZE_IN_MB_AS_STRING")){

            String mbSize = params[0].get("SIZE_IN_MB_AS_STRING");
            // a String like "24 MB", so extract the value before the unit
            try{
                // "24 MB" gives "24"; with no space, lastIndexOf returns -1 and substring throws,
                // which leads to the "MB" attempt.
                mbSize = mbSize.substring(0,mbSize.lastIndexOf(" "));

            }catch (IndexOutOfBoundsException e) {
                try {
                    // "24MB" gives "24"; if this also fails the size stays at the 50 MB default.
                    mbSize = mbSize.substring(0, mbSize.lastIndexOf("MB"));
                }catch (Exception e2){
                    mbSize = null;
                }

            }
            if(mbSize != null){
                try{
                    // The parsed value is truncated to whole megabytes before scaling, e.g. "24.7"
                    // gives 24 * 1024 * 1024 = 25165824 bytes.
                    downloadSize = (long)Float.parseFloat(mbSize) * 1024 * 1024;
                } catch (NumberFormatException nfe) {
                    Log.e(TAG,"error parsing " + mbSize);
                }
            }
        }else {
            // With no MB value the estimate starts at 0, so the content length or the byte size
            // has to supply it.
            downloadSize = 0;
        }
        // check download size in Bytes
        if(params[0].containsKey("SIZE_IN_BYTES_AS_LONG")){
            // A byte size always wins over any MB value parsed above.
            downloadSize = Long.parseLong(params[0].get("SIZE_IN_BYTES_AS_LONG"));
        }


        if(url == null){
            Log.e(TAG,"no url provided, cannot download");
            return  new Pair<>(false, null);
        }
        if(path == null){

            return downloadFile(url,null,downloadSize);
        }

        // Everything up to and including the last "/", e.g. "/sdcard/maps/a.map" gives
        // "/sdcard/maps/".
        final String target_folder = path.substring(0, path.lastIndexOf("/") + 1);

        if(target_folder != null){
            File folder = new File(target_folder);
            if(!folder.exists()){
                // Missing parent folders are created before the file is opened for writing.
                if(!folder.mkdirs()){
                    Log.w(TAG,"could not create maps dir");
                    return  new Pair<>(false, activityRef.get().getString(R.string.download_error_create_dir));
                }
            }
        }


        return downloadFile(url, path,downloadSize);
    }


    /**
     * downloads the map file from the given location
     * @param url the location of the map-file to be downloaded
     * @param path the target path of the map-file
     * @param downloadSize an estimated download size for the file, the actual size will be used if possible
     * @return a Pair with a boolean if the download was successful and the path of the downloaded file or an error message
     */
    public final Pair<Boolean, String> downloadFile(final String url,final String path,final long downloadSize){

        URLConnection urlConnection = null;

        try {
            final URL requestUrl = new URL(url);

            urlConnection = requestUrl.openConnection();

            // Only HTTP connections get the request method set and an explicit connect; other
            // schemes connect when their stream is opened.
            if(urlConnection instanceof HttpURLConnection){
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;

                if(usePost){
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                }

                urlConnection.connect();

            }

        } catch (IOException e) {
            Log.e(TAG,"error establishing the connection for " + url, e);
            return new Pair<>(false, activityRef.get().getString(R.string.download_error_creating_connection));
        }

        FileOutputStream f = null;

        try {
            f = new FileOutputStream(path);
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "could not write to the folder " + path, e);
            return new Pair<>(false, activityRef.get().getString(R.string.download_error_writing));
        }

        InputStream in = null;

        try {
            in = urlConnection.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "could not create input stream for " + path, e);
            try { f.close(); } catch (IOException ignored) { }
            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
            return new Pair<>(false, activityRef.get().getString(R.string.download_error_reading) + url);
        }

        // do we have the actual file size?
        long fileLength;
        // accept the provided size or use the content length
        if(urlConnection.getContentLength() == -1){
            fileLength = downloadSize;
        }else{
            fileLength = urlConnection.getContentLength();
        }

        // for unknown size parameters, trigger special progress
        if(fileLength <=0){
            publishProgress(BigInteger.valueOf(-1));
        }

        // update progress every 1 percent files rounded
        final long fileLengthSlices = fileLength/100;

        // init buffer for reading
        final byte[] buffer = new byte[16384];

        if(!isCancelled()) {

            long total = 0;
            long loopcount = 1;
            long nextProgress = fileLengthSlices;

            try {
                /* read until file end has been reached */
                while (!isCancelled()) {

                    int read = in.read(buffer);

                    // A read of -1 marks the end of the stream; 0 also ends the loop.
                    if (read <= 0) {
                        break;
                    }

                    // write to file
                    f.write(buffer, 0, read);

                    // update copy progress
                    total += read;
                    // At most one step per read, so a read that spans several slices advances the
                    // percentage by only one.
                    if (total > nextProgress) {
                        if (fileLength != -1) {
                            publishProgress(BigInteger.valueOf(loopcount));
                        }
                        loopcount = loopcount + 1;
                        nextProgress = nextProgress + fileLengthSlices;
                    }
                }

                // flush and close the streams
                f.flush();
                // The streams are closed before a cancelled download's file is deleted below.
                f.close();
                in.close();

            } catch (IOException e) {
                Log.e(TAG,"error reading or writing  " + path, e);
                try { f.close(); in.close(); } catch (IOException ignored) { }
                return new Pair<>(false, activityRef.get().getString(R.string.download_error_while_writing) + url);
            }

            // if processing has been cancelled, clean up and break
            if (isCancelled()) {
                // A cancelled download deletes the partial file so no truncated map is left
                // behind.
                File file = new File(path);
                if (file.exists()) {
                    if (!file.delete()) {
                        Log.w(TAG, "could not delete cancelled download");
                    }
                }
                return new Pair<>(false, activityRef.get().getString(R.string.download_error_cancelled));
            }
        }
        // insert the new file into the media store and broadcast a media scanner intent
        if(!isCancelled() && path != null){
            try {
                ContentValues values = new ContentValues(4);
                final long current = System.currentTimeMillis();
                values.put(MediaStore.MediaColumns.TITLE, "files" + new File(path).getName());
                // DATE_ADDED is stored in seconds, not milliseconds.
                values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                values.put(MediaStore.MediaColumns.DATA, path);

                // Failures registering the file are only logged; the download still counts as a
                // success.
                final Uri uri = activityRef.get().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                activityRef.get().sendBroadcast(scanFileIntent);
            }catch (Exception e){
                Log.e(TAG,"error inserting file into media store",e);
            }
        }
        return new Pair<>(true, path);
    }

    /**
     * format a Duration as a string to display
     * @param durationMs the duration in ms
     * @return the formatted String e.g. 01:23:01 -> 1 h 23 m 01 s
     */
    public String formatDuration(final long durationMs){
        // Both produce a format string: width 2 gives "%02d", width 1 gives "%01d".
        final String mTimeFormat = "%%0%dd";
        final String mTimeFormatSingle = "%%0%dd";
        String secondsString = String.format(mTimeFormat, 2);
        String minutesString = String.format(mTimeFormat, 2);
        String hoursString = String.format(mTimeFormatSingle, 1);

        long ms  = durationMs % 60000;
        final long seconds = ms / 1000;
        secondsString = String.format(secondsString, seconds);

        ms  = durationMs % 3600000;
        final long minutes = ms / 60000;
        minutesString = String.format(minutesString, minutes);

        // Ten hours (36000000 ms) or more get two hour digits.
        if(durationMs < 36000000L) {
            final long hours = durationMs / 3600000;
            hoursString = String.format(hoursString, hours);
        }else{
            final long hours = durationMs / 3600000;
            hoursString = String.format(String.format(mTimeFormat, 2), hours);
        }


        // Under one hour the hours part is dropped, e.g. 270000 ms gives "04 m 30 s"; 3723000 ms
        // gives "1 h 02 m 03 s".
        if (durationMs < 3600000L) {
            return minutesString + " m " + secondsString + " s";
        }
        return hoursString + " h " + minutesString + " m " + secondsString + " s";

    }

    @Override
    public void onPostExecute(Pair<Boolean, String> result){
        super.onPostExecute(result);
        try {
            // No callbacks once the activity is gone or finishing.
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG,"error hiding progress",e);
                }
            }

            if (result.first) {
                callback.onSuccess(result.second);
            } else {
                // A failure without a message, e.g. no URL given, is reported with a generic text.
                if(result.second != null){
                    callback.onError(result.second);
                }else{
                    callback.onError(activityRef.get().getString(R.string.file_not_available));
                }

            }
        }catch (Exception e){
            Log.e(TAG,"error onPostExecute", e);
        }
    }

    @Override
    public void onProgressUpdate(BigInteger... values) {
        super.onProgressUpdate(values);
        // Updates are dropped while the dialog is hidden, e.g. while the cancel confirmation is
        // open.
        if (progressDialog != null && progressDialog.isShowing()) {

            // a progress update with -1 means unknown file size
            if (values[0].longValue() == -1){
                // recreate the dialog with an indeterminate style
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG,"error hiding progress",e);
                }

                progressDialog = new DownloadProgressDialog(activityRef.get());
                progressDialog.setTitle(activityRef.get().getString(R.string.mapfile_downloading));
                progressDialog.setMessage(activityRef.get().getString(R.string.download_no_size));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIcon(R.drawable.ic_launcher_round);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showCancelDialog();
                    }
                });
                progressDialog.show();

            }else {

                // The published value is the percentage step, so progress and percentDone hold
                // the same number.
                final int    progress  = values[0].intValue();
                final long percentDone = values[0].longValue();
                progressDialog.setProgress(progress);
                if (percentDone > 0) {
                    // the total time since the download started
                    final long elapsedMillis = System.currentTimeMillis() - startTimeMillis;
                    // now the remaining time
                    final double remaining = ( ((double)elapsedMillis / (double)percentDone) * (100-percentDone));
                    final String timeString = formatDuration((long) remaining);
                    try {
                        progressDialog.setTitle(activityRef.get().getString(R.string.tvb23) + " :\n" + timeString);
                    }catch (Exception e){
                        Log.e(TAG,"exception updating progress",e);
                    }
                }
            }
        }
    }

    /**
     * helper to show a cancel dialog
     */
    public final void showCancelDialog() {

        new GlobalDialogFactory(activityRef.get(),
                GlobalDialogFactory.DialogTypes.GENERIC_DIALOG,
                activityRef.get().getString(R.string.mapfile_download_title),
                activityRef.get().getString(R.string.download_cancel),
                activityRef.get().getString(R.string.dialog_no),
                false,
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming only dismisses the dialog and notifies the callback; it does
                        // not cancel the task.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                Log.e(TAG,"error hiding progress",e);
                            }
                        }

                        callback.onDownloadCancelled();
                    }

                    @Override
                    public void onCancel() {
                        // Declining shows the progress dialog again so updates reach it once more.
                        progressDialog.show();
                    }
                });

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new DownloadProgressDialog(activityRef.get());
        progressDialog.setTitle(activityRef.get().getString(R.string.mapfile_downloading));
        // Back or cancel opens the cancel confirmation instead of closing silently.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.drawable.ic_launcher_round);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showCancelDialog();
            }
        });
        progressDialog.show();
    }

    /**
     * Class for customized Dialog
     *
     */
    public class DownloadProgressDialog extends ProgressDialog{

        public DownloadProgressDialog(Context context) {
            super(context);
        }

        /**
         * set a customized font
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {

                Typeface t = Typeface.createFromAsset(activityRef.get().getResources().getAssets(), "Roboto-Light.ttf");

                // The framework title view is looked up by name; if it is missing, the null view
                // throws and the catch keeps the default look.
                TextView alertTitle = (TextView) findViewById(activityRef.get().getResources().getIdentifier("alertTitle", "id", "android"));

                alertTitle.setTypeface(t);

                ((TextView) findViewById(activityRef.get().getResources().getIdentifier("alertTitle", "id", "android"))).setTextSize(15);

            } catch (Exception e) {
                // just don't change the appearance
                Log.e(MapDownloadTask.class.getSimpleName(),"error changing title view", e);
            }

        }
    }

    public void setUsePost(boolean usePost) {
        this.usePost = usePost;
    }
}
