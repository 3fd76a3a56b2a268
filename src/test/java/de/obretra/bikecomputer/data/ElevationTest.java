/*
 * Robolectric tests of elevation data. They check that stored rides get their ascent recomputed
 * from a height service, that a live fix gets its base height from a second service when the first
 * refuses, and that the polyline codec round-trips a string. setUp starts a LocalServer through
 * Servers.start and tearDown stops it. asked searches the server's recorded requests by path
 * ending, so a test can tell which service was called. App's static data store and last location
 * are cleared in setUp, so each test starts without them.
 */
package de.obretra.bikecomputer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.activities.SessionTableActivity;
import de.obretra.bikecomputer.service.elevation.ElevationProvider;

import app.export.SessionDatabase;
import app.route.PolylineCodec;
import app.route.RideSession;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ElevationTest {

    Application app;
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = de.obretra.bikecomputer.Servers.start(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREFS_SHOWCASE", false).apply();
        App.dataStore = null;
        App.setLastLocation(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    boolean asked(String path) {
        // Matching on the end of the path ignores whatever comes before it in the request path.
        return server.requests.stream().anyMatch(r -> r.path.endsWith(path));
    }

    @Test
    public void storedRidesAscentIsRecomputedFromTheServiceHeights() {
        // Turned on before the table screen is built, since the screen starts the elevation
        // update.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_UPDATE_ELEVATIONS", true).apply();
        RideSession ride = Rides.store(app, "Evening ride", 1_700_050_000_000L, 3);
        // The Picasso provider is registered under this authority before the table screen is
        // built.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "de.obretra.bikecomputer.com.squareup.picasso");
        Robolectric.buildActivity(SessionTableActivity.class).setup();
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        // the points climb from 230 m to 250 m
        Wait.until(() -> db.getSession(ride.getSessionId()).getAscent() == 20);
        // The ride is marked as updated, and the profile service was called.
        assertTrue(db.getSession(ride.getSessionId()).isElevationUpdated());
        assertTrue(asked("/GPServer/Profile/execute"));
        db.close();
    }

    @Test
    public void baseHeightComesFromGoogleWhenEsriRefusesAndFromTheCacheNearby() {
        // a token the server never issued
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFS_ESRI_TOKEN_VALUE", "stale")
                .putLong("PREFS_ESRI_TOKEN_EXPIRATION", Long.MAX_VALUE).apply();
        ElevationProvider provider = new ElevationProvider(app);
        provider.updateFromLocation(TrackingTestFix.at(52.5300, 13.4100));
        Wait.until(provider::isElevationKnown);
        // Both the image-server path and the elevation JSON path were called, and the height
        // returned matches the server's height within 0.01.
        assertEquals(LocalServer.height(52.53, 13.41), provider.getElevation(), 0.01);
        assertTrue(asked("/ImageServer/identify"));
        assertTrue(asked("/maps/api/elevation/json"));

        // 100 m away: the cached height, no question to the server
        int before = server.requests.size();
        // A new provider at 52.5309 is 0.0009 degrees of latitude away from the first fix. It
        // becomes ACTIVE at once with the first height rounded to a whole number, and the request
        // count stays the same.
        ElevationProvider nearby = new ElevationProvider(app);
        nearby.updateFromLocation(TrackingTestFix.at(52.5309, 13.4100));
        assertEquals(ElevationProvider.ElevationProviderMode.ACTIVE, nearby.getMode());
        assertEquals(Math.round(LocalServer.height(52.53, 13.41)), nearby.getElevation(), 0.01);
        assertEquals(before, server.requests.size());
    }

    @Test
    public void polylineRoundTrip() {
        // With false as the second argument, decoding gives the three points listed; encoding them
        // yields the same string again.
        List<LatLong> points = PolylineCodec.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", false);
        assertEquals(Arrays.asList(new LatLong(38.5, -120.2), new LatLong(40.7, -120.95), new LatLong(43.252, -126.453)), points);
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", PolylineCodec.encode(points));
    }

    /** a GPS fix at a place */
    static final class TrackingTestFix {
        /**
         * A Location with provider gps and only latitude and longitude set.
         */
        static android.location.Location at(double lat, double lon) {
            android.location.Location l = new android.location.Location("gps");
            l.setLatitude(lat);
            l.setLongitude(lon);
            return l;
        }
    }
}
