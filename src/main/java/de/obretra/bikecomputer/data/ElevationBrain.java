/*
 * Looks up elevations for lists of coordinates from several web services. getElevations picks the
 * service by provider. Open Elevation is used alone; the Esri paths fall back to Google's service,
 * fed the points as an encoded polyline, when the Esri client returns null. Each fetch method
 * returns values in the order of the points, or null on any failure. sampleLocations thins a route
 * before such a request.
 */
package de.obretra.bikecomputer.data;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mapsforge.core.model.LatLong;

import app.map.AppUtils;
import app.route.PolylineCodec;

public class ElevationBrain {

    /**
     * Provider for callers that do not choose one.
     */
    public static final ElevationProvider defaultProvider = ElevationProvider.OPEN_ELEVATION;

    public enum ElevationProvider {
        OPEN_ELEVATION,
        ESRI_PROFILE,
        ESRI_SINGLE_ELEVATION

    }

    public enum ElevationService {

        CHART_ROUTE_CREATION,
        RECALCULATION_BATCH,
        BASE_ELEV
    }

    public ElevationBrain() {
    }

    /**
     *
     * Samples every n-th location of a route, always including the last one
     *
     * @param locations a list of the locations on a route
     * @param encodedLength the step between two sampled locations
     * @return the sampled locations
     */
    public ArrayList<LatLong> sampleLocations(final List<LatLong> locations, final int encodedLength){

        // Expects at least one location and a step of one or more. With 10 locations and step 3, i
        // takes 0, 3 and 6, then index 9 is added: four points. With 7 locations, i takes 0 and 3,
        // stops at 6, and index 6 is added once, so the last point is never doubled.
        final ArrayList<LatLong> ret = new ArrayList<>();
        for(int i = 0; i < locations.size() - 1; i = i+encodedLength){
            ret.add(locations.get(i));
        }
        ret.add(locations.get(locations.size() - 1));
        return ret;
    }

    /**
     * get the elevation values from the given provider
     * @param provider the elevation provider
     * @param points the points to check for
     * @return a list containing the elevation for the respective points
     */
    public ArrayList<Double> getElevations(final ElevationProvider provider, final List<LatLong> points) {

        // Null or empty input returns null before any network call.
        if(points == null || points.isEmpty()) {
            return null;
        }

        switch (provider) {

        case OPEN_ELEVATION:

            // No fallback here: a null from Open Elevation goes straight to the caller.
            return fetchOpenElevation(points);
        case ESRI_SINGLE_ELEVATION:

            EsriElevationClient ec = new EsriElevationClient();
            EsriElevationClient.EsriToken token = ec.loadSavedToken();
            ArrayList<Double> elevations = null;
            // A saved token is reused until it expires. A new token is fetched and saved only when
            // none is stored or it has expired.
            if(token == null || token.isExpired()){

                token = ec.getEsriToken();

                if(token != null) {
                    ec.saveToken(token);
                    elevations = ec.getElevation(token.value, points);
                }
            }
            else{

                elevations = ec.getElevation(token.value, points);
            }

            // Google is asked when no token could be obtained or the Esri lookup returned null.
            return elevations != null ? elevations : fetchGoogleElevation(PolylineCodec.encode(points));

        case ESRI_PROFILE:

        default:

            // This reuses the variable declared in the case above, since switch cases share one
            // scope; it is assigned here before it is read.
            elevations = new EsriElevationClient().getElevations(points);
            return elevations != null ? elevations : fetchGoogleElevation(PolylineCodec.encode(points));
        }
    }

