/*
 * Starts Twitter authorization for an activity when the device is online, reporting the result
 * through toasts and the optional callback. If a token already exists it opens the logout dialog
 * instead.
 */
package app.route;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import app.base.ContextMessageCallback;
import app.base.TwitterHelper;
import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

/**
 * Class for authorizing twitter with context and activity
 */
public class TwitterAuthHelper {

	public interface AuthCallback {
		void onAuthorized(boolean success);
	}

	
	public Activity activity;
	public AuthCallback callback;

	public TwitterAuthHelper(Activity activity, AuthCallback callback){
		this.activity = activity;
		this.callback = callback;
	}

	
	public void authorize(){
		if(App.isOnline(activity.getBaseContext())) {
			TwitterHelper twitter =new TwitterHelper(activity, "YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
			if(!twitter.hasAccessToken()) {
				try {
					// Success toasts the service name and calls the callback with true; failure
					// only shows a toast, so the callback never receives false from this path.
					twitter.setAuthListener(new ContextMessageCallback(activity.getBaseContext()) {
						@Override
						public void handleMessage(String serviceName) {
							Toast.makeText(activity.getBaseContext(), activity.getString(R.string.dialog_twitter_connected)+" "+
									serviceName ,Toast.LENGTH_LONG).show();
							if(callback != null){
								callback.onAuthorized(true);
							}
						}
						@Override
						public void onFailure() {
							Toast.makeText(activity.getBaseContext(), activity.getString(R.string.dialog_twitter_con_failed) ,Toast.LENGTH_LONG).show();
						}
					});
					twitter.authorize();

				} catch (Exception e) {
					// Errors while registering the listener or starting authorization are only
					// logged, with no toast or callback.
					Log.e("Prefs", "error authorize twitter", e);
				}
			} else {

				// The dialog factory is created for its effect and is not kept.
				new GlobalDialogFactory(activity, GlobalDialogFactory.DialogTypes.TWITTER_LOGOUT);
			}
		}
		else {
			Toast.makeText(activity.getBaseContext(), R.string.iap_no_internet, Toast.LENGTH_SHORT).show();
		}
	}
}
