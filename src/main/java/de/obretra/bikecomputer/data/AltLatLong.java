package de.obretra.bikecomputer.data;

import org.mapsforge.core.model.LatLong;

/**
 * A simple model class for representing geographic coordinates with their respective
 * altitude value and a timestamp helping for calculation of related values
 *
 */
public class AltLatLong extends LatLong{

    private int mAltitude;

    private long timeStamp;

    public AltLatLong(double latitude, double longitude, int altitude) {
        super(latitude, longitude);
        mAltitude = altitude;
        // The time of construction in epoch milliseconds, not the time carried by any location
        // fix.
        timeStamp = System.currentTimeMillis();
    }

    public int getAltitude() {
        return mAltitude;
    }

    public long getTimeStamp(){
        return timeStamp;
    }

}
