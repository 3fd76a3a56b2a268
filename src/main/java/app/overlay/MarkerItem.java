/*
 * Adds nothing to the mapsforge Marker: the position, bitmap and pixel offsets pass straight to
 * it, so drawing and tap handling are Marker's own.
 */
package app.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * the rider's position on the map
 */
public class MarkerItem extends Marker {

	public MarkerItem(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}
}
