/*
 * Feeds GPS fixes straight into RideTracker.onLocationChanged and checks the distance, moving
 * time, idle flag and stored track rows that result. The last test checks how PointFilter thins
 * the route. The tracker works on statics in App, so setUp clears them and inserts a fresh session
 * row before building a new tracker. Each fix arrives one second of main-looper time after the
 * last, and storedPoints counts the session's rows in the tracks table.
 */
package tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.service.LocationService;

import app.export.SessionDatabase;
import app.route.RideSession;

@RunWith(RobolectricTestRunner.class)
public class RideTrackerTest {

    RideTracker tracker;
    LocationService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(LocationService.class).create().get();
        App.setLastLocation(null);
        App.getRoutePoints().clear();
        App.mapLoaded = false;
        App.dataStore = new RideSession(System.currentTimeMillis());
        SessionDatabase db = new SessionDatabase(service);
        db.openDatabase();
        // The session row is inserted first, so its id is on App.dataStore both for the tracker's
        // writes and for storedPoints.
        App.dataStore.setSessionId((int) db.insertSession(App.dataStore));
        db.close();
        tracker = new RideTracker(service);
    }

    static Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        return l;
    }

    void feed(double lat, double lon, float speed) {
        // Advances the paused main looper's clock by one second and runs whatever falls due, so
        // consecutive fixes are one second apart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tracker.onLocationChanged(fix(lat, lon, speed));
    }

    int storedPoints() {
        SessionDatabase db = new SessionDatabase(service);
        db.openDatabase();
        int n = db.countRowsForSession("tracks", App.dataStore.getSessionId());
        db.close();
        return n;
    }

    @Test
    public void movingFixesAddDistanceAndPoints() {
        feed(52.5200, 13.4050, 6f);
        assertEquals(0, App.dataStore.getDistance(), 0);
        feed(52.5210, 13.4050, 6f);
        feed(52.5220, 13.4050, 6f);
        // Each 0.001° step of latitude is about 111 m, so two steps give about 222 m, and these
        // three fixes leave two rows.
        assertEquals(222, App.dataStore.getDistance(), 2);
        assertEquals(2, storedPoints());
        assertTrue(App.dataStore.getMovingTime() > 0);
    }

    @Test
    public void aRepeatedFixIsIgnoredButOneCoordinateChangedCounts() {
        feed(52.5200, 13.4050, 6f);
        feed(52.5200, 13.4050, 6f);
        assertEquals(0, App.dataStore.getDistance(), 0);
        // riding due east: only the longitude changes
        feed(52.5200, 13.4065, 6f);
        // 0.0015° of longitude at 52.52° north is about 0.0015 × 111.3 km × cos 52.52° ≈ 101.6 m,
        // which lies within 2 m of 101.
        assertEquals(101, App.dataStore.getDistance(), 2);
    }

    @Test
    public void standingStillCountsNoMovingTime() {
        feed(52.5200, 13.4050, 6f);
        feed(52.5210, 13.4050, 0.2f);
        // Location speed is in m/s: 0.2 makes the tracker idle, a further idle fix may add no
        // moving time, and 6 ends the idling.
        assertTrue(tracker.idle);
        long moving = App.dataStore.getMovingTime();
        feed(52.5210, 13.4051, 0.2f);
        assertEquals(moving, App.dataStore.getMovingTime());
        feed(52.5220, 13.4051, 6f);
        assertFalse(tracker.idle);
    }

    @Test
    public void bufferedPointsAreWrittenWithTheNextStoredPoint() {
        feed(52.5200, 13.4050, 6f);
        tracker.setBuffering(true);
        feed(52.5210, 13.4050, 6f);
        feed(52.5220, 13.4050, 6f);
        // Both fixes taken while buffering stay out of the tracks table; the first fix after
        // buffering is switched off brings the count to three.
        assertEquals(0, storedPoints());
        tracker.setBuffering(false);
        feed(52.5230, 13.4050, 6f);
        assertEquals(3, storedPoints());
    }

    @Test
    public void pointFilterThinsStraightLinesToOnePointIn50Metres() {
        PointFilter filter = new PointFilter();
        // The test adds each accepted point to App.getRoutePoints by hand, and steps of 0.0001°
        // latitude are about 11 m.
        App.getRoutePoints().add(new LatLong(52.5200, 13.4050));
        App.getRoutePoints().add(new LatLong(52.5201, 13.4050));
        assertTrue(filter.accept(new LatLong(52.5202, 13.4050)));
        // Seen from this point, 52.5207 lies 0.0005° north, about 56 m away.
        App.getRoutePoints().add(new LatLong(52.5202, 13.4050));
        // straight on and 11 m from the last stored point
        assertFalse(filter.accept(new LatLong(52.5202, 13.4050).destinationPoint(0, 11)));
        // straight on and more than 50 m away
        assertTrue(filter.accept(new LatLong(52.5207, 13.4050)));
        // The next check moves 0.0002° of longitude, about 13.5 m here, which is well under 50 m.
        App.getRoutePoints().add(new LatLong(52.5207, 13.4050));
        // a turn is kept even when near
        assertTrue(filter.accept(new LatLong(52.5207, 13.4052)));
    }
}
