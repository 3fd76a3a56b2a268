/*
 * Turns each location fix into ride statistics and stored track points. onLocationChanged skips
 * unchanged positions, makes sure a session exists (from App.dataStore or restoreSession), runs
 * the point through the PointFilter, and sorts the fix into moving, becoming idle or leaving idle.
 * Only those three cases reach updateRide, which updates distance, moving time, average and top
 * speed, elevation and the route, then writes the point or buffers it. The first fix instead
 * starts the session clock and sends start broadcasts. State is shared through App statics: the
 * last location, the route points and the current session.
 */
package tracking;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;
import android.widget.Toast;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.AltLatLong;
import de.obretra.bikecomputer.service.LocationService;
import de.obretra.bikecomputer.service.elevation.ElevationProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

import app.export.SessionDatabase;
import app.map.GeoMath;
import app.route.RideSession;
import elevation.ElevationLookup;

public class RideTracker implements LocationListener{
    /**
     * Current ride, reloaded from App.dataStore on every new fix.
     */
    public RideSession session;
    public ElevationProvider elevationProvider;
    public final Context context;
    /**
     * Wall-clock time of the last updateRide call; while it is zero, no moving time is added.
     */
    public long lastUpdateTime;
    /**
     * True while the rider counts as stopped; updateRide adds moving time only while this is
     * false.
     */
    public boolean idle = false;
    public boolean sessionErrorLogged = false;
    // avoid writing to db at the cost of loosing the ride on app crash
    public boolean buffering = false;
    /**
     * Points held while buffering is on; saveLocation writes them before its own point and then
     * clears the list.
     */
    public ArrayList<AltLatLong> pendingPoints;
    public PointFilter pointFilter;
    /**
     * Coordinates of the previous fix, compared exactly with the new one to drop repeated
     * positions.
     */
    public double lastLatitude;
    public double lastLongitude;

    public RideTracker(Context context) {
        this.context = context;
        elevationProvider = new ElevationLookup(context);
    }
    @Override
    public void onLocationChanged(Location location) {
        // this method is called from the provider
        try {
            if (App.debugMode) {
                Log.i("RideLogic", "onLocationChange, accuracy " + location.getAccuracy());
            }
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            if (longitude == lastLongitude && latitude == lastLatitude) {
                // the position did not change, only remember the new values
                lastLatitude = latitude;
                lastLongitude = longitude;
                return;
            }
            // set the global session
            if ((session = App.dataStore) == null) {
                session = restoreSession();
                if (session == null) {
                    // The flag limits the report to one per tracker, although every later fix
                    // without a session also returns here.
                    if (!sessionErrorLogged) {
                        App.reportEvent(context,"LocationService", "onLocationChanged session null also after restore session, giving up");
                        sessionErrorLogged = true;
                    }
                    return;
                }
            }

            LatLong point = new LatLong(location.getLatitude(), location.getLongitude());
            // The filter sees every new position before the moving/idle decision, and its verdict
            // goes to updateRide as whether to store the point.
            boolean accepted = getPointFilter().accept(point);

            boolean inserted = false;
            if (App.getLastLocation() != null) {
                // Measured from App's last location, which only moves on inserted fixes, so
                // distance spans the gap since the last stored point rather than the last raw fix.
                final double distance = GeoMath.distance(latitude, longitude, App.getLastLocation().getLatitude(), App.getLastLocation().getLongitude());
                // 0.5 m/s separates moving from idle. Example: 5 m at 2 m/s while not idle counts
                // as moving; 2 m at 2 m/s matches no branch and changes nothing. Fixes without a
                // speed never reach updateRide.
                if (!idle && distance > 3 && location.hasSpeed() && location.getSpeed() >= 0.5) {
                    //moving
                    idle = false;
                    updateRide(location, distance, accepted);
                    inserted = true;
                } else if (!idle && location.hasSpeed() && location.getSpeed() < 0.5) {
                    //idle now
                    updateRide(location, distance, accepted);
                    // idle is set after updateRide, so the stretch up to the stop still adds
                    // moving time.
                    idle = true;
                    inserted = true;
                } else if (idle && location.hasSpeed() && location.getSpeed() >= 0.5) {
                    //idle ended
                    updateRide(location, distance, accepted);
                    // idle is cleared only after updateRide, so the stopped period is not added as
                    // moving time while lastUpdateTime is still reset.
                    idle = false;
                    inserted = true;
                }
            } else {
                // first fix
                App.nightMode = true;
                if (session != null) {
                    // The first fix marks the ride start, and updateSession stores that start
                    // time.
                    session.setStartTime(System.currentTimeMillis());
                    updateSession();
                } else {
                    context.sendBroadcast(new Intent("com.example.bikecomputer.START_NEW_SESSION"));
                    App.reportEvent(context,"LocationService", "new session creation requested from service");
                }
                // Starting out stopped sends the next moving fix through the idle-ended branch.
                if (!idle && location.hasSpeed() && location.getSpeed() < 0.5) {
                    idle = true;
                }
                context.sendBroadcast(new Intent("com.example.bikecomputer.FIRST_FIX"));
                App.setActive(true);
                context.sendBroadcast(new Intent("com.example.bikecomputer.GPS_GREEN"));
            }

            if (App.mapLoaded) {
                // Speeds at or below 0.5 m/s are shown as zero, matching the idle threshold.
                float speed = location.getSpeed() <= 0.5 ? 0 : location.getSpeed();
                Intent intent = new Intent("com.example.bikecomputer.REFRESH_UI");
                intent.putExtra("LATITUDE", location.getLatitude());
                intent.putExtra("LONGITUDE", location.getLongitude());
                intent.putExtra("SPEED", speed);
                if (elevationProvider != null && elevationProvider.isElevationKnown()) {
                    intent.putExtra("ALTITUDE", elevationProvider.getElevation());
                }
                intent.putExtra("INSERTED", inserted);
                intent.putExtra("IDLE", idle);
                context.sendBroadcast(intent);
            }
            // The first fix sets the last location; after that only inserted fixes replace it.
            if (App.getLastLocation() == null || inserted) {
                App.setLastLocation(location);
            }
            // The cast needs the Context to be a LocationService; any exception here or above is
            // caught and logged, so the provider callback does not throw.
            if (((LocationService) context).getApplication() != null) {
                App.dataStore = session;
            }
            lastLatitude = latitude;
            lastLongitude = longitude;
        } catch(Exception e){
            Log.e("RideLogic","Error onLocationChanged",e);
        }
    }

