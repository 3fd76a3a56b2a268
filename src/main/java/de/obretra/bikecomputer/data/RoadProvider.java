/*
 * Requests a route between two coordinates from an HTTP routing service and turns the JSON answer
 * into RouteData. provideRoute picks the travel profile from the ROUTE_OPTIONS preferences,
 * buildRouteUrl forms the request, openStream opens the connection, and parseRoute reads the whole
 * body with Gson. Only the first route's encoded geometry and its distance are used. Every failure
 * is logged and ends in a null result.
 */
package de.obretra.bikecomputer.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.mapsforge.core.model.LatLong;

import app.map.AppUtils;
import app.route.PolylineCodec;
import app.route.RouteData;
import routing.RouteResponse;

public class RoadProvider {

	public enum RoutingServer{
		OPENSTREETMAP
	}	
	
	/**
	 * 
	 * @param url
	 *            for a connection
	 * @return stream fom connection
	 */

	public static InputStream openStream(String url) {

		InputStream stream = null;

		try {
			// Returns null when the connection fails; parseRoute then fails on the null stream and
			// also returns null.
			stream = new URL(url).openConnection().getInputStream();
		} catch (IOException e) {
			Log.e("RoadProvider", "error opening osm url connection", e);
		}

		return stream;
	}


	public static String buildRouteUrl(LatLong start, LatLong end, String profile) {

		StringBuffer url = new StringBuffer();

			url.append(AppUtils.serverUrl("http://router.project-osrm.org/route/v1/" + profile));
			// The coordinates go longitude first: latitude 52.5 and longitude 13.4 give
			// "/13.4,52.5".
			url.append("/" + start.longitude + "," + start.latitude);
			url.append(";" + end.longitude + "," + end.latitude);

		return url.toString(); 
	}

	public static RouteData provideRoute(Context context, LatLong start, LatLong end) {

		RouteData r = null;

		try {

			// the vehicle chosen in the routing options picks the profile
			final String[] profiles = { "driving", "cycling", "walking" };
			// The stored index selects the profile, and its default of 1 picks "cycling". An index
			// outside 0 to 2 throws, which is caught below and gives null.
			r = parseRoute(openStream(buildRouteUrl(new LatLong(
					start.latitude, start.longitude), new LatLong(end.latitude,
					end.longitude), profiles[context.getSharedPreferences("ROUTE_OPTIONS", Context.MODE_PRIVATE).getInt("transp", 1)])));


		} catch (Exception e) {

			Log.e("RoadProvider", "Error provide route", e);
		}

		return r;
	}

	public static RouteData parseRoute(InputStream routeStream) {

		// try-with-resources closes the reader, and with it the underlying stream, even when
		// parsing fails.
		try (final BufferedReader reader = new BufferedReader(
					new InputStreamReader(routeStream))) {
			
			final StringBuilder sb = new StringBuilder();

			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			routeStream.close();

			Gson gson = new Gson();
			RouteResponse response = gson
					.fromJson(sb.toString(), RouteResponse.class);

			RouteData route = new RouteData();

			// With no route or no geometry, an empty RouteData with default fields is returned
			// instead of null.
			if (response.routes != null && response.routes.size() > 0 && response.routes.get(0).geometry != null) {

				route.points = PolylineCodec.decode(response.routes.get(0).geometry, false);
				// OSRM answers in metres, the route planner adds up km
				route.distance = response.routes.get(0).distance.floatValue() / 1000f;

			}

			return route;

		} catch (Exception e) {
			Log.e("RoadProvider", "error parsing Router route", e);
		}

		// Reached only after an exception, such as a null stream or JSON that doesn't fit
		// RouteResponse.
		return null;

	}

}
