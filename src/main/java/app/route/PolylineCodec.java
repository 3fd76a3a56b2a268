package app.route;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * the encoded polyline format of the Google and OSRM services: each coordinate as the
 * difference to the one before, in 1E5 (or 1E6) units, written in chunks of five bits
 */
public class PolylineCodec {

    /**
     * @param encoded the polyline
     * @param precision6 true for coordinates in 1E6 units, false for 1E5
     */
    public static List<LatLong> decode(String encoded, boolean precision6) {
        final double factor = precision6 ? 1E6 : 1E5;
        final List<LatLong> points = new ArrayList<LatLong>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] result = decodeValue(encoded, index);
            lat += result[0];
            result = decodeValue(encoded, result[1]);
            lon += result[0];
            index = result[1];
            points.add(new LatLong(lat / factor, lon / factor));
        }
        return points;
    }

    /** returns the value and the index behind it */
    private static int[] decodeValue(String encoded, int index) {
        int shift = 0, result = 0, b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return new int[] { (result & 1) != 0 ? ~(result >> 1) : (result >> 1), index };
    }

    /** encodes in 1E5 units, as the Google elevation service takes them */
    public static String encode(List<LatLong> points) {
        final StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (LatLong p : points) {
            long lat = Math.round(p.latitude * 1E5);
            long lon = Math.round(p.longitude * 1E5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lon - lastLon, sb);
            lastLat = lat;
            lastLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            sb.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        sb.append((char) (value + 63));
    }
}
