/*
 * Fetches elevations for a route on a background thread and hands them to a callback, together
 * with the total climb and the first and last points queried. Routes with fewer than 50 points are
 * queried as given. Longer routes are thinned by sampleLocations with a growing step until fewer
 * than 50 nodes remain or the sampler returns null. onPostExecute turns an exception or an empty
 * result into onElevationFailed; otherwise it computes the gain and reports the last sampleRate
 * used.
 */
package app.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import de.obretra.bikecomputer.data.ElevationBrain;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

import filter.ElevationFilter;

public class ElevationTask extends AsyncTask<Void, Void, Pair<List<LatLong>, ArrayList<Double>>> {

    public final List<LatLong> points;

    public interface ElevationCallback {

        void onElevationReady(ArrayList<Double> elevations, double eleGain, LatLong from, LatLong to, int sampleRate);

        void onElevationFailed();
    }

    /**
     * Keeps the last step tried, which is passed to the callback; it stays at 4 for routes with
     * fewer than 50 points.
     */
    public int sampleRate = 4;

    public final ElevationCallback callback;

    public ElevationBrain.ElevationProvider provider;

    public ElevationTask(List<LatLong> points,ElevationBrain.ElevationProvider providerType, ElevationCallback callback) {
        this.points = points;
        this.provider = providerType;
        this.callback = callback;
    }

    @Override
    public Pair<List<LatLong>, ArrayList<Double>> doInBackground(Void... params) {
        try {
            final ElevationBrain brain = new ElevationBrain();

            if (points.size() < 50) {
                return new Pair<>(points, brain.getElevations(provider,points));
            } else {
                List<LatLong> nodes;
                int          mult  = 1;
                do {
                    // mult is incremented after use, so the steps tried are 4, 8, 12 and so on
                    // until the node count drops below 50.
                    sampleRate = 4 * mult++;
                    nodes = brain.sampleLocations(points, sampleRate);

                } while (nodes != null && nodes.size() >= 50);

                return new Pair<>(nodes, brain.getElevations(provider, nodes));
            }

        } catch (Exception e) {
            // Any exception from sampling or from the provider yields null, which onPostExecute
            // reports as a failure.
            Log.e("ElevationsTask", "Error creating elev profile locations", e);
            return null;
        }
    }

    /**
     * calculates the total elevation gain, but in the case when the elevation points come from the online
     * elevation service we filter with {@link ElevationFilter} first
     * @param source which source for elevation was used
     * @param elevations the list of the elevations
     * @return the total elevation gain
     */
    public final double calculateElevationGain(final ElevationBrain.ElevationProvider source, final ArrayList<Double> elevations) {
        double elevation = 0;

        // OPEN_ELEVATION readings are summed through an ElevationFilter with a threshold of 3.0
        // and a start of 0, and the total is cut to a whole number. Other providers sum the rises
        // only: 100, 105, 103, 110 gives 5 + 7 = 12.
        if(source == ElevationBrain.ElevationProvider.OPEN_ELEVATION) {
            final ElevationFilter elevationFilter = new ElevationFilter(3.0f);
            elevationFilter.setStartValue(0);
            for (int i = 0; i < elevations.size(); i++) {
                elevation+=elevationFilter.apply(elevations.get(i));
            }
            elevation = (int) elevation;
        }else{
            for (int i = 0; i < elevations.size() - 1; i++) {
                if (elevations.get(i + 1) > elevations.get(i)) {
                    elevation += elevations.get(i + 1) - elevations.get(i);
                }
            }
        }
        return elevation;
    }

    @Override
    public void onPostExecute(Pair<List<LatLong>, ArrayList<Double>> result) {
        super.onPostExecute(result);
        // A null pair, missing lists or zero queried points all count as a failure.
        if(result == null || result.first == null || result.second == null || result.first.size() <=0 ) {
            callback.onElevationFailed();
        } else {
            final double elevation = calculateElevationGain(provider,result.second);
            // from and to are the first and last points actually queried, which are the sampled
            // nodes when the route was thinned.
            callback.onElevationReady(result.second,elevation, result.first.get(0),result.first.get(result.first.size()-1), sampleRate);
        }
    }
}
