package location;

/**
 * delivers GPS fixes to the ride while it runs
 */
public interface LocationProvider {

    void start();

    void stop();

    /** broadcasts GPS_GREEN, GPS_YELLOW or GPS_RED for the age of the last fix */
    void reportGpsState();
}
