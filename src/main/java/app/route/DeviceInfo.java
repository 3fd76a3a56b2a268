package app.route;

import android.os.Build;

/**
 * names the device the app runs on
 */
public final class DeviceInfo {

	public static String describe() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
