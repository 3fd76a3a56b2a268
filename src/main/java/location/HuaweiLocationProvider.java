package location;

import android.content.Context;

import tracking.RideTracker;

/**
 * the provider for Huawei devices; they deliver fixes through the same system provider
 */
public class HuaweiLocationProvider extends DefaultLocationProvider {

	public HuaweiLocationProvider(Context context, RideTracker listener) {
		super(context, listener);
	}
}
