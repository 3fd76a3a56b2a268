/*
 * Exercises the map file list: listing, selecting, viewing, deleting, choosing a map source,
 * recovering a missing map, and downloading from an index. setUp installs the same test map twice,
 * as berlin.map and potsdam.map, and clears the saved map paths. It also clears
 * GlobalDialogFactory's static current dialog. open waits until the list holds both files. row
 * builds a row view straight from the adapter. option taps a file, then an entry of the sliding
 * options panel. openIndex and downloadFirst drive MapFileDownloadActivity against a LocalServer.
 */
package de.obretra.bikecomputer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.adapter.MapOptionsAdapter;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MapSelectionActivityTest {

    Application app;
    File berlin, potsdam;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PREFS_MAP starts at "0", so the source-button test can see it change to "2" and then
        // "1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("explain_mapFileSelection", true)
                .putString("PREFS_MAP", "0").apply();
        // The field is static, so it is cleared here rather than left over from an earlier test.
        GlobalDialogFactory.mCurrentDialog = null;
        berlin = Maps.install(app, "berlin.map");
        potsdam = Maps.install(app, "potsdam.map");
        // An empty set means no map is selected at the start, so row 0 begins without its check
        // mark.
        App.savePaths(app, Collections.<String>emptySet());
    }

    MapSelectionActivity open() {
        MapSelectionActivity screen = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        // The list fills asynchronously; the count of 2 matches the two files installed in setUp.
        Wait.until(() -> screen.mapAdapter.getCount() == 2);
        return screen;
    }

    static View row(MapSelectionActivity screen, int position) {
        ListView list = screen.findViewById(R.id.mapfile_listview);
        // Builds a fresh row from the adapter instead of reading a ListView child, which may not
        // have been laid out.
        return screen.mapAdapter.getView(position, null, list);
    }

    /** taps a map file, then one of its options in the panel */
    public static void option(MapSelectionActivity screen, int position, MapOptionsAdapter.MapOptionCategory category) {
        ListView list = screen.findViewById(R.id.mapfile_listview);
        // The position is passed as both the position and the id of the clicked item.
        list.performItemClick(list, position, position);
        ShadowLooper.idleMainLooper();
        ListView options = screen.findViewById(R.id.sliding_lv);
        MapOptionsAdapter adapter = (MapOptionsAdapter) options.getAdapter();
        // Only the children the options list has created are searched; when no category matches,
        // the AssertionError names the category asked for.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (adapter.getItem(i).getCategory() == category) {
                options.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + category);
    }

    @Test
    public void listsTheMapFilesWithNameSizeAndDate() {
        MapSelectionActivity screen = open();
        View first = row(screen, 0);
        assertEquals("berlin.map", ((TextView) first.findViewById(R.id.file_title)).getText().toString());
        // The test map is small enough to be shown as 0.01 MB; the date is only checked for being
        // non-empty, because it follows the moment the file was copied.
        assertEquals("0.01 MB", ((TextView) first.findViewById(R.id.file_size)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.file_date)).getText().toString().isEmpty());
        assertEquals("potsdam.map", ((TextView) row(screen, 1).findViewById(R.id.file_title)).getText().toString());
    }

    @Test
    public void selectedMapIsUsedByTheRide() throws Exception {
        MapSelectionActivity screen = open();
        // Counts the process's open descriptors on the file before selecting; after the selection
        // the count must not be higher.
        long before = RoadActivityTest.opened(berlin);
        option(screen, 0, MapOptionsAdapter.MapOptionCategory.SELECT);
        assertEquals(Collections.singleton(berlin.getAbsolutePath()), App.loadMapPaths(app));
        // the file was looked at, and is closed again
        assertTrue(RoadActivityTest.opened(berlin) <= before);
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.mapfile_selected_checker).getVisibility());

        // Static App state is reset before Tracking is built, so the ride starts from the selected
        // map alone.
        App.gpsEnabled = false;
        App.dataStore = null;
        Tracking ride = Robolectric.buildActivity(Tracking.class).setup().get();
        assertTrue(ride.launchState.isSessionActive());
    }

    @Test
    public void viewShowsTheMapAndDeleteRemovesItAfterTheConfirm() {
        MapSelectionActivity screen = open();
        option(screen, 1, MapOptionsAdapter.MapOptionCategory.VIEW);
        // VIEW only records an intent carrying the file path; Robolectric does not start that
        // activity, so IntentMapView is built from the same intent.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(potsdam.getAbsolutePath(), view.getStringExtra("path"));
        IntentMapView map = Robolectric.buildActivity(IntentMapView.class, view).setup().get();
        // The first layer is the mapsforge tile renderer of the chosen file, and the scale bar is
        // visible.
        assertTrue(map.mapView.getLayerManager().getLayers().get(0) instanceof TileRendererLayer);
        assertTrue(map.mapView.getMapScaleBar().isVisible());

        option(screen, 1, MapOptionsAdapter.MapOptionCategory.DELETE);
        // DELETE only asks for a confirmation; the file stays until the dialog's positive button
        // is pressed.
        assertTrue(potsdam.exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(potsdam.exists());
        // The list reloads asynchronously and ends with one entry left.
        Wait.until(() -> screen.mapAdapter.getCount() == 1);
    }

    @Test
    public void brokenMapFileShowsInvalidMapfile() throws Exception {
        // A text file with the .map ending: opening it must leave INVALID_MAPFILE as the current
        // dialog type, with that dialog showing.
        File broken = new File(IOUtils.getAppDirectory(app), "broken.map");
        try (FileWriter w = new FileWriter(broken)) {
            w.write("not a map");
        }
        Robolectric.buildActivity(IntentMapView.class, new Intent().putExtra("path", broken.getAbsolutePath())).setup();
        assertEquals(GlobalDialogFactory.DialogTypes.INVALID_MAPFILE, GlobalDialogFactory.mCurrentType);
        assertTrue(GlobalDialogFactory.isDialogShowing());
    }

    @Test
    public void sourceButtonsStoreTheChoice() {
        MapSelectionActivity screen = open();
        // The id is used as it stands. This button stores "2", and the mapnik button then stores
        // "1".
        screen.findViewById(R.id.opencylceButton).performClick();
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("PREFS_MAP", null));
        screen.findViewById(R.id.mapnikButton).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("PREFS_MAP", null));
    }

    @Test
    public void missingSelectedMapFoundElsewhereIsTakenAndReturned() throws Exception {
        // The saved path points at a folder that does not exist and differs from berlin.map only
        // in letter case. With param_missing_map set, the screen finishes by itself with
        // RESULT_OK, and the saved path now names the installed berlin.map.
        App.savePaths(app, Collections.singleton("/gone/BERLIN.map"));
        Intent intent = new Intent().putExtra("param_missing_map", true);
        MapSelectionActivity screen = Robolectric.buildActivity(MapSelectionActivity.class, intent).setup().get();
        Wait.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Collections.singleton(berlin.getAbsolutePath()), App.loadMapPaths(app));
    }

    /** the download screen with the first continent's page of the index open */
    static MapFileDownloadActivity openIndex() {
        MapFileDownloadActivity download = Robolectric.buildActivity(MapFileDownloadActivity.class).setup().get();
        ListView list = download.findViewById(R.id.mapfile_listview);
        // Item 3 of the list opens the index page; the wait ends when the page holds exactly one
        // entry and that entry is a Bookmark, which shows the server's index has been read.
        list.performItemClick(list, 3, 3);
        Wait.until(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof app.route.Bookmark);
        return download;
    }

    /** taps the index's map and the phone as its place */
    void downloadFirst(MapFileDownloadActivity download) {
        ListView list = download.findViewById(R.id.mapfile_listview);
        list.performItemClick(list, 0, 0);
        ShadowLooper.idleMainLooper();
        // The place dialog is answered only when an external app folder exists; otherwise no
        // further tap is made.
        if (IOUtils.getExternalAppDirectory(app) != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadFetchesAMapFromTheIndexAndConfirmsAnOverwrite() throws Exception {
        LocalServer server = de.obretra.bikecomputer.Servers.start(app);
        try {
            // The server serves a copy of the test map under the name brandenburg.map; 100000
            // available blocks are registered for the app folder so that its free space is not
            // read as zero.
            Files.copy(berlin.toPath(), new File(server.folder, "brandenburg.map").toPath());
            org.robolectric.shadows.ShadowStatFs.registerStats(IOUtils.getAppDirectory(app), 100000, 100000, 100000);
            MapFileDownloadActivity download = openIndex();
            ListView list = download.findViewById(R.id.mapfile_listview);
            assertEquals("Brandenburg", ((app.route.Bookmark) list.getAdapter().getItem(0)).getTitle());
            downloadFirst(download);
            Wait.until(download::isFinishing);
            // The file lands in a subfolder of the app folder, and its path is returned in the
            // result as download_path.
            File target = new File(IOUtils.getAppDirectory(app), "org.example.bikecomputer/brandenburg.map");
            assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
            assertEquals(target.getAbsolutePath(), shadowOf(download).getResultIntent().getStringExtra("download_path"));
            // The downloaded bytes must equal the source map byte for byte.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(berlin.toPath()), Files.readAllBytes(target.toPath())));

            // once more: the file is there, so the download waits for a yes
            MapFileDownloadActivity again = openIndex();
            downloadFirst(again);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Two seconds of looper time pass with the dialog unanswered, and the screen must
            // still be open.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            assertFalse(again.isFinishing());
            // Keeps pressing the positive button while any dialog is still showing, so one or more
            // confirmations in a row are all accepted.
            while (ShadowDialog.getLatestDialog().isShowing()) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            Wait.until(again::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
