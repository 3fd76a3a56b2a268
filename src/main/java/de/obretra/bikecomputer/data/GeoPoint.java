/*
 * Stores a coordinate as latitude and longitude in millionths of a degree, held in two ints, so
 * equality, ordering and hashing work on exact integers. The hash is computed once in every
 * constructor and after Java deserialization, then kept in a transient field. The same two ints
 * are written to and read from a Parcel in the same order.
 */
package de.obretra.bikecomputer.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class GeoPoint implements Comparable<GeoPoint>, Serializable, Parcelable {

    public static final long serialVersionUID = 1L;

    /**
     * Degrees times one million, rounded. The int range allows about ±2147 degrees, which covers
     * all real coordinates.
     */
    public final int latitudeE6; // NOSONAR
    public final int longitudeE6; // NOSONAR
    /**
     * Transient, so Java serialization leaves it at 0; readObject restores it.
     */
    public transient int hashCache;

    private void readObject(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // The fields are read first, because the hash depends on them.
        inputStream.defaultReadObject();
        this.hashCache = computeHash();
    }

    public final int computeHash() {
        // Equals 6727 + 31·lat + lon, wrapping on int overflow. For lat 1 and lon 2 that gives
        // 31·(217+1)+2 = 6760.
        final int prime = 31;
        int result = 7;
        result = prime * result + this.latitudeE6;
        result = prime * result + this.longitudeE6;
        return result;
    }

    @Override
    public int compareTo(final GeoPoint other) {
        // Points sort by longitude first, then by latitude; they compare as 0 only when both ints
        // match, in line with equals.
        if (this.longitudeE6 > other.longitudeE6) {
            return 1;
        } else if (this.longitudeE6 < other.longitudeE6) {
            return -1;
        } else {
            if (this.latitudeE6 > other.latitudeE6) {
                return 1;
            } else if (this.latitudeE6 < other.latitudeE6) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public double getLatitude() {
        return this.latitudeE6 / 1E6;
    }

    public double getLongitude() {
        return this.longitudeE6 / 1E6;
    }

    @Override
    public int hashCode() {
        // Returns the cached value, which is valid because both coordinates are final.
        return this.hashCache;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof GeoPoint)) {
            return false;
        }
        final GeoPoint other = (GeoPoint) obj;
        if (this.latitudeE6 != other.latitudeE6) {
            return false;
        } else return this.longitudeE6 == other.longitudeE6;
    }

    @Override
    public String toString() {
        return "GeoPoint [latitudeE6=" + this.latitudeE6 + ", longitudeE6=" + this.longitudeE6 + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Latitude is written before longitude; the Parcel constructor reads them in this same
        // order.
        dest.writeInt(latitudeE6);
        dest.writeInt(longitudeE6);
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    public GeoPoint(double latitude, double longitude) {
        // Math.round gives the nearest millionth, so 52.5000004 becomes 52500000 and 52.5000006
        // becomes 52500001.
        this.latitudeE6 = (int) Math.round(latitude * 1E6);
        this.longitudeE6 = (int) Math.round(longitude * 1E6);
        this.hashCache = computeHash();
    }

    public GeoPoint(Parcel in){

        latitudeE6 = in.readInt();
        longitudeE6 = in.readInt();
        this.hashCache = computeHash();
    }
}
