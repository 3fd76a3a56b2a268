package app.map;

import org.mapsforge.core.model.LatLong;

/**
 * where a map starts when neither a position nor a map file tells
 */
public final class MapDefaults {

	/** Berlin */
	public static final LatLong DEFAULT_START_POSITION = new LatLong(52.52, 13.405);
}
