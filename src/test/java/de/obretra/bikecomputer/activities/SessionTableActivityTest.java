/*
 * Robolectric tests drive the saved-rides list screen end to end: setUp stores two rides, each
 * test opens SessionTableActivity, taps a row and then an option in the dialog it shows, and
 * checks the result in the list, the session database, a started intent, a toast or an exported
 * file. The local server started in setUp receives the list's map-image requests and is stopped
 * after every test. The static helpers choose, pick, row, text and gpx are also used by
 * UploadTest, so changing them affects both classes.
 */
package de.obretra.bikecomputer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.data.IOUtils;

import app.export.SessionDatabase;
import app.route.RideSession;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTableActivityTest {

    Application app;
    LocalServer server;
    /**
     * Stored fresh for each test: older has the earlier time argument, newer the later one, so
     * newer is row 0 in the newest-first list.
     */
    RideSession older, newer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host creates the manifest's providers at the start, Robolectric only when asked
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "de.obretra.bikecomputer.com.squareup.picasso");
        server = de.obretra.bikecomputer.Servers.start(app);
        // Written before any activity is built, so the screen created later in a test reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREFS_SHOWCASE", false).apply();
        Maps.select(app);
        // These App fields are static and outlive a single test, and deleteRemovesTheRide sets
        // dataStore and routeActive, so they are reset before each test.
        App.dataStore = null;
        App.routeActive = false;
        App.imperialUnits = false;
        // The last argument matches the point counts asserted later: 5 for this ride in the track
        // and export tests, 3 for newer in UploadTest.
        older = Rides.store(app, "Morning ride", 1_700_000_000_000L, 5);
        newer = Rides.store(app, "Evening ride", 1_700_050_000_000L, 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    SessionTableActivity open() {
        SessionTableActivity table = Robolectric.buildActivity(SessionTableActivity.class).setup().get();
        // The wait covers rows that arrive after setup returns; both stored rides must be in the
        // adapter before a test taps one.
        Wait.until(() -> table.getListView().getAdapter() != null && table.getListView().getAdapter().getCount() == 2);
        return table;
    }

    static View row(SessionTableActivity table, int position) {
        ListView list = table.getListView();
        // Asks the adapter for a fresh view instead of reading the ListView's children, so a row
        // can be checked whether or not it is laid out; null means no view is recycled.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** taps a ride in the list, then its option in the panel shown */
    static void choose(SessionTableActivity table, int position, int option) {
        // Runs pending main-looper work first so the list has child views; getChildAt takes an
        // index among the views on screen, which equals the adapter position here because both
        // rows are visible from the top.
        ShadowLooper.idleMainLooper();
        ListView list = table.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Lets the dialog opened by the click show before pick looks for it.
        ShadowLooper.idleMainLooper();
        pick(table, option);
    }

    /** taps an option's row in the options dialog shown */
    static void pick(SessionTableActivity table, int option) {
        // Takes the most recently shown dialog, so it must be the options dialog the click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the options are shown", dialog.isShowing());
        ListView rows = dialog.getListView();
        // Matches each row's title text against the option's string, so the option's place in the
        // dialog does not matter; only rows that have child views are searched.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.title).equals(table.getString(option))) {
                rows.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + table.getString(option));
    }

    @Test
    public void listShowsTheRidesNewestFirstWithMapImages() {
        SessionTableActivity table = open();
        View first = row(table, 0);
        // Row 0 is Evening ride because its later time argument sorts it first; the figures are in
        // metric units because setUp clears imperialUnits.
        assertEquals("Evening ride", text(first, R.id.session_title));
        assertEquals("0.22 km", text(first, R.id.distance));
        assertEquals("Ø 18.50 km/h", text(first, R.id.schnitt));
        assertEquals("42 m", text(first, R.id.meters));
        assertEquals("20 min", text(first, R.id.runningtime));
        assertEquals("Morning ride", text(row(table, 1), R.id.session_title));

        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        // The stored URL may still be null when the list appears, so the test waits for it and
        // then reads it once more.
        Wait.until(() -> db.getSession(newer.getSessionId()).getUrl() != null);
        String url = db.getSession(newer.getSessionId()).getUrl();
        assertTrue(url.startsWith(server.baseUrl() + "/staticmap.php?size="));
        // Picasso fetches the image from the server
        Wait.until(() -> server.requests.stream().anyMatch(r -> r.path.endsWith("/staticmap.php")));
        db.close();
    }

    @Test
    public void trackOpensTheRideOnItsMap() {
        SessionTableActivity table = open();
        // Row 1 is older, so the started intent must carry older's session id.
        choose(table, 1, R.string.option_track);
        Wait.until(() -> shadowOf(table).peekNextStartedActivity() != null);
        Intent intent = shadowOf(table).getNextStartedActivity();
        // The default of -1 makes a missing extra fail the comparison instead of matching some id.
        assertEquals(older.getSessionId(), intent.getIntExtra("session_id", -1));
        // Robolectric records started activities without launching them, so HistoricalSession is
        // built from the captured intent; the wait lasts until a track line is the topmost map
        // layer.
        HistoricalSession history = Robolectric.buildActivity(HistoricalSession.class, intent).setup().get();
        Wait.until(() -> history.mapView.getLayerManager().getLayers().size() > 1
                && history.mapView.getLayerManager().getLayers().get(history.mapView.getLayerManager().getLayers().size() - 1) instanceof Polyline);
        Polyline track = (Polyline) history.mapView.getLayerManager().getLayers().get(history.mapView.getLayerManager().getLayers().size() - 1);
        assertEquals(5, track.getLatLongs().size());
        assertEquals(52.52, track.getLatLongs().get(0).latitude, 1E-6);
        assertTrue(history.distanceView.getText().toString().startsWith("444"));
    }

    @Test
    public void newTitleIsStoredAndShown() {
        SessionTableActivity table = open();
        // Row 0 is newer, so its database entry must hold the new title after the dialog is
        // confirmed.
        choose(table, 0, R.string.option_edit_title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_field)).setText("Lake tour");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // row() builds a fresh view on each check, so the new text shows as soon as the adapter
        // holds the renamed ride.
        Wait.until(() -> "Lake tour".equals(text(row(table, 0), R.id.session_title)));
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        assertEquals("Lake tour", db.getSession(newer.getSessionId()).getTitle());
        db.close();
    }

    @Test
    public void deleteRemovesTheRideAndItsPointsButNotTheRunningRide() {
        SessionTableActivity table = open();
        // With newer marked as the ride of an active route, the first delete attempt is refused
        // with a toast and the ride stays.
        App.dataStore = newer;
        App.routeActive = true;
        choose(table, 0, R.string.option_delete);
        assertEquals(table.getString(R.string.quick_action_toast_delete_current_session), ShadowToast.getTextOfLatestToast());
        App.routeActive = false;

        // With the route inactive the same ride can be deleted; a confirmation dialog follows the
        // option and its positive button performs the delete.
        choose(table, 0, R.string.option_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> table.getListView().getAdapter().getCount() == 1);
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        assertNull(db.getSession(newer.getSessionId()));
        // hasTracks checks the points apart from the ride row: newer loses both while older keeps
        // its points, so the delete touches one session id only.
        assertFalse(db.hasTracks(newer.getSessionId()));
        assertTrue(db.hasTracks(older.getSessionId()));
        db.close();
    }

    @Test
    public void gpxExportWritesTheRidesPointsAndAsksForAValidTitle() throws Exception {
        SessionTableActivity table = open();
        File folder = IOUtils.getAppDirectory(app);
        // Row 1 is older with five points; share opens a second options dialog, from which pick
        // chooses GPX export.
        choose(table, 1, R.string.option_share);
        pick(table, R.string.option_share_gpx_export);
        Wait.until(() -> gpx(folder) != null);
        File exported = gpx(folder);
        assertTrue(exported.getName().startsWith("Morning ride_ "));
        String content = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
        // Splitting on the point tag yields one more piece than there are tags: five points give
        // six pieces, hence the minus one.
        assertEquals(5, content.split("<trkpt").length - 1);
        assertTrue(content.contains("lat=\"52.52\" lon=\"13.405\""));
        assertTrue(content.contains("lat=\"52.524\""));
        // Deleted so that the later assertNull shows the refused export wrote no new file.
        exported.delete();

        // a title the export can't use: it asks for one and refuses an empty one
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        db.updateTitleAndBike("Ride/2", null, newer.getSessionId());
        db.close();
        // The title was changed in the database behind the screen's back, so the list is reloaded
        // and the test waits for row 0 to carry it.
        table.loadSessions();
        Wait.until(() -> "Ride/2".equals(table.sessionAdapter.getItem(0).getTitle()));
        choose(table, 0, R.string.option_share);
        pick(table, R.string.option_share_gpx_export);
        // Instead of writing a file, the screen now shows a dialog with a title field; the wait
        // covers it appearing.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_field) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.title_field)).setText("");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(table.getString(R.string.gpx_export_no_title), ShadowToast.getTextOfLatestToast());
        // Relies on the earlier delete: any .gpx present now would have come from the refused
        // export.
        assertNull(gpx(folder));
    }

    /**
     * Returns the first .gpx file with content, or null when the folder cannot be listed, holds
     * none, or the first is still empty; an empty file counts as absent so a wait ends only once
     * something was written. listFiles gives no order, so with several files the choice is
     * arbitrary.
     */
    static File gpx(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".gpx"));
        return files != null && files.length > 0 && files[0].length() > 0 ? files[0] : null;
    }
}
