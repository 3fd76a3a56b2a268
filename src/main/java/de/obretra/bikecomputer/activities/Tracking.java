/*
 * Shows a mapsforge map with the rider's position and track, plus a rearrangeable grid of ride
 * values, and drives a LocationService through broadcasts. onCreate builds the action bar, map
 * view, info panel grid and ads. It then runs determineLaunchState, whose configureMapLayer picks
 * either an offline file renderer or a tile download layer, and startSession, which starts the
 * service or picks up a running or crashed session before initializeSession places the position.
 * Session state lives in App static fields (dataStore, routeActive, recording, gpsEnabled,
 * mapLoaded) that this activity both reads and changes. onStart and onStop pair up receivers, wake
 * locks, the once-a-second timer and the grid views, while StatusReceiver turns service broadcasts
 * into marker, track and panel updates.
 */
package de.obretra.bikecomputer.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.ShowcaseFactory;
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory.DialogTypes;
import de.obretra.bikecomputer.drag.DraggableGridView;
import de.obretra.bikecomputer.service.LocationService;
import de.obretra.bikecomputer.views.CustomTextView;

import app.export.SessionDatabase;
import grid.RearrangeListener;
import app.map.GeoMath;
import app.map.MapDefaults;
import app.map.MapOverlays;
import app.map2.MapsforgeUtil;
import app.map2.TileCacheFactory;
import app.route.LocationFinder;
import app.route.RideSession;
import app.route.TrackingViewMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource;
import org.mapsforge.map.layer.download.tilesource.OSMTrailsCycling;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MapScaleBar;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

/**
 * 
 * Activity to represent a map with current position and cycling information, among others
 * 
 */
public class Tracking extends MapsforgeActivity {

	/**
	 * Banner view, looked up in onCreate only when hasNoAds is false; otherwise it stays null, so
	 * every lifecycle use checks for null first.
	 */
	public AdView		mAdView;
	/**
	 * Read from the default preferences in onCreate; the ad listener checks it again before making
	 * the banner visible.
	 */
	public boolean		hasNoAds;
	/**
	 * Action bar icons, assigned in onCreate only when a support action bar exists; the receivers
	 * and showSessionStopped then swap their drawables to reflect GPS and session state.
	 */
	public ImageView	gpsImage;
	public ImageView	stopImage;

	/**
	 * draws the position marker and the track on the map
	 */
	public MapOverlays	tracker;

	/**
	 * for UI updates
	 */
	public Handler		handler;
	/**
	 * Refreshes the time view once per second by reposting itself for as long as handler is
	 * non-null. FIRST_FIX and onStart (with an active route) start it; onStop, critical battery
	 * and showSessionStopped remove it. Each start calls removeCallbacks first so only one chain
	 * runs.
	 */
	public final Runnable updateTask = new Runnable() {
		@Override
		public void run() {

			if (infoPanel != null) {
				infoPanel.updateTime();
			}
			if(handler != null){
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Loaded from PREFS_FOLLOWING (default true); when set, StatusReceiver recenters the map on
	 * every update whose speed exceeds 0.5.
	 */
	public boolean following = false;

	/**
	 * {@link BroadcastReceiver} to receive messages from {@link LocationService}
	 */
	public StatusReceiver statusReceiver;

	/**
	 * {@link BroadcastReceiver} to receive the unexpected stop of the GPS
	 */
	public GpsStoppedReceiver gpsStopReceiver;

	/**
	 * {@link SlidingDrawer} to switch between displaying the map and {@link CustomTextView}s which represent data
	 * currently in use
	 */
	public SlidingDrawer slidingDrawer;
	/**
	 * a grid to hold the {@link CustomTextView}s that can be rearranged by {@link DraggableGridView}
	 */
	public DraggableGridView gridView;

	/**
	 * the controller for the infoPanel
	 */
	public TrackingViewMap infoPanel;

	/**
	 * flag if the grid is loaded, the grid is unloaded while the {@link Tracking} activity is stopped
	 */
	public boolean gridLoaded = false;
	/**
	 * the home {@link LatLong} position stored in the preferences, used for the distance to home
	 */
	public LatLong lastPosition;

	/**
	 * a helper flag to keep track if the map being displayed has already received a {@link LatLong} position update
	 */
	public boolean centered = false;

	/**
	 * a flag to keep track if the GPS signal was interrupted during a session
	 */
	public boolean gpsInterrupted = false;
	/**
	 * the current battery level
	 */
	public int batteryLevel;
	/**
	 * the last time the battery level changed
	 */
	public long batChangeTime;
	/**
	 * the remaining time left for the battery to provide power
	 */
	public long remainingTime;
	/**
	 * the drain from the battery in %/h
	 */
	public float drain;
	/**
	 * the {@link PowerManager.WakeLock} should we configure for the device to never sleep
	 */
	public PowerManager.WakeLock wakeLock;

	/**
	 * the overflow {@link PopupMenu}
	 */
	public PopupMenu overflowMenu;

	/**
	 * holds info about the launch of this {@link Tracking} activity
	 */
	public enum LaunchState {
		/**
		 * the default initial value
		 */
		NONE,
		/**
		 * returned when the map setup was successful
		 */
		MAP_SETUP_OKAY,
		/**
		 * returned when a new {@link RideSession} was started
		 */
		SUCCESS_NEW_SESSION,
		/**
		 * returned when a session was already running
		 */
		SUCCESS_RUNNING_SESSION,
		/**
		 * returned when a session is continued after the {@link LocationService} crashed
		 */
		SUCCESS_RESUMING_SESSION,
		/**
		 * returned when the map failed to initialize since the map was online mode but now phone has no internet
		 * connection
		 */
		ERROR_NO_INTERNET_ONLINE_MAP,
		/**
		 * returned when the map failed to initialize since offline mode was selected but no map paths were configured
		 */
		ERROR_OFFLINE_MAP_NO_FILE,
		/**
		 * returned when the map failed to initialize since the map files cannot be used to draw the map because of
		 * missing permission
		 */
		ERROR_OFFLINE_NO_PERMISSION,
		/**
		 * returned when the map failed to initialize when files do not exist or error at configurig layer
		 */
		ERROR_MAP_SETUP,
		/**
		 * returned when no session could be created in the database
		 */
		ERROR_DB_ACCESS,
		/**
		 * returned when no session was available and a new one had to be created
		 */
		ERROR_SESSION_MISSING,
		/**
		 * returned when GPS is not enabled
		 */
		ERROR_NO_GPS;
		/**
		 * True for the three SUCCESS session states and also for ERROR_SESSION_MISSING and
		 * ERROR_DB_ACCESS. onCreate and setupMap go on to initializeSession for all five, and show
		 * a database toast only for ERROR_DB_ACCESS.
		 */
		public boolean isSessionActive() {
			return this == SUCCESS_NEW_SESSION || this == SUCCESS_RESUMING_SESSION || this == SUCCESS_RUNNING_SESSION
					|| this == ERROR_SESSION_MISSING || this == ERROR_DB_ACCESS;
		}
	}

	/**
	 * Set by determineLaunchState and then overwritten by startSession when the map setup
	 * succeeded; onStart reads it to decide whether to place the position and redraw the track.
	 */
	public LaunchState	launchState	= LaunchState.NONE;
	/**
	 * The current base map layer, kept so configureMapLayer can remove it before inserting a
	 * replacement at index 0 and avoid stacking base layers on setupMap(true).
	 */
	public Layer		mapLayer;

	/**
	 * updates the distance to home and the position marker and centers the map to an incoming {@link LatLong}
	 * 
	 * @param pos
	 *            the new {@link LatLong} position
	 */
	public void useAcquiredPosition(LatLong pos) {

		// Does nothing while the activity is finishing, the map is not marked loaded or the view
		// is missing, so late LocationFinder callbacks are dropped.
		if (pos != null && !isFinishing() && App.mapLoaded && mapView != null) {

			try {
				// lastPosition is only set by restoreLastPosition, so the home distance is skipped
				// until a home position has been stored.
				if (infoPanel != null && lastPosition != null) {
					infoPanel.updateHome(getBaseContext(), (float) GeoMath.distance(lastPosition,
							pos));
				}
				if (tracker != null) {
					// The first position creates the marker; later ones move it, so only one
					// marker exists.
					if (!tracker.hasPositionMarker()) {
						tracker.addPositionMarker(pos);
					} else {
						tracker.updatePosition(pos);
					}
				}
				MapsforgeUtil.setMapCenter(this, mapView, pos, true);

			} catch (final Exception e) {
				// Any failure in the marker or centering calls is logged and swallowed, so a bad
				// position never crashes the UI thread.
				Log.e("Tracking", "error useAcquiredPosition", e);
			}
		}
	}

	/**
	 * requests a new position based on the last known location called at session creation
	 */
	public void acquirePosition() {
		// A cached App location is used at once; only without one is a LocationFinder started, and
		// its result arrives later through the callback.
		if (App.getLastLocation() != null) {
			useAcquiredPosition(new LatLong(App.getLastLocation().getLatitude(), App
					.getLastLocation().getLongitude()));
		} else {
			// need to find a new LatLong first
			final LocationFinder.LocationCallback callBack = new LocationFinder.LocationCallback() {

				@Override
				public void onLocation(final Location location) {
					// The UI work is posted with runOnUiThread so the toast and map changes run on
					// the main thread whatever thread delivers the location.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A null location means no fix could be found; the user gets a toast
							// and the map stays where it is.
							if (location == null) {

								Toast.makeText(
										getBaseContext(),
										getResources().getString(
												R.string.error_could_not_acquire_position),
										Toast.LENGTH_SHORT).show();
							} else {
								useAcquiredPosition(new LatLong(location.getLatitude(), location
										.getLongitude()));
							}
						}
					});

				}
			};
			new LocationFinder().start(this, callBack);
		}
	}

