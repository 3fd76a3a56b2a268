/*
 * Fetches terrain elevations from ArcGIS web services and manages the OAuth access token one of
 * them needs. getEsriToken posts a client-credentials request and wraps the returned token with an
 * absolute expiry time. saveToken and loadSavedToken keep that token in the default
 * SharedPreferences so it can be reused until isExpired reports true. getElevation looks up one
 * point with such a token, while getElevations sends a whole polyline to the profile service
 * without one. All three network calls go through requestJson, and each returns null when the
 * request or the parsing of the expected fields fails.
 */
package de.obretra.bikecomputer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.obretra.bikecomputer.App;
import app.map.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mapsforge.core.model.LatLong;

public class EsriElevationClient {


    /**
     * Credentials sent as client_id and client_secret when requesting a token.
     */
    private static final String APP_ID = "YOUR_ARCGIS_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_ARCGIS_CLIENT_SECRET";

    /**
     * Preference keys under which saveToken stores the token string and its expiry in epoch
     * milliseconds; loadSavedToken reads them back.
     */
    private static final String PREFS_ESRI_TOKEN_VALUE = "PREFS_ESRI_TOKEN_VALUE";
    private static final String PREFS_ESRI_TOKEN_EXPIRATION = "PREFS_ESRI_TOKEN_EXPIRATION";

    /**
     * Format arguments are the client id, then the client secret, in that order.
     */
    private static final String TOKEN_URL = "https://www.arcgis.com/sharing/rest/oauth2/token?grant_type" +
            "=client_credentials&client_id=%s" +
            "&client_secret=%s" +
            "&expiration=20160";

    /**
     * Format arguments are longitude, then latitude, then the token; Locale.US keeps '.' as the
     * decimal mark, and wkid 4326 marks the coordinates as WGS84 degrees.
     */
    private static final String ESRI_POINT_ELEVATION_LOOKUP = "https://elevation.arcgis.com/arcgis/rest/services/WorldElevation/TopoBathy/ImageServer/identify?geometry={\"x\":%.6f,\"y\":%.6f,\"spatialReference\":{\"wkid\":4326}}&geometryType=esriGeometryPoint&mosaicRule=&renderingRule=&pixelSize=&time=&returnGeometry=false&returnCatalogItems=false&f=pjson&token=%s";


    /**
     * expires_in is in seconds, so it is scaled to milliseconds and added to the current time,
     * e.g. 3600 gives now + 3,600,000 ms; a missing field throws inside the try, is logged, and
     * null is returned.
     */
    public EsriToken getEsriToken(){

        final JSONObject json = requestJson(String.format(Locale.US, TOKEN_URL, APP_ID, APP_SECRET), true);

        if(json != null) {
            try {
                String token = json.getString("access_token");
                final int expiration = json.getInt("expires_in");
                final long expire = System.currentTimeMillis() + (expiration * 1000);
                return new EsriToken(token, expire);

            } catch (final Exception e) {
                Log.e("ESRI", "exception getting token from ESRI", e);
            }
        }
        return null;
    }


    /**
     * Token string plus its absolute expiry in milliseconds since the epoch.
     */
    public class EsriToken  {

        public String value;
        public long expiration;

        public EsriToken(final String pValue, final long pExpiration ){
            this.value = pValue;
            this.expiration = pExpiration;
        }

        public boolean isExpired(){
            // Still valid at the exact expiry millisecond; expired only once the clock has moved
            // past it.
            return (System.currentTimeMillis() - this.expiration) > 0;
        }
    }


