/*
 * Requests GPS fixes from the system location manager, passes each one to the RideTracker and
 * notes the time of the last fix. start() and stop() also switch the tracker's elevation provider
 * on and off. reportGpsState() turns the provider state and the fix age into one of three
 * broadcasts, and onProviderDisabled() reports when GPS goes off during a ride.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import tracking.RideTracker;

/**
 * the fixes of the system's GPS provider
 */
public class DefaultLocationProvider implements LocationProvider, LocationListener {

	/** a fix older than this turns the state yellow, one twice as old red */
	public static final long FIX_MAX_AGE = 10000;

	public final Context context;
	public final RideTracker listener;
	public final LocationManager locationManager;
	public long lastFixTime;
	public boolean running;

	public DefaultLocationProvider(Context context, RideTracker listener) {
		this.context = context;
		this.listener = listener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void start() {
		try {
			// asks for fixes about every 1000 ms with no minimum distance, delivered on the main
			// thread's looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			// running becomes true only if the request succeeded; without permission it stays
			// false and elevation stays off.
			running = true;
			if (listener.getElevationProvider() != null) {
				listener.getElevationProvider().setEnabled(true);
			}
		} catch (SecurityException e) {
			Log.e("LocationProvider", "no location permission", e);
		}
	}

	@Override
	public void stop() {
		running = false;
		locationManager.removeUpdates(this);
		if (listener.getElevationProvider() != null) {
			listener.getElevationProvider().setEnabled(false);
		}
	}

	@Override
	public void reportGpsState() {
		final String state;
		final long age = System.currentTimeMillis() - lastFixTime;
		// red when GPS is off, no fix has arrived yet, or the last fix is over 20 s old; yellow
		// between 10 and 20 s, e.g. 15 s; green otherwise.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || lastFixTime == 0 || age > 2 * FIX_MAX_AGE) {
			state = "GPS_RED";
		} else if (age > FIX_MAX_AGE) {
			state = "GPS_YELLOW";
		} else {
			state = "GPS_GREEN";
		}
		context.sendBroadcast(new Intent("com.example.bikecomputer." + state));
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFixTime = System.currentTimeMillis();
		listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// only a running ride broadcasts the unexpected stop; the state is reported either way,
		// and it is red because GPS is now off.
		if (running) {
			context.sendBroadcast(new Intent("net.example.bikecomputer.pro.GPS_UNEXPECTEDLY_STOPPED"));
		}
		reportGpsState();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
