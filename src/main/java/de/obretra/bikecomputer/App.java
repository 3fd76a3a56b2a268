package de.obretra.bikecomputer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import app.route.DeviceInfo;
import app.route.RideSession;
import app.zip.ZipSupport;

/**
 * class to handle application global behavior
 * 
 */
@SuppressLint("DefaultLocale")
public class App extends Application {

	public static final String logTag = App.class.getSimpleName();

	public static boolean debugMode = false;

	public static boolean mapLoaded = false;
	public static boolean gpsEnabled = false;
	public static boolean routeActive = false;
	public static boolean imperialUnits = false; // flag for measurement units
	public static float tripDistance = 0;

	public static boolean nightMode = false;

	public static boolean gpsFixed = false;

	public static float speed;

	
	public static RideSession dataStore;
	public static App instance;

	public static Location lastLocation;
	public static boolean active = false;
	public static boolean recording = false;
	
	public static float density;

	public static String versionName;

	public static int selectedMapIndex = -1;

	public static ArrayList<LatLong> routePoints = null;
	


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#attachBaseContext(android.content.Context)
	 */
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext because this Application only works as a Context once
		// its base is attached.
		ZipSupport.install(this);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		// make sure AsyncTask is loaded on the main thread
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		super.onCreate();
		
		// Must run before createStrokePaint, which uses AndroidGraphicFactory.INSTANCE.
		AndroidGraphicFactory.createInstance(this);

