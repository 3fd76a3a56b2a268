/*
 * Replays a list of track points as location fixes into the service's tracker for simulation runs.
 * selectTrack fills track, either from a stored track read through SessionDatabase or from one of
 * four hard-coded coordinate lists, or from one half of a list split at splitIndex. The playback
 * Runnable, posted on the lazily created Handler, sends the point at position as a fix and reposts
 * itself every 200 ms. cancel sets a flag that stops the reposting. selectTrack has to run before
 * the Runnable is first posted, because the Runnable reads track.size() without a null check.
 */
package de.obretra.bikecomputer.service;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import app.export.SessionDatabase;

import de.obretra.bikecomputer.App;

import app.route.TrackPoint;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

public class LocationServiceDebugger {

    /**
     * Points to replay, set only by selectTrack.
     */
    public ArrayList<TrackPoint> track;

    // helper constants for process crash simulation
    public int splitIndex = 8;

    /**
     * DEFAULT is resolved to defaultMode in selectTrack and has no case of its own in the switch.
     */
    public enum SimulationMode{

        DEFAULT,
        DB_TRACK,
        PISA_GOMBITELLI,
        PISA_COOP,
        MONTE,
        HEYN,
        PROCESS_CRASH_FIRST_PART,
        PROCESS_CRASH_SECOND_PART,

    }

    public static final SimulationMode defaultMode = SimulationMode.DB_TRACK;


    /**
     * Index of the next point to send; it starts at 0 and is set to 1250 only when DB_TRACK loads
     * a non-empty track.
     */
    public int position = 0;

    /**
     * Created on the first getHandler call, so it posts to that thread's looper; cancel drops the
     * reference.
     */
    public Handler handler;

    public Runnable playbackTask;

    public LocationService service;

    /**
     * Checked after every fix, and once set the Runnable stops reposting itself.
     */
    public boolean cancelled = false;

    public LocationServiceDebugger(LocationService service){

        this.service = service;
    }


    public Handler getHandler(){

        if(handler == null){

            handler = new Handler();
        }

        return handler;
    }

    /**
     * Returns null only when the database cannot be opened; an empty cursor gives an empty list.
     * Each row becomes a TrackPoint in which stored integer lat and lon are divided by 1E6, for
     * example 43725398 becomes 43.725398, and elev and time are copied as they are.
     */
    public final ArrayList<TrackPoint> loadTrackFromDb(Context context) {

        Log.i("LSD", "loading from db ");

        long start = System.currentTimeMillis();

        SessionDatabase db = new SessionDatabase((context));

        if (!db.openDatabase()) {

            Log.w("LSD", "error accessing db");
            return null;
        }

        // The track id is fixed at 621, so this mode always replays that one stored track.
        Cursor mCursor = db.getTrackCursor(621);

        ArrayList<TrackPoint> pointList = new ArrayList<TrackPoint>();

        try {
        if (mCursor.getCount() != 0 && mCursor.moveToFirst()) {

                for (int i = 0; i < mCursor.getCount(); i++) {

                    // Each row is visited by absolute position, and a row the cursor cannot move
                    // to is skipped rather than ending the loop.
                    if (mCursor.moveToPosition(i)) {

                        int lat = mCursor.getInt(mCursor.getColumnIndex("lat"));
                        int lon = mCursor.getInt(mCursor.getColumnIndex("lon"));
                        int elev = mCursor.getInt(mCursor.getColumnIndexOrThrow("elev"));
                        long time = mCursor.getLong(mCursor.getColumnIndexOrThrow("time"));

                        TrackPoint p = new TrackPoint(new LatLong(lat / 1E6, lon / 1E6), elev, time);

                        pointList.add(p);
                    }
                }

        } else {

            if (App.debugMode) Log.d(this.getClass().getSimpleName(), "getTrack Cursor empty");
        }
        } finally {
        // closed also when a column read throws
        mCursor.close();
        db.close();
        }

       long stop = System.currentTimeMillis();

       Log.i("LSD", "loading from db done, took " + (stop - start) + " ms" );

        return pointList;

    }

    public Runnable getPlaybackTask() {

        // Created once and cached, so the service and later reposts (through this) use the same
        // Runnable instance.
        if(playbackTask == null){

            playbackTask = new Runnable() {
                @Override
                public void run() {

                    // After the last point the task does not stop: it logs and reposts every 200
                    // ms until cancel. For example, 27 points starting at position 0 take 26 * 200
                    // = 5200 ms after the first fix to send them all.
                    if(position < track.size()) {

                        Location l = new Location("");
                        TrackPoint point = track.get(position);

                        l.setLatitude(point.position.getLatitude());
                        l.setLongitude(point.position.getLongitude());
                        // Altitude comes from point.elevation. Accuracy 15 m and speed 1.5 m/s are the
                        // same for every simulated fix.
                        l.setAltitude(point.elevation);
                        l.setAccuracy(15f);
                        l.setSpeed(1.5f);
                        // The fix goes to whichever tracker the service holds at that moment,
                        // through getSession().
                        service.getSession().onLocationChanged(l);
                        position++;
                        if (!cancelled)
                             getHandler().postDelayed(this, 200);
                         else
                             Log.i("LSD", "cancelled !");
                    }else{

                        Log.i("LSD", "fail " + position + " size : " + track.size());
                        if(!cancelled)
                            getHandler().postDelayed(this,200);
                        else
                            Log.i("LSD", "cancelled !");
                    }
                }
            };
        }
        return playbackTask;
    }

