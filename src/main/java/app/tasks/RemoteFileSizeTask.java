/*
 * Looks up the byte length a remote URL reports, on a background thread, while a listener shows
 * and then hides a progress message around the lookup. onPreExecute shows the message,
 * doInBackground opens and connects the first URL passed and reads its content length, and
 * onPostExecute hides the progress and hands the number to the listener.
 */
package app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * simple AsyncTask to retrieve the size of a remote file
 *
 */
public class RemoteFileSizeTask extends AsyncTask<String, Void, Integer>{


    public FileSizeListener listener;

    public RemoteFileSizeTask(FileSizeListener listener){
        this.listener = listener;
    }

    @Override
    public Integer doInBackground(String... params) {

        // Stays -1 when the URL is malformed or the connection fails, and getContentLength also
        // gives -1 when the length is unknown, so the listener gets -1 in both cases.
        int size = -1;

        String url = params[0];

        URL u;
        try {
            u = new URL(url);

            URLConnection conn = u.openConnection();

            conn.connect();

            size = conn.getContentLength();

            if (conn instanceof java.net.HttpURLConnection) {
                ((java.net.HttpURLConnection) conn).disconnect();
            }

        } catch (IOException e) {
            Log.e("RemoteFileSizeTask", "error getting remote file size", e);
        }
        return size;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);

        listener.hideProgress();
        listener.onSizeReceived(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        listener.showProgress(App.getInstance().getAppContext().getString(R.string.please_wait));
    }

    public interface FileSizeListener{

        void showProgress(String message);
        void hideProgress();
        void onSizeReceived(long size);
    }

}
