package de.obretra.bikecomputer;

import android.content.Context;

import app.export.SessionDatabase;
import app.route.RideSession;

/**
 * stores rides as a finished ride leaves them: the session and its points
 */
public final class Rides {

    /** a ride north from Berlin's centre, one point every 0.001 degrees of latitude */
    public static RideSession store(Context context, String title, long start, int points) {
        RideSession ride = new RideSession(start);
        ride.setTitle(title);
        ride.setDistance(111.2f * (points - 1));
        ride.setAverageSpeed(18.5f);
        ride.addMovingTime(20 * 60000L);
        ride.ascent = 42;
        SessionDatabase db = new SessionDatabase(context);
        db.openDatabase();
        ride.setSessionId((int) db.insertSession(ride));
        db.updateSession(ride);
        db.updateTitleAndBike(title, null, ride.getSessionId());
        for (int i = 0; i < points; i++) {
            db.insertTrack(52520000 + i * 1000, 13405000, 30 + i, start + i * 1000L, ride.getSessionId());
        }
        db.close();
        return ride;
    }
}
