/*
 * Tests the route planner, RoadActivity, and the position picker on the test map of Berlin, with
 * the app's server calls pointed at a LocalServer. That server records every request, which the
 * tests count and match by path. Helpers turn pixel positions into touch events on the mapsforge
 * MapView, and into LatLongs through MapViewProjection. Expected route lengths are therefore
 * computed from the very pixels the test presses. setUp marks the welcome and explanation dialogs
 * as seen, fixes the zoom at 15 and resets App's static units and last location; tearDown stops
 * the server.
 */
package de.obretra.bikecomputer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.Maps;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RoadActivityTest {

    Application app;
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = de.obretra.bikecomputer.Servers.start(app);
        Maps.select(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("route_welcome", true).putBoolean("manual_welcome", true).putBoolean("delete_explain", true)
                .putInt("roadzoom", 15).apply();
        // Static state from an earlier test is cleared: the current dialog, imperial units and the
        // last known location.
        GlobalDialogFactory.mCurrentDialog = null;
        App.imperialUnits = false;
        App.setLastLocation(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    RoadActivity open() {
        RoadActivity road = Robolectric.buildActivity(RoadActivity.class).setup().get();
        // The map is drawn before the screen is returned, so the first tap already becomes a
        // place.
        drawn(road.mapView);
        return road;
    }

    /**
     * the map turns taps into places once its first frame is drawn; the host's display draws the
     * view, which frees the frame buffer for the map's own thread
     */
    static void drawn(org.mapsforge.map.android.view.MapView map) {
        // The bitmap has the map's own size; the map is drawn into it again on each poll until its
        // frame buffer holds a map position.
        final android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Wait.until(() -> {
            map.draw(new android.graphics.Canvas(screen));
            return map.getModel().frameBufferModel.getMapPosition() != null;
        });
    }

    static void touch(RoadActivity road, int action, float x, float y) {
        // The down time and the event time are equal, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        road.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * a finger put down on the map and held 0.6 s: of the wall clock the screen reads, and of the
     * looper's clock the map's gesture detector reads
     */
    static void hold(RoadActivity road, float x, float y) {
        touch(road, MotionEvent.ACTION_DOWN, x, y);
        // First 600 ms of real time pass, with Wait idling the looper all along; then the looper's
        // own clock is advanced by 600 ms as well.
        final java.time.Instant held = java.time.Instant.now().plusMillis(600);
        Wait.until(() -> java.time.Instant.now().isAfter(held));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** a long press on the map at a pixel: down, held, up */
    static void longPress(RoadActivity road, float x, float y) {
        hold(road, x, y);
        touch(road, MotionEvent.ACTION_UP, x, y);
        // Idles after the up event, so work posted by the long press has run before the caller
        // looks at it.
        ShadowLooper.idleMainLooper();
    }

    static LatLong at(RoadActivity road, float x, float y) {
        // Only valid while the map keeps the centre and zoom it had when the pixels were pressed.
        return new MapViewProjection(road.mapView).fromPixels(x, y);
    }

    static double km(LatLong a, LatLong b) {
        // sphericalDistance returns metres, so 1500 m gives 1.5 km.
        return a.sphericalDistance(b) / 1000;
    }

    static String text(RoadActivity road, int id) {
        return ((TextView) road.findViewById(id)).getText().toString();
    }

    /** three waypoints set by long presses, routed through the server */
    RoadActivity threeWaypoints(org.robolectric.android.controller.ActivityController<RoadActivity> controller) {
        RoadActivity road = controller.setup().get();
        drawn(road.mapView);
        longPress(road, 100, 100);
        longPress(road, 200, 100);
        // Markers appear only after routing answers, so the test waits after each new point before
        // pressing the next.
        Wait.until(() -> road.markers.size() == 2);
        longPress(road, 200, 250);
        Wait.until(() -> road.markers.size() == 3);
        return road;
    }

    @Test
    public void threePointsAreRoutedThroughTheServerAndShowLengthAndTime() {
        RoadActivity road = threeWaypoints(Robolectric.buildActivity(RoadActivity.class));
        // The expected length is the sum of the two great-circle legs between the pressed pixels,
        // and the route must match it within 0.01 km.
        double expected = km(at(road, 100, 100), at(road, 200, 100)) + km(at(road, 200, 100), at(road, 200, 250));
        assertEquals(expected, road.routeDistance, 0.01);
        // Rounds to two decimals: 3.14159 km gives round(314.159) = 314, then 314 / 100f = 3.14,
        // which shows as "3.14 km".
        assertEquals(Math.round(expected * 100) / 100f + " km", text(road, R.id.road_dist_text));
        assertFalse(text(road, R.id.road_time_text).isEmpty());
        // Three points make two legs, and each leg costs exactly one route request.
        assertEquals(2, server.requests.stream().filter(r -> r.path.startsWith("/route/v1/cycling/")).count());

        App.imperialUnits = true;
        road.routeManager.updateDistanceAndTime(road.vehicle);
        // 62.137 is the number of miles in one kilometre times 100: 2.0 km gives round(124.274) =
        // 124, then 124 / 100f = 1.24, which shows as "1.24 mi".
        assertEquals(Math.round(expected * 62.137f) / 100f + " mi", text(road, R.id.road_dist_text));
    }

    @Test
    public void manualModeDrawsStraightLinesWithoutTheServer() {
        RoadActivity road = open();
        // In manual mode each long press adds its marker at once, with no wait needed; the length
        // is the straight line between the points, and the server gets no request at all.
        road.findViewById(R.id.manual_add_image).performClick();
        assertTrue(road.manualAddMode);
        longPress(road, 100, 100);
        longPress(road, 200, 200);
        assertEquals(2, road.markers.size());
        assertEquals(km(at(road, 100, 100), at(road, 200, 200)), road.routeDistance, 0.01);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void draggedWaypointReroutesItsNeighboursAndDeleteClears() {
        RoadActivity road = open();
        longPress(road, 100, 100);
        longPress(road, 200, 100);
        Wait.until(() -> road.markers.size() == 2);
        longPress(road, 300, 100);
        Wait.until(() -> road.markers.size() == 3);
        // Counts the requests made so far, so the reroute caused by the drag can be told apart
        // from the first routing.
        int before = server.requests.size();

        // the middle waypoint is pressed long and dragged down
        Point pixel = new MapViewProjection(road.mapView).toPixels(road.markers.get(1).getLatLong());
        // Presses 10 px above the marker's point, the same offset tap uses.
        hold(road, (float) pixel.x, (float) pixel.y - 10);
        touch(road, MotionEvent.ACTION_MOVE, 200, 250);
        touch(road, MotionEvent.ACTION_UP, 200, 250);
        // The drag is done when at least two new requests have gone out, nothing is pending, and
        // the length equals the two new legs through the release pixel.
        Wait.until(() -> server.requests.size() >= before + 2 && road.pendingRequests.isEmpty()
                && Math.abs(road.routeDistance - (km(at(road, 100, 100), at(road, 200, 250)) + km(at(road, 200, 250), at(road, 300, 100)))) < 0.01);
        assertEquals(at(road, 200, 250), road.markers.get(1).getLatLong());

        road.findViewById(R.id.delete_button).performClick();
        // One second of looper time passes before the cleared state is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, road.markers.size());
        assertEquals(0, road.routeDistance, 0);
    }

    /** a tap on the map just above a place: down and up, then the wait that tells it from a double tap */
    static void tap(RoadActivity road, LatLong place) {
        Point pixel = new MapViewProjection(road.mapView).toPixels(place);
        touch(road, MotionEvent.ACTION_DOWN, (float) pixel.x, (float) pixel.y - 10);
        touch(road, MotionEvent.ACTION_UP, (float) pixel.x, (float) pixel.y - 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void tapOnTheLastWaypointDeletesItButNotOnTheStart() {
        RoadActivity road = threeWaypoints(Robolectric.buildActivity(RoadActivity.class));
        // Tapping the last of three markers removes it, and the length falls back to the first leg
        // alone.
        tap(road, road.markers.get(2).getLatLong());
        assertEquals(2, road.markers.size());
        double first = km(at(road, 100, 100), at(road, 200, 100));
        assertEquals(first, road.routeDistance, 0.01);
        assertEquals(Math.round(first * 100) / 100f + " km", text(road, R.id.road_dist_text));

        // Tapping the start marker removes nothing, and the length stays as it was.
        tap(road, road.markers.get(0).getLatLong());
        assertEquals(2, road.markers.size());
        assertEquals(first, road.routeDistance, 0.01);
    }

    @Test
    public void routeIsShownAgainWhenTheScreenIsRebuilt() {
        org.robolectric.android.controller.ActivityController<RoadActivity> controller = Robolectric.buildActivity(RoadActivity.class);
        RoadActivity road = threeWaypoints(controller);
        // The points are copied, so the comparison does not depend on the old screen's list after
        // the rebuild.
        java.util.List<LatLong> line = new java.util.ArrayList<>(road.routeLine.getLatLongs());
        String distance = text(road, R.id.road_dist_text);

        // recreate destroys the screen and builds a new instance; the markers, the line and the
        // length text must all come back.
        RoadActivity rebuilt = controller.recreate().get();
        assertNotEquals(road, rebuilt);
        assertEquals(3, rebuilt.markers.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(road.markers.get(i).getLatLong().latitude, rebuilt.markers.get(i).getLatLong().latitude, 1E-6);
            assertEquals(road.markers.get(i).getLatLong().longitude, rebuilt.markers.get(i).getLatLong().longitude, 1E-6);
        }
        assertEquals(line.size(), rebuilt.routeLine.getLatLongs().size());
        // Only the line's size and the latitude of its last point are compared.
        assertEquals(line.get(line.size() - 1).latitude, rebuilt.routeLine.getLatLongs().get(line.size() - 1).latitude, 1E-6);
        assertTrue(rebuilt.mapView.getLayerManager().getLayers().contains(rebuilt.routeLine));
        assertEquals(distance, text(rebuilt, R.id.road_dist_text));
    }

    @Test
    public void profileShowsTheHeightsOfTheRoute() {
        RoadActivity road = open();
        longPress(road, 20, 20);
        longPress(road, 300, 330);
        // Waits for two markers and a route line of more than 20 points before the profile is
        // opened.
        Wait.until(() -> road.markers.size() == 2 && road.routeLine != null && road.routeLine.getLatLongs().size() > 20);
        // Tapping the height text adds the profile view to trackLayout, and the "--" placeholder
        // gives way to a value.
        road.findViewById(R.id.road_hm_text).performClick();
        Wait.until(() -> road.trackLayout.getChildCount() == 1);
        assertNotEquals("--", text(road, R.id.road_hm_text));
        assertTrue(server.requests.stream().anyMatch(r -> r.path.endsWith("/GPServer/Profile/execute")));
        // the height line starts inside the graph: none of its blue above the plot
        android.graphics.Bitmap shot = profile(road.trackView);
        // The scanned band is the top of the plot, in integer steps: a view 120 px high gives 120
        // / 5 = 24, * 2 = 48, / 3 = 16, - 4 = 12, so rows 0 to 11 are scanned, across the left
        // three quarters of the width.
        for (int y = 0; y < shot.getHeight() / 5 * 2 / 3 - 4; y++) {
            for (int x = 0; x < shot.getWidth() * 3 / 4; x++) {
                assertFalse("line above the graph at " + x + "," + y, blue(shot.getPixel(x, y)));
            }
        }
    }

    @Test
    public void aFlatProfileLiesOnTheAxis() {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A flat profile: 30 equal heights of 50.0 between two points 0.01 degrees of latitude
        // apart; the network was switched off just before.
        de.obretra.bikecomputer.views.TrackView profile = new de.obretra.bikecomputer.views.TrackView(app,
                new java.util.ArrayList<>(java.util.Collections.nCopies(30, 50.0)), new LatLong(52.5, 13.4), new LatLong(52.51, 13.4), 1.1f) {
            // The callback is left empty; the view is drawn and read here directly.
            @Override
            public void onProfileReady(de.obretra.bikecomputer.views.TrackView view) {
            }
        };
        profile.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(120, android.view.View.MeasureSpec.EXACTLY));
        // At 320 x 120, row 96 lies at four fifths of the height, and columns 80 to 159 must be
        // blue there.
        profile.layout(0, 0, 320, 120);
        android.graphics.Bitmap shot = profile(profile);
        for (int x = 80; x < 160; x++) {
            assertTrue("no line on the axis at " + x, blue(shot.getPixel(x, 96)));
        }
    }

    /**
     * Needs a strong blue channel and a weak red one, so white (255, 255, 255) does not count as
     * blue.
     */
    static boolean blue(int colour) {
        return android.graphics.Color.blue(colour) > 200 && android.graphics.Color.red(colour) < 150;
    }

    /** the height profile as it shows */
    static android.graphics.Bitmap profile(de.obretra.bikecomputer.views.TrackView profile) {
        // Redraws until the top-left pixel is no longer 0, which is fully transparent black, so
        // the view has painted something there.
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(profile.getWidth(), profile.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        Wait.until(() -> {
            profile.draw(new android.graphics.Canvas(shot));
            return shot.getPixel(0, 0) != 0;
        });
        return shot;
    }

    @Test
    public void withoutNetworkTheRouteDialogSaysSo() {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RoadActivity road = open();
        longPress(road, 100, 100);
        // Without a network the first long press only raises ROUTE_GOONLINE, and no marker is
        // added.
        assertEquals(GlobalDialogFactory.DialogTypes.ROUTE_GOONLINE, GlobalDialogFactory.mCurrentType);
        assertTrue(GlobalDialogFactory.isDialogShowing());
        assertEquals(0, road.markers.size());
    }

    @Test
    public void locateMeCentresOnTheFix() {
        // The permission and the GPS provider are set up before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RoadActivity road = open();
        road.findViewById(R.id.locate_me_button).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5150);
        fix.setLongitude(13.4000);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix is delivered on the main looper, which the idle below runs.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLong(52.515, 13.4), road.mapView.getModel().mapViewPosition.getCenter());
        assertEquals(new LatLong(52.515, 13.4), road.positionMarker.getLatLong());
    }

    /** how many of this process's open files are the given one */
    static long opened(java.io.File file) throws Exception {
        // Each entry of /proc/self/fd is a symbolic link to an open file of this process; an entry
        // whose link can no longer be read counts as no match.
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(file.getAbsolutePath());
                } catch (java.io.IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void theMapShownAgainReleasesTheFilesOfTheOldOne() throws Exception {
        // The same file that Maps.select installed in setUp.
        java.io.File map = new java.io.File(de.obretra.bikecomputer.data.IOUtils.getAppDirectory(app), "berlin.map");
        RoutePositionSelectActivity select = Robolectric.buildActivity(RoutePositionSelectActivity.class).setup().get();
        long before = opened(map);
        // back from the map selection twice
        select.onActivityResult(4242, Activity.RESULT_OK, null);
        select.onActivityResult(4242, Activity.RESULT_OK, null);
        assertTrue(opened(map) <= before);
    }

    @Test
    public void homePickedOnTheMapIsStoredAndShownAsHomeMarker() {
        RoutePositionSelectActivity select = Robolectric.buildActivity(RoutePositionSelectActivity.class,
                new Intent().putExtra(RoutePositionSelectActivity.HOME_PARAM_KEY, true)).setup().get();
        drawn(select.mapView);
        // The place under pixel (150, 150) is taken before the touch, while the map has not moved.
        LatLong tapped = new MapViewProjection(select.mapView).fromPixels(150, 150);
        long now = SystemClock.uptimeMillis();
        select.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        // The up event follows the down 100 ms later, at the same pixel.
        select.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, 150, 0));
        select.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // latE6 holds the latitude in millionths of a degree: 52.5 gives 52500000.
        int latE6 = PreferenceManager.getDefaultSharedPreferences(app).getInt("latE6", 0);
        assertEquals(tapped.getLatitudeE6(), latE6);

        // A new route screen reads the stored home, and its home marker sits on the tapped place.
        RoadActivity road = open();
        assertNotNull(road.homeMarker);
        assertEquals(tapped.latitude, road.homeMarker.getLatLong().latitude, 1E-6);
        assertEquals(tapped.longitude, road.homeMarker.getLatLong().longitude, 1E-6);
    }
}