    /**
     * Created once so the filter keeps its last-point state across fixes.
     */
    public final PointFilter getPointFilter() {
        if(pointFilter == null){
            pointFilter = new PointFilter();
        }
        return pointFilter;
    }

    public final ArrayList<AltLatLong> getPendingPoints() {
        if(pendingPoints == null){
            pendingPoints = new ArrayList<>();
        }
        return pendingPoints;
    }

    /**
     * Each call opens its own database connection. Coordinates are stored as integer microdegrees,
     * e.g. 52.520008 becomes 52520008. Buffered points go first so rows stay in order, and the
     * current point is stamped with the present time. If the database cannot be opened a toast is
     * shown and buffered points stay queued.
     */
    public void saveLocation(Location location) {
        SessionDatabase database = new SessionDatabase(context);
        if (database.openDatabase()) {
            if (!getPendingPoints().isEmpty()) {
                for (AltLatLong point : getPendingPoints()) {
                    database.insertTrack((int) (point.getLatitude() * 1E6), (int) (point.getLongitude() * 1E6),
                            point.getAltitude(), point.getTimeStamp(), session.getSessionId());
                }
                getPendingPoints().clear();
            }
            if (location != null) {
                database.insertTrack((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6),
                        (int)Math.rint(location.getAltitude()), System.currentTimeMillis(), session.getSessionId());
            }
            // also write session so its up-to-date
            database.updateSession(App.dataStore);
            database.close();
        } else {
            Toast.makeText(
                    context,
                    String.format(
                            Locale.getDefault(),
                            "%s %s",
                            context.getString(R.string.error_database_access),
                            context.getString(R.string.error_cannot_write)
                    ),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Stores only the start time, and does nothing if the database cannot be opened.
     */
    public final void updateSession() {
        SessionDatabase database = new SessionDatabase(context);
        if (database.openDatabase()) {
            database.updateStartTime(session.getSessionId(), session.getStartTime());
            database.close();
        }
    }

    /**
     * Without a database it falls back to App.dataStore or a new in-memory session. Otherwise it
     * takes the session the database returns for -1, replaced by a newly inserted one if over a
     * day old, or, when none is returned, App.dataStore or a fresh inserted session.
     */
    public RideSession restoreSession() {
        RideSession result;
        SessionDatabase database = new SessionDatabase(context);
        if (!database.openDatabase()) {
            result = App.dataStore;
            if (result == null) {
                Log.e("RideLogic", "error accessing db");
                result = new RideSession(System.currentTimeMillis());
            }
            return result;
        }

        result = database.getSession(-1);
        if (result != null) {
            // got result from db
            long timeDiff = System.currentTimeMillis() - result.getStartTime();
            // 24*60*60*1000 = 86,400,000 ms; a session started 25 hours ago is replaced, one from
            // 23 hours ago resumes with its last stored elevation.
            if (timeDiff > 24 * 60 * 60 * 1000) {
                // session older than a day, start new session
                result = new RideSession(System.currentTimeMillis());
                result.setSessionId((int)database.insertSession(result));
            }
            else if (elevationProvider != null) {
                elevationProvider.applyElevation(database.getLastElevation());
            }
            database.close();
        } else {
            // no result from db, try from appData
            result = App.dataStore;
            if (result == null) {
                // no result neither from db nor from app
                // create fresh session.
                App.gpsFixed = false;
                result = new RideSession(System.currentTimeMillis());
                long id = database.insertSession(result);
                database.close();
                result.setSessionId((int)id);
                App.setLastLocation(null);
                App.dataStore = result;
            }
        }
        // Publishing the session to App and marking it as recording applies to every result from
        // the database path, whichever branch produced it.
        if (((LocationService) context).getApplication() != null) {
            App.dataStore = result;
            App.routeActive = true;
            App.recording = true;
            App.selectedMapIndex = result.getSessionId();
            context.sendBroadcast(new Intent("com.example.bikecomputer.SESSION_RUNNING"));
        } else {
            Log.e("RideLogic", "application is dead, cannot recreate session");
        }
        return result;
    }

    /**
     * The third parameter receives the PointFilter verdict and only decides whether the point is
     * stored; statistics are updated either way.
     */
    public final void updateRide(Location location, double distance, boolean inserted) {
        double totalDist = session.getDistance();
        totalDist += distance;
        session.setDistance((float)totalDist);
        if (!idle && lastUpdateTime > 0) {
            long timeDiff = System.currentTimeMillis() - lastUpdateTime;
            // Gaps of an hour (3,600,000 ms) or more add no moving time, though the average is
            // still recomputed.
            if(timeDiff < 3600000L) {
                session.addMovingTime(timeDiff);
            }
            // Example: 1,800,000 ms moving is 0.5 h and 10,000 m is 10 km, giving 20 km/h;
            // averages of 1000 km/h or more are dropped.
            float hours = (float)session.getMovingTime() / (60 * 60 * 1000);
            float km = (float)session.getDistance() / 1000;
            if (hours > 0) {
                float avg = km / hours;
                if (avg < 1000) {
                    session.setAverageSpeed(avg);
                }
            }
        }
        lastUpdateTime = System.currentTimeMillis();

        // Speeds arrive in m/s and are kept in km/h (10 m/s is 36 km/h). A new top speed needs to
        // differ from the last location's speed by under 10 m/s, unless that speed was zero or no
        // last location exists.
        if ((location.getSpeed() * 3.6f) > session.getTopSpeed()) {
            if (App.getLastLocation() != null && App.getLastLocation().getSpeed() != 0f) {
                if (Math.abs(location.getSpeed() - App.getLastLocation().getSpeed()) < 10) {
                    session.setTopSpeed(location.getSpeed() * 3.6f);
                }
            } else {
                session.setTopSpeed(location.getSpeed() * 3.6f);
            }
        }
        if (elevationProvider != null) {
            // The ACTIVE case relies on the provider being an ElevationLookup, as the constructor
            // creates; the other modes use only the provider interface.
            switch(elevationProvider.getMode()) {
                case ACTIVE:
                    ((ElevationLookup) elevationProvider).updateElevation(location, session);
                    break;
                case USE_GPS_AS_MANUAL_BASE:
                    elevationProvider.setManualElevation(location.getAltitude());
                    break;
                case WAITS_FOR_LOCATION:
                    elevationProvider.updateFromLocation(location);
                    break;
                case NONE:
                    Log.w("RideLogic", "elev provider unexpected state NONE : " + elevationProvider.toString());
                    break;
            }
        }
        // Every fix reaching updateRide joins the route whatever the filter said, and PointFilter
        // reads these route points for later fixes.
        App.getRoutePoints().add(new LatLong(location.getLatitude(), location.getLongitude()));
        if (inserted) {
            // Record the location and save it into the database.
            if (!buffering) {
                saveLocation(location);
            } else {
                // Altitude is rounded to a whole number; the point waits in memory until the next
                // unbuffered saveLocation.
                getPendingPoints().add(new AltLatLong(location.getLatitude(), location.getLongitude(), (int) Math.rint(location.getAltitude())));
            }
        }
    }

    public ElevationProvider getElevationProvider() {
        return elevationProvider;
    }
    public boolean getBuffering() {
        return buffering;
    }
    /**
     * Turning buffering off writes nothing by itself; pending points go out with the next saved
     * location.
     */
    public void setBuffering(boolean value) {
        buffering = value;
    }
    public void setSession(RideSession session) {
        this.session = session;
    }

}
