/*
 * Looks up the elevation of one location off the main thread. doInBackground wraps the latitude
 * and longitude in a one-element list, passes it to ElevationBrain.getElevations with the chosen
 * provider, and keeps the first value. onPostExecute, on the UI thread, passes that value to
 * onElevationReceived, or calls onElevationFailed when there was none.
 */
package app.tasks;

import android.location.Location;
import android.os.AsyncTask;

import de.obretra.bikecomputer.data.ElevationBrain;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

/**
 * AsyncTask for retrieving elevation for a given location from the
 * given elevation provider
 */
public class BaseElevationTask extends AsyncTask<Void, Void, Double> {


    public Location location;
    public ElevationBrain.ElevationProvider elevationProvider;
    /**
     * Must not be null, because onPostExecute calls it without a check.
     */
    public ElevationCallback callback;

    public BaseElevationTask(Location location, ElevationBrain.ElevationProvider elevationProvider ,ElevationCallback callback){
        this.location = location;
        this.elevationProvider = elevationProvider;
        this.callback = callback;
    }

    @Override
    public Double doInBackground(Void... params) {

        ArrayList<LatLong> locs = new ArrayList<>();

        locs.add(new LatLong(location.getLatitude(),location.getLongitude()));

        ElevationBrain elevationBrain = new ElevationBrain();

        ArrayList<Double> result = elevationBrain.getElevations(elevationProvider, locs);

        // A null result and an empty list both become null and end in onElevationFailed. A real
        // elevation of 0.0 still counts as received.
        if(result != null && result.size() > 0){
            return result.get(0);
        }else{
            return null;
        }
    }

    @Override
    public void onPostExecute(Double elevation) {
        super.onPostExecute(elevation);

        // The boxed Double is what separates failure from a value. A primitive would turn failure
        // into 0.0.
        if(elevation != null){
            callback.onElevationReceived(elevation);
        }else{
            callback.onElevationFailed();
        }
    }

    public interface ElevationCallback{

        void onElevationReceived(double elevation);
        void onElevationFailed();
    }

}
