/*
 * Wraps the Strava web API: fetching the signed-in athlete, trading an OAuth authorization code
 * for tokens, refreshing an access token, uploading GPX ride files and deauthorizing. Network
 * calls run in AsyncTask background tasks and report through the listener interfaces, whose
 * callbacks are invoked on that worker thread rather than the UI thread. On a 401 reply the Strava
 * object saved in app-private storage is loaded, refreshToken posts a refresh grant through
 * postUrl, the new tokens are written to both that file and the default SharedPreferences, and the
 * original call is retried with the new access token, gated by the shared static tokenRefreshing
 * flag. On KitKat Watch and older, updateSecurityProvider runs before network use.
 */
package de.obretra.bikecomputer.strava;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import app.map.AppUtils;

import upload.StravaError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * All members are static, so no instance is needed; the only mutable shared state is the
 * tokenRefreshing flag.
 */
@SuppressLint("LogNotTimber")
public class StravaApi {

    /**
     * Log tag for the network methods; the storage helpers call getSimpleName directly, which
     * yields the same text.
     */
    public static final String TAG = StravaApi.class.getSimpleName();

    // Strava API application credentials
    private static final int STRAVA_CLIENT_ID = 0;
    /**
     * URL-encoded and sent as the client_secret query parameter of both the code exchange and the
     * refresh request, next to the client ID inserted with %d.
     */
    private static final String STRAVA_CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";

    /**
     * Shared by every task and set to true right after any refresh attempt, successful or not;
     * while it is true a 401 skips refreshing and goes to the error path. Nothing in this class
     * sets it back to false.
     */
    public static boolean tokenRefreshing = false;

    /**
     * Callbacks for exchangeCode; exactly one of them is called per exchange, on the worker
     * thread.
     */
    public interface TokenListener {
        void onSuccess(Strava result);
        void onError();
    }
    /**
     * deauthorize calls onDone once whatever happens, including non-200 replies and exceptions.
     */
    public interface LogoutListener {
        void onDone();
    }
    /**
     * onSuccess receives the parsed upload reply, onError a readable message, both with the
     * original file. getContext supplies the Context for loading saved tokens and the 401 message;
     * if it returns null on a 401 path, neither callback is called.
     */
    public interface UploadListener {
        void onSuccess(StravaError error, File stravaFile);
        void onError(String error, File stravaFile);
        Context getContext();
    }
    /**
     * Callbacks for fetchAthlete, called on the worker thread.
     */
    public interface AthleteListener {
        void onSuccess(StravaAthlete athlete);
        void onError();
    }

    /**
     * GETs the athlete profile with a bearer token and parses the body into StravaAthlete. On 401
     * it may refresh once and call itself with the new token, in which case the nested call
     * answers the listener and this task returns quietly.
     */
    public static void fetchAthlete(final String token, final AthleteListener listener){

        // Play services' security provider is updated on the calling thread before the task
        // starts, so old devices get current TLS support for the request.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            StravaApi.updateSecurityProvider(App.getInstance().getAppContext());
        }

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    StringBuilder builder = new StringBuilder();
                    HttpClient client = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(AppUtils.serverUrl("https://www.strava.com/api/v3/athlete"));

                    // The header value reads as "Bearer " followed by the token, e.g. "Bearer
                    // abc123".
                    httpGet.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", token)));

                    HttpResponse uploadResponse = client.execute(httpGet);

                    int statusCode = uploadResponse.getStatusLine().getStatusCode();

                    // Only 200 counts as success; lines are concatenated without separators, which
                    // leaves JSON parseable.
                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = uploadResponse.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        while((line = reader.readLine()) != null) {
                            builder.append(line);
                        }

