package elevation;

import android.content.Context;
import android.location.Location;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.service.elevation.ElevationProvider;

import app.route.RideSession;

/**
 * the elevation while riding: each fix away from the last looked-up place asks the elevation
 * service again, and every rise of the answered height adds to the ride's ascent
 */
public class ElevationLookup extends ElevationProvider {

	public double lastElevation = Double.NaN;

	public ElevationLookup(Context context) {
		super(context);
	}

	public void updateElevation(Location location, RideSession session) {
		if (!enabled) {
			return;
		}
		final int cached = findCachedElevation(location);
		if (cached != 0) {
			applyElevation(cached);
		} else if (App.isOnline(context)) {
			lookupBaseElevation(location);
		}
		if (elevationKnown) {
			if (!Double.isNaN(lastElevation) && elev > lastElevation) {
				session.ascent += (int) Math.round(elev - lastElevation);
			}
			lastElevation = elev;
		}
	}
}