		// Until this runs getInstance returns null; isOnline and getTimeOfDayRideName check for
		// that.
		instance = this;

	}

	/*
	 * returns app version and contact
	 */
	public String getVersionString(Context context) {
		// Cached on first call, so later calls ignore their context.
		if (versionInfo == null) {
			versionInfo = String.format(Locale.US, "%s version %s contact : contact@mail.example",
			getString(R.string.app_name),
			getVersionName(context)
			);
		}
		return versionInfo;
	}

	/**
	 * returns the last known location of the best enabled provider, falling
	 * back to the other enabled providers
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("MissingPermission")
	public static Location findLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Empty Criteria with enabledOnly true picks any enabled provider. It is null when none is
		// enabled.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		Location lastKnownLocation = null;
		if (provider != null) {
			lastKnownLocation = locationManager.getLastKnownLocation(provider);
		}
		if (lastKnownLocation == null) {
			List<String> providers = locationManager.getProviders(true);
			// Tries the enabled providers from last to first and keeps the first non-null fix.
			// Returns null if no provider has a fix.
			for (int i = providers.size() - 1; i >= 0; i--) {
				provider = providers.get(i);
				lastKnownLocation = locationManager.getLastKnownLocation(provider);
				if (lastKnownLocation != null)
					break;
			}
		}
		return lastKnownLocation;
	}

	/**
	 * returns the last known location as LatLong
	 * 
	 * @param context
	 * @return LatLong of the last known location or null
	 */
	public static LatLong getLastKnownLatLong(Context context) {
		Location loc = findLastKnownLocation(context);
		if (loc != null)
			return new LatLong(loc.getLatitude(), loc.getLongitude());
		else
			return null;
	}

	/**
	 * saves given path collection
	 * 
	 * @param context
	 * @param paths
	 * @return whether the paths were saved
	 */
	public static boolean savePaths(Context context, Set<String> paths) {

		if (paths == null)
			return false;

		try (FileOutputStream fos = context.openFileOutput("bikecomputer_map_paths", Context.MODE_PRIVATE)) {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			// Count first, then each path. loadMapPaths depends on this order.
			os.writeInt(paths.size());
			for (String path : paths)
				os.writeObject(path);
			os.flush();
			os.close();
		} catch (IOException e) {

			Log.e(logTag, " save failed", e);
			return false;
		}
		return true;
	}

	/**
	 * returns last known map paths serialized to file, loads a
	 * preference based path if no serialized paths available
	 * 
	 * @param context
	 * @return
	 */
	public static Set<String> loadMapPaths(Context context) {
		Set<String> result = new HashSet<String>();
		FileInputStream fis = null;
		try {

			// Reads the format written by savePaths: an int count followed by that many String
			// objects. Non-String entries are skipped and duplicates collapse in the set.
			fis = context.openFileInput("bikecomputer_map_paths");
			ObjectInputStream is = new ObjectInputStream(fis);
			int size = is.readInt();
			for (int i = 0; i < size; i++) {
				Object tmp = is.readObject();
				if (tmp != null && (tmp instanceof String)) {
					result.add((String) tmp);
				}
			}
		} catch (FileNotFoundException e1) {
			// no map paths so far, fall back to the preference


			SharedPreferences prefs = context.getSharedPreferences("MAP_PREFS",
					Context.MODE_PRIVATE);
 
			String mapPathPref = prefs.getString("mapFilePath", null);
			if (mapPathPref != null) {
				result.add(mapPathPref);
			}
			// save
			savePaths(context, result);

		} catch (Exception e) {
			Log.e(logTag, "error deserializing paths");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}

		return (result);
	}

	

	/**
	 * shows a Toast (UI Thread) Toasts have to be executed on the main thread
	 * of the application
	 * 
	 * @param message
	 * @param context
	 */
	public static void showToast(final String message, final Context context) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * returns device information
	 * 
	 * @param context
	 * @return String representation of device & configuration or an empty
	 *         String on error
	 */
	public static String getDeviceInfo(Context context) {

		String appVersion = getVersionName(context);
		String deviceName = "";
		String androidVersion = "";

		try {

			deviceName = DeviceInfo.describe();
			androidVersion = android.os.Build.VERSION.RELEASE;

		} catch (Exception e) {

			Log.e(logTag, "error creating device stats", e);
			// Returns an empty string instead of a partial description.
			return "";
		}

		return String.format(Locale.US,
				"App version : %s device : %s Android : %s", appVersion,
				deviceName, androidVersion);
	}

	/**
	 * reports and event to the server
	 * 
	 * @param context
	 * @param tag
	 * @param message
	 */
	public static void reportEvent(final Context context, String tag,
			String message) {

		reportToServer(context, tag, "event",
				getDeviceInfo(context) + "\n" + message);
	}

	/**
	 * reports and exception to the server
	 * 
	 * @param context
	 * @param tag
	 * @param e
	 */
	public static void reportException(Context context, String tag, Exception e) {

		try {

			String content = "";
			// A null exception is reported with empty content.
			if (e != null) {
				content = Log.getStackTraceString(e);
			}

			reportToServer(context, tag, "exception",
					getDeviceInfo(context) + "\n" + content);

		} catch (Exception e2) {

			Log.e(logTag, "error sending exception");
		}

	}

	/**
	 * reporting hook for the given String and type, currently does nothing
	 * 
	 * @param context
	 * @param tag
	 * @param type
	 * @param content
	 */
	public static void reportToServer(final Context context, String tag,
			String type, String content) {

	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * sets the density scale value taken from DisplayMetrics
	 */
	public static void initDisplayDensity(Context context) {
	
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
		isOnline(context);
	}
	
	/**
	 * returns the height of the display
	 * 
	 */
	public static int getDisplayHeight(Activity activity) {
		int screenHeight = 0;
		try {
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			screenHeight = screenSize.y;
			} catch (Exception e) {
			Log.e(logTag, "exception calculating height", e);
		}
		// Stays 0 if the display size cannot be read.
		return screenHeight;
	}
	
	public static float getDensityScale() {
		// Falls back to 2.0 until initDisplayDensity has stored a positive density.
		return density > 0 ? density : 2.0f;
	}

	public static void setRoutePoints(ArrayList<LatLong> points) {
		routePoints = points;
	}

	public static Location getLastLocation() {
		return lastLocation;
	}

	public static void setLastLocation(Location lastLocation) {
		App.lastLocation = lastLocation;
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		App.active = active;
	}

	public Context getAppContext() {
		return instance.getApplicationContext();
	}

/**
	 * sends a broadcast with intent to active widgets signaling an update of
	 * the status given via the parameters
	 * 
	 * @param speed
	 * @param trip
	 * @param context
	 */
	public static void sendWidgetUpdate(float speed, float trip, Context context) {
		// Receivers read the extras TRIP, SCHNITT and IMPERIAL. SCHNITT carries the speed
		// argument.
		Intent i = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
		// explicit, as a manifest receiver gets no implicit broadcast from API 26 on
		i.setClass(context, de.obretra.bikecomputer.widget.Widget.class);
		i.putExtra("TRIP", trip);
		i.putExtra("SCHNITT", speed);
		i.putExtra("IMPERIAL", imperialUnits);
		context.sendBroadcast(i);
	}
	
	/**
	 * applies a Locale and also reverts it back to Locale.Default this method allows to overwrite the
	 * default{@link Resources} of the application
	 * 
	 * @param context the context for which the locale will be applied
	 */
	public static void applyLocale(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean prefEN = prefs.getBoolean("PREFS_EN", false);
		boolean prefLocaleChanged = prefs.getBoolean("locale_changed", false);
		
		Locale desiredLocale = null;
		if(prefEN){
			desiredLocale = new Locale("en");
		}else{
			desiredLocale = Locale.getDefault();
		}
		//check if there is anything to do
		if(prefEN || prefLocaleChanged){
			try {
				
				Resources resources = context.getResources();
				DisplayMetrics dm = resources.getDisplayMetrics();
				Configuration conf = resources.getConfiguration();
				// Only the language is kept, so a default like "de_AT" is applied as plain "de".
				conf.locale = new Locale(desiredLocale.getLanguage());
				resources.updateConfiguration(conf, dm);
				
				// Flips locale_changed whenever it disagrees with PREFS_EN. Turning English on
				// sets it true; turning English off leaves it true for one more call, which
				// reapplies the default locale and then clears it.
				if((!prefEN && prefLocaleChanged) || (prefEN && !prefLocaleChanged)){
					//we need to reset the valuies, too!
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("locale_changed", !prefLocaleChanged);
					edit.apply();
				}
			} catch (Exception e) {
				Log.e(logTag, "error changing locale", e);
			}
		}
	}

	/**
	 * returns the available data bytes on this device
	 * 
	 * @return number of bytes or -1 if error
	 */
	public static long getAvailableDataBytes() {
		// Stays -1 if StatFs fails.
		long memSize = -1;
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			memSize = availableBlocks * blockSize;
		} catch (Exception e) {
			Log.e(logTag, "exception getting memory size", e);
		}

		return memSize;
	}

	/**
	 * returns the available memory megabytes on the mount point path
	 * 
	 * @param path
	 * @return number of free megabytes
	 */
	public static long getAvailableMegabytes(String path) {
		long megaAvailable = -1;
		try {
			StatFs stat = new StatFs(path);
			// Both factors are cast to long before multiplying so large volumes don't overflow
			// int. Example: 4096-byte blocks times 262144 free blocks is 1073741824 bytes, which
			// is 1024 MB.
			long bytesAvailable = (long) stat.getBlockSize()
					* (long) stat.getAvailableBlocks();
			megaAvailable = bytesAvailable / (1024 * 1024);

		} catch (Exception e) {
			Log.e(logTag, "exception getting memory size", e);
		}
		return megaAvailable;
	}
	
	/**
	 * returns whether this device is used by one of the developers
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDeveloperDevice(Context context) {

		try {
			
			String device_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			MessageDigest messageDigest;

			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.update(device_id.getBytes());
			byte[] resultByte = messageDigest.digest();
			StringBuffer result = new StringBuffer();

			for (int i = 0; i < resultByte.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1, 3) keeps a leading zero:
				// byte 0x0A gives "10a", then "0a".
				result.append(Integer.toHexString(
						0x100 + (resultByte[i] & 0xFF)).substring(1, 3));
			}
			String digestHex = result.toString().toUpperCase();
			if (digestHex.equals("D26F7D02DCB09C049A937B189629F81E")
					|| digestHex.equals("0314E42C6F7E8ECB030A9D5F45616F29")
					|| digestHex.equals("C489DCCE0DF6E7EA211B5BA41C5C0FEB")
					|| digestHex.equals("2A6B5365B547B4AEB8B844CEF7FFE993")
					|| digestHex.equals("F4583B63458FACE8578301A5A20AB5C7")
					) {
				return true;
			}
		

		} catch (Exception e) {
			Log.e(logTag, "error isOneOfMyDevices", e);
		}
		return false;

	}

	/**
	 * App executed on emulator ?
	 * 
	 * @return
	 */
	public static boolean isEmulator() {

		return Build.PRODUCT.startsWith("sdk");

	}

	/**
	 * is the App online
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm;
		// Uses the application context when available, so an Activity context is not held by the
		// system service.
		if (App.getInstance() != null
				&& App.getInstance().getApplicationContext() != null) {
			
			cm = (ConnectivityManager) App.getInstance()
					.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		} else {
			
			cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		try {
			// Any exception while querying is treated as offline.
			return cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected();

		} catch (Exception e) {
			Log.e(logTag, "error achieving online status", e);

		}
		return false;
	}

	/**
	 * checks if a package is installed
	 * 
	 * @param context
	 * @param packageName
	 * @return whether the package is installed or not
	 */
	public static boolean isPackageInstalled(Context context,
			String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> apps = pm.getInstalledApplications(0);
			for (ApplicationInfo app : apps) {
				if (app.packageName.equals(packageName)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure listing packages reports not installed.
			return false;
		}
		return false;
	}

	/**
	 * opens the android market for the free app
	 * 
	 * @param context
	 */
	public static void openMarketFree(Context context) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.obretra.bikecomputer"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignore) {
			// Do nothing
		}
	}

	/**
	 * opens the android market for the paid App
	 * 
	 * @param context
	 */
	public static void openMarketPro(Context context) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.obretra.bikecomputer.pro"));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignore) {
			// Do nothing
		}
	}


	/**
	 * returns a ride name matching the time of day
	 * @return
	 */
	public static String getTimeOfDayRideName(){
		
		String rideName = "";
		
		// Returns an empty name before onCreate has set the instance.
		if (App.getInstance() == null || App.getInstance().getAppContext() == null) {
			return rideName;
		}
		
		Date date =  new Date();
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
		// Hour ranges: 4-9 morning, 10-13 lunch, 14-17 afternoon, 18-21 evening, and 22-3 night.
		if(hour_of_day >= 04 && hour_of_day < 10){
			rideName = getInstance().getAppContext().getString( R.string.morning_ride);
		}else if(hour_of_day >= 10 && hour_of_day < 14){
			rideName = getInstance().getAppContext().getString( R.string.lunch_ride);
		}else if(hour_of_day >= 14 && hour_of_day < 18){
			rideName = getInstance().getAppContext().getString( R.string.afternoon_ride);
		}else if(hour_of_day >= 18 && hour_of_day < 22){
			rideName = getInstance().getAppContext().getString( R.string.evening_ride);
		}else{
			rideName = getInstance().getAppContext().getString( R.string.night_ride);
		}
		return rideName;
	}
	
	
	/**
	 * creates a stroke {@link Paint}
	 * 
	 * @param color
	 * @param dashed
	 * @return
	 */
	public static Paint createStrokePaint(String color,
			 boolean dashed) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setStyle(Style.STROKE);
		// parseColor throws IllegalArgumentException for strings it cannot parse.
		paint.setColor(Color.parseColor(color));
		// Width scales with density. At density 2.0 the stroke is 8 px, while the dash stays 5 on
		// and 5 off unscaled.
		paint.setStrokeWidth(4 * App.getDensityScale());
		if(dashed){
			paint.setDashPathEffect(new float[] { 5, 5 });
		}
		return paint;
	}
	
	

	/**
	 * retuns the mapmode found in the Prefernces
	 * 
	 * @return
	 */
	public static int getMapModePreference(Context context) {
		
		String defaultValue;
		// 2 is CYCLE_LAYER and 0 is OFFLINE in MapMode order.
		if(App.isOnline(context)){
			defaultValue = "2";
		}else{
			defaultValue = "0";
		}
		return getMapModeFromPrefs(context, defaultValue);
		
	}

	public static int getMapModeFromPrefs(Context context, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String value = prefs.getString("PREFS_MAP", defaultValue);
		int result = Integer.parseInt(value);
		// Values index MapMode, so the largest valid value is 2 (CYCLE_LAYER). Larger values are
		// rewritten to 2 and saved. A non-numeric value makes parseInt throw to the caller.
		if (result >= MapMode.values().length) {
			//revert to the cycle layer mode
			result = 2;
			SharedPreferences.Editor  edit = prefs.edit();
			edit.putString("PREFS_MAP", "2");
			edit.apply();
		}
		return result;
	}
	
	public static ArrayList<LatLong> getRoutePoints() {
		// Created lazily so callers never get null. After setRoutePoints(null), the next call
		// starts a fresh empty list.
		if(routePoints == null){
			routePoints = new ArrayList<LatLong>();
		}
		return routePoints;
	}



	public static String getVersionName(Context context) {
		if (versionName == null) {
			try {
				versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0)
						.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(logTag, "error reading version name", e);
				// Caches a single space on failure so the lookup is not retried.
				versionName = " ";
			}
		}
		return versionName;
	}

	
	public static boolean isSupportedLanguage(){
		String lang = Locale.getDefault().getLanguage();
        return lang != null && (lang.equals("de") || 
        		lang.equals("cs") || 
        		lang.equals("da") ||
        		lang.equals("es") ||
        		lang.equals("fr") ||
        		lang.equals("hu") ||
        		lang.equals("nl") ||
        		lang.equals("pl") ||
        		lang.equals("pt") ||
        		lang.equals("ru") ||
        		lang.equals("sv") ||
        		lang.equals("en")||
        		lang.equals("it")

        		);
	}
	

	/**
	 * returns whether the location service is alive
	 * 
	 * @return
	 */
	public static boolean isLocationServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by fully qualified class name, so renaming or moving the service makes this
			// return false.
			if ("de.obretra.bikecomputer.service.LocationService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	public String versionInfo;

	/** the analytics choice as last read, null until read */
	public static Boolean analyticsEnabled;

	public static boolean isAnalyticsEnabled(Context context) {
		if (analyticsEnabled == null) {
			analyticsEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefs_analytics", false);
		}
		return analyticsEnabled;
	}

	/** the analytics switch changed: read it again */
	public static void updateAnalytics() {
		analyticsEnabled = null;
	}

	/** raised when a route was written to the planner's route file for it to show */
	public static boolean routeToLoad = false;

	/** whether the route planner is to load its route file when it starts; asks once */
	public static boolean shouldLoadRoute() {
		final boolean load = routeToLoad;
		routeToLoad = false;
		return load;
	}

	/** the first-use tutorials are shown unless the user switched them off */
	public static boolean useShowcase() {
		return instance == null || PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PREFS_SHOWCASE", true);
	}

	/** screens that are not AppCompat activities still inflate with the app's theme */
	public static void setupTheme(Context context) {
		context.setTheme(R.style.AppTheme);
	}

	/**
	 * the position stored with the last elevation lookup, null when there is none
	 */
	public static LatLong getStoredPosition(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int latE6 = prefs.getInt("lastUsedElevLat", 0);
		int lonE6 = prefs.getInt("lastUsedElevLon", 0);
		return latE6 == 0 && lonE6 == 0 ? null : new LatLong(latE6 / 1E6, lonE6 / 1E6);
	}

	/**
	 * map modes, stored by index in the PREFS_MAP preference
	 */
	public static enum MapMode {
		/**
		 * Order is persisted by index in PREFS_MAP, so reordering or inserting constants changes
		 * what saved preferences mean.
		 */
		OFFLINE, MAPNIK, CYCLE_LAYER;
	}

}