    /**
     * Encodes all points as a single polyline path in [lon,lat] order with six decimals, e.g. lat
     * 52.5/lon 13.4 and lat 52.6/lon 13.5 become [[13.400000,52.500000],[13.500000,52.600000]],
     * then reads heights from results[0].value.features[0].geometry.paths[0]; the returned list
     * follows the response vertices, not pPoints, and a missing key throws JSONException, which is
     * logged before null is returned.
     */
    public ArrayList<Double> getElevations(final List<LatLong> pPoints){

        final StringBuilder sb = new StringBuilder();
        sb.append("https://elevation.arcgis.com/arcgis/rest/services/Tools/ElevationSync"+
                "/GPServer/Profile/execute?InputLineFeatures=");
        sb.append("{\"geometryType\":\"esriGeometryPolyline\",\"features\":[{\"geometry\":{\"paths\":[[");
        //output wgs84
        for(int i = 0, j = pPoints.size(); i < j; i ++){

            final LatLong ll = pPoints.get(i);

            sb.append(String.format(Locale.US, "[%.6f,%.6f]",ll.longitude,ll.latitude));

            // Separator only between points, so the path has no trailing comma.
            if(i + 1 < j){
                sb.append(",");
            }
        }

        sb.append("]],\"spatialReference\":{\"wkid\":4326}}}]}&ProfileIDField=&DEMResolution=&MaximumSampleDistance=" +
                "&MaximumSampleDistanceUnits=&env:outSR=&env:processSR=&returnZ=true&returnM=false&f=json");

        try {
            final JSONObject json = requestJson(sb.toString(), false);

            if (json != null) {
                //results
                final JSONArray results = json.getJSONArray("results");
                if (results != null && results.length() > 0) {
                    //result
                    final JSONObject result = results.getJSONObject(0);
                    if (result != null) {
                        //value
                        final JSONObject value = result.getJSONObject("value");
                        if (value != null) {
                            //features
                            final JSONArray features = value.getJSONArray("features");
                            if (features != null && features.length() > 0) {
                                //feature
                                final JSONObject feature = features.getJSONObject(0);
                                if (feature != null) {
                                    //geometry
                                    final JSONObject geometry = feature.getJSONObject("geometry");
                                    if (geometry != null) {
                                        //paths
                                        final JSONArray paths = geometry.getJSONArray("paths");
                                        if (paths != null && paths.length() > 0) {
                                            //points
                                            final JSONArray points = paths.getJSONArray(0);
                                            if (points != null && points.length() > 0) {
                                                final ArrayList<Double> allElevations = new ArrayList<>();
                                                for (int gp = 0; gp < points.length(); gp++) {
                                                    //[x,y,height]
                                                    final JSONArray point = points.getJSONArray(gp);
                                                    //height is the third element
                                                    allElevations.add(point.getDouble(2));
                                                }
                                                return allElevations;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch(final Exception e){
            Log.e("ESRI", "exception getting elevations from ESRI", e);
        }
        return null;
    }


    /**
     * Returns null when there is no app context, no stored value, or an expiry of 0 (the default
     * for a missing entry); expiry is not checked here, so callers test isExpired.
     */
    public EsriToken loadSavedToken(){

        final Context context = App.getInstance().getAppContext();
        if(context != null) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            final String value = prefs.getString(PREFS_ESRI_TOKEN_VALUE, null);
            final long expiration = prefs.getLong(PREFS_ESRI_TOKEN_EXPIRATION, 0);

            if(value == null || expiration == 0){
                return null;
            }else{
                return new EsriToken(value, expiration);
            }
        }
        return null;
    }

    /**
     * pToken must not be null; apply writes asynchronously, and nothing is stored when no app
     * context is available.
     */
    public void saveToken(final EsriToken pToken){

        final Context context = App.getInstance().getAppContext();
        if(context != null) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefs.edit().putString(PREFS_ESRI_TOKEN_VALUE, pToken.value)
                    .putLong(PREFS_ESRI_TOKEN_EXPIRATION, pToken.expiration)
                    .apply();
        }
    }

    /**
     * Only the first point of pPoints is looked up, so an empty list throws
     * IndexOutOfBoundsException; the result is a one-element list holding the response's numeric
     * "value".
     */
    public ArrayList<Double> getElevation(final String pToken, final List<LatLong> pPoints){

        final LatLong gp = pPoints.get(0);

        final String finalURL = String.format(Locale.US, ESRI_POINT_ELEVATION_LOOKUP, gp.longitude ,gp.latitude, pToken);

        final JSONObject json = requestJson(finalURL, false);

        if(json != null){
            try{
                final double elevation = json.getDouble("value");
                final ArrayList<Double> elevations = new ArrayList<>();
                elevations.add(elevation);

                return elevations;

            }catch(final Exception e){
                Log.e("ESRI", "exception getting token from ESRI", e);
            }
        }
        return null;
    }

    /**
     * The URL is first passed through AppUtils.serverUrl; the POST branch connects explicitly,
     * while the GET branch connects implicitly in getInputStream.
     */
    public final JSONObject requestJson(final String pUrl,final boolean pPOST){

        HttpURLConnection con = null;
        try {
            final URL url = new URL(AppUtils.serverUrl(pUrl));
            if(pPOST) {
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.connect();
            }else{
                con = (HttpURLConnection) url.openConnection();
            }
            final InputStream in = con.getInputStream();
            final InputStreamReader isw = new InputStreamReader(in);
            final BufferedReader br = new BufferedReader(
                    isw);
            // The body is read line by line and joined without line breaks into one string, which
            // is then parsed as a single JSON object.
            String code = "";
            StringBuilder response = new StringBuilder();
            while (code != null) {
                code = br.readLine();
                response.append(code);
            }
            final JSONTokener tokener = new JSONTokener(response.toString());
            return new JSONObject(tokener);

        } catch (IOException | JSONException pE) {
            Log.e("ElevBrain","exception batching all elevations", pE);
        } finally{
            con.disconnect();
        }

        return null;
    }




}