	public void restoreLastPosition(SharedPreferences prefs) {
		// Home is stored as integer microdegrees, and a zero in either coordinate counts as unset.
		// For example, latE6 52520000 becomes 52.52. Requires tracker and infoPanel, which
		// onCreate creates first.
		if (prefs.getInt("latE6", 0) != 0 && prefs.getInt("lonE6", 0) != 0) {

			int lat = prefs.getInt("latE6", 0);
			int lon = prefs.getInt("lonE6", 0);
			lastPosition = new LatLong(lat / 1E6, lon / 1E6);
			tracker.updateHome(lastPosition);
		} else {

			// the bearing view
			if (infoPanel.get(8) != null) {
				// Without a home position, view 8 shows a dash instead of a stale value.
				infoPanel.get(8).setText(" - ");
			}
		}
	}

	/**
	 * shows the introduction once, either as showcase or as welcome dialog
	 */
	public void showWelcomeOnce() {
		// The flag lives in the private BIKE_PREFS file and is written right after the showcase or
		// dialog is created, so the introduction appears on the first launch only.
		if (!getSharedPreferences("BIKE_PREFS", Context.MODE_PRIVATE).getBoolean("bike_welcome", false)) {
			if (App.useShowcase()) {
				new ShowcaseFactory(this, ShowcaseFactory.ShowcaseType.Tracking);
			} else {
				new GlobalDialogFactory(this, DialogTypes.BIKE_WELCOME);
			}
			final SharedPreferences.Editor editor = getSharedPreferences("BIKE_PREFS",
					Context.MODE_PRIVATE).edit();
			editor.putBoolean("bike_welcome", true);
			editor.apply();
		}
	}

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onStart() {

		super.onStart();

		// With mapLoaded set, GpsStoppedReceiver shows its warning directly instead of deferring
		// it through gpsInterrupted.
		App.mapLoaded = true;

		// Only when a session is active are the last known location and the recorded track redrawn
		// on the map.
		if (launchState != null && launchState.isSessionActive()) {
			if (App.getLastLocation() != null) {
				useAcquiredPosition(new LatLong(App.getLastLocation().getLatitude(), App
						.getLastLocation().getLongitude()));
			}
			if (tracker != null) {
				// always draw the track on activity start
				tracker.drawTrack();
			}
		}

		// Session values, time and waypoints are refreshed because the grid may have missed
		// updates while the activity was stopped.
		if (infoPanel != null) {
			infoPanel.refreshSessionValues();
			infoPanel.updateTime();
			infoPanel.updateWaypoints();
		}

		sendBroadcast(new Intent("net.example.bikecomputer.pro.REQUEST_ELEV"));

		// register wakeLock
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// PREFS_WAKE is stored as a string: 0 keeps default sleep, 1 takes a dim wake lock, 2 a
		// bright one, and 3 sets FLAG_KEEP_SCREEN_ON on the window. A non-numeric value throws
		// NumberFormatException.
		final int wakeLockKey = Integer.parseInt(prefs.getString("PREFS_WAKE", "0"));
		if (wakeLockKey > 0) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			switch (wakeLockKey) {
			case 1:
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE_LOCK");
				// Acquired without a timeout; onStop releases it and clears the reference, so
				// start and stop must stay paired.
				wakeLock.acquire();
				break;
			case 2:
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "WAKE_LOCK");
				wakeLock.acquire();
				break;
			case 3:
				// add the FLAG_KEEP_SCREEN_ON flag
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			default:
				break;
			}
		}

		// register receiver
		if (statusReceiver == null) {
			// One receiver instance is registered for all nine actions, so the single
			// unregisterReceiver in onStop removes every registration.
			statusReceiver = new StatusReceiver();
		}

		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.GPS_GREEN"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.GPS_YELLOW"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.GPS_RED"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.START_NEW_SESSION"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.REFRESH_UI"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("de.roeehler.bikecomputer.pro.ELEV_RESPONSE"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("com.example.bikecomputer.FIRST_FIX"), RECEIVER_NOT_EXPORTED);
		registerReceiver(statusReceiver, new IntentFilter("de.obretra.bikecomputer.STOP_SESSION"), RECEIVER_NOT_EXPORTED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and the battery views fill in on every start.
		registerReceiver(statusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), RECEIVER_NOT_EXPORTED);

		// The timer is restarted only while a route is active; removeCallbacks first prevents a
		// second parallel chain.
		if (handler != null && App.routeActive) {
			handler.removeCallbacks(updateTask);
			handler.postDelayed(updateTask, 1000);
		}
		// onStop unloads the grid views; they are reloaded here. onCreate sets gridLoaded itself,
		// so the first start skips this step.
		if (!gridLoaded) {
			// load the grid if the tracker is resumed (or started) again
			gridView.loadViews();
			gridLoaded = true;
		}
		// A GPS interruption reported while the activity was stopped is shown now, unless the user
		// chose to suppress the dialog, and the flag is cleared so it appears only once.
		if (gpsInterrupted) {
			boolean dontShowWarning = PreferenceManager.getDefaultSharedPreferences(
					getBaseContext())
					.getBoolean("de.example.bikecomputer.pro.DONT_SHOW_GPS_INTERRUPTED_DIALOG", false);
			if (!dontShowWarning) {
				new GlobalDialogFactory(Tracking.this, DialogTypes.GPS_INTERRUPTED);
			}
			gpsInterrupted = false;
		}
	}

	/**
	 * determines the {@link LaunchState} as whole, sets up the map and starts the session if needed
	 * 
	 * @param prefs
	 *            the default preferences
	 */

	public LaunchState determineLaunchState(SharedPreferences prefs) {

		final boolean online = App.isOnline(getBaseContext());

		// Mode 0 is handled as the file-based map that needs map paths; every mode above 0 is
		// handled as one that needs internet.
		final int mapMode = App.getMapModePreference(getBaseContext());

		final Set<String> mapPaths = App.loadMapPaths(getBaseContext());

		// On an error the map layer is still configured, so the map view gets a position and
		// layer, but the error state is returned whatever configureMapLayer reports.
		if (mapMode > 0 && !App.isOnline(getBaseContext())) {

			new GlobalDialogFactory(this, DialogTypes.MAP_NOT_SHOWABLE);
			configureMapLayer(mapMode, mapPaths, prefs);
			return LaunchState.ERROR_NO_INTERNET_ONLINE_MAP;

		} else if (mapMode == 0 && mapPaths.size() == 0) {

			new GlobalDialogFactory(this, DialogTypes.MISSING_MAPFILE);
			configureMapLayer(mapMode, mapPaths, prefs);
			return LaunchState.ERROR_OFFLINE_MAP_NO_FILE;

		} else {
			return configureMapLayer(mapMode, mapPaths, prefs);
		}

	}

	public void setupMap(boolean renew) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// Renewing destroys the old tile cache and makes a new one, so tiles rendered from a
		// previous source or file are not shown after a map change.
		if (renew) {
			tileCache.destroy();
			tileCache = TileCacheFactory.createTileCache(getBaseContext(), mapView);
		}

		// Runs the same sequence as onCreate, but here any failure finishes the activity instead
		// of leaving it open.
		launchState = determineLaunchState(prefs);

		if (launchState == LaunchState.MAP_SETUP_OKAY) {
			if (startSession(prefs).isSessionActive()) {
				initializeSession(prefs);
				// launchState now holds the value startSession wrote, not the MAP_SETUP_OKAY
				// checked above.
				if (launchState == LaunchState.ERROR_DB_ACCESS) {
					Toast.makeText(getBaseContext(), R.string.error_database_access,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Log.w("Tracking", "error setting up the map " + launchState.toString());
				finish();
			}
		} else {

			// Only the two file-related errors get a dialog here; the internet error already got
			// its dialog in determineLaunchState.
			if (launchState == LaunchState.ERROR_OFFLINE_MAP_NO_FILE) {
				new GlobalDialogFactory(this, DialogTypes.MISSING_MAPFILE);
			} else if (launchState == LaunchState.ERROR_MAP_SETUP) {
				new GlobalDialogFactory(this, DialogTypes.INVALID_MAPFILE);
			}

			Log.w("Tracking", "error setting up the map " + launchState.toString());
			// no map not possible, close the map activity
			finish();

		}
	}

	public final void initializeSession(SharedPreferences prefs) {
		// Order matters: the welcome comes first, then the current position is placed, then the
		// stored home is drawn and its views are set.
		showWelcomeOnce();
		acquirePosition();
		restoreLastPosition(prefs);

	}

	/**
	 * starts the {@link LocationService} which handles the gps fix if it's not running yet
	 * 
	 * @param prefs
	 *            the default preferences
	 */
	@SuppressLint("NewApi")
	public LaunchState startSession(SharedPreferences prefs) {

		boolean success = false;

		// App.gpsEnabled marks that this call should start the location service. It is cleared
		// once the service has been started, so later calls, for example after recreation, take
		// the running-session branch.
		if (App.gpsEnabled) {

			final LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Check if enabled and if not send user to the GPS settings
			if (!enabled) {
				Toast.makeText(getBaseContext(), R.string.alarm_turn_on_gps, Toast.LENGTH_SHORT)
						.show();
				try {
					// Request 3324 is handled in onActivityResult, which checks the provider again
					// and either finishes or calls setupMap(false).
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
							3324);
				} catch (final ActivityNotFoundException ex) {
					Log.e("Tracking", "no settings activity found");
				}
				return LaunchState.ERROR_NO_GPS;
			} else {

				boolean service_running = App.isLocationServiceRunning(getBaseContext());
				// success is set only by startNewSession, so it reaches the check below as true
				// only when a new service and session were started here.
				if (!service_running) {

					// start gps service to receive position updates
					final Intent map_intent = new Intent(Tracking.this, LocationService.class);

					final boolean simulate = prefs.getBoolean("PREFS_SIMULATE", false);

					map_intent.putExtra("PARAM_SIMULATE", simulate);

					// From Android O onward a background start must go through
					// startForegroundService, which then requires the service to call
					// startForeground soon after.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(map_intent);
					} else {
						startService(map_intent);
					}
					App.routeActive = true;

					// The cached location is cleared so a fix from before this session is not
					// reused for the new track.
					App.setLastLocation(null);

					success = startNewSession();

					App.gpsEnabled = false;
				}

				if (success) {

					launchState = LaunchState.SUCCESS_NEW_SESSION;
				} else {
					launchState = LaunchState.ERROR_DB_ACCESS;

				}

			}

		} else {
			// The session already exists, so the panel is refreshed from it, and the GPS state
			// request makes the service resend one of the GPS colour broadcasts for the icon.
			if (App.dataStore != null && infoPanel != null) {
				infoPanel.refreshSessionValues();
				infoPanel.resetSpeedAndAltitude();
			}
			launchState = LaunchState.SUCCESS_RUNNING_SESSION;
			sendBroadcast(new Intent("de.obretra.bikecomputer.REQUEST_GPS_STATE"));
		}

		// Fallback when no RideSession exists in either branch: one is created and inserted. A
		// working database yields ERROR_SESSION_MISSING, which still counts as active; a failing
		// one yields ERROR_DB_ACCESS and is reported.
		if (App.dataStore == null) {

			// no session available, create a new one
			App.dataStore = new RideSession(System.currentTimeMillis());

			final SessionDatabase db = new SessionDatabase(getBaseContext());

			success = db.openDatabase();

			if (success) {
				final long rowID = db.insertSession(App.dataStore);
				db.close();
				// The database row id becomes the session id through a narrowing cast to int.
				final int sessionID = (int) rowID;
				App.dataStore.setSessionId(sessionID);
				if (infoPanel != null) {
					infoPanel.refreshSessionValues();
					infoPanel.resetSpeedAndAltitude();
				}

			}
			if (success) {

				launchState = LaunchState.ERROR_SESSION_MISSING;
			} else {

				launchState = LaunchState.ERROR_DB_ACCESS;
				App.reportEvent(getBaseContext(), "Tracking",
						"session creation failed twice, service died " + App.recording + " current state " + launchState.toString());
			}

		}

		// App.recording marks a session that was recording before the service died: the session is
		// reset, its stored track is reloaded by id, and the flag is cleared so the resume happens
		// once.
		if (App.recording) {
			// there is a session from before the crash
			if (infoPanel != null) {
				infoPanel.refreshSessionValues();
				infoPanel.resetSpeedAndAltitude();

			}
			App.dataStore.reset();
			App.dataStore.setUrl(null);

			App.gpsFixed = false;
			App.routeActive = true;
			// reload old track
			tracker.loadTrack(getBaseContext(), App.dataStore.getSessionId());
			App.recording = false;

			launchState = LaunchState.SUCCESS_RESUMING_SESSION;

			App.reportEvent(getBaseContext(), "tracking", "service crashed, session continued");
		}

		if (infoPanel != null) {
			// drain view
			if (drain != 0 && infoPanel.get(11) != null) {
				infoPanel.get(11).setValue(Math.round(drain), "%h");
			}
			// remaining battery time view
			if (remainingTime != 0 && infoPanel.get(9) != null) {
				infoPanel.get(9).setClockTime(remainingTime);
			}

			infoPanel.updateWaypoints();
		}

		return launchState;
	}

	/**
	 * Replaces App.dataStore with a new RideSession before the database is opened, so the new
	 * object is kept even when opening fails. Only after a successful insert are route points,
	 * panel and track layer reset. Returns false on a database failure or any exception.
	 */
	public final boolean startNewSession() {

		try {
			App.gpsFixed = false;

			App.dataStore = new RideSession(System.currentTimeMillis());
			final SessionDatabase db = new SessionDatabase(getBaseContext());
			final boolean success = db.openDatabase();
			if (success) {
				final long rowID = db.insertSession(App.dataStore);
				db.close();
				final int sessionID = (int) rowID;
				App.dataStore.setSessionId(sessionID);
				// Clearing the shared route points and removing the track layer keeps the previous
				// ride's line off the new session.
				App.getRoutePoints().clear();

				if (infoPanel != null) {
					infoPanel.updateWaypoints();
					infoPanel.refreshSessionValues();
					infoPanel.resetSpeedAndAltitude();
				}
				if (tracker != null) {
					tracker.removeTrackLayer();
				}
				App.setLastLocation(null);
			}
			return success;
		} catch (final Exception e) {
			Log.e("Tracking", "Error start new session", e);
		}

		return false;

	}

	public final LaunchState configureMapLayer(int currentStyle, Set<String> currentMapPaths,
			SharedPreferences prefs) {

		// Offline mode with no paths cannot render anything, so no layer is built.
		if (currentStyle == 0 && (currentMapPaths == null || currentMapPaths.isEmpty())) {

			return LaunchState.ERROR_OFFLINE_MAP_NO_FILE;

		}

		try {

			LatLong startPos = null;

			// The start position is chosen in order: the cached App location, the platform's last
			// known location, the stored home, then MapDefaults.DEFAULT_START_POSITION.
			if (App.getLastLocation() != null) {
				startPos = new LatLong(App.getLastLocation().getLatitude(), App.getLastLocation()
						.getLongitude());
			} else {
				startPos = App.getLastKnownLatLong(getBaseContext());
			}

			final IMapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;

			if (startPos == null) {
				if (prefs.getInt("latE6", 0) != 0 && prefs.getInt("lonE6", 0) != 0) {
					int lat = prefs.getInt("latE6", 0);
					int lon = prefs.getInt("lonE6", 0);
					startPos = new LatLong(lat / 1E6, lon / 1E6);

				} else {
					startPos = MapDefaults.DEFAULT_START_POSITION;
				}
			}

			// An out-of-range mode index falls back to 2; for example, -1, or any value equal to
			// or above the number of MapMode values, selects index 2.
			if (currentStyle < 0 || currentStyle >= App.MapMode.values().length) {
				currentStyle = 2;
			}
			final App.MapMode mode = App.MapMode.values()[currentStyle];
			// The stored zoom (default 14) is clamped for the chosen mode; onStop stores the zoom
			// only when it is above 8.
			final byte zoom = MapsforgeUtil.clampZoomLevel(mode, prefs.getInt("zoom", 14));

			final MapPosition pos = new MapPosition(startPos, zoom);

			mapViewPosition.setMapPosition(pos);

			// The previous base layer is removed before a new one is created, so repeated setup
			// calls do not stack layers.
			if (mapView != null && mapView.getLayerManager() != null && mapLayer != null) {
				if (mapView.getLayerManager().getLayers().size() > 0) {
					mapView.getLayerManager().getLayers().remove(mapLayer);
				}

			}

			final XmlRenderTheme theme;

			switch (mode) {

			case OFFLINE:

				// configure MultiMapDataStore
				final MultiMapDataStore multiMap = new MultiMapDataStore(
						MultiMapDataStore.DataPolicy.RETURN_ALL);

				// open existing mapFiles
				int validPaths = 0;

				// Files that fail to open or fail to join the data store are collected, each path
				// once, for the warning below.
				List<String> invalidPaths = new ArrayList<String>();

				for (final String map : currentMapPaths) {

					MapFile mapDatabase = null;

					try {
						mapDatabase = new MapFile(map);

					} catch (MapFileException e) {
						Log.e("Tracking", "error trying to use " + map);

						invalidPaths.add(map);
					}

					if (mapDatabase != null) {
						try {
							multiMap.addMapDataStore(mapDatabase, false, false);
							validPaths++;
						} catch (Exception e) {
							Log.e("Tracking", "error trying to add " + map);
							if (!invalidPaths.contains(map)) {
								invalidPaths.add(map);
							}
						}
					}
				}
				// No usable file means nothing can be drawn, so ERROR_MAP_SETUP is returned. If
				// only some files fail, their names are listed, for example "/maps/a.map" shown as
				// "a.map", unless a dialog is already showing.
				if (validPaths == 0) {
					return LaunchState.ERROR_MAP_SETUP;
				} else if (invalidPaths.size() > 0 && !GlobalDialogFactory.isDialogShowing()) {
					String message = getString(R.string.invalid_paths_message);
					for (String invalid : invalidPaths) {
						message += "\n" + invalid.substring(invalid.lastIndexOf("/") + 1,
								invalid.length());
					}

					GlobalDialogFactory.showMessage(this, message);
				}

				mapLayer = new TileRendererLayer(tileCache, multiMap, mapViewPosition, false, true,
						true, AndroidGraphicFactory.INSTANCE);

				// Theme choice: the custom file when PREFS_CYCLE_THEME_OWN is set and the file
				// exists and parses; otherwise the default theme plus a dialog; the cycle theme by
				// style index; or the default theme when cycle themes are off.
				if (prefs.getBoolean("PREFS_CYCLE_THEME", false)) {

					if (prefs.getBoolean("PREFS_CYCLE_THEME_OWN", false)) {
						final String customTheme = prefs.getString("renderTheme", null);
						ExternalRenderTheme renderTheme = null;

						boolean success = true;
						if (customTheme != null) {
							final File f = new File(customTheme);
							if (f.exists()) {
								try {
									renderTheme = new ExternalRenderTheme(f, this);
								} catch (Exception e) {
									Log.i("Tracking", "error creating theme from custom file", e);
									success = false;
								}
							} else {
								success = false;
							}
						} else {
							success = false;
						}

						if (success) {
							theme = renderTheme;
						} else {
							new GlobalDialogFactory(this, DialogTypes.GENERIC_DIALOG,
									getString(R.string.problem_custom_theme));
							theme = MapsforgeUtil.getDefaultRenderTheme(this);
						}

					} else {
						theme = MapsforgeUtil.getCycleRenderTheme(this,
								prefs.getInt("cycleStyle", 0));
					}
				} else {
					theme = MapsforgeUtil.getDefaultRenderTheme(this);
				}

				((TileRendererLayer) mapLayer).setXmlRenderTheme(theme);

				// Offline file rendering is limited to zoom levels 4 to 20.
				byte zoomMax = 20;
				byte zoomMin = 4;

				mapView.getModel().mapViewPosition.setZoomLevelMax(zoomMax);
				mapView.getModel().mapViewPosition.setZoomLevelMin(zoomMin);

				if (mapView != null && mapView.getLayerManager() != null) {
					// Index 0 puts the base map beneath any overlay layers such as the marker and
					// the track.
					mapView.getLayerManager().getLayers().add(0, mapLayer);
				}

				// If the start position lies outside the files' bounding box, the map centres on
				// the data store's start position or, when it has none, on the centre of the
				// bounding box, so the user does not start on an empty area.
				if (((TileRendererLayer) mapLayer).getMapDataStore().boundingBox() != null
						&& !((TileRendererLayer) mapLayer).getMapDataStore().boundingBox()
								.contains(startPos)) {

					if (((TileRendererLayer) mapLayer).getMapDataStore().startPosition() != null) {

						mapView.getModel().mapViewPosition.setCenter(((TileRendererLayer) mapLayer)
								.getMapDataStore().startPosition());

					} else {
						mapView.getModel().mapViewPosition.setCenter(((TileRendererLayer) mapLayer)
								.getMapDataStore().boundingBox().getCenterPoint());
					}
				}
				break;

			case MAPNIK:

				final OpenStreetMapMapnik mapnik = OpenStreetMapMapnik.INSTANCE;

				// The app's version string is sent as the User-Agent to the tile server.
				mapnik.setUserAgent(App.getInstance().getVersionString(getBaseContext()));

				mapLayer = new TileDownloadLayer(tileCache, mapViewPosition, mapnik,
						AndroidGraphicFactory.INSTANCE);

				mapView.getModel().mapViewPosition.setZoomLevelMax(mapnik.getZoomLevelMax());
				mapView.getModel().mapViewPosition.setZoomLevelMin(mapnik.getZoomLevelMin());
				break;

			case CYCLE_LAYER:

				final AbstractTileSource tileSource = OSMTrailsCycling.INSTANCE;

				tileSource.setUserAgent(App.getInstance().getVersionString(getBaseContext()));

				mapLayer = new TileDownloadLayer(tileCache, mapViewPosition, tileSource,
						AndroidGraphicFactory.INSTANCE);

				// The cycling layer uses the zoom limits of the Mapnik tile source.
				mapView.getModel().mapViewPosition
						.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE.getZoomLevelMax());
				mapView.getModel().mapViewPosition
						.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE.getZoomLevelMin());

				break;

			// Any other mode is served from the cycling tile source, configured the same way as
			// CYCLE_LAYER.
			default:

				final AbstractTileSource source = OSMTrailsCycling.INSTANCE;

				source.setUserAgent(App.getInstance().getVersionString(getBaseContext()));

				mapLayer = new TileDownloadLayer(tileCache, mapViewPosition, source,
						AndroidGraphicFactory.INSTANCE);

				mapView.getModel().mapViewPosition
						.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE.getZoomLevelMax());
				mapView.getModel().mapViewPosition
						.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE.getZoomLevelMin());

			}

			// Download layers get their display model and are inserted at index 0 here; the
			// offline layer was already inserted inside its case.
			if (mapLayer instanceof TileDownloadLayer) {
				mapLayer.setDisplayModel(new DisplayModel());

				if (mapView != null && mapView.getLayerManager() != null) {
					mapView.getLayerManager().getLayers().add(0, mapLayer);
				}
			}

			mapView.setClickable(true);
			// Built-in zoom controls are off because onCreate wires the layout's own zoom buttons
			// through MapsforgeUtil.setZoomButtons.
			mapView.setBuiltInZoomControls(false);

			if (mapView != null && mapView.getLayerManager() != null) {
				mapView.getLayerManager().redrawLayers();
			}

		} catch (Exception e) {

			// Any exception during setup is logged and reported, and turns into ERROR_MAP_SETUP,
			// which the callers show as an invalid map file.
			Log.e("Tracking", "error setting mapStyle", e);
			App.reportException(getBaseContext(), "map setup exception", e);
			return LaunchState.ERROR_MAP_SETUP;
		}

		return LaunchState.MAP_SETUP_OKAY;
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// With mapLoaded cleared, GPS interruption warnings are deferred to the next onStart
			// through gpsInterrupted.
			App.mapLoaded = false;
			// unload the gridView if the tracker is paused to stop time and responsive grid updates
			gridView.unloadViews();
			gridLoaded = false;

			// Both forms of staying awake are undone here: the wake lock is released and the
			// window flag cleared, matching what onStart set.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
			// reset the flag
			if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if (handler != null) {
				handler.removeCallbacks(updateTask);
			}

			// Removes every action registered in onStart; gpsStopReceiver stays registered until
			// onDestroy.
			if (statusReceiver != null) {
				unregisterReceiver(statusReceiver);
			}

			// save last zoom level if > 8
			if (mapView.getModel().mapViewPosition.getZoomLevel() > 8) {
				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						getBaseContext()).edit();
				editor.putInt("zoom", mapView.getModel().mapViewPosition.getZoomLevel());
				editor.apply();
			}

		} catch (final Exception e) {
			// Every step shares one try, so an exception stops the remaining cleanup steps after
			// it.
			Log.e("Tracking", "Error Tracking onStop", e);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mAdView != null) {
				// The banner is detached from its parent before it is destroyed.
				final ViewGroup parentViewGroup = (ViewGroup) mAdView.getParent();
				if (parentViewGroup != null) {
					parentViewGroup.removeView(mAdView);
				}
				mAdView.destroy();
			}
		} catch (final Exception e) {
			Log.e("Tracking", "error destroying adView");
		}

		try {
			// gpsStopReceiver was registered in onCreate, so it is removed here, and warnings can
			// still arrive while the activity is only stopped.
			if (gpsStopReceiver != null) {
				unregisterReceiver(gpsStopReceiver);
			}
		} catch (final Exception e) {
			Log.e("Tracking", "exception un registering receiver", e);
		}

		try {
			if (overflowMenu != null) {
				overflowMenu.dismiss();
			}
			tracker = null;
			gridView = null;

			// Dismisses any still-open dialog of the types this activity shows, as listed by
			// listDialogTypes.
			GlobalDialogFactory.dismissIfType(getBaseContext(), true, listDialogTypes());

		} catch (final Exception e) {
			Log.e("Tracking", "exception onDestroy", e);
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}

	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The battery statistics are saved so drain estimates survive recreation, for example
		// after a rotation.
		outState.putInt("batLevel", this.batteryLevel);
		outState.putLong("batChangeTime", this.batChangeTime);
		outState.putLong("remainingTime", this.remainingTime);
		outState.putFloat("drain", this.drain);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The fields are restored before super; a missing key gives 0, which the code treats as no
		// reading.
		batteryLevel = savedInstanceState.getInt("batLevel", 0);
		batChangeTime = savedInstanceState.getLong("batChangeTime", 0);
		remainingTime = savedInstanceState.getLong("remainingTime", 0);
		drain = savedInstanceState.getFloat("drain", 0);
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (NullPointerException e) {
			// A NullPointerException from the superclass restore is logged and ignored, so
			// restoring the values above never crashes the activity.
			Log.e("Tracking", "NPE onRestoreInstanceState", e);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	/**
	 * inner class to handle incoming broadcasts from the {@link LocationService}
	 */
	public class StatusReceiver extends BroadcastReceiver {

		/**
		 * Action to be taken when intent is received from the {@link LocationService}
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (intent.getAction().equals("com.example.bikecomputer.REFRESH_UI")) {

					// Missing extras default to 0, so an update without coordinates places the
					// marker at 0,0.
					final float speed = intent.getFloatExtra("SPEED", 0);
					final double altitude = intent.getDoubleExtra("ALTITUDE", 0);
					final double lat = intent.getDoubleExtra("LATITUDE", 0);
					final double lon = intent.getDoubleExtra("LONGITUDE", 0);
					final boolean insert = intent.getBooleanExtra("INSERTED", false);
					final boolean idle = intent
							.getBooleanExtra("IDLE", false);

					if (infoPanel != null) {
						infoPanel.updateSpeed(speed);
					}

					// place track position marker

					final LatLong currentPosition = new LatLong(
							lat, lon);

					if (tracker != null) {
						if (!tracker.hasPositionMarker()) {
							tracker.addPositionMarker(currentPosition);
						} else {
							tracker.updatePosition(currentPosition);
						}

						// Only updates that the service flagged as inserted extend the track; the
						// first one starts it.
						if (insert) {
							if (!tracker.hasTrack()) {
								tracker.startTrack(currentPosition);
							} else {
								tracker.addTrackPoint(currentPosition);
							}
						}
					}

					// The first update always centres the map once; afterwards it recentres only
					// while following and moving faster than 0.5.
					if ((following && speed > 0.5) || !centered) {
						if (!centered) {
							centered = true;
						}
						mapView.getModel().mapViewPosition.setCenter(currentPosition);
					}

					// Idle updates move the marker only and skip the home distance, session
					// values, altitude and waypoints.
					if (idle) {
						// idle, nothing more to update
						return;
					}

					if (infoPanel != null) {
						if (lastPosition != null) {
							final double distance = GeoMath.distance(currentPosition,
									lastPosition);

							infoPanel.updateHome(getBaseContext(), (float) distance);
						}

						infoPanel.refreshSessionValues();

						infoPanel.updateAltitude(altitude);

						infoPanel.updateWaypoints();
					}

				} else if (intent.getAction().equals("de.roeehler.bikecomputer.pro.ELEV_RESPONSE")) {

					// The elevation response updates only the altitude view.
					final double altitude = intent.getDoubleExtra("ALTITUDE", 0);

					if (infoPanel != null) {

						infoPanel.updateAltitude(altitude);
					}

				} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

					final int currentLevel = intent.getIntExtra("level", 0);

					// At a level of 100 no drain is shown, since the charge has not started
					// falling yet.
					if (currentLevel == 100) {

						if (infoPanel != null && infoPanel.get(11) != null) {
							infoPanel.get(11).setText(R.string.noDrain);

						}

					} else if (currentLevel != batteryLevel && batChangeTime == 0) {
						// the first reading only marks the level and its time: a drain needs two
						batteryLevel = currentLevel;
						batChangeTime = System.currentTimeMillis();

					} else if (currentLevel != batteryLevel) {
						// drain is not constant, but let's calculate a rough drain
						final long dif = System.currentTimeMillis() - batChangeTime;
						drain = 1000.0f * 60.0f * 60.0f / (float) dif;
						batteryLevel = currentLevel;
						batChangeTime = System.currentTimeMillis();

						if (infoPanel != null && infoPanel.get(11) != null) {
							infoPanel.get(11).setValue(Math.round(drain), "%h");
						}
						// rem equals currentLevel; at level 50 and a drain of 2.0, remainingTime
						// is 3,600,000 × 50 / 2 = 90,000,000 ms, which is 25 hours.
						final int rem = 100 - (100 - currentLevel);
						remainingTime = (long) (1000.0f * 60.0f * 60.0f * rem / drain);
						if (infoPanel != null && infoPanel.get(9) != null) {
							infoPanel.get(9).setClockTime(remainingTime);
						}

					}

					// The level view is updated on every battery broadcast, whichever branch ran
					// above.
					if (infoPanel != null && infoPanel.get(10) != null) {
						infoPanel.get(10)
								.setBatteryValue(currentLevel, "%");
					}

					// At 1 % or less the icons switch to stopped and the timer is removed.
					if (currentLevel <= 1) {

						Toast.makeText(getBaseContext(), R.string.closing_session_critical_bat,
								Toast.LENGTH_LONG).show();

						gpsImage.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_action_location_off));
						stopImage.setImageDrawable(getResources().getDrawable(R.drawable.stop_sw));

						if (handler != null) {
							handler.removeCallbacks(updateTask);
						}

					}

				} else if (intent.getAction().equals("com.example.bikecomputer.GPS_GREEN")) {
					gpsImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_location_found));
					stopImage.setImageDrawable(getResources().getDrawable(R.drawable.stop));
				} else if (intent.getAction().equals("com.example.bikecomputer.GPS_YELLOW")) {
					gpsImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_location_searching));
				} else if (intent.getAction().equals("com.example.bikecomputer.GPS_RED")) {
					gpsImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_location_off));
				}

				else if (intent.getAction().equals("com.example.bikecomputer.FIRST_FIX")) {
					// The handler is created here if missing, and the timer is restarted without
					// duplicating a chain.
					if (handler == null) {
						handler = new Handler();
					}
					handler.removeCallbacks(updateTask);
					handler.postDelayed(updateTask, 1000);

					Toast.makeText(getBaseContext(), R.string.gps_fix, Toast.LENGTH_SHORT).show();

					// Re-broadcasts GPS_GREEN so this same receiver switches the icons to the
					// found state.
					context.sendBroadcast(new Intent("com.example.bikecomputer.GPS_GREEN"));

				} else if (intent.getAction().equals("com.example.bikecomputer.START_NEW_SESSION")) {

					// The result is ignored here, so a database failure leaves the panel
					// unchanged.
					startNewSession();
				} else if (intent.getAction().equals("de.obretra.bikecomputer.STOP_SESSION")) {
					try {
						final boolean gpsRunning = App
								.isLocationServiceRunning(Tracking.this.getBaseContext());
						// The session end is announced, the service stopped, and after one second
						// STOP_SESSION is broadcast again; that repeat reaches this receiver, and
						// if the service no longer counts as running it does nothing further.
						if (gpsRunning) {
							// send a stopped signal to all receivers
							sendBroadcast(new Intent("de.obretra.bikecomputer.READY_TO_STOP_SESSION"));
							stopService(new Intent(Tracking.this, LocationService.class));
							Handler delay = new Handler();
							delay.postDelayed(new Runnable() {
								@Override
								public void run() {
									sendBroadcast(new Intent("de.obretra.bikecomputer.STOP_SESSION"));
								}
							}, 1000);
						}
					} catch (final Exception e) {
						Log.e("Tracking", "error stopping Service");
					}

				}

			} catch (final Exception e) {
				Log.e("Tracking", "error in onPauseDieReceiver", e);
			}

		}

	}

	/**
	 * {@link BroadcastReceiver} used to notify if the GPS signal has been interrupted unexpectedly
	 */
	public class GpsStoppedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// While the map is visible the warning is shown at once; otherwise the flag makes
			// onStart show it. Both paths respect the same don't-show preference.
			if (intent.getAction().equals("net.example.bikecomputer.pro.GPS_UNEXPECTEDLY_STOPPED")) {
				if (App.mapLoaded) {
					final boolean dontShowWarning = PreferenceManager
							.getDefaultSharedPreferences(getBaseContext())
							.getBoolean("de.example.bikecomputer.pro.DONT_SHOW_GPS_INTERRUPTED_DIALOG", false);
					if (!dontShowWarning) {
						new GlobalDialogFactory(Tracking.this, DialogTypes.GPS_INTERRUPTED);
					}
				} else {
					gpsInterrupted = true;
				}
			}

		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// On success, 4242 rebuilds the map with a fresh tile cache; any other result shows the
		// missing map file dialog.
		if (requestCode == 4242) {

			if (resultCode == RESULT_OK) {

				setupMap(true);

			} else {

				new GlobalDialogFactory(Tracking.this, DialogTypes.MISSING_MAPFILE);
			}
		} else if (requestCode == 4243 || (requestCode == 4142 && resultCode == RESULT_OK)) {
			if (App.isOnline(getBaseContext())) {

				setupMap(true);

			} else {

				new GlobalDialogFactory(Tracking.this, DialogTypes.MAP_NOT_SHOWABLE);
			}
		} else if (requestCode == 3324) {

			// back from the location settings
			final LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS may have been activated, continue session creation
			final boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Without GPS the activity cannot track, so it finishes; otherwise the session setup
			// resumes while keeping the existing tile cache.
			if (!enabled) {
				Toast.makeText(getBaseContext(), R.string.gps_inactive_finish, Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {

				setupMap(false);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		timestamp = System.currentTimeMillis();

		final Window window = getWindow();
		// These window flags let the tracking screen show over the lock screen without asking to
		// unlock it.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View mCustomView = mInflater.inflate(R.layout.custom_actionbar_bike, null);

			getSupportActionBar().setCustomView(mCustomView);

			final Toolbar parent = (Toolbar) mCustomView.getParent();
			// Zero insets and padding let the custom action bar view fill the whole toolbar width.
			parent.setContentInsetsAbsolute(0, 0);
			parent.setPadding(0, 0, 0, 0);
			final Toolbar.LayoutParams p = (Toolbar.LayoutParams) getSupportActionBar().getCustomView()
					.getLayoutParams();
			p.width = ViewGroup.LayoutParams.MATCH_PARENT;
			p.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mCustomView.setLayoutParams(p);

			gpsImage = (ImageView) mCustomView.findViewById(R.id.gps_image);
			stopImage = (ImageView) mCustomView.findViewById(R.id.stop_icon);

			stopImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicks are ignored while any global dialog is showing, so confirmation
					// dialogs do not stack.
					if (GlobalDialogFactory.isDialogShowing()) {
						return;
					}
					try {

						arg0.startAnimation(AnimationUtils.loadAnimation(Tracking.this,
								R.anim.image_click));

						// The stop confirmation is offered only while a route is active.
						if (App.routeActive) {

							new GlobalDialogFactory(Tracking.this, DialogTypes.BIKE_STOP_SESSION);
						}

					} catch (final OutOfMemoryError oome) {
						Log.e("Tracking", "OOE Bike onCLick", oome);
					} catch (final Exception e) {
						Log.e("Tracking", "Error Bike onclick", e);
					}
				}
			});

			ImageView overflow = (ImageView) mCustomView.findViewById(R.id.overflow_icon);
			overflow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showOverflowMenu(R.id.overflow_icon);
				}
			});

			ImageView route_icon = (ImageView) mCustomView.findViewById(R.id.route_image);
			// The route icon is optional in the layout, hence the null check.
			if (route_icon != null) {
				route_icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						new GlobalDialogFactory(Tracking.this, DialogTypes.ROUTING_NEEDS_PRO);

					}
				});
			}

		}

		setContentView(R.layout.bike_new);

		mapView = (MapView) findViewById(R.id.mapview);
		// The tracker, handler and tile cache must exist before determineLaunchState below, which
		// uses the tile cache and map view.
		tracker = new MapOverlays(mapView);
		handler = new Handler();
		tileCache = TileCacheFactory.createTileCache(getBaseContext(), mapView);

		infoPanel = new TrackingViewMap();
		infoPanel.createViews(getBaseContext());

		gridView = (DraggableGridView) findViewById(R.id.dgv);
		// The grid is filled directly here, so gridLoaded is set to stop the first onStart from
		// loading it again.
		gridLoaded = true;

		for (final CustomTextView v : infoPanel.getViews()) {
			gridView.addView(v);
		}

		gridView.setOnRearrangeListener(new RearrangeListener() {

			@Override
			public void onRearrange(final int oldIndex, final int newIndex) {

				// Keeps the panel's view list in the grid's order: moving index 0 to 2 removes the
				// element at 0, then inserts it at 2.
				infoPanel.getViews().add(newIndex, infoPanel.getViews().remove(oldIndex));
			}
		});

		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		slidingDrawer.open();

		final MapScaleBar mapScaleBar = mapView.getMapScaleBar();
		mapScaleBar.setVisible(true);

		// The scale bar goes to the bottom left in landscape and to the top left otherwise.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
		} else {
			mapScaleBar.setScaleBarPosition(MapScaleBar.ScaleBarPosition.TOP_LEFT);
		}
		if (App.imperialUnits) {
			AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
		} else {
			AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
		}

		App.mapLoaded = true;

		final ImageView zoomOut = (ImageView) findViewById(R.id.zoom_out_button);
		final ImageView zoomIn = (ImageView) findViewById(R.id.zoom_in_button);

		MapsforgeUtil.setZoomButtons(mapView, zoomIn, zoomOut);

		GlobalDialogFactory.restoreSavedDialog(this);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		hasNoAds = prefs.getBoolean("de.obretra.bikecomputer.has_no_ads", false);

		// Ads load only when not disabled and online; the interstitial is loaded as well so the
		// back button can show it.
		if (!hasNoAds) {
			mAdView = (AdView) findViewById(R.id.adView);

			if (App.isOnline(getBaseContext())) {

				final AdRequest adRequest = buildAdRequest();

				try {
					mAdView.loadAd(adRequest);
					mAdView.setAdListener(new AdListener() {

						@Override
						public void onAdLoaded() {
							if (!hasNoAds) {
								mAdView.setVisibility(View.VISIBLE);
							}
						}

					});
					InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
							buildAdRequest(), adLoadCallback);
				} catch (final NullPointerException e) {
					Log.e("Tracking", "error loading ad", e);
				}
			}

		}

		// check for savedData
		if (App.recording) {
			int sessionID = -1;

			sessionID = App.selectedMapIndex;
			App.selectedMapIndex = -1;

			if (App.dataStore == null) {

				final SessionDatabase db = new SessionDatabase(getBaseContext());

				final boolean success = db.openDatabase();
				if (success) {
					App.dataStore = db.getSession(sessionID);
					db.close();
				}
			}
		}

		final SharedPreferences percentPrefs = getSharedPreferences("PERCENTAGE",
				Context.MODE_PRIVATE);
		// The default of 40 gives the map a weight of 0.4 and the drawer 0.6 of the shared linear
		// layout.
		final int percentage = percentPrefs.getInt("percent", 40);

		float mapPortion = percentage / 100f;

		LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		sliderParams.weight = 1 - mapPortion;
		slidingDrawer.setLayoutParams(sliderParams);

		LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout transView = (LinearLayout) findViewById(R.id.trans_layout);
		mapParams.weight = mapPortion;
		transView.setLayoutParams(mapParams);

		following = prefs.getBoolean("PREFS_FOLLOWING", true);

		final int screenLock = Integer.parseInt(prefs.getString("PREFS_SCREENLOCK", "0"));

		// 0 lets the user rotate, 1 locks portrait, 2 locks landscape; other values leave the
		// orientation unchanged.
		if (screenLock == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if (screenLock == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (screenLock == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);

		final boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// An enabled provider shows the searching icon; with GPS off, the found icon is set only
		// when App.isActive() is true.
		if (enabled) {
			gpsImage.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_action_location_searching));
		} else {

			if (App.isActive()) {
				gpsImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_location_found));
			}
		}

		// The same sequence as setupMap, except that failures here leave the activity open; a map
		// setup error is also reported with the mode and paths.
		launchState = determineLaunchState(prefs);
		if (launchState == LaunchState.MAP_SETUP_OKAY) {
			if (startSession(prefs).isSessionActive()) {
				initializeSession(prefs);
				if (launchState == LaunchState.ERROR_DB_ACCESS) {
					Toast.makeText(getBaseContext(), R.string.error_database_access,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// no gps or the session could not be started
				Log.w("Tracking", "no gps creating the session " + launchState.toString());
			}
		} else {
			if (launchState == LaunchState.ERROR_OFFLINE_MAP_NO_FILE) {
				new GlobalDialogFactory(this, DialogTypes.MISSING_MAPFILE);
			} else if (launchState == LaunchState.ERROR_MAP_SETUP) {
				new GlobalDialogFactory(this, DialogTypes.INVALID_MAPFILE);
				int currentMode = App.getMapModePreference(getBaseContext());
				Set<String> currentMapPaths = App.loadMapPaths(getBaseContext());
				String msg = String.format(Locale.US, "Tracking map setup error mode %d, paths : %s", currentMode, currentMapPaths.toString());
				App.reportEvent(getBaseContext(), "Tracking map setup error", msg);
			}

			Log.w("Tracking", "error setting up the map " + launchState.toString());
		}

		// register gps stop receiver
		gpsStopReceiver = new GpsStoppedReceiver();
		registerReceiver(gpsStopReceiver, new IntentFilter(
				"net.example.bikecomputer.pro.GPS_UNEXPECTEDLY_STOPPED"), RECEIVER_NOT_EXPORTED);

	}

	public void showOverflowMenu(int id) {
		View image = findViewById(id);
		// Without an action bar or its themed context the menu is not shown.
		if (getSupportActionBar() == null) {
			return;
		}
		if (getSupportActionBar().getThemedContext() == null) {
			return;
		}

		overflowMenu = new PopupMenu(getSupportActionBar().getThemedContext(), image);
		overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.bike_help_dropdown) {
					new GlobalDialogFactory(Tracking.this, DialogTypes.BIKE_HELP);
				}
				// Returning false leaves the click unconsumed after the help dialog is opened.
				return false;
			}
		});
		overflowMenu.getMenuInflater().inflate(R.menu.bike_menu_dropdown, overflowMenu.getMenu());
		overflowMenu.show();

	}

	/**
	 * A loaded interstitial is kept and given the full-screen callback. Each failure decrements
	 * timeoutLimit and, while it stays positive, retries after 30 seconds unless the activity is
	 * finishing or the device is offline.
	 */
	public InterstitialAdLoadCallback	adLoadCallback		= new InterstitialAdLoadCallback() {

																@Override
																public void onAdLoaded(
																		InterstitialAd ad) {
																	super.onAdLoaded(ad);
																	interstitialAd = ad;
																	interstitialAd
																			.setFullScreenContentCallback(fullScreenCallback);
																}

																@Override
																public void onAdFailedToLoad(
																		LoadAdError arg0) {
																	super.onAdFailedToLoad(arg0);
																	interstitialAd = null;
																	timeoutLimit--;
																	if (timeoutLimit > 0) {

																		new Handler()
																				.postDelayed(() -> {
																					if (isFinishing()) {
																						return;
																					}
																					if (App.isOnline(getBaseContext())) {
																						InterstitialAd.load(Tracking.this, 
																								"ca-app-pub-0000000000000000/0000000000",
																								buildAdRequest(), 
																								adLoadCallback);

																					}

																				}, 30000);
																	}
																}

															};

	/**
	 * Finishing the activity when the ad is dismissed or fails to show makes the interstitial
	 * stand in for the normal back navigation.
	 */
	public FullScreenContentCallback	fullScreenCallback	= new FullScreenContentCallback() {

																@Override
																public void onAdDismissedFullScreenContent() {
																	super
																			.onAdDismissedFullScreenContent();
																	finish();
																	interstitialAd = null;

																}

																@Override
																public void onAdFailedToShowFullScreenContent(
																		AdError arg0) {
																	super
																			.onAdFailedToShowFullScreenContent(arg0);
																	finish();
																	interstitialAd = null;

																}

																@Override
																public void onAdClicked() {
																	super.onAdClicked();
																}

																@Override
																public void onAdImpression() {
																	super.onAdImpression();
																}

																@Override
																public void onAdShowedFullScreenContent() {
																	super.onAdShowedFullScreenContent();
																}
															};

	public InterstitialAd				interstitialAd;

	@Override
	public void onBackPressed() {

		try {
			// With an ad loaded, back shows it and the activity finishes from fullScreenCallback;
			// otherwise back behaves normally.
			if (interstitialAd != null) {
				interstitialAd.show(this);
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			Log.e("Tracking", "Error onBackPressed", e);

		}
	}

	public void showSessionStopped() {
		// Requires App.dataStore; the total time is the difference between now and the session's
		// start time.
		App.routeActive = false;
		App.dataStore.setTotalTime(System.currentTimeMillis() - App.dataStore.getStartTime());
		// Announces the session end, switches the icons to stopped and halts the timer.
		sendBroadcast(new Intent("de.obretra.bikecomputer.READY_TO_STOP_SESSION"));
		gpsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location_off));
		stopImage.setImageDrawable(getResources().getDrawable(R.drawable.stop_sw));

		if (handler != null) {
			handler.removeCallbacks(updateTask);
		}
	}

	public final List<DialogTypes> listDialogTypes() {
		// The dialog types this activity can show; onDestroy dismisses any of them still open.
		List<DialogTypes> types = new ArrayList<DialogTypes>();
		types.add(DialogTypes.BIKE_WELCOME);
		types.add(DialogTypes.BIKE_HELP);
		types.add(DialogTypes.BIKE_STOP_SESSION);
		types.add(DialogTypes.ROUTING_NEEDS_PRO);
		types.add(DialogTypes.MISSING_MAPFILE);
		types.add(DialogTypes.GPS_INTERRUPTED);
		types.add(DialogTypes.MAP_NOT_SHOWABLE);
		types.add(DialogTypes.GENERIC_DIALOG);

		return types;

	}

}
