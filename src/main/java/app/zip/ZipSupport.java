package app.zip;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * makes the classes of the APK's secondary dex files loadable; on a VM that loads them itself
 * this does nothing
 */
public final class ZipSupport {

	public static void install(Context context) {
		MultiDex.install(context);
	}
}
