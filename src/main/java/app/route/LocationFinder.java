/*
 * Requests updates from each enabled provider among GPS and network on the main looper, then
 * delivers either the first fix or, after TIMEOUT milliseconds, null to the callback. start
 * registers the listener and schedules the timeout. onLocationChanged and the timeout both lead
 * into finish, which cancels the other path, removes the updates and clears the callback before
 * calling it.
 */
package app.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * finds the current position once, from the first enabled provider that delivers a fix
 */
public class LocationFinder implements LocationListener {

	/** without a fix by then the callback gets null */
	public static final long TIMEOUT = 30000;

	public abstract static class LocationCallback {
		public abstract void onLocation(Location location);
	}

	public LocationManager locationManager;
	public LocationCallback callback;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			finish(null);
		}
	};

	/**
	 * @return false when no location provider is enabled, so that no fix will come
	 */
	@SuppressLint("MissingPermission")
	public boolean start(Context context, LocationCallback callback) {
		this.callback = callback;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean requested = false;
		// Both enabled providers are registered, and whichever reports first wins. The try block
		// is per provider, so one failing provider does not stop the other.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					// A minimum time and distance of zero let the first available fix through
					// without waiting.
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					requested = true;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e("LocationFinder", "cannot use " + provider, e);
			}
		}
		if (requested) {
			// When nothing was requested no timeout is posted and the callback is never called.
			// The caller learns this only from the false return value.
			handler.postDelayed(timeout, TIMEOUT);
		}
		return requested;
	}

	public void finish(Location location) {
		handler.removeCallbacks(timeout);
		locationManager.removeUpdates(this);
		if (callback != null) {
			final LocationCallback c = callback;
			// Clearing the field before the call turns a second fix, or a timeout that races with
			// a fix, into a no-op.
			callback = null;
			c.onLocation(location);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		finish(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
