package app.route;

import android.content.Context;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

import app.listener.LongPressListener;

/**
 * a route's waypoint on the map, which reports a long press on it with its index
 */
public class WaypointMarker extends Marker {

    public int index;
    public final LongPressListener listener;

    public WaypointMarker(Context context, LatLong position, Bitmap bitmap, int horizontalOffset, int verticalOffset,
                          int index, LongPressListener listener) {
        super(position, bitmap, horizontalOffset, verticalOffset);
        this.index = index;
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (listener != null && contains(layerXY, tapXY)) {
            listener.onLongPress(index);
            return true;
        }
        return false;
    }
}
