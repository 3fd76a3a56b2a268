package location;

import android.location.Location;

/**
 * receives the fixes of a {@link LocationProvider}
 */
public interface LocationListener2 {

    void onLocationChanged(Location location);
}
