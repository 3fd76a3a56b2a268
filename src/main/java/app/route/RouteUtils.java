package app.route;

import android.os.Build;

/**
 * device facts that route and map settings depend on
 */
public final class RouteUtils {

	/** the device's model name, e.g. "moto g" */
	public static String getDeviceProperty() {
		return Build.MODEL;
	}
}