                        Gson gson = new Gson();
                        StravaAthlete athlete = gson.fromJson(builder.toString(), StravaAthlete.class);
                        // Returning here skips the onError call at the end of the method.
                        listener.onSuccess(athlete);
                        return null;

                    }else if(statusCode == HttpStatus.SC_UNAUTHORIZED){

                        // The refresh runs synchronously on this worker thread, since
                        // refreshStravaToken performs its own blocking POST.
                        Strava saved = loadSavedStrava(App.getInstance().getAppContext());
                        if(!tokenRefreshing && saved != null){

                            // Refresh Token
                            Strava strava = StravaApi.refreshStravaToken(App.getInstance().getAppContext(), saved);
                            // Set whether or not the refresh worked, so a second 401 from the
                            // retried call goes straight to onError instead of looping.
                            tokenRefreshing = true;
                            if(strava != null){
                                // try again
                                fetchAthlete(strava.getAccessToken(), listener);
                                return null;

                            }else{
                                Log.e(TAG, "cannot update strava token " + statusCode);
                            }

                        }else{
                            Log.e(TAG, "cannot update strava token " + statusCode);
                        }

                    }else{
                        Log.e(TAG, "getAthlete, invalid http status code " + statusCode);
                    }

                }catch(ClientProtocolException e){
                    Log.e(TAG, "ClientProtocolException reading JSON object");
                }catch(IOException e){
                    Log.e(TAG, "IOException reading JSON object");
                }

                // Reached on every failure path: any other status, a skipped or failed refresh, or
                // an I/O exception.
                listener.onError();

                return null;
            }
        }.execute();
    }


    /**
     * Exchanges an OAuth authorization code for a Strava token object by POSTing to the token
     * endpoint with all parameters in the query string. Encoding and URL building happen on the
     * caller's thread; the POST and parsing run in the task.
     */
    public static void exchangeCode(final String code, final TokenListener listener){

        String encodedCode = null;
        String encodedSecret = null;
            try {
                //URL Encode the tokens.
                encodedCode = URLEncoder.encode(code, "UTF-8");
                encodedSecret = URLEncoder.encode(STRAVA_CLIENT_SECRET, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected; if reached, the values stay null and String.format writes the text
                // null into the URL.
                Log.e(TAG, "error encoding", e);
            }

        // Locale.US keeps %d formatting the client ID with plain ASCII digits whatever the device
        // locale is.
        final String url = AppUtils.serverUrl(String.format(Locale.US, "https://www.strava.com/oauth/token?client_id=%d&client_secret=%s&code=%s&grant_type=authorization_code", STRAVA_CLIENT_ID, encodedSecret, encodedCode));
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {

                // postUrl returns an empty string on failure, which Gson turns into null: that is
                // an error.
                String json = postUrl(url);

                try {
                    Gson gson = new Gson();
                    // Malformed JSON throws a Gson exception, which the catch below turns into
                    // onError.
                    Strava result = gson.fromJson(json, Strava.class);
                    if (result != null) {
                        listener.onSuccess(result);
                    } else {
                        listener.onError();
                    }
                }catch (Exception ex){
                    Log.e(TAG, "Error parsing JSON using Gson" , ex);
                    listener.onError();
                }

                return null;
            }
        }.execute();

    }

    /**
     * Delegates unchanged to refreshToken; the 401 handlers call this name.
     */
    public static Strava refreshStravaToken(Context context, final Strava saved) {
        return refreshToken(context, saved);

    }
    /**
     * Blocking: posts the refresh_token grant and merges the reply into saved, mutating and
     * returning that same object, or returns null on failure. Android forbids network calls on the
     * main thread, so it must run inside a background task, as every caller here does.
     */
    public static Strava refreshToken(Context context, final Strava saved) {


        String encodedSecret = null;
        try {
            //URL Encode the secret.
            encodedSecret = URLEncoder.encode(STRAVA_CLIENT_SECRET, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "error encoding", e);
        }

        // The saved refresh token is inserted as stored; saved must be non-null or this line
        // throws NullPointerException.
        final String url = AppUtils.serverUrl(String.format(Locale.US, "https://www.strava.com/oauth/token?client_id=%d&client_secret=%s&grant_type=refresh_token&refresh_token=%s", STRAVA_CLIENT_ID, encodedSecret, saved.getRefreshToken()));
        final String json = postUrl(url);

        Strava result = null;
        try {
            Gson gson = new Gson();
            // An empty reply from postUrl parses to null and so leads to the null return below.
            result = gson.fromJson(json, Strava.class);

        }catch (Exception ex){
            Log.e(TAG, "Error parsing response using Gson" , ex);
        }

        if(result != null){
            // The stored refresh token is replaced only when the reply carries a different,
            // non-null one; otherwise the old one is kept.
            if(result.getRefreshToken() != null && !result.getRefreshToken().equals(saved.getRefreshToken())) {
                saved.setRefreshToken(result.getRefreshToken());
            }

            // The access token is overwritten with whatever the reply holds, without a null check.
            saved.setAccessToken(result.getAccessToken());

            //save
            saveTokenToPrefs(context, saved);
            // Prefs receive only the access token, the private file the whole object; both are
            // updated so later loads and prefs readers see the same token.
            saveStrava(context, saved);

            return  saved;
        }

        return null;

    }


    /**
     * Blocking POST with no body that returns the response body joined into one string, or an
     * empty string when every attempt fails or throws. Callers treat the empty string as failure
     * because Gson parses it to null.
     */
    public static String postUrl(final String url){

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            StravaApi.updateSecurityProvider(App.getInstance().getAppContext());
        }

        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        try {
            HttpResponse uploadResponse = client.execute(httpPost);

            int statusCode = uploadResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = uploadResponse.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                while((line = reader.readLine()) != null) {

                    builder.append(line);
                }

            }else{

                // A non-200 from HttpClient triggers a second POST of the same URL through
                // HttpURLConnection; if that one answers 200 its body is returned instead.
                Log.e(TAG, "http status code " + statusCode);

                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();

                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){


                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                }else{
                    Log.e(TAG, "httpUrlConnection statusCode " + statusCode);
                    // builder is still empty at this point, so callers receive an empty string.
                    return builder.toString();
                }
            }


        }catch(ClientProtocolException e){
            Log.e(TAG, "ClientProtocolException reading JSON object", e);
        }catch(IOException e){
            Log.e(TAG, "IOException reading JSON object", e);
        }

        // If reading throws partway through, builder may hold a partial body, which callers then
        // fail to parse.
        return builder.toString();
    }


    /**
     * Uploads a GPX file as a ride to Strava's uploads endpoint. On API 20 and below it updates
     * the security provider and hands off to uploadFileManual, which writes the multipart body by
     * hand; newer devices build it with MultipartEntityBuilder in a task here.
     */
    public static void uploadFile(final File file,final String token, final String fileName, final UploadListener listener){

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            StravaApi.updateSecurityProvider(App.getInstance().getAppContext());
            // uploadFileManual starts its own AsyncTask, so calling it from the caller's thread
            // does not block.
            uploadFileManual(file, token, fileName, listener);

        }else{

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        // data_type and activity_type travel in the query string rather than as
                        // form fields on this path.
                        String uploadURL = AppUtils.serverUrl("https://www.strava.com/api/v3/uploads?data_type=gpx&activity_type=ride");
                        String uploadName = "";

                        // A null or empty name leaves the name parameter off; otherwise it is
                        // URL-encoded, e.g. "Morning ride" becomes Morning+ride.
                        if(fileName != null && !TextUtils.isEmpty(fileName)) {
                            uploadName = fileName;
                            uploadURL = uploadURL + "&name=" + URLEncoder.encode(uploadName, "utf-8");
                        }


                        // A missing path or a directory throws here, and the outer catch reports
                        // it through onError with this message.
                        if (!file.isFile()) {
                            throw new IllegalArgumentException("file provided not valid");
                        }

                        //Prepare to upload

                        MultipartEntityBuilder mpeBuilder = MultipartEntityBuilder.create();
                        // The single form part is named file, typed as octet-stream, and carries
                        // the local file's own name.
                        mpeBuilder.addBinaryBody("file", file, ContentType.create("application/octet-stream"), file.getName());

                        HttpClient client = new DefaultHttpClient();
                        HttpPost httpPost;

                        httpPost = new HttpPost(uploadURL);
                        httpPost.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", token)));
                        httpPost.setEntity(mpeBuilder.build());


                        HttpResponse uploadResponse = client.execute(httpPost);

                        int statusCode = uploadResponse.getStatusLine().getStatusCode();

                        // Both 200 and 201 count as accepted; the JSON reply is mapped onto
                        // StravaError and passed to onSuccess.
                        if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_OK) {
                            StringBuilder builder = new StringBuilder();
                            HttpEntity entity = uploadResponse.getEntity();
                            InputStream content = entity.getContent();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                            String json = builder.toString();
                            // The raw reply is logged only when the app's debug flag is set.
                            if (App.debugMode) {
                                Log.d(TAG, "json : " + json);
                            }
                            Gson gson = new Gson();
                            StravaError stravaError = gson.fromJson(json, StravaError.class);
                            listener.onSuccess(stravaError, file);

                        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {

                            Strava strava = loadSavedStrava(listener.getContext());
                            // A refresh needs a saved object with a refresh token and no earlier
                            // refresh attempt.
                            if(strava != null && strava.getRefreshToken() != null && !tokenRefreshing){
                                // Refresh Token
                                strava = StravaApi.refreshStravaToken(listener.getContext(), strava);
                                tokenRefreshing = true;
                                if(strava != null){
                                    // try again
                                    uploadFile(file, strava.getAccessToken(), fileName, listener);

                                }else if(listener.getContext() != null){

                                    listener.onError(listener.getContext().getString(R.string.strava_error_401), file);
                                }

                            }else if(listener.getContext() != null){

                                listener.onError(listener.getContext().getString(R.string.strava_error_401), file);
                            }


                        } else {

                            // BasicResponseHandler throws for any status of 300 or above, so for
                            // those codes msg stays empty and only the code is reported.
                            String msg = "";
                            try {
                                BasicResponseHandler handler = new BasicResponseHandler();
                                msg = handler.handleResponse(uploadResponse);
                            } catch (Exception ex) {
                                Log.e(TAG, "error parsing response", ex);
                            }

                            // Produces, for example, "Error posting this session. Error code 413"
                            // followed by a newline and any body text.
                            listener.onError(String.format(Locale.getDefault(), "Error posting this session. Error code %d\n%s", statusCode, msg), file);

                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Upload file to server Exception", ex);
                        // Any exception, including the invalid-file check above, ends here with
                        // the exception message appended.
                        listener.onError("error posting this session " + ex.getMessage(), file);
                    }

                    return null;
                }

            }.execute();
        }

    }

    /**
     * Same upload and 401 handling as uploadFile, but sends a hand-written multipart/form-data
     * body over HttpURLConnection with a fixed declared length. It always runs in its own
     * AsyncTask, so it can be called from any thread.
     */
    public static void uploadFileManual(final File file, final String token, final String fileName, final UploadListener listener) {

        new AsyncTask<Void, Void, Void>() {

            // Each part opens with a line of dashes plus this boundary and CRLF; the body ends
            // with the boundary followed by dashes.
            final String boundary = "*****";
            final String newline = "\r\n";
            final String dashes = "--";

            // Sent as a form field in addition to the data_type already in the URL.
            private String dataType = "gpx";
            private final String trackFileName;
            private final String description;

            {
                // The part's filename is file plus seconds since the epoch, e.g. file1700000000;
                // the local file name is not sent.
                trackFileName = "file"+System.currentTimeMillis()/1000;
                description="GPS track generated by BikeComputer Pro";
            }


            @Override
            protected Void doInBackground(Void... params) {

                try {

                    String uploadURL = AppUtils.serverUrl("https://www.strava.com/api/v3/uploads?data_type=gpx&activity_type=ride");
                    String uploadName = "";

                    if(fileName != null && !TextUtils.isEmpty(fileName)) {
                        uploadName = fileName;
                        uploadURL = uploadURL + "&name=" + URLEncoder.encode(uploadName, "utf-8");
                    }


                    if (!file.isFile()) {
                        throw new IllegalArgumentException("file provided not valid");
                    }

                    //Prepare to upload
                    HttpURLConnection connection = null;
                    connection = (HttpURLConnection) new URL(uploadURL).openConnection();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                    connection.setRequestProperty("Authorization","Bearer "+token);
                    connection.setDoOutput(true);

                    // The whole file is read into one buffer sized to its length, so memory use
                    // grows with the track size.
                    final int MAX_BUFFER_SIZE = (int) file.length();

                    byte[] buffer = new byte[MAX_BUFFER_SIZE];

                    // Read file
                    BufferedInputStream bInput = new BufferedInputStream(new FileInputStream(file));
                    bInput.read(buffer, 0, MAX_BUFFER_SIZE);
                    bInput.close();

                    String request = new String();

                    // Each part is a boundary line, its headers, an empty line, then the value
                    // followed by CRLF; the description part folds the empty line into its last
                    // header line.
                    request+=dashes+boundary+newline;
                    request+="Content-Disposition: form-data; name=\"data_type\""+newline;
                    request+="Content-Type: text/plain;charset=UTF-8"+newline
                        +"Content-Length: "+dataType.length()+newline;
                    request+=newline;
                    request+=dataType+newline;
                    request+=dashes+boundary+newline;

                    request+="Content-Disposition: form-data; name=\"description\""+newline;
                    request+="Content-Type: text/plain;charset=UTF-8"+newline
                        +"Content-Length: "+description.length()+newline+newline;
                    request+=description+newline;
                    request+=dashes+boundary+newline;

                    request+="Content-Disposition: form-data; name=\"file\"; filename=\""+trackFileName+"\""+newline;
                    request+="Content-Length: "+buffer.length+newline;
                    request+=newline;

                    // Declared length is the header text plus the file bytes plus the 13-byte
                    // trailer written after the file: CRLF 2, dashes 2, boundary 5, dashes 2, CRLF
                    // 2. request.length() counts chars and writeBytes writes one byte per char, so
                    // the counts match; writing more or fewer bytes makes HttpURLConnection throw
                    // an IOException.
                    connection.setFixedLengthStreamingMode(request.length()+buffer.length+13);

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes(request);

                    //writing bytes
                    outputStream.write(buffer);
                    // The closing boundary carries trailing dashes, which marks the end of the
                    // multipart body.
                    outputStream.writeBytes(newline+dashes+boundary+dashes+newline);
                    outputStream.flush();
                    outputStream.close();


                    // getResponseCode completes the request and blocks until the status line
                    // arrives.
                    int code = connection.getResponseCode();

                    if (code == HttpStatus.SC_CREATED || code == HttpStatus.SC_OK) {

                        InputStream is = new BufferedInputStream(connection.getInputStream());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder res = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            res.append(line).append("\n");
                        }
                        reader.close();
                        is.close();

                        String json = res.toString();
                        Gson gson = new Gson();
                        // Lines were rejoined with newline separators, which Gson accepts for
                        // JSON.
                        StravaError stravaError = gson.fromJson(json, StravaError.class);
                        listener.onSuccess(stravaError, file);

                    } else if (code == HttpStatus.SC_UNAUTHORIZED) {

                        // Same refresh rules as uploadFile: a saved refresh token is needed and no
                        // earlier refresh attempt.
                        Strava strava = loadSavedStrava(listener.getContext());
                        if(strava != null && strava.getRefreshToken() != null && !tokenRefreshing){
                            // Refresh Token
                            strava = StravaApi.refreshStravaToken(listener.getContext(), strava);
                            tokenRefreshing = true;
                            if(strava != null){
                                // try again
                                uploadFileManual(file, strava.getAccessToken(), fileName, listener);

                            }else if(listener.getContext() != null){

                                listener.onError(listener.getContext().getString(R.string.strava_error_401), file);
                            }

                        }else if(listener.getContext() != null){

                            listener.onError(listener.getContext().getString(R.string.strava_error_401), file);
                        }


                    } else {

                        // Codes of 400 and above are read from the error stream, others, such as a
                        // 3xx or 202, from the normal input stream.
                        InputStream is = new BufferedInputStream(code >= 400 ? connection.getErrorStream() : connection.getInputStream());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder res = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            res.append(line).append("\n");
                        }
                        reader.close();
                        is.close();

                        String msg = res.toString();

                        // The message joins the status code and the server's reply text, as in
                        // uploadFile.
                        listener.onError(String.format(Locale.getDefault(), "Error posting this session. Error code %d\n%s", code, msg), file);

                    }

                    // Only reached when no exception was thrown; on exceptions the connection is
                    // left to be reclaimed.
                    connection.disconnect();

                } catch (Exception ex) {
                    Log.e(TAG, "Upload file to server Exception", ex);
                    listener.onError("error posting this session " + ex.getMessage(), file);
                }

                return null;
            }

        }.execute();

    }


    /**
     * Posts the token to Strava's deauthorize endpoint and always ends with onDone, so callers can
     * clear local state regardless of the server's answer.
     */
    public static void deauthorize(final String token, final StravaApi.LogoutListener listener){

        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            StravaApi.updateSecurityProvider(App.getInstance().getAppContext());
        }

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    HttpClient client = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(AppUtils.serverUrl("https://www.strava.com/oauth/deauthorize"));

                    httpPost.addHeader(new BasicHeader("Authorization", String.format("Bearer %s", token)));

                    //Try deauthorize

                    HttpResponse uploadResponse = client.execute(httpPost);

                    int statusCode = uploadResponse.getStatusLine().getStatusCode();

                    // The reply body is read only for the debug log; nothing from it is parsed or
                    // returned.
                    if (statusCode == HttpStatus.SC_OK) {

                        StringBuilder builder = new StringBuilder();
                        HttpEntity entity = uploadResponse.getEntity();
                        InputStream content = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line;
                        while((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        String json = builder.toString();

                        if (App.debugMode) {
                            Log.d(TAG, "logged out : ");
                            Log.d(TAG, "json : " + json);
                        }

                        listener.onDone();

                    } else {
                        Log.w(TAG, "responsecode : " + statusCode);
                        // Non-200 replies are logged as warnings but still reported as done.
                        listener.onDone();
                    }
                }
                catch(Exception ex){

                    Log.e(TAG, "Upload file to server Exception", ex);
                    // Exceptions also end in onDone, so the listener cannot tell success from
                    // failure.
                    listener.onDone();
                }

                return null;
            }

        }.execute();

    }

    /**
     * Reads the Java-serialized Strava object from the app-private file written by saveStrava.
     * Returns null when the file does not exist yet, cannot be read, or holds an incompatible
     * class version, so Strava must stay serialization-compatible for saved logins to survive.
     */
    public static Strava loadSavedStrava(Context context){

        try {
            Strava strava = null;
            FileInputStream fis = context.openFileInput("de.obretra.bikecomputer.saved_strava");
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The cast throws ClassCastException, which is not caught here, if the file holds some
            // other serializable type.
            strava = (Strava )ois.readObject();
            if(App.debugMode)
                Log.d(StravaApi.class.getSimpleName(), "Saved Strava load succeeded");
            ois.close();
            fis.close();
            return strava;

        } catch (FileNotFoundException ex) {
            Log.d(StravaApi.class.getSimpleName(), "No Strava saved yet");
        } catch (IOException | ClassNotFoundException ex) {
            Log.e(StravaApi.class.getSimpleName(), "Saved Strava load failed", ex);
        }
        return null;
    }

    /**
     * After this, loadSavedStrava returns null, so a 401 can no longer trigger a token refresh.
     */
    public static void deleteSavedStrava(Context context){
        context.deleteFile("de.obretra.bikecomputer.saved_strava");
    }

    /**
     * Overwrites the private file with the serialized object; a null argument is ignored and write
     * failures are only logged.
     */
    public static void saveStrava(Context context, Strava strava){
        if (strava != null) {
            try {
                FileOutputStream fos;
                fos = context.openFileOutput("de.obretra.bikecomputer.saved_strava", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(strava);
                oos.flush();
                oos.close();
                fos.close();
            } catch (IOException ex) {
                //FileNotFoundException =  IOException
                Log.e(StravaApi.class.getSimpleName(), "Downloaded Strava save failed", ex);
            }
        }
    }

    /**
     * Writes the access token, the SITE_PREFS value "4" and the current time in milliseconds under
     * the sync key; apply commits to memory at once and to disk asynchronously. token must be
     * non-null.
     */
    public static void saveTokenToPrefs(Context context, Strava token) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("de.obretra.bikecomputer.strava_token", token.getAccessToken());
        prefEditor.putString("SITE_PREFS", "4");
        prefEditor.putLong("de.obretra.bikecomputer.strava_user_sync", System.currentTimeMillis());
        prefEditor.apply();
    }

    /**
     * Looks up a TLSv1.2 SSLContext only to log when it is unsupported; the instance is discarded.
     * Then asks Play services' ProviderInstaller to install or update the security provider,
     * blocking the calling thread; failures are logged and the request proceeds with the existing
     * provider.
     */
    public static void updateSecurityProvider(Context context){

        try {
            SSLContext.getInstance("TLSv1.2");

        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "NoSuchAlgorithmException", ex);
        }

        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException ex) {
            Log.e(TAG, "GooglePlayServicesRepairableException", ex);

        } catch (GooglePlayServicesNotAvailableException ex) {
            Log.e(TAG, "GooglePlayServicesNotAvailableException", ex);
        }

    }

}
