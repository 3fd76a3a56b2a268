package routing;

import java.util.List;

/**
 * the answer of the OSRM route service, as Gson reads it
 */
public class RouteResponse {

    public List<Route> routes;

    public static class Route {

        /** the route's points as an encoded polyline */
        public String geometry;

        /** the route's length in metres */
        public Double distance;
    }
}
