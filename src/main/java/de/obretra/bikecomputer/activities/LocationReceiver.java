package de.obretra.bikecomputer.activities;

import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import app.route.LocationFinder;
import de.obretra.bikecomputer.R;

import org.mapsforge.core.model.LatLong;

/**
 * receives the location found by the LocationFinder and updates the RoadActivity
 * 
 */
public class LocationReceiver extends LocationFinder.LocationCallback {

	
	private final RoadActivity activity;
	
	public LocationReceiver(RoadActivity context, boolean forceUpdate) {
		activity = context;
		this.forceUpdate = forceUpdate;
		startCenter = activity.mapView.getModel().mapViewPosition.getCenter();
		
	}
	
	private final boolean forceUpdate;

	/** the map's centre when locating started; the user moved the map when it differs */
	private final LatLong startCenter;
	
	@Override
	public void onLocation(final Location location) {

		// The result is posted to the UI thread because it shows a Toast and touches views.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				try{
					
					// Always true here.
					boolean speedOnly = true;

					if (location == null) {
						
						Toast.makeText(

								activity.getBaseContext(), 

								activity.getResources()

								.getString(
										
										R.string.error_could_not_acquire_position),
										
										Toast.LENGTH_SHORT).show();

						activity.showHomeOnMap();
					
					} else if (activity.active) {

						final LatLong newCenter = new LatLong(

								location.getLatitude(),

								location.getLongitude());
						
						// Recenters only when forced or when the user has not moved the map.
						activity.updateCurrentPosition(newCenter, // only center to the position, if the user didnt move
								
								(forceUpdate || activity.mapView.getModel().mapViewPosition.getCenter().equals(startCenter)), speedOnly);
						
					}

					// Runs whether or not a location was found, unless an exception skips it.
					activity.stopBlink();


				} catch(Exception e){
					Log.e(RoadActivity.TAG, "error onGotLocation");
				}
			}


		});
		
	}

	
}
