/*
 * Robolectric tests take the one stored ride from the list screen to each upload or share target,
 * with a local server recording what arrives. Each test uses choose and pick from
 * SessionTableActivityTest to select an option, completes the login screen or dialog that follows,
 * and then finds the posted data in server.uploads by service name. Robolectric neither launches
 * started activities nor returns their results, so started() builds the login screen and the tests
 * call onActivityResult or onRequestPermissionsResult on the table by hand.
 */
package de.obretra.bikecomputer.activities;

import static de.obretra.bikecomputer.activities.SessionTableActivityTest.choose;
import static de.obretra.bikecomputer.activities.SessionTableActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.data.RennMTBHelper;
import de.obretra.bikecomputer.strava.StravaAuthActivity;
import de.obretra.bikecomputer.velohero.VeloHeroLoginActivity;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    Application app;
    LocalServer server;
    SessionTableActivity table;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = de.obretra.bikecomputer.Servers.start(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREFS_SHOWCASE", false).apply();
        App.dataStore = null;
        App.imperialUnits = false;
        // One ride with three points, which assertRidePoints expects in every uploaded GPX; it is
        // row 0 for every choose call.
        Rides.store(app, "Evening ride", 1_700_050_000_000L, 3);
        // The image library's provider must be set up before the table is built, as in
        // SessionTableActivityTest.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "de.obretra.bikecomputer.com.squareup.picasso");
        table = Robolectric.buildActivity(SessionTableActivity.class).setup().get();
        Wait.until(() -> table.getListView().getAdapter() != null && table.getListView().getAdapter().getCount() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    LocalServer.Upload upload(String service) {
        // The wait must end with at least one matching upload, so findFirst().get() always finds a
        // value; with several it returns the first recorded.
        Wait.until(() -> server.uploads.stream().anyMatch(u -> u.service.equals(service)));
        return server.uploads.stream().filter(u -> u.service.equals(service)).findFirst().get();
    }

    static void assertRidePoints(String gpx) {
        // Splitting on the point tag yields one more piece than there are tags, so three points
        // give four pieces.
        assertEquals(3, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("lat=\"52.522\" lon=\"13.405\""));
    }

    /** the login screen the table started for its result, created as the host would */
    <T extends Activity> T started(Class<T> type, int requestCode) {
        // The request code is checked because the tests later hand the same code back to
        // onActivityResult.
        Wait.until(() -> shadowOf(table).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(table).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    @Test
    public void stravaSignsInFirstThenUploadsAndShowsADuplicateAsError() throws Exception {
        choose(table, 0, R.string.option_upload);
        pick(table, R.string.option_upload_strava);
        StravaAuthActivity login = started(StravaAuthActivity.class, 453);

        // the browser's part: the sign-in page sends it back to the redirect with a code
        WebView web = login.findViewById(R.id.strava_webView);
        // The shadow WebView loads nothing, so the test fetches the sign-in URL itself with
        // redirects off to read the 302 and its Location header.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Handing that redirect URL to the screen's WebViewClient must return true, meaning the
        // client takes over the load; the screen then finishes with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Delivered by hand with the request code 453 the table used; the table then uploads the
        // ride.
        table.onActivityResult(453, Activity.RESULT_OK, null);
        assertRidePoints(upload("strava").text);
        Wait.until(() -> table.getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));

        // the same ride once more: the server refuses it, the screen says why
        choose(table, 0, R.string.option_upload);
        pick(table, R.string.option_upload_strava);
        // Only the start of the toast is checked; String.valueOf avoids a NullPointerException
        // while no toast exists yet.
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error posting this session. Error code 409"));
    }

    @Test
    public void veloHeroLogsInFirstThenUploads() {
        // Registers on the server the account the login form is filled with below.
        server.accounts.put("rider", "secret");
        choose(table, 0, R.string.option_upload);
        pick(table, R.string.option_upload_velohero);
        VeloHeroLoginActivity login = started(VeloHeroLoginActivity.class, 222);
        ((EditText) login.findViewById(R.id.email)).setText("rider");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_confirm).performClick();
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // the upload goes with the session kept from the login, the password is not kept
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("de.obretra.bikecomputer.velohero_pass", null));
        // Delivered by hand with the request code 222 the table used.
        table.onActivityResult(222, Activity.RESULT_OK, null);
        assertRidePoints(upload("velohero").text);
    }

    @Test
    public void rennradNewsGetsTheRideWithKeyAndBike() {
        String key = "0123456789abcdef0123456789abcdef";
        // The server accepts this key for bike id 1234, and writeBikeIds stores the same id under
        // Road bike, so the upload's bike_id field must carry "1234" as text.
        server.apiKeys.put(key, Arrays.asList(1234));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UPLOAD_API_KEY", key).apply();
        HashMap<String, Integer> bikes = new HashMap<>();
        bikes.put("Road bike", 1234);
        new RennMTBHelper(table).writeBikeIds(bikes);

        choose(table, 0, R.string.option_upload);
        pick(table, R.string.option_upload_renn);
        // The form is the latest dialog after the option is picked; the title typed into it is the
        // one the upload must carry.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.session_title_edit)).setText("After work");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        LocalServer.Upload upload = upload("rennrad");
        assertEquals("1234", upload.fields.get("bike_id"));
        assertEquals("After work", upload.fields.get("title"));
        assertRidePoints(upload.text);
    }

    @Test
    public void tweetSignsInAndPostsTheRidesFigures() {
        choose(table, 0, R.string.option_share);
        pick(table, R.string.option_share_tweet);
        // The tweet dialog appears after the option is picked, so the test waits for the dialog
        // holding edit_field.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_field) != null);
        AlertDialog tweet = (AlertDialog) ShadowDialog.getLatestDialog();
        // One decimal is used: the list's 0.22 km and 18.50 km/h appear here as 0.2 km and 18.5
        // km/h.
        assertEquals("Evening ride: 0.2 km, 18.5 km/h", ((EditText) tweet.findViewById(R.id.edit_field)).getText().toString());
        tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(upload("twitter").text.startsWith("Evening ride: 0.2 km, 18.5 km/h"));
    }

    @Test
    public void facebookShareGoesOnAfterTheStoragePermission() {
        choose(table, 0, R.string.option_share);
        pick(table, R.string.option_share_facebook);
        ShadowLooper.idleMainLooper();
        // first the system asks for the storage permission; nothing is shared yet
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(table).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(table).peekNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting on the shadow and then calling the result callback with request code 1 does
        // what the system would deliver; only then is the share intent started.
        table.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        Wait.until(() -> shadowOf(table).peekNextStartedActivity() != null);
        Intent share = shadowOf(table).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("Evening ride: 0.2 km, 18.5 km/h", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
