package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import androidx.core.content.ContextCompat;
import app.route.RouteUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.data.ElevationBrain;
import de.obretra.bikecomputer.data.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
	
	private final static String TAG = "Util";

	public static Drawable tintDrawable(Context context, Drawable drawable, int colorRes) {
		// Callers must use the returned drawable, because the tint is set on the wrapper.
		Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorRes));
		return wrappedDrawable;
	}

	/**
	 * the address of a server the app calls; the preference PREFS_SERVER_BASE (e.g.
	 * http://127.0.0.1:8089) takes the place of its scheme and host, so that another server, such
	 * as a local replacement, answers
	 */
	public static String serverUrl(String url) {
		String base = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("PREFS_SERVER_BASE", null);
		if (base == null || base.isEmpty()) {
			return url;
		}
		Uri uri = Uri.parse(url);
		return base + url.substring(url.indexOf(uri.getAuthority()) + uri.getAuthority().length());
	}

	public static String capitalize(String s) {
		// null and "" are returned unchanged; "hELLO" becomes "Hello". Case mapping uses the
		// default locale.
		if(s == null || s.length() < 1) {
			return s;
		}

		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	/**
	 * Creates the usual camera and picture folders on external storage, up to Android Q.
	 */
	public static void createMissingFolders(){

		try {
			// Nothing is done above Android Q, and failures are only logged.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

				List<File> folder = new ArrayList<>();

				folder.add(new File(Environment.getExternalStorageDirectory() + "/DCIM"));
				folder.add(new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera"));
				folder.add(new File(Environment.getExternalStorageDirectory() + "/DCIM/Pictures"));
				folder.add(new File(Environment.getExternalStorageDirectory() + "/Pictures"));
				folder.add(new File(Environment.getExternalStorageDirectory() + "/Camera"));

				for (File f : folder) {
					if (!f.exists()) {
						if (!f.mkdirs()) {
							Log.w(TAG ,"could not create " + f.getAbsolutePath());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "error checking missing folders", e);
		}
	}

	/**
	 * Tells the available memory in a specified path
	 * @param path the path to check
	 * @return the available memory in MB or -1 if nothing could be found
	 */
	public static long getAvailableMegabytes(String path) {
		if(path == null) {
			return -1;
		}

		try {
			StatFs stat = new StatFs(path);

			// Cast before multiplying: 4096-byte blocks times 1,000,000 blocks is 4,096,000,000,
			// past int range; as long it gives 3906 MB.
			return ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) / (1024 * 1024);
		} catch (Exception e) {
			Log.e(TAG, "exception getting memory size", e);
			return -1;
		}
	}
	
	public static String getCacheDirPath(Context context){		
		

		// Falls back to the internal app directory plus "/cache" when there is no external cache,
		// and returns null when neither is available.
		if(context!=null && context.getExternalCacheDir()!=null){
			
			return context.getExternalCacheDir().getAbsolutePath();
			
		}else{
			
			if(IOUtils.getInternalAppDirectory(context)!=null){
				
				return IOUtils.getInternalAppDirectory(context)
						+ "/cache";
				
			}else{
				
				return null;
			}
		}
		
	}

	/**
	 * Chooses the provider for requesting elevations according to the specified service
	 * @return The elevation provider which should be used currently
	 */
	public static ElevationBrain.ElevationProvider elevationProviderFor(Context context, ElevationBrain.ElevationService source){
		
		// A null source throws NullPointerException in the switch, and context is not used. Every
		// service except BASE_ELEV maps to the profile provider.
		switch (source) {
		case BASE_ELEV:
			return ElevationBrain.ElevationProvider.ESRI_SINGLE_ELEVATION;
			
		default:
			return ElevationBrain.ElevationProvider.ESRI_PROFILE;
		}

	}

	/**
	 * Return an {@link Uri} for a {@link File} through the {@link FileProvider}.
	 *
	 * On Huawei devices the FileProvider may throw an IllegalArgumentException for files in
	 * "external-files-path". Then a "file://" {@link Uri} is returned before Android N, and from
	 * Android N on the file is copied into the cache directory and the copy is shared instead.
	 * The copy runs on the calling thread.
	 *
	 * @param context Context for getting the FileProvider
	 * @param authority The authority the {@link FileProvider} is registered under in the app manifest
	 * @param file The file being requested for by external agents
	 * @return the public uri of file
	 */
	public static Uri getFileUri(Context context, String authority, File file) {


		if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			Log.w(TAG, "Using a Huawei device Increased likelihood of failure...");
			try {
				return FileProvider.getUriForFile(context, authority, file);
			} catch (IllegalArgumentException e) {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					Log.w(TAG, "Returning Uri.fromFile to avoid Huawei 'external-files-path' bug for pre-N devices", e);
					return Uri.fromFile(file);
				}
				else {
					Log.w(TAG, "ANR Risk -- Copying the file the location cache to avoid Huawei 'external-files-path' bug for N+ devices", e);

					File internalDir = new File(context.getCacheDir(), "huawei");
					if(!internalDir.exists()){
						internalDir.mkdirs();
					}

					// A file of the same name already in the huawei cache folder is overwritten.
					File safeUri = new File(internalDir, file.getName());

					FileChannel from = null;
					FileChannel to = null;
					try {

						from = new FileInputStream(file).getChannel();
						to = new FileOutputStream(safeUri).getChannel();
						to.transferFrom(from, 0, from.size());
						from.close();
						to.close();

						Log.i(TAG, "Completed Android N+ Huawei file copy. Attempting to return the cached file");

						return FileProvider.getUriForFile(context, authority, safeUri);
					}
					catch (IOException whoops){
						Log.e(TAG, "Failed to copy the Huawei file. Re-throwing exception", whoops);
						try { if (from != null) from.close(); if (to != null) to.close(); } catch (IOException ignored) { }
						throw new IllegalArgumentException("Huawei devices are unsupported for Android N", whoops);
					}
				}
			}
		}
		return FileProvider.getUriForFile(context, authority, file);

	}

	public static SimpleDateFormat createDateFormat() {
		
		// A new instance per call; SimpleDateFormat is not thread-safe, so one shared instance
		// would need locking.
		if(App.imperialUnits && Locale.getDefault().equals(Locale.US)){
			
			 return new SimpleDateFormat("MMM dd, yyyy hh:mm aa",Locale.getDefault());
		}else{
			return new SimpleDateFormat("d. MMM yyyy HH:mm",Locale.getDefault());
		}
		
	}

	/**
	 * Returns true if running on a device whose manufacturer equals or whose device property
	 * contains the given lowercase type. Checks null pointers.
	 */
	public static boolean isDevice(String type) {

		// type must be lowercase, since only the device values are lowercased. The manufacturer
		// must match exactly; the property need only contain type.
		if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().equals(type)) {
			return true;
		}
		String property = RouteUtils.getDeviceProperty();
		if (property != null && property.toLowerCase().contains(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if running on a Motorola device or on the "surnia" device
	 */
	public static boolean isMotoDevice(){
		String property = RouteUtils.getDeviceProperty();
		// Build.DEVICE is checked only when the device property is non-null.
		if (property != null
				&& (property.toLowerCase().contains("moto")
				|| Build.DEVICE.contains("surnia"))) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	public static void lockCurrentOrientation(Activity context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int orientation = context.getResources().getConfiguration().orientation;

        // Combines the current orientation with the display rotation to pick a fixed, possibly
        // reversed, orientation; an undefined orientation locks to landscape.
        switch (orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            break;
        default:
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }
	
	
	public static void lockLandscape(Activity context){
		
		// Sets SCREEN_ORIENTATION_USER, which releases a fixed orientation set by
		// lockCurrentOrientation.
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	public static String formatDuration(long duration){
		
		// These calls produce the patterns %02d for HOURS, MINUTES and SECONDS and %01d for
		// HOURS_MINUTES_SECONDS.
		String HOURS = String.format(Locale.US, "%%0%dd", 2);
		final String HOURS_MINUTES_SECONDS = String.format(Locale.US, "%%0%dd", 1);
		final String MINUTES = String.format(Locale.US, "%%0%dd", 2);
		final String SECONDS = String.format(Locale.US, "%%0%dd", 2);
		
		
		// duration is in milliseconds. Example: 3725000 gives 1:02:05 and 125000 gives 02:05;
		// below one hour the hour part is left out.
		String seconds = String.format(SECONDS, (duration % 60000) / 1000);
        String minutes = String.format(MINUTES, (duration % 3600000) / 60000);
        String hour;
        String time;
        
        if(duration<10*3600*1000){
            hour = String.format(HOURS_MINUTES_SECONDS, duration / 3600000);
        }else{
            hour = String.format(HOURS, duration / 3600000);
        }
        if(duration<3600*1000){
            time = minutes + ":" + seconds;
        }
        else{
            time = hour +":"+ minutes + ":" + seconds;
        }  
        return time;
	}

	public static ArrayList<String> listFilesWithExtension(File root, int level, String extension){
		
		String suffix = "."+extension;
		
		ArrayList<String> files = new ArrayList<String>();
		
		// level is the remaining directory depth: 0 lists only root's own files, since subfolders
		// are entered with -1 and return empty.
		if(level<0){
			return files;
		}
		
		File[] list = root.listFiles();
		
		// listFiles returns null when root is not a directory or cannot be read.
		if (list == null) return files;
			
		for (File f : list) {
				
			if (f.isDirectory()){
				
				files.addAll(listFilesWithExtension(f, level-1,extension));
				
			}else{
				
				// extension is given without the dot, and matching is case-sensitive.
				if(f.getName().endsWith(suffix)){
					
					files.add(f.getPath());
				}
			}
		}
		
		return files;
		
		
	}


	public static boolean isValidElevationSource(String tag) {

		if(tag == null){
			return false;
		}

		// null is invalid, and a tag containing any of these words, in any case, is rejected.
		return !(tag.toLowerCase().contains("elevate")||
				tag.toLowerCase().contains("elements") ||
				tag.toLowerCase().contains("elevelo"));
	}


	public static Drawable rotateDrawable(Drawable drawable, final float angle) {

		final Drawable[] drawables = new Drawable[]{drawable};

		LayerDrawable layerDrawable = new LayerDrawable(drawables) {
			@Override
			public void draw(Canvas canvas) {
				canvas.save();
				// The pivot is the integer half of width and height, which is the centre only when
				// the bounds start at 0,0. Save and restore keep the rotation from reaching later
				// drawing.
				canvas.rotate(angle, drawable.getBounds().width() / 2, drawable.getBounds().height() / 2);
				super.draw(canvas);
				canvas.restore();
			}            
		};
		return layerDrawable;
	}

}