    /**
     * Builds 22 fixed points with elevation 0 and time 0; the other three builders use the same
     * elevation and time.
     */
    public final ArrayList<TrackPoint> buildHeynTrack() {

        ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
        list.add(new TrackPoint(new LatLong(52.563008083434475,13.402869701385496),0,0));
        list.add(new TrackPoint(new LatLong(52.56414288583774,13.402740955352783),0,0));
        list.add(new TrackPoint(new LatLong(52.56548634957978,13.402612209320068),0,0));
        list.add(new TrackPoint(new LatLong(52.565421133843564,13.404242992401123),0,0));
        list.add(new TrackPoint(new LatLong(52.565316788463925,13.40658187866211),0,0));
        list.add(new TrackPoint(new LatLong(52.56581242680631,13.408126831054686),0,0));
        list.add(new TrackPoint(new LatLong(52.566712387372945,13.41005802154541),0,0));
        list.add(new TrackPoint(new LatLong(52.56727322302387,13.41156005859375),0,0));
        list.add(new TrackPoint(new LatLong(52.56925565435495,13.411388397216797),0,0));
        list.add(new TrackPoint(new LatLong(52.570872834596656,13.410229682922362),0,0));
        list.add(new TrackPoint(new LatLong(52.57215088646796,13.41499328613281),0,0));
        list.add(new TrackPoint(new LatLong(52.57882744977481,13.42872619628906),0,0));
        list.add(new TrackPoint(new LatLong(52.598407908513636,13.433446884155273),0,0));
        list.add(new TrackPoint(new LatLong(52.6141233032676,13.431944847106934),0,0));
        list.add(new TrackPoint(new LatLong(52.6233466295088,13.43104362487793),0,0));
        list.add(new TrackPoint(new LatLong(52.64225618573917,13.447308540344238),0,0));
        list.add(new TrackPoint(new LatLong(52.65303566247453,13.452715873718262),0,0));
        list.add(new TrackPoint(new LatLong(52.65376461328074,13.44576358795166),0,0));
        list.add(new TrackPoint(new LatLong(52.66396864848945,13.4417724609375),0,0));
        list.add(new TrackPoint(new LatLong(52.671021576233585,13.438339233398436),0,0));
        list.add(new TrackPoint(new LatLong(52.692745765301346,13.442459106445312),0,0));
        list.add(new TrackPoint(new LatLong(52.71464113280478,13.438081741333008),0,0));

        return list;

    }

    /**
     * 10 points, and the last one lies next to the first, so the path ends close to where it
     * started.
     */
    public final ArrayList<TrackPoint> buildMonteTrack() {

        ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
        list.add(new TrackPoint(new LatLong(40.554211,16.668125),0,0));
        list.add(new TrackPoint(new LatLong(40.554072,16.668865),0,0));
        list.add(new TrackPoint(new LatLong(40.553901,16.668930),0,0));
        list.add(new TrackPoint(new LatLong(40.553828,16.668404),0,0));
        list.add(new TrackPoint(new LatLong(40.553632,16.667964),0,0));
        list.add(new TrackPoint(new LatLong(40.554178,16.667449),0,0));
        list.add(new TrackPoint(new LatLong(40.555116,16.667642),0,0));
        list.add(new TrackPoint(new LatLong(40.555083,16.667824),0,0));
        list.add(new TrackPoint(new LatLong(40.554317,16.667717),0,0));
        list.add(new TrackPoint(new LatLong(40.554211,16.668114),0,0));

        return list;

    }

    /**
     * 14 points; the first five are the same as the first five of buildPisaGombitelliTrack.
     */
    public final ArrayList<TrackPoint> buildPisaCoopTrack(){

        ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
        list.add(new TrackPoint(new LatLong(43.725398, 10.397701),0,0));
        list.add(new TrackPoint(new LatLong(43.725862,10.397867),0,0));
        list.add(new TrackPoint(new LatLong(43.726251,10.398002),0,0));
        list.add(new TrackPoint(new LatLong(43.72644,10.398068),0,0));
        list.add(new TrackPoint(new LatLong(43.726871,10.398088),0,0));
        list.add(new TrackPoint(new LatLong(43.72811134459795, 10.398323535919188),0,0));
        list.add(new TrackPoint(new LatLong(43.72903781594745, 10.398361086845398),0,0));
        list.add(new TrackPoint(new LatLong(43.72892152325912, 10.402716994285583),0,0));
        list.add(new TrackPoint(new LatLong(43.727688806881226, 10.402625799179077),0,0));
        list.add(new TrackPoint(new LatLong(43.72614981403548, 10.402513146400452),0,0));
        list.add(new TrackPoint(new LatLong(43.72589008086467,10.403328537940979),0,0));
        list.add(new TrackPoint(new LatLong(43.72565748303939,10.403956174850462),0,0));
        list.add(new TrackPoint(new LatLong(43.726018009283564,10.404331684112549),0,0));
        list.add(new TrackPoint(new LatLong(43.72636302699077,10.404658913612366),0,0));
        return list;
    }