    /**
     * Fetch the elevation data from Google's elevation service, based on an encoded polyline
     *
     * @param polyLine the encoded polyline
     * @return an array list of elevation values
     */
    public final ArrayList<Double> fetchGoogleElevation(String polyLine) {

        ArrayList<Double> elevations = new ArrayList<>();

        final URL url;
        try {
            // The points are sent inline as an encoded polyline, so one GET covers the whole list.
            url = new URL(AppUtils.serverUrl(
                    "http://maps.google.com/maps/api/elevation/json?locations=enc:"
                            + polyLine + "&sensor=false"));
        } catch (MalformedURLException e) {
            Log.e("ElevationBrain", "malformedUrlException creating google elevations url", e);
            return null;
        }

        final JSONObject elevationData = fetchJson(url);

        if (elevationData != null) {

            try {
                final String status = elevationData.getString("status");
                // Any status other than OK, such as an error or an empty result, gives null rather
                // than a partial list.
                if (status != null && status.equals("OK")) {

                    // A null first result is treated as no data at all.
                    if (!elevationData.getJSONArray("results").isNull(0)) {

                        final JSONArray array = elevationData.getJSONArray("results");

                        for (int i = 0; i < array.length(); i++) {

                            final Double ele = ((JSONObject) array.get(i)).getDouble("elevation");
                            elevations.add(ele);
                        }

                        return elevations;

                    } else {
                        return null;
                    }

                } else {
                    return null;
                }

            } catch (JSONException e) {

                Log.e("ElevBrain", "exception parsing all elevations", e);

                return null;
            }

        } else {
            return null;
        }

    }

    /**
     * call open elevation API to get elevation for supplied points
     * @param points the points to request elevation for
     * @return all elevation values as array
     */
    public final ArrayList<Double> fetchOpenElevation(final List<LatLong> points) {

        // The request body has the form {"locations":[{"latitude":..,"longitude":..}, ...]}, one
        // object per point, in input order.
        final ArrayList<Double> elevations = new ArrayList<>();

        final StringBuilder s  = new StringBuilder();

        final JSONObject jsonReq = new JSONObject();
        final JSONArray jsonArray = new JSONArray();

        try {

            for(LatLong point : points) {
                final JSONObject jObj = new JSONObject();
                jObj.put("latitude", point.latitude);
                jObj.put("longitude", point.longitude);
                jsonArray.put(jObj);
            }

            jsonReq.put("locations", jsonArray);

        } catch (JSONException e) {
            // A build error is only logged; the request is still sent with whatever was added.
            Log.e("ElevationBrain", "jsonException openElevation creating POST", e);
        }

        final URL url;
        try {
            url = new URL(AppUtils.serverUrl("https://api.open-elevation.com/api/v1/lookup"));
        } catch (MalformedURLException e) {
            Log.e("ElevationBrain", "malformedUrlException creating openElevation url", e);
            return null;
        }

        HttpURLConnection urlConnection  = null;

        try {

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The body must be written before getInputStream, which sends the request and waits
            // for the response.
            final OutputStream out = urlConnection.getOutputStream();
            final BufferedWriter writer =
                    new BufferedWriter(
                            new OutputStreamWriter(out, "UTF-8"));
            writer.write(jsonReq.toString());
            writer.flush();
            writer.close();
            out.close();

            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isw);

            String ln = "";
            while(ln != null)
            {
                ln = reader.readLine();
                s.append(ln);
            }
        } catch (IOException e) {
            // After an I/O error the buffer holds only what was read so far. Parsing it below then
            // fails or finds no results, so null is returned.
            Log.e("ElevationBrain", "ioException openElevation POST", e);
        }
        finally {

            // The connection is released on both success and error.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        try {
            JSONTokener tokener = new JSONTokener(s.toString());
            final JSONObject jObject = new JSONObject(tokener);
            // A null first entry means no elevation data, and null is returned.
            if (!jObject.getJSONArray("results").isNull(0)) {

                final JSONArray results = jObject.getJSONArray("results");

                for(int i = 0; i < results.length(); i ++){
                    final JSONObject resultJson = (JSONObject) results.get(i);
                    elevations.add(resultJson.getDouble("elevation"));
                }

                return elevations;

            } else {
                return null;
            }

        } catch (JSONException e) {
            Log.e("ElevationBrain", "jsonException openElevation evaluating POST", e);
        }

        return null;
    }

    /**
     * query the url and transform result into a json object
     *
     * @param url the url which should be requested
     * @return a json object resulting from the url query
     */
    public final JSONObject fetchJson(final URL url) {

        // try-with-resources closes the stream on every path; any I/O or parse error yields null.
        try (InputStream in = url.openConnection().getInputStream()) {
            InputStreamReader isw = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isw);

            String ln = "";
            StringBuilder s = new StringBuilder();
            while (ln != null) {
                ln = reader.readLine();
                s.append(ln);
            }

            JSONTokener tokener = new JSONTokener(s.toString());
            return new JSONObject(tokener);

        } catch (IOException | JSONException e) {
            Log.e("ElevBrain", "exception batching all elevations", e);
            return null;
        }
    }

}
