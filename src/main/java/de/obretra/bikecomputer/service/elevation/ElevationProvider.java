package de.obretra.bikecomputer.service.elevation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.data.ElevationBrain;

import app.tasks.BaseElevationTask;

import org.mapsforge.core.model.LatLong;

import app.map.GeoMath;
import app.map.AppUtils;

import listeners.ElevationListener;

/**
 * Manages acquisition and presence of elevation data.
 * Its main task is to provide a base elevation, taken from a value
 * cached in the preferences or from an online lookup.
 */
public class ElevationProvider {
	

	
	public ElevationListener listener;
	
	public ElevationProviderMode mode;
	
	public Context context;
	/**
	 *  maximum distance from the location to the point where the
	 *   last elevation lookup has been made
	 */
	public double maxCacheDistance = 150;
	/**
	 *  the current elevation value, from the cache, an online lookup
	 *   or set manually
	 */
	public double elev;
	
	public boolean manual = false;
	
	public boolean elevationKnown = false;

	/** on while a location provider delivers fixes, or a simulation runs */
	public boolean enabled = false;

	/**
	 * Resolves a base elevation right away when a last location exists: the cache first, then an
	 * online lookup, otherwise it waits for a location.
	 */
	public ElevationProvider(Context context){

		this.context = context;

		this.mode = ElevationProviderMode.NONE;
		
		if(App.getLastLocation() != null){
			
			int cachedElevation = findCachedElevation(App.getLastLocation());
			// 0 means "no usable cache", so a stored elevation of exactly 0 also leads to a
			// lookup.
			if(cachedElevation != 0){
				useCachedElevation(cachedElevation);
			}
			else if(App.isOnline(context)){
				lookupBaseElevation(App.getLastLocation());
			}
			else{
				this.mode = ElevationProviderMode.WAITS_FOR_LOCATION;
			}
		}else{
			this.mode = ElevationProviderMode.WAITS_FOR_LOCATION;
		}
	}
	public final void lookupBaseElevation(final Location location){
		
		mode = ElevationProviderMode.WAITS_FOR_ONLINE_LOOKUP;
		
		final BaseElevationTask eTask = new BaseElevationTask(
				
				location,
				
				AppUtils.elevationProviderFor(context, ElevationBrain.ElevationService.BASE_ELEV),
					
				new BaseElevationTask.ElevationCallback() {
					
					@Override
					public void onElevationReceived(double baseElevationMeters) {
						//we store the elevation value with the current position
						final LatLong loc = new LatLong(location.getLatitude(),location.getLongitude());
						PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putInt("lastUsedElev", (int) (baseElevationMeters + 0.5))
							.putInt("lastUsedElevLat", loc.getLatitudeE6())
							.putInt("lastUsedElevLon", loc.getLongitudeE6())
							.apply();
						mode = ElevationProviderMode.ACTIVE;
						applyElevation(baseElevationMeters);
					}
					
					@Override
					public void onElevationFailed() {
						Log.e("ElevationProvider", "error acquiring base elevation");
						// elev and elevationKnown stay as they were; only the mode changes.
						mode = ElevationProviderMode.USE_GPS_AS_MANUAL_BASE;
						
					}
				});
		eTask.execute();
	}
	
	
	
	/**
	 * checks if there is a Cache Value which has been derived from
	 * a nearby location
	 * @param location the location to compare with the cached position
	 * 
	 * @return the cached elevation if there is a suitable value, 0 if not
	 */
	public final int findCachedElevation(Location location){

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		final int lastSavedElevation = settings.getInt("lastUsedElev", 0);
		
		final int latE6 = settings.getInt("lastUsedElevLat", 0);
		final int lonE6 = settings.getInt("lastUsedElevLon", 0);
		
		LatLong gpsPosFromCache = null;
		
		// A zero latitude or longitude counts as "no position cached", so a position on the
		// equator or the prime meridian never matches.
		if(latE6 != 0  && lonE6 != 0){
			gpsPosFromCache = new LatLong(latE6 / 1E6, lonE6 / 1E6);
		}
		
		// With no cached position, MAX_VALUE makes the distance test below fail.
		double distanceToGpsCache = Double.MAX_VALUE;

		if(gpsPosFromCache != null){
			distanceToGpsCache = GeoMath.distance(
					location.getLatitude(), location.getLongitude(),
					gpsPosFromCache.getLatitude(), gpsPosFromCache.getLongitude());
		}

		if(lastSavedElevation != 0 && distanceToGpsCache <= maxCacheDistance){
			
			return lastSavedElevation;
		}
		else{
			return 0;
		}
	}

	public void applyElevation(double elevationValue) {
		
			this.elev = elevationValue;
			elevationKnown = true;
	}
	
	/**
	 * Unlike applyElevation, this leaves elevationKnown and manual unchanged.
	 */
	public void setManualElevation(double elevationValue){
		this.elev = elevationValue;
		mode = ElevationProviderMode.ACTIVE;
	}
	
	/**
	 * updates the elevation based on the given location.
	 * There are several possible modes of operation:
	 * 1.) use cached Value if there is a suitable one stored in the preferences
	 * 2.) start a remote elevation lookup if there is no cache and the device is online
	 * 3.) otherwise switch to using the GPS as manual base
	 * 
	 * @param location the current location
	 */
	public void updateFromLocation(Location location) {

		int cachedElevation = findCachedElevation(location);

		if(cachedElevation != 0){
			useCachedElevation(cachedElevation);
		}
		else if(App.isOnline(context)){
			lookupBaseElevation(location);
		}
		else{
			// When offline this falls back to GPS, whereas the constructor waits for a location.
			this.mode = ElevationProviderMode.USE_GPS_AS_MANUAL_BASE;

		}
	}
	
	public final void useCachedElevation(int cachedValue){
		
		applyElevation(cachedValue);

		this.mode = ElevationProviderMode.ACTIVE;
	}

	public double getElevation(){
		return elev;
	}

	public double getAltitude(){
		return getElevation();
	}

	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public ElevationProviderMode getMode() {
		return mode;
	}

	public boolean isElevationKnown() {
		return elevationKnown;
	}
	public void setManual(boolean b) {
		this.manual  = b;
		
	}
	public enum ElevationProviderMode{
		
		NONE,
		ACTIVE,
		WAITS_FOR_LOCATION,
		WAITS_FOR_ONLINE_LOOKUP,
		USE_GPS_AS_MANUAL_BASE,
	}
}
