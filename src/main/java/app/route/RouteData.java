package app.route;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * a routed segment: its points and its length in km
 */
public class RouteData {

    public List<LatLong> points = new ArrayList<LatLong>();

    public float distance;
}
