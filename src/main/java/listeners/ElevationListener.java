package listeners;

/**
 * listens to an {@link de.obretra.bikecomputer.service.elevation.ElevationProvider}
 */
public interface ElevationListener {
}
