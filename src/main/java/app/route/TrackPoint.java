package app.route;

import org.mapsforge.core.model.LatLong;

/**
 * a point of a simulated track: its position, its elevation in metres and its time
 */
public class TrackPoint {

	public final LatLong position;
	public final int elevation;
	public final long time;

	public TrackPoint(LatLong position, int elevation, long time) {
		this.position = position;
		this.elevation = elevation;
		this.time = time;
	}
}