    /**
     * 27 points; it serves as the fallback for DB_TRACK and as the source for both process-crash
     * modes.
     */
    public final ArrayList<TrackPoint> buildPisaGombitelliTrack(){

        ArrayList<TrackPoint> list = new ArrayList<TrackPoint>();
        list.add(new TrackPoint(new LatLong(43.725398, 10.397701),0,0));
        list.add(new TrackPoint(new LatLong(43.725862,10.397867),0,0));
        list.add(new TrackPoint(new LatLong(43.726251,10.398002),0,0));
        list.add(new TrackPoint(new LatLong(43.72644,10.398068),0,0));
        list.add(new TrackPoint(new LatLong(43.726871,10.398088),0,0));
        list.add(new TrackPoint(new LatLong(43.727026,10.396843),0,0));
        list.add(new TrackPoint(new LatLong(43.727274,10.394311),0,0));
        list.add(new TrackPoint(new LatLong(43.727414,10.393290),0,0));
        list.add(new TrackPoint(new LatLong(43.727514,10.392839),0,0));
        list.add(new TrackPoint(new LatLong(43.727561,10.392646),0,0));
        list.add(new TrackPoint(new LatLong(43.727685,10.392839),0,0));
        list.add(new TrackPoint(new LatLong(43.727584,10.392723),0,0));
        list.add(new TrackPoint(new LatLong(43.728034,10.393195),0,0));
        list.add(new TrackPoint(new LatLong(43.729290,10.392916),0,0));
        list.add(new TrackPoint(new LatLong(43.731476,10.392573),0,0));
        list.add(new TrackPoint(new LatLong(43.734112,10.391822),0,0));
        list.add(new TrackPoint(new LatLong(43.738174,10.390728),0,0));
        list.add(new TrackPoint(new LatLong(43.743414,10.389354),0,0));
        list.add(new TrackPoint(new LatLong(43.748762,10.387874),0,0));
        list.add(new TrackPoint(new LatLong(43.750947,10.387402),0,0));
        list.add(new TrackPoint(new LatLong(43.755303,10.387895),0,0));
        list.add(new TrackPoint(new LatLong(43.756279,10.388281),0,0));
        list.add(new TrackPoint(new LatLong(43.757302,10.388432),0,0));
        list.add(new TrackPoint(new LatLong(43.757403,10.388592),0,0));
        list.add(new TrackPoint(new LatLong(43.757596,10.388619),0,0));
        list.add(new TrackPoint(new LatLong(43.757724,10.388474),0,0));
        list.add(new TrackPoint(new LatLong(43.758011,10.388442),0,0));

        return list;
    }

    /**
     * Sets track for the given mode and changes position only in the DB_TRACK case, so the other
     * modes start from whatever position the debugger already holds.
     */
    public void selectTrack(SimulationMode mode) {

        SimulationMode m = mode;

        if(m == SimulationMode.DEFAULT)
            m = defaultMode;

        switch (m){

            case DB_TRACK:

                track = loadTrackFromDb(service.getBaseContext());

                // When the database cannot be opened or has no rows, the Gombitelli list is used
                // from position 0. Otherwise playback begins at index 1250, and a stored track of
                // 1250 points or fewer sends no fixes at all, only the "fail" log.
                if(track == null || track.isEmpty())
                    track = buildPisaGombitelliTrack();
                else
                    position = 1250;

                break;

            case PISA_GOMBITELLI:

                track = buildPisaGombitelliTrack();
                break;
            case PISA_COOP:
                track = buildPisaCoopTrack();
                break;
            case MONTE:

                track = buildMonteTrack();
                break;
            case HEYN:

                track = buildHeynTrack();
                break;
            // The two crash modes split the same list at splitIndex, so running the first part and
            // then the second part in a new debugger replays the whole track once.
            case PROCESS_CRASH_FIRST_PART :

                ArrayList<TrackPoint> allpoints = buildPisaGombitelliTrack();

                track = new ArrayList<TrackPoint>();

                for(int i = 0; i < splitIndex; i++) {
                    track.add(allpoints.get(i));
                }
                break;
            case PROCESS_CRASH_SECOND_PART :

                allpoints = buildPisaGombitelliTrack();

                track = new ArrayList<TrackPoint>();

                for(int i = splitIndex; i < allpoints.size(); i++) {
                    track.add(allpoints.get(i));
                }

                break;

        }
    }

    /**
     * Only stops future reposts: a callback already posted on the old handler still runs once,
     * sees cancelled and logs instead of sending again.
     */
    public void cancel() {

        cancelled = true;

        handler = null;

    }
}
