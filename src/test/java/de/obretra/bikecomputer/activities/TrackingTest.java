/*
 * Robolectric tests follow a ride from the start screen through Tracking and LocationService into
 * the database. startRide clicks through ChoiceScreen, builds Tracking from the intent it started,
 * and creates the service Tracking asked for, keeping its controller in the service field. ride()
 * then feeds locations through the shadow LocationManager, two seconds apart on the main looper
 * clock. setUp resets App's static state, grants fine location, enables GPS and leaves the device
 * offline; tests needing other conditions change them before building a screen.
 */
package de.obretra.bikecomputer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.service.LocationService;

import app.export.SessionDatabase;
import app.route.RideSession;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    Application app;
    LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Written before any screen is built, so each activity created in a test reads these
        // values.
        app.getSharedPreferences("CHOICE_PREFS", 0).edit().putBoolean("eula", true).putInt("version", 29).apply();
        app.getSharedPreferences("BIKE_PREFS", 0).edit().putBoolean("bike_welcome", true).apply();
        Maps.select(app);
        // the sandbox keeps App's static state from test to test
        App.gpsEnabled = false;
        App.recording = false;
        App.dataStore = null;
        App.setLastLocation(null);
        App.getRoutePoints().clear();
        // The dialog factory's current dialog is static as well and is cleared with the App
        // fields.
        de.obretra.bikecomputer.dialog.GlobalDialogFactory.mCurrentDialog = null;
        // offline: the elevation services are not asked
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Fine location granted and the GPS provider enabled let startRide reach Tracking;
        // withGpsOffTheScreenAsksToTurnItOn switches the provider off again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a location with 5 m accuracy stamped with the current wall and elapsed times; since
     * ride() advances the looper clock first, each later location carries a later elapsed time.
     */
    static Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** from the launcher's start view to Tracking, with the service the screen started */
    Tracking startRide() {
        ChoiceScreen choice = Robolectric.buildActivity(ChoiceScreen.class).setup().get();
        // The click must start Tracking and set App.gpsEnabled; Robolectric only records the
        // started activity, so the test takes its intent from the shadow.
        choice.findViewById(R.id.fahrer_icon).performClick();
        Intent next = shadowOf(choice).getNextStartedActivity();
        assertEquals(Tracking.class.getName(), next.getComponent().getClassName());
        assertTrue(App.gpsEnabled);
        Tracking tracking = Robolectric.buildActivity(Tracking.class, next).setup().get();
        // Tracking's service start is also only recorded, so the test creates LocationService from
        // that intent itself, with start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // Kept so tests can send further start commands or check that the service stopped itself.
        this.service = controller;
        ShadowLooper.idleMainLooper();
        return tracking;
    }

    ServiceController<LocationService> service;

    void ride(double lat, double lon) {
        // Advancing the looper clock two seconds spaces the locations in time and runs any work
        // due in that span; each location reports 6 m/s.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(locationManager).simulateLocation(fix(lat, lon, 6f));
        // Runs the work the location callbacks posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rideIsRecordedAndStoredWhenStopped() {
        Tracking tracking = startRide();
        String speedBefore = tracking.infoPanel.get(0).getText().toString();
        // Each step moves 0.0003 degrees in latitude and longitude, about 33 m north and 20 m east
        // here, roughly 39 m, so three steps give about 117 m, above the asserted 100 m.
        ride(52.5200, 13.4050);
        ride(52.5203, 13.4053);
        ride(52.5206, 13.4056);
        ride(52.5209, 13.4059);

        RideSession session = App.dataStore;
        assertTrue(session.getDistance() > 100);
        assertNotEquals(speedBefore, tracking.infoPanel.get(0).getText().toString());
        assertTrue(tracking.tracker.hasTrack());

        // Stopping asks for confirmation; only the positive button ends the ride, after which the
        // service must stop itself.
        tracking.findViewById(R.id.stop_icon).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        SessionDatabase db = new SessionDatabase(app);
        assertTrue(db.openDatabase());
        // The stored distance must equal the live one within 0.01, and three track points are
        // stored for the four locations sent.
        RideSession stored = db.getSession(session.getSessionId());
        assertEquals(session.getDistance(), stored.getDistance(), 0.01);
        Cursor points = db.getTrackCursor(session.getSessionId());
        assertEquals(3, points.getCount());
        points.close();
        db.close();
    }

    @Test
    public void aSecondStartOfTheServiceKeepsOneProviderListening() {
        startRide();
        int listening = shadowOf(locationManager).getLocationUpdateListeners().size();
        // A second start command with a new start id must not register another location listener,
        // so the count taken after the first start stays the same.
        service.startCommand(0, 3);
        assertEquals(listening, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void oneBatteryReadingGivesNoRemainingTime() {
        Tracking tracking = startRide();
        String shown = tracking.infoPanel.get(9).getText().toString();
        // The broadcast carries only a level extra; the screen stores it in batteryLevel.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        ShadowLooper.idleMainLooper();
        // a drain needs a second reading
        assertEquals(shown, tracking.infoPanel.get(9).getText().toString());
        assertEquals(80, tracking.batteryLevel);
    }

    @Test
    public void gpsIconTurnsRedWhenGpsIsSwitchedOffDuringTheRide() {
        Tracking tracking = startRide();
        ride(52.5200, 13.4050);
        assertEquals(R.drawable.ic_action_location_found, shadowOf(tracking.gpsImage.getDrawable()).getCreatedFromResId());
        // Disabling the provider on the shadow notifies the registered listeners; after the looper
        // runs, the icon must come from the location-off drawable.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_action_location_off, shadowOf(tracking.gpsImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withGpsOffTheScreenAsksToTurnItOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Set by hand because Tracking is built directly here, without the start screen that sets
        // it in startRide.
        App.gpsEnabled = true;
        Tracking tracking = Robolectric.buildActivity(Tracking.class).setup().get();
        assertEquals(app.getString(R.string.alarm_turn_on_gps), ShadowToast.getTextOfLatestToast());
        // With GPS off the screen opens the location settings for a result and starts no location
        // service.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(tracking).getNextStartedActivityForResult().intent.getAction());
        assertFalse(App.isLocationServiceRunning(app));
    }

    @Test
    public void aRideRunningWhenTheAppDiedIsResumedWithItsTrack() {
        RideSession before = new RideSession(System.currentTimeMillis());
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        // The session and two points go straight into the database and dataStore is cleared, so
        // only the database holds the ride when the service starts.
        before.setSessionId((int) db.insertSession(before));
        db.insertTrack(52520000, 13405000, 30, System.currentTimeMillis(), before.getSessionId());
        db.insertTrack(52521000, 13405000, 30, System.currentTimeMillis(), before.getSessionId());
        db.close();
        App.dataStore = null;

        // the restarted service gets its first fix
        LocationService restarted = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        restarted.getSession().onLocationChanged(fix(52.5222, 13.4050, 6f));
        assertTrue(App.recording);

        // Tracking, built afterwards, must pick up the stored session and load its two stored
        // points as route points.
        Tracking tracking = Robolectric.buildActivity(Tracking.class).setup().get();
        de.obretra.bikecomputer.Wait.until(() -> tracking.tracker.hasTrack());
        assertEquals(Tracking.LaunchState.SUCCESS_RESUMING_SESSION, tracking.launchState);
        assertEquals(before.getSessionId(), App.dataStore.getSessionId());
        assertEquals(2, App.getRoutePoints().size());
    }

    @Test
    public void altitudeTileShowsTheHeightTheServiceAnswers() throws Exception {
        // This test starts its own server and stops it in finally, because the class has no
        // tearDown.
        localserver.LocalServer server = de.obretra.bikecomputer.Servers.start(app);
        try {
            // A connected Wi-Fi network replaces setUp's offline state so the elevation services
            // are asked.
            shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
            Tracking tracking = startRide();
            ride(52.5200, 13.4050);
            ride(52.5210, 13.4050);
            // the base height of the second fix: 30 + 10000 * 0.021 + 5000 * 0.005
            de.obretra.bikecomputer.Wait.until(() -> service.get().getSession().getElevationProvider().isElevationKnown());
            ride(52.5220, 13.4050);
            de.obretra.bikecomputer.Wait.until(() -> "265 m".equals(tracking.infoPanel.get(2).getText().toString()));
        } finally {
            server.stop();
        }
    }
}
