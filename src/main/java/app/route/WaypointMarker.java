/*
 * A map marker that carries its place in the route as index and reacts only to touches inside its
 * bitmap. A tap sends a broadcast restricted to this app's package, with the index in the extra
 * "id". A long press hands the index to the listener. Both read index at touch time, so after
 * setIndex they report the new value.
 */
package app.route;

import android.content.Context;
import android.content.Intent;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

import app.listener.LongPressListener;

/**
 * a route's waypoint on the map, which reports a long press on it with its index; a tap on it asks the
 * route planner to remove it
 */
public class WaypointMarker extends Marker {

    public int index;
    public final Context context;
    public final LongPressListener listener;

    public WaypointMarker(Context context, LatLong position, Bitmap bitmap, int horizontalOffset, int verticalOffset,
                          int index, LongPressListener listener) {
        super(position, bitmap, horizontalOffset, verticalOffset);
        this.index = index;
        this.context = context;
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // contains tests the touch against the bitmap's area. Returning true consumes the tap, so
        // other layers do not handle it.
        if (contains(layerXY, tapXY)) {
            context.sendBroadcast(new Intent("de.roeehler.bikecomputer.REMOVE_WAYPOINT")
                    .setPackage(context.getPackageName()).putExtra("id", index));
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Without a listener a long press is not consumed and passes on to other layers.
        if (listener != null && contains(layerXY, tapXY)) {
            listener.onLongPress(index);
            return true;
        }
        return false;
    }
}
