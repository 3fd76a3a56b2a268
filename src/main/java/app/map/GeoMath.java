package app.map;

import android.os.Build;

import org.mapsforge.core.model.LatLong;

public class GeoMath {
	 
	/**
	 * Initial bearing from P to Q in degrees, 0 north and 90 east. Example: P(0,0) to Q(0,1) gives
	 * y > 0 and x = 0, so 90; P(0,0) to Q(1,0) gives 0. Identical points give 0.
	 */
	public static double bearing(LatLong P,LatLong Q) {
	     double lon_delta_rad = Math.toRadians(
	                 Q.getLongitude() - P.getLongitude());
	     double lat_p_rad = Math.toRadians(P.getLatitude());
	     double lat_q_rad = Math.toRadians(Q.getLatitude());
	     double y = Math.sin(lon_delta_rad) * Math.cos(lat_q_rad);
	     double x = Math.cos(lat_p_rad) * Math.sin(lat_q_rad)
	                - Math.sin(lat_p_rad) * Math.cos(lat_q_rad) * Math.cos(lon_delta_rad);
	 
	     /*
	      * atan() only returns values in the range [-90..90], so the quadrant is
	      * chosen from the signs of y and x; x == 0 is handled separately.
	      */
	     if ( y > 0 && x > 0 ) {
	         return Math.toDegrees(Math.atan(y/x));
	     } else if ( y > 0 && x < 0 ) {
	         return 180 - Math.toDegrees(Math.atan(-y/x));
	     } else if ( y > 0 && x == 0 ) {
	         return 90.0;
	     } else if ( y < 0 && x > 0 ) {
	         return - Math.toDegrees(Math.atan(-y/x));
	     } else if ( y < 0 && x < 0 ) {
	         return Math.toDegrees(Math.atan(y/x)) - 180;
	     } else if ( y < 0 && x == 0 ) {
	         return -90.0;
	     } else if ( y == 0 && x > 0 ) {
	         return 0.0;
	     } else if ( y == 0 && x < 0 ) {
	         return 180.0;
	     } else {
	         return 0;
	     }
	 }
	
	/**
	 * calculates the distance in meters between two LatLong points,
	 * using haversine below Lollipop and Vincenty otherwise
	 * @param pointOne LatLong of the first position
	 * @param pointTwo LatLong of the second position
	 */
	public static double distance(LatLong pointOne, LatLong pointTwo) {

		// A null point yields 0 m rather than an error.
		if (pointOne == null || pointTwo == null) {
			return 0;
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Example: one degree of latitude gives b = 0.017453 rad, times 6378137 m, about
			// 111319 m.
			double R = 6378137; // Radius of Earth
			double dLatitude = Math.toRadians(pointTwo.getLatitude() - pointOne.getLatitude());
			double dLongitude = Math.toRadians(pointTwo.getLongitude() - pointOne.getLongitude());
			double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(pointOne.getLatitude())) * Math.cos(Math.toRadians(pointTwo.getLatitude())) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
			double b = 2 * Math.asin(Math.sqrt(a));
			 return R * b;
        }else{
			return pointOne.vincentyDistance(pointTwo);
		}
	}

	public static boolean isSameDirection(LatLong P, LatLong Q, LatLong R){

		double pqBearing = bearing(P,Q);
		double qrBearing = bearing(Q,R);

		// The difference is taken around the circle, so 179 and -179 differ by 2.
		double difference = Math.abs(qrBearing-pqBearing);
		return Math.min(difference, 360 - difference)<5;
	}

	public static double distance(double pointOneLat, double pointOneLong, double pointTwoLat, double pointTwoLong) {
		return distance(new LatLong(pointOneLat, pointOneLong), new LatLong(pointTwoLat, pointTwoLong));
	}
}
