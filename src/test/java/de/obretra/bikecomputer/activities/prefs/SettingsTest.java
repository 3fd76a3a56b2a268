/*
 * Robolectric tests that walk the settings from the launcher and check that each choice reaches
 * the screens and stores that use it. openFromLauncher clicks the settings icon on ChoiceScreen
 * and builds SettingsListActivity from the intent that click started. tap then clicks a Setting in
 * the list's current entries, and pick clicks a row of the latest choice dialog; both idle the
 * main looper so the click's work is done before the asserts. Deeper screens (home, map, about)
 * are built from the intent the list started. The MemoryCard shadow gives the app a second
 * external files folder, so that the data-folder move can be tested both when it succeeds and when
 * it fails.
 */
package de.obretra.bikecomputer.activities.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.activities.ChoiceScreen;
import de.obretra.bikecomputer.activities.MapSelectionActivity;
import de.obretra.bikecomputer.activities.RoutePositionSelectActivity;
import de.obretra.bikecomputer.activities.Tracking;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.data.RennMTBHelper;
import de.obretra.bikecomputer.data.Setting;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.views.CustomTextView;

import app.export.SessionDatabase;
import app.map.AppUtils;
import app.route.RideSession;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so ChoiceScreen reads the accepted eula and this
        // version when it is created.
        app.getSharedPreferences("CHOICE_PREFS", 0).edit().putBoolean("eula", true).putInt("version", 29).apply();
        app.getSharedPreferences("UPLOAD_WELCOME", 0).edit().putBoolean("upload_welcome", true).apply();
        App.imperialUnits = false;
        // mCurrentDialog is static, so it is cleared to keep a dialog from an earlier test out of
        // this one.
        GlobalDialogFactory.mCurrentDialog = null;
    }

    SettingsListActivity openFromLauncher() {
        ChoiceScreen choice = Robolectric.buildActivity(ChoiceScreen.class).setup().get();
        choice.findViewById(R.id.prefs_icon).performClick();
        // The intent ChoiceScreen started is checked to target the settings list and then reused,
        // so the list gets whatever extras the launcher put in it.
        Intent intent = shadowOf(choice).getNextStartedActivity();
        assertEquals(SettingsListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsListActivity.class, intent).setup().get();
    }

    static void tap(SettingsListActivity list, Setting setting) {
        ListView view = list.listView;
        // indexOf gives -1 for a Setting that is not on the current level. A sub-entry can
        // therefore be tapped only after its parent: for example, BASE_UNITS first swaps current
        // to Setting.unitSettings(), and only then can UNIT_MILES be found.
        int position = list.current.indexOf(setting);
        // The position doubles as the item id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unitsSwitchTurnsTheRideTilesToMiles() {
        SettingsListActivity settings = openFromLauncher();
        // Opening the units level replaces the entries of current.
        tap(settings, Setting.BASE_UNITS);
        assertEquals(Setting.unitSettings(), settings.current);
        tap(settings, Setting.UNIT_MILES);
        assertTrue(App.imperialUnits);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_MILES", false));
        // The tile is handed App.imperialUnits, so its unit comes from the setting that was just
        // tapped.
        CustomTextView tile = new CustomTextView(app, "Distance");
        tile.setDistance(16093.44f, App.imperialUnits);
        assertTrue(tile.getText().toString().endsWith("mi"));

        // the launcher reads it at the next start
        App.imperialUnits = false;
        Robolectric.buildActivity(ChoiceScreen.class).setup();
        assertTrue(App.imperialUnits);
        // Back from a sub-level restores the base entries.
        settings.onBackPressed();
        assertEquals(Setting.baseSettings(settings), settings.current);
    }

    /** taps a row of the choice dialog shown */
    static void pick(int row) {
        // getChildAt needs the dialog's rows to exist as children; the row index also serves as
        // position and id.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenChoicesChangeWhatTheRideScreenDoes() throws Exception {
        // A selected map is needed before Tracking can be built below.
        Maps.select(app);
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_SCREEN);
        tap(settings, Setting.SCREEN_KEEP_ON);
        // Row 3 of the keep-on dialog is what later makes Tracking set FLAG_KEEP_SCREEN_ON.
        pick(3);
        tap(settings, Setting.SCREEN_ORIENTATION);
        // Row 2 of the orientation dialog leads to SCREEN_ORIENTATION_LANDSCAPE in Tracking.
        pick(2);
        // the map follows until it is switched off
        assertTrue(settings.listView.isItemChecked(settings.current.indexOf(Setting.SCREEN_FOLLOWS)));
        // Tapping the checked follow entry switches it off, which is why Tracking's following is
        // false below.
        tap(settings, Setting.SCREEN_FOLLOWS);

        // Built after the choices, since Tracking applies them when it is created.
        Tracking tracking = Robolectric.buildActivity(Tracking.class).setup().get();
        assertTrue((tracking.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tracking.getRequestedOrientation());
        assertFalse(tracking.following);
    }

    /** a phone with a memory card: the host lists a second folder for the app's files */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class MemoryCard extends ShadowContextImpl {
        /**
         * Returns the usual external folder first and a sibling folder named card second; mkdirs
         * makes sure the card folder exists before the app lists it.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File phone = getExternalFilesDir(type);
            File card = new File(phone.getParentFile(), "card");
            card.mkdirs();
            return new File[] { phone, card };
        }
    }

    @Test
    @Config(shadows = MemoryCard.class)
    public void dataFolderEntryMovesTheFilesAndTheAppFindsThem() throws Exception {
        // Both folders are read before the move, while the app folder is still the internal one.
        File internal = IOUtils.getAppDirectory(app);
        File external = IOUtils.getExternalAppDirectory(app);
        Maps.select(app);
        RideSession ride = Rides.store(app, "Evening ride", 1_700_050_000_000L, 3);
        // ShadowStatFs reports 100000 total, free and available blocks for the card folder, so it
        // reads as having room for the move.
        ShadowStatFs.registerStats(external, 100000, 100000, 100000);
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_DATA);
        tap(settings, Setting.DATA_APP_FOLDER);
        // The move finishes asynchronously; the preference flips once it is done.
        Wait.until(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_PREFER_EXTERNAL_FOLDER", false));
        assertEquals(external, IOUtils.getAppDirectory(app));
        // The selected map has left the internal folder, and the stored map paths hold only its
        // new place.
        assertFalse(new File(internal, "berlin.map").exists());
        File moved = new File(external, "berlin.map");
        assertEquals(Collections.singleton(moved.getAbsolutePath()), App.loadMapPaths(app));

        MapSelectionActivity maps = Robolectric.buildActivity(MapSelectionActivity.class).setup().get();
        // The adapter may still be null while the screen loads, hence the null check before the
        // count.
        Wait.until(() -> maps.mapAdapter != null && maps.mapAdapter.getCount() == 1);
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        // The ride saved before the move can still be read by its session id.
        assertEquals("Evening ride", db.getSession(ride.getSessionId()).getTitle());
        db.close();
    }

    @Test
    @Config(shadows = MemoryCard.class)
    public void aFileThatCantBeMovedKeepsTheDataWhereItWas() throws Exception {
        File internal = IOUtils.getAppDirectory(app);
        File external = IOUtils.getExternalAppDirectory(app);
        File map = Maps.select(app);
        // folders of rides; on the card a folder stands where the first one's file would go
        for (String folder : new String[] { "a", "b", "c", "d", "e", "f" }) {
            assertTrue(new File(internal, folder).mkdirs());
            java.nio.file.Files.write(new File(internal, folder + "/ride.gpx").toPath(), new byte[] { 1 });
        }
        // Making a directory at a/ride.gpx on the card means the first file cannot be copied to
        // its place.
        assertTrue(new File(external, "a/ride.gpx").mkdirs());
        ShadowStatFs.registerStats(external, 100000, 100000, 100000);
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_DATA);
        tap(settings, Setting.DATA_APP_FOLDER);
        // The failed move ends in the generic_error toast; afterwards the preference, the app
        // folder and the map path are all unchanged.
        Wait.until(() -> app.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_PREFER_EXTERNAL_FOLDER", false));
        assertEquals(internal, IOUtils.getAppDirectory(app));
        assertEquals(Collections.singleton(map.getAbsolutePath()), App.loadMapPaths(app));
    }

    @Test
    public void homeIsSetFromTheMapAndDeletedAfterTheConfirm() {
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_DATA);
        tap(settings, Setting.DATA_HOME_SETTINGS);
        // HomePrefs is built from the intent the list started for the home entry.
        HomePrefs home = Robolectric.buildActivity(HomePrefs.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // none set: nothing to delete
        assertNull(home.findPreference("HOME_DELETE"));

        // Choosing a home starts the position screen for result with code 4231, and sets
        // HOME_PARAM_KEY to true.
        home.onPreferenceTreeClick(home.getPreferenceScreen(), home.findPreference("HOME_SELECT"));
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(4231, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(RoutePositionSelectActivity.HOME_PARAM_KEY, false));
        // what the position screen stores for a tap at this place
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("latE6", 52516000).putInt("lonE6", 13377700).apply();
        // The data intent is null, so HomePrefs reads the position from the latE6 and lonE6
        // preferences. The summary shows each value divided by a million to four places: 52516000
        // becomes 52.5160 and 13377700 becomes 13.3777.
        home.onActivityResult(4231, android.app.Activity.RESULT_OK, null);
        Preference position = home.findPreference("HOME_POSITION");
        assertEquals("Latitude : 52.5160\nLongitude : 13.3777", position.getSummary().toString());

        // The delete entry exists only once a home is set.
        Preference delete = home.findPreference("HOME_DELETE");
        home.onPreferenceTreeClick(home.getPreferenceScreen(), delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Read with a default of -1, so getting 0 shows the key is written as 0 rather than
        // removed.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("latE6", -1));
        assertNull(home.findPreference("HOME_DELETE"));
    }

    @Test
    public void mapScreenStoresThePercentAndEmptiesTheCache() throws Exception {
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_MAP);
        Map_Prefs map = Robolectric.buildActivity(Map_Prefs.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        // The percent entry opens a dialog whose NumberPicker value is saved under percent in the
        // PERCENTAGE preferences once the positive button is pressed.
        map.onPreferenceTreeClick(map.getPreferenceScreen(), map.findPreference("PREFS_PERCENT"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker)).setValue(65);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(65, app.getSharedPreferences("PERCENTAGE", 0).getInt("percent", 0));

        // A single tile file in the cache folder; clearing the cache deletes it asynchronously and
        // then shows the backup_success toast.
        File tile = new File(AppUtils.getCacheDirPath(app), "mapnik/14/8802/5373.tile");
        assertTrue(tile.getParentFile().mkdirs());
        assertTrue(tile.createNewFile());
        map.onPreferenceTreeClick(map.getPreferenceScreen(), map.findPreference("PREFS_CACHE"));
        Wait.until(() -> !tile.exists());
        Wait.until(() -> app.getString(R.string.backup_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bikeIdsAreAddedAndStoredAndANonNumberIsRefused() {
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_UPLOAD);
        tap(settings, Setting.UPLOAD_RENN_MTB);
        tap(settings, Setting.RENN_BIKES);
        // The form already holds the bike_name and bike_id fields filled below; each add_button
        // click adds one row.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.bike_name)).setText("Road bike");
        ((EditText) form.findViewById(R.id.bike_id)).setText("1234");
        form.findViewById(R.id.add_button).performClick();
        form.findViewById(R.id.add_button).performClick();
        form.findViewById(R.id.add_button).performClick();
        java.util.List<EditText> fields = settings.getRennHelper().bikeFields;
        // After three clicks bikeFields holds six fields, two per added row: index 2k is a name
        // and 2k+1 its id, as the setText calls below use them.
        assertEquals(6, fields.size());
        // a row added in the form goes again with its delete icon
        android.view.ViewGroup added = (android.view.ViewGroup) fields.get(4).getParent();
        // Deleting the third added row removes both of its fields, which takes the list from 6 to
        // 4, and detaches the row from the form.
        added.getChildAt(2).performClick();
        assertEquals(4, fields.size());
        assertNull(added.getParent());
        fields.get(0).setText("Gravel");
        // A name with the non-number id x7.
        fields.get(1).setText("x7");
        // a name without an id is not stored
        fields.get(2).setText("Commuter");
        // Saving keeps only Road bike with 1234 and shows the wrong_bike toast for the rows it
        // refuses.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.wrong_bike), ShadowToast.getTextOfLatestToast());
        // A new RennMTBHelper reads the stored ids, not the form's state.
        HashMap<String, Integer> stored = new RennMTBHelper(settings).readBikeIds();
        assertEquals(1, stored.size());
        assertEquals(Integer.valueOf(1234), stored.get("Road bike"));

        // the link button closes the form and offers the sites' bike pages
        tap(settings, Setting.RENN_BIKES);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sites = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the site at position 1 opens that site's bike page in a viewer.
        sites.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("http://trainingsverwaltung.mtb-news.de/bikes", shadowOf(settings).getNextStartedActivity().getData().toString());
    }

    @Test
    public void rennMtbScreenDeletesAnAddedRowAndNeedsAnId() {
        // RennMTBPrefs offers the same form under its UPLOAD_BIKES entry and keeps its own
        // bikeFields.
        RennMTBPrefs screen = Robolectric.buildActivity(RennMTBPrefs.class).setup().get();
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("UPLOAD_BIKES"));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.bike_name)).setText("Road bike");
        ((EditText) form.findViewById(R.id.bike_id)).setText("1234");
        form.findViewById(R.id.add_button).performClick();
        form.findViewById(R.id.add_button).performClick();
        ((android.view.ViewGroup) screen.bikeFields.get(2).getParent()).getChildAt(2).performClick();
        assertEquals(2, screen.bikeFields.size());
        // a name without an id is not stored
        screen.bikeFields.get(0).setText("Commuter");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only Road bike with 1234 is kept.
        HashMap<String, Integer> stored = screen.readBikeIds();
        assertEquals(1, stored.size());
        assertEquals(Integer.valueOf(1234), stored.get("Road bike"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicences() {
        SettingsListActivity settings = openFromLauncher();
        tap(settings, Setting.BASE_ABOUT);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The version line reads BikeComputer 1.0 in this build.
        assertEquals("BikeComputer 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_link_license).performClick();
        assertEquals(LicenseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // After the switch is clicked, analytics reports as enabled.
        about.findViewById(R.id.ga_switch).performClick();
        assertTrue(App.isAnalyticsEnabled(app));
    }
}
