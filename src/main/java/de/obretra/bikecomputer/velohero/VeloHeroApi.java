/*
 * Static helpers that talk to a remote service over Apache HttpClient. uploadFile sends a file as
 * a multipart PUT inside an AsyncTask, reduces the outcome to a (success, message) pair and passes
 * it to an UploadCallback from onPostExecute. loginWithSso URL-encodes the credentials and runs
 * sendRequest as a GET on a background task. It reads the JSON "session" field and calls the
 * LoginCallback from that background thread, so callers must move to the UI thread themselves.
 * sendRequest is synchronous and returns the joined response body, or an empty string after a
 * non-200 status or an IOException.
 */
package de.obretra.bikecomputer.velohero;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import de.obretra.bikecomputer.R;
import app.map.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VeloHeroApi {

    public static final String LOG_TAG = VeloHeroApi.class.getSimpleName();

    /**
     * Exactly one of these methods runs per upload, always on the UI thread, because onPostExecute
     * calls it.
     */
    public interface UploadCallback {
        void onUploadFailed(String message);

        void onUploadSucceeded(String message);
    }

    /**
     * Returns at once; the network work runs in doInBackground, and the context is only used to
     * look up result messages.
     */
    public static void uploadFile(final Context context, final String sessionToken, final File file, final VeloHeroApi.UploadCallback callback) {

        new AsyncTask<Void, Void, Pair<Boolean, String>>() {

            @Override
            public Pair<Boolean, String> doInBackground(final Void... params) {
                try {
                    // The URL is built inside the try, so a failure here also ends as a failed
                    // pair and not as a crash.
                    final String URL = AppUtils.serverUrl(String.format("https://app.velohero.com/upload/file?sso=%s&view=json", sessionToken));

                    // A missing path or a directory takes the else branch; the exception thrown
                    // there is caught below and reported as a failure.
                    if (file.isFile()) {

                        final MultipartEntityBuilder entity = MultipartEntityBuilder.create();
                        // The part is named "file" and keeps the local file name, so the server
                        // sees the original name.
                        entity.addBinaryBody("file", file, ContentType.create("application/octet-stream"), file.getName());

                        final HttpClient httpClient = new DefaultHttpClient();
                        final HttpEntityEnclosingRequestBase httpPut = new HttpPut(URL);

                        httpPut.setEntity(entity.build());
                        final HttpResponse response = httpClient.execute(httpPut);
                        final int statusCode = response.getStatusLine().getStatusCode();
                        // Only exactly 200 counts as success; for example, a 201 gives the generic
                        // error text followed by " : 201".
                        if (statusCode == 200) {
                            return new Pair<>(true, context.getString(R.string.backup_success));
                        } else {
                            return new Pair<Boolean, String>(false, context.getString(R.string.generic_error)
                                    + " : " + statusCode);
                        }

                    } else {
                        throw new IllegalArgumentException("file provided not valid");
                    }

                } catch (Exception e) {
                    // Every exception becomes a failure message, e.g. a missing file yields "error
                    // posting this session file provided not valid".
                    Log.e(LOG_TAG, "Upload file to server Exception", e);
                    return new Pair<>(false, "error posting this session " + e.getMessage());
                }
            }

            @Override
            public void onPostExecute(final Pair<Boolean, String> resultTuple) {
                super.onPostExecute(resultTuple);
                // Runs on the UI thread, so callbacks may touch views directly.
                if (resultTuple.first) {
                    callback.onUploadSucceeded(resultTuple.second);
                } else {
                    callback.onUploadFailed(resultTuple.second);
                }
            }

        }.execute();
    }

    /**
     * Blocks until the response is read, so it must be called off the main thread, as loginWithSso
     * does.
     */
    public static String sendRequest(final String url, final boolean doGet) {

        final StringBuilder jsonBuilder = new StringBuilder();

        final HttpClient httpClient = new DefaultHttpClient();
        final HttpRequestBase httpRequest = doGet ? new HttpGet(url) : new HttpPost(url);
        try {
            final HttpResponse response = httpClient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                final HttpEntity entity = response.getEntity();
                final InputStream content = entity.getContent();
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                // readLine drops line terminators, so a multi-line body is joined into one string
                // without newlines; this is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
            } else {
                // The body is not read here, so the caller gets an empty string; parsing that as
                // JSON throws, which loginWithSso reports as a failed login.
                Log.w(VeloHeroApi.class.toString(), "Error reading JSON object");
            }
        } catch (final IOException e) {
            Log.e(VeloHeroApi.class.toString(), "Error reading JSON object", e);
        } finally {
            // releases the connection and the response's stream
            httpClient.getConnectionManager().shutdown();
        }

        // Empty after a non-200 status or an IOException; callers cannot tell these two cases
        // apart.
        return jsonBuilder.toString();
    }

    public interface TransferCallback {
        void onTransferSucceeded(String hashId);

        void onTransferFailed(String error);
    }


    /**
     * The callback is invoked from the AsyncTask's background thread, not the UI thread.
     */
    public static void loginWithSso(final String user, final String pass, final VeloHeroLoginActivity.LoginCallback callback) {

        String encodedUser = null;
        String encodedPass = null;
        try {
            // Encoding keeps characters such as '&' or '=' in the credentials from breaking the
            // query string.
            encodedUser = URLEncoder.encode(user, "UTF-8");
            encodedPass = URLEncoder.encode(pass, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "error encoding", e);
        }
        final String url = AppUtils.serverUrl(String.format("https://app.velohero.com/sso?user=%s&pass=%s&view=json", encodedUser, encodedPass));
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(final Void... params) {
                // Runs synchronously here on the background thread.
                final String jsonString = sendRequest(url, true);
                try {
                    final JSONObject json = new JSONObject(jsonString);
                    // getString throws if "session" is absent, and that lands in the same catch as
                    // malformed or empty JSON.
                    callback.onLoginSucceeded(json.getString("session"));
                } catch (final Exception e) {
                    Log.e(VeloHeroApi.class.toString(),
                            "Error reading JSON object", e);
                    callback.onLoginFailed();
                }
                return null;
            }

        }.execute();
    }
}
