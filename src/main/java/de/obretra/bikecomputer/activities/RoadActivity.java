/*
 * Lets the user build a route on a Mapsforge map. A long press adds waypoint markers. After the
 * first marker, each new one is joined either by a straight line (manual mode) or by a segment
 * fetched in the background. The whole route is one polyline. Two parallel lists, segmentSizes and
 * segmentDistances, hold one entry per pair of neighbouring markers, so moving or removing a
 * marker can splice the polyline by prefix sums of point counts. fetchRoute stores its answer in
 * routeResult and posts a code to RoadHandler, which applies it on the main thread through
 * RouteManager. Backing out of the progress dialog adds that code to pendingRequests, so the next
 * answer with that code is dropped once. The route outlives recreation through a private temp file
 * written in onSaveInstanceState and read back in onRestoreInstanceState or onStart.
 */
package de.obretra.bikecomputer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.ElevationBrain;
import de.obretra.bikecomputer.data.GeoPoint;
import de.obretra.bikecomputer.data.RoadProvider;
import de.obretra.bikecomputer.data.ShowcaseFactory;
import de.obretra.bikecomputer.data.Vehicle;
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.views.TrackView;

import app.listener.LongPressListener;
import app.map.AppUtils;
import app.map.GeoMath;
import app.map2.MapsforgeUtil;
import app.map2.TileCacheFactory;
import app.route.LocationFinder;
import app.route.RouteData;
import app.route.WaypointMarker;
import app.tasks.ElevationTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

/**
 * <h1>RoadActivity</h1>
 * 
 * A activity showing a {@link MapView} which allows the user to create and edit
 * a route consisting either of manually inserted or calculated points.
 */
public class RoadActivity extends MapsforgeActivity {
	
	/**
	 * Log tag shared by the activity and the static RoadHandler.
	 */
	public static final String TAG = "RoadActivity";
	
	/*
	 * text views with additional info about the route
	 */
	public TextView hmText,timeText,distText;

	/*
	 * the elevation profile 
	 */
	public LinearLayout trackLayout;
	/**
	 * Rebuilt for every elevation result in onClick; onConfigurationChanged gives it new layout
	 * params for the new screen shape.
	 */
	public TrackView trackView;
	/**
	 * Set once the elevation profile fades in; every route edit then removes the profile, resets
	 * this to false and puts "--" back into hmText.
	 */
	public boolean trackVisible = false;
	
	/*
	 * a function which allows manual adding of markers
	 */
	public boolean manualAddMode = false;
	
	/**
	 * Stays null when the no-ads preference is set, which is why resume, pause and destroy check
	 * it first.
	 */
	public AdView adView;
	
	/*
	 * the route distance in kilometers
	 * 
	 * segmentSizes holds the number of points of the ways between markers
	 * 
	 * segmentDistances in km 
	 */
	public RoadHandler handler;
	
	/**
	 * Created lazily by getPositionMarker and added to the map layers only on that first call;
	 * later calls just move it.
	 */
	public Marker positionMarker;
	/**
	 * Created the first time showHomeMarker finds stored home coordinates, afterwards only moved.
	 */
	public Marker homeMarker;
	
	/**
	 * Holds the editing logic that splices routing results into routeLine and keeps the segment
	 * lists in step.
	 */
	public RouteManager routeManager;
	/**
	 * Waypoints in route order, with index 0 the start. The add and remove paths keep
	 * markers.size() equal to segmentSizes.size() + 1 once a route has a segment, because each
	 * added marker appends one segment entry and each removal drops one.
	 */
	public List<Marker> markers;
	/**
	 * Last id handed to a non-start marker (the start always gets 0). It is pre-incremented for
	 * each new marker, decremented on removal and reset to 0 by clearRoute.
	 */
	public int markerCounter = 0;
	/**
	 * Single polyline holding the points of all segments back to back; null until the second
	 * marker exists and set back to null by clearRoute.
	 */
	public Polyline routeLine;
	/**
	 * Written on the background thread of fetchRoute and read on the main thread after the handler
	 * message arrives; holds the points and distance of the last routing answer only.
	 */
	public RouteData routeResult;
	/**
	 * Total route length in kilometres; each edit path keeps it equal to the sum of
	 * segmentDistances.
	 */
	public float routeDistance;
	
	/**
	 * Cleared by every edit, set again by saveRoute and loadRoute.
	 */
	public boolean routeSaved = true;
	
	
	/*
	 * false while the activity is stopped
	 */
	public boolean active = false;
	
	/**
	 * Address from reverse-geocoding the end point of the last routed request; kept from an
	 * earlier request when the geocoder finds nothing.
	 */
	public Address geocodedAddress;
	
	/**
	 * Index into Vehicle.values() read from the "transp" option (default 1); re-read when the
	 * options broadcast arrives and used for the travel-time estimate.
	 */
	public Vehicle vehicle;
	
	/*
	 * progress shown while data is fetched
	 */
	public ProgressToast progressToast ;
	
	/**
	 * Request codes passed to showProgress. ProgressToast.onBackPressed maps each one to the
	 * RoadHandler code whose answer must be dropped, for example 11 to CODE_RESULT and 33 to
	 * CODE_RESULT_REDUCE.
	 */
	public final int codeRoute = 11,codeElevation = 44,codeReduce = 33,codeAddPoint = 55;
	
	/*
	 * result codes of requests the user cancelled, their responses are dropped
	 */
	public ArrayList<Integer> pendingRequests = new ArrayList<Integer>();
	
	/*
	 * handles to the segments of route data and respective distances
	 */
	public int segmentIndex = 0;
	/**
	 * Point count of each segment in routeLine; entry i covers marker i to marker i+1. The sum of
	 * earlier entries gives where a segment starts, e.g. sizes [30, 12, 50] put segment 2 at point
	 * index 42.
	 */
	public ArrayList<Integer> segmentSizes = new ArrayList<Integer>();
	/**
	 * Length in kilometres of each segment, indexed like segmentSizes.
	 */
	public ArrayList<Float> segmentDistances = new ArrayList<Float>();
	public ArrayList<Integer> unusedPoints = null;
	
	/**
	 * Rebuilt in onStart because onStop unregisters it and sets it to null.
	 */
	public RoadReceiver receiver;
	
	/*
	 * simple remove the temp file
	 */
	public void deleteTempFile() {

		// getFileStreamPath resolves the same private file that saveRoute writes and loadRoute
		// reads. delete() also returns false when the file does not exist, so the warning shows up
		// then too.
		if (!getFileStreamPath("bikecomputer_temp_data").delete()) {

			Log.w(TAG, "error deleting temp file");
		}
	
	}

	/**
	 * ********************* LIFECYCLE ***********************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The custom action bar must be set up before setContentView, and every view lookup below
		// needs road_layout to be inflated.
		super.onCreate(savedInstanceState);
		
		/*
		 * use a custom layout for the ActionBar
		 */
		if (getSupportActionBar() != null) {

			// Only DISPLAY_SHOW_CUSTOM is set, so the title and home affordance are hidden and the
			// inflated bar view takes the whole toolbar.
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	
			// inflate custom layout
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a root, so its layout params are replaced further down to fill the
			// toolbar.
			View v = inflator.inflate(R.layout.custom_actionbar_road, null);

			getSupportActionBar().setCustomView(v);

			// adjust margins
			Toolbar parent = (Toolbar) v.getParent();
			// Removes the toolbar's content insets and padding so the custom view reaches both
			// edges.
			parent.setContentInsetsAbsolute(0, 0);
			parent.setPadding(0, 0, 0, 0);

			// getCustomView() returns v here; its params are Toolbar.LayoutParams because
			// setCustomView placed it in the Toolbar.
			ViewGroup.MarginLayoutParams params = (Toolbar.LayoutParams) getSupportActionBar().getCustomView()
				.getLayoutParams();
			

			params.width 	= ViewGroup.LayoutParams.MATCH_PARENT;
			params.height 	= ViewGroup.LayoutParams.MATCH_PARENT;
			
			v.setLayoutParams(params);
			
			final ImageView ivOverflow = (ImageView) v.findViewById(R.id.overflow_icon);
			ivOverflow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The popup menu is anchored on the overflow icon itself.
					showOverflowMenu(ivOverflow.getId());
				}
			});
			
			final ImageView ivSearch = (ImageView) v.findViewById(R.id.search_icon);
			ivSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The search icon only opens an explanation dialog; no search is started here.
					new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_SEARCH_EXPLAIN);
					
					
				}
			});
			
			final ImageView ivSync = (ImageView) v.findViewById(R.id.sync_icon);
			ivSync.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The sync icon only opens the pro-version dialog.
					new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.SYNC_NEEDS_PRO);
					
					
				}
			});
		}
		
		
		setContentView(R.layout.road_layout);
		mapView = (MapView) this.findViewById(R.id.road_mapview);
		// onStart creates the handler again if it is null, so messages always have a target while
		// the activity is started.
		handler = new RoadHandler(this);
		routeManager = new RouteManager();
		
		markers = new ArrayList<Marker>();
		

		hmText 		= (TextView) this.findViewById(R.id.road_hm_text);
		timeText 	= (TextView) this.findViewById(R.id.road_time_text);
		distText 	= (TextView) this.findViewById(R.id.road_dist_text);
		trackLayout = (LinearLayout) this.findViewById(R.id.tracklayout);
		
		// Default index 1 is used when no transport has been chosen yet.
		SharedPreferences pref = getSharedPreferences("ROUTE_OPTIONS",Context.MODE_PRIVATE);
		int transportationIndex = pref.getInt("transp",1);
		vehicle = Vehicle.values()[transportationIndex];
		
		// Restoring a saved dialog first lets the welcome check below see it and skip the welcome.
		GlobalDialogFactory.restoreSavedDialog(RoadActivity.this);

		/*
		 * Initializes all View Listeners
		 */
		setupListeners();

		/*
		 * show the welcome showcase or dialog once
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// The welcome is shown at most once. The flag is written as soon as either the showcase or
		// the dialog is started, and it is not written when another dialog already blocks the
		// welcome.
		boolean hasSeenWelcomeRoute = prefs
				.getBoolean("route_welcome", false);
		
		if (!GlobalDialogFactory.isDialogShowing() 
				&& 
				!hasSeenWelcomeRoute) {
		
			if(App.useShowcase()){
			
				new ShowcaseFactory(this,ShowcaseFactory.ShowcaseType.RoadActivity);}
			else{
				new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_WELCOME);
			}
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("route_welcome", true);
			edit.apply();
		}
		
		/*
		 * Setup the ScaleBar
		 */
		mapView.getMapScaleBar().setVisible(true);
		// Scale-bar units follow the app-wide imperial flag; the scale bar is only set here and
		// not switched later.
		if (App.imperialUnits) {AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE,null);
		} else {AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE,null);}	
		
		/*
		 * Initialize Zoom Buttons
		 */
		ImageView outButton 	= (ImageView) findViewById(R.id.zoom_out_button);
		ImageView inButton 		= (ImageView) findViewById(R.id.zoom_in_button);
		MapsforgeUtil.setZoomButtons(mapView,inButton,outButton);
		
		/*
		 * Setup the Map
		 */
		Set<String> offlineMapPaths = App.loadMapPaths(getBaseContext());
		
		// With mapMode above 0 and no connection, the map cannot show and a dialog says so. With
		// mode 0 and no offline map file, a missing-file dialog opens. In both cases setup still
		// goes on.
		int mapMode = App.getMapModePreference(getBaseContext());
		
		/*
		 * Show Dialog no Map file available
		 */
		if(mapMode > 0 && !App.isOnline(getBaseContext())){
			
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);
			
		}else if(mapMode == 0 && offlineMapPaths.size() == 0){
			
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
		}
		
		
		// The tile cache must exist before setMapStyle, which receives it; refreshMap destroys it
		// and builds a new one.
		tileCache = TileCacheFactory.createTileCache(this.getBaseContext(), mapView);
		
		
		// The start zoom comes from "roadzoom" (default 14), which onStop writes only above zoom
		// 8. On failure the method returns early, so the home marker, location start, locate
		// button and ads are never set up and locateMeButton stays null.
		if (!MapsforgeUtil.setMapStyle(this,mapView, mapMode, offlineMapPaths,prefs.getInt("roadzoom",14), this.tileCache,false)) {
			
			Log.e(TAG, "error setting up the map");
			String exception = String.format(Locale.US, "Road map setup error mode %d, paths : %s", mapMode,offlineMapPaths.toString());
			
			/*
			 * track this info globally
			 */
			App.reportEvent(this.getBaseContext(),"map setup error", exception);
			
			
			new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
			
			return;
		}

		// The home marker is added before initLocation so the position marker is layered above it.
		showHomeMarker(prefs);
		
		// Centers on the known position or starts locating, see initLocation.
		initLocation();
		
		locateMeButton = (ImageView) findViewById(R.id.locate_me_button);
		locateMeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				
				startLocating(true);
			}
		});
		
		// Ads load only without the no-ads flag and with a connection. The view stays hidden until
		// onAdLoaded. OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
		if (!prefs.getBoolean("de.obretra.bikecomputer.has_no_ads", false)) {
			
			try {
				adView = (AdView) this.findViewById(R.id.adView);
				
				if(App.isOnline(getBaseContext())){
					adView.loadAd(buildAdRequest());
					adView.setAdListener(new AdListener() {
						
						@Override
						public void onAdLoaded() {
							
							adView.setVisibility(View.VISIBLE);
						}
					});
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Error onCreate Ad", e);
			} catch (OutOfMemoryError e) {
				System.gc();
				Log.e(TAG, "OOE onStart", e);
				
			}
		}
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onStart, so the map and views are ready when the route is rebuilt.
		try {
			super.onRestoreInstanceState(savedInstanceState);

		
			/*
			 * restore route from storage
			 */
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			// hasRoute is written by onSaveInstanceState; when true the stored route is rebuilt
			// and the map is centered on its last marker.
			if (prefs.getBoolean("hasRoute", false)) {

				loadRoute();
				
				if(markers != null && markers.size() > 0){
					
					mapView.getModel().mapViewPosition.setCenter(markers.get(markers.size()-1).getLatLong());
					
				}
			}

			// The temp file is removed after every restore attempt, whether or not a route was
			// loaded.
			deleteTempFile();
			
		} catch (NullPointerException e) {
			Log.e(TAG, "NPE onRestoreInstanceState", e);
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			// A lone start marker has no routeLine and is not persisted; at least a marker and a
			// line are needed.
			boolean hasRoute = false;

			if (markers.size() > 0 && routeLine != null) {

				hasRoute = true;
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			SharedPreferences.Editor ed = prefs.edit();

			ed.putBoolean("hasRoute", hasRoute);
			ed.apply();

			if (hasRoute) {

				// The file is written only when the flag says a route exists, so a stale file may
				// remain but is not read unless hasRoute is true.
				saveRoute();
			}

		} catch (Exception e) {
			Log.e(TAG, "error onSaveInstanceState", e);
		}
		// Called outside the try, so the platform state is saved even when route saving throws.
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		try{
			// adView is null when ads are disabled or setup returned early.
			if(adView != null){
				adView.resume();				
			}
		}catch(Exception e){
			Log.e(TAG, "error onResume");
			
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();

		try{
			if(adView != null){

				adView.pause();				
			}
		}catch(Exception e){
			Log.e(TAG, "error onPause");
			
		}
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Re-created here because onStop nulls it after unregistering.
		if (receiver == null) {
			
			receiver = new RoadReceiver();
		}
		

		// Both actions go to the same receiver; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts sent from within the app.
		registerReceiver(receiver, new IntentFilter("de.roeehler.bikecomputer.REMOVE_WAYPOINT"), RECEIVER_NOT_EXPORTED);
		registerReceiver(receiver, new IntentFilter("de.example.bikecomputer.ROUTING_OPTIONS_UPDATE"), RECEIVER_NOT_EXPORTED);
		
		// handler is normally created in onCreate; this covers the case where it is null.
		if(handler == null){
			
			handler = new RoadHandler(RoadActivity.this);
		}
		
		// RoadHandler and updateCurrentPosition do nothing while this is false, so routing answers
		// that arrive while stopped are ignored.
		active = true;
		
		/*
		 * redraw the map layers
		 */
		if(mapView != null && mapView.getLayerManager() != null){
			
			mapView.getLayerManager().redrawLayers();
			
		}
		
		// App decides whether a route should be loaded from the temp file on start, for example
		// after another screen has asked for it.
		if(App.shouldLoadRoute()){
		
			
			loadRoute();
		
		
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
		try{
			// Cleared first so routing answers arriving during or after stop are ignored by the
			// handler.
			active = false;
			
			if(receiver != null){
				
				unregisterReceiver(receiver);
				
				
			}
			
			// The zoom is kept only above level 8, so a far-zoomed-out map does not become the
			// next start zoom.
			if(mapView.getModel().mapViewPosition.getZoomLevel() > 8 ){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RoadActivity.this);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("roadzoom", mapView.getModel().mapViewPosition.getZoomLevel());
				ed.apply();
				
			}
			
			// A progress dialog left open would leak the window once the activity is gone.
			if (progressToast != null && progressToast.isShowing()) {
	
				try {
					progressToast.dismiss();
	
				} catch (Exception e) {
					Log.e(TAG, "error hiding progress", e);
				}
			} 
			
			receiver 			= null;

		}catch(Exception e){
			Log.e(TAG,"error onStop",e);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try{	
		
			// Dismisses any global dialog tied to this activity.
			GlobalDialogFactory.dismissDialog(this.getBaseContext(),true);

			if(adView != null){
					
				// The ad view is detached from its parent before destroy().
				ViewGroup parent = (ViewGroup) adView.getParent();
				if(parent != null){
					parent.removeView(adView);
				}
				adView.destroy();
			}
		}catch(Exception e){
			
			Log.e(TAG,"error destroying RoadActivity",e);
		}
		
		
	}

	/**
	 * ************* BUTTON INTERACTION **********************
	 */
	public void onClick(View v) {

		// Plays the click animation, then asks for an elevation profile of the current route.
		try{
			// play the click animation on the icon
			v.startAnimation(AnimationUtils.loadAnimation(RoadActivity.this,R.anim.image_click));
	
			// A profile needs a connection, a route line and more than 20 points. Otherwise a
			// toast says which is missing: going online, or creating a route first.
			if(App.isOnline(this.getBaseContext()) && routeLine != null && routeLine.getLatLongs().size() > 20){
				
					// Uses codeElevation so a back press marks CODE_RESULT_CURRENT and the answer
					// below is dropped once.
					showProgress(codeElevation);
					
					// The elevation provider is picked by AppUtils for the route-creation chart
					// service.
					ElevationBrain.ElevationProvider prov = AppUtils.elevationProviderFor(getBaseContext(),	ElevationBrain.ElevationService.CHART_ROUTE_CREATION);
	
				new ElevationTask(	routeLine.getLatLongs(),
									prov,
									new ElevationTask.ElevationCallback() {	
										
										@Override
										public void onElevationReady(
												ArrayList<Double> profileElevation,
												double ascent, LatLong from, LatLong to,
												int sampleRate) {
											
											// The callback can come after the user left the
											// screen; then nothing is touched.
											if(isFinishing()){
												return;
											}
											
											try{
											
												// When the user cancelled, this one answer is
												// discarded and the mark removed, so the next
												// request is handled normally.
												if(!pendingRequests.contains(Integer.valueOf(RoadHandler.CODE_RESULT_CURRENT))){
														
													// An empty profile counts as a failed request: a
													// routing-error toast and the progress is hidden.
													if (profileElevation == null || profileElevation.size() == 0) {
														Toast.makeText(	getBaseContext(), R.string.routing_error,Toast.LENGTH_SHORT).show();
														hideProgress();
														return; 
													}
													
													SpannableString sp = null;
													
													if (!App.imperialUnits) {
														
														// Ascent is in metres. Imperial converts with 3.2808
														// ft per m, e.g. 512.4 m gives "1681 ft".
														sp = new SpannableString(String.format(Locale.US, "%.0f %s",ascent,"m"));
													} else {
														
														sp = new SpannableString(String.format(Locale.US, "%.0f %s",	ascent * 3.2808399200439453,"ft"));
													}
													
													// The last two characters are the unit (" m" or
													// "ft"), drawn at half size.
													if(sp.length() > 2){
														sp.setSpan(new RelativeSizeSpan(0.5f), sp.length() - 2 , sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
													}
													
													if(hmText != null){
														
														hmText.setText(sp);	
													}
												
												
															
													// Each result builds a new TrackView from the
													// profile, both end points and the current
													// routeDistance; onProfileReady raises and redraws
													// it once drawn.
													trackView = new TrackView(getBaseContext(),profileElevation, from,to, routeDistance) {
														
														@Override
														public void onProfileReady(TrackView view) {
															
															view.bringToFront();
															view.invalidate();
														}
														
													};
														
													// Any earlier profile is removed so only one is
													// shown.
													if(trackLayout != null){
													
														trackLayout.removeAllViews();
													}
														
													LinearLayout.LayoutParams trackParams = createTrackParams();
													
													if(trackLayout != null){
													
														trackLayout.addView(trackView, trackParams);
													}
													
													// Hidden until the fade-in actually starts, so the
													// view does not flash at full opacity.
													trackView.setVisibility(View.INVISIBLE);
														
													Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.track_fadein);
													fadeIn.setAnimationListener(new Animation.AnimationListener() {
														
														@Override
														public void onAnimationStart(Animation animation) {
														
															trackView.setVisibility(View.VISIBLE);
														}
														
														@Override
														public void onAnimationRepeat(Animation animation) {
															
														}
														
														@Override
														public void onAnimationEnd(Animation animation) {
															
														}
													});
														
														trackView.startAnimation(fadeIn);
														// Set here so the next route edit knows to remove
														// the profile.
														trackVisible = true;
														hideProgress();
														
												}else{
													
													pendingRequests.remove(Integer.valueOf(RoadHandler.CODE_RESULT_CURRENT));	
												}
											}
											catch(Exception e){
												
												Log.e(TAG, "error onPostExecute",e);
											}
										}
	
										@Override
										public void onElevationFailed() {
	
										}
									}).execute();
			}else{
				
				// Tells the user which precondition failed.
				if(!App.isOnline(getBaseContext())){
					
					Toast.makeText(	this.getBaseContext(),
							this.getString(R.string.dialog_missing_map_go_online), Toast.LENGTH_SHORT).show();
				
				}else{
				
					Toast.makeText(	this.getBaseContext(), 
									this.getString(R.string.routing_create_route_first), Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){
		
			Log.e(TAG,"profile click error",e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
			super.onConfigurationChanged(newConfig);

			// The profile size depends on orientation, so its params are recomputed and its cached
			// drawing cleared.
			if (trackView != null) {
				/*
				 * Adjust ProfileView position after configuration change
				 */
				LinearLayout.LayoutParams params = createTrackParams();
				trackView.setLayoutParams(params);
				trackView.clearCache();
			}

	}

	/**
	 * Toggles manualAddMode. In manual mode a long press joins the new marker to the last one by a
	 * straight line; otherwise a route is fetched. The tip dialog opens while "manual_welcome" is
	 * false; this method reads that flag but does not write it.
	 */
	public void onManualAdd(View v) {

		// play the click animation on the icon
		v.startAnimation(AnimationUtils.loadAnimation(
				RoadActivity.this, R.anim.image_click));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean hasSeenManualAddTip = prefs.getBoolean("manual_welcome", false);
		
		if(!hasSeenManualAddTip){
			
			new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.ROUTE_EXPLAIN_MANUAL_ADD);		
		
		}
		
		ImageView image = (ImageView) this.findViewById(R.id.manual_add_image);

		if(manualAddMode){
			
			Toast.makeText(this.getBaseContext(), getString(R.string.routing_manual_add_aut), Toast.LENGTH_SHORT).show();
			manualAddMode = false;
			image.setImageResource(R.drawable.ic_action_automatic_add);
		}else{
			
			Toast.makeText(this.getBaseContext(), getString(R.string.routing_manual_add_man), Toast.LENGTH_SHORT).show();
			manualAddMode = true;
			image.setImageResource(R.drawable.ic_action_manual_add);
		}
		
		
	}
	
	/*
	 * show a overflow menu in the actionbar
	 */
	public void showOverflowMenu(int id) {

		View anchor = findViewById(id);

		// The popup uses the action bar's themed context so it matches the toolbar style.
		PopupMenu popupMenu = new PopupMenu(getSupportActionBar().getThemedContext(), anchor);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.route_menu_options:

					new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_ROUTING_OPTIONS);	
					break;
				case R.id.route_menu_help:
					
					new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_HELP);
					break;
				}

				// Returning false leaves the item unconsumed after its dialog is opened.
				return false;

			}
		});
		
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.route_menu_dropdown, popupMenu.getMenu());
		popupMenu.show();
	}

	/**
	 * ******************* FETCHING INFO *********************
	 */
	public final void showProgress(int code){
		
		
		// One ProgressToast is reused. Its code is updated on each call so the message fits and a
		// back press cancels the right request type.
		if(progressToast == null){
			
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.progress_toast, null);
		
			progressToast = new ProgressToast(this, code);

			progressToast.setView(layout);
		
		}else{
			
			progressToast.code = code;
			progressToast.setProgressMessage(code);
			
		}
		
		progressToast.show();
		
	}
	
	/**
	 * Removing any pending blinker first keeps a single blink chain running; the first toggle
	 * comes 500 ms later.
	 */
	public final void scheduleBlink(){
		
		if(handler != null){
			handler.removeCallbacks(locateBlinker);
			handler.postDelayed(locateBlinker, 500);
		}
		
	}
	
	
	/**
	 * calculates the route between start and end in the background and then sends message to the handler
	 * 
	 * @param error shown when the calculation failed
	 * @param showToast whether the progress is dismissed afterwards
	 */
	public void fetchRoute(	final LatLong start,
							final LatLong end,
							final int message,
							final String error,
							final boolean showToast) {
		
	
		// Routing and reverse geocoding of the end point run off the main thread. The handler
		// message is sent even when start or end is null, and then routeResult keeps its old
		// value. The error toast shows only when an exception escaped. The progress is dismissed
		// here only when showToast is true; callers passing false leave it to the handler path.
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... voids) {
				
				try {

					if (start != null && end != null) {
						// Written on the background thread; the handler reads it only after the
						// message below, which is posted after this assignment.
						routeResult = RoadProvider.provideRoute(getBaseContext(), start, end);
						
						try {

							Geocoder geoCoder = new Geocoder(getBaseContext());

							// Asks the geocoder for at most one address at the end point.
							List<Address> matches = geoCoder.getFromLocation(end.latitude,
									end.longitude, 1);

							if (matches != null && !matches.isEmpty()) {
								geocodedAddress = matches.get(0);
							}

						} catch (IOException e) {

							Log.e(TAG, "error geo coding address", e);

						}

					}

					// Sent after routeResult and geocodedAddress are set, so the handler sees
					// both.
					handler.sendEmptyMessage(message);
					
					return Boolean.TRUE;

				} catch (Exception e) {

					Log.e(TAG, "error calculating road");
				}

				return Boolean.FALSE;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				super.onPostExecute(result);

				if (!result) {					
					Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
				}
				
				if (showToast && progressToast != null && progressToast.isShowing()) {

					try {
						progressToast.dismiss();

					} catch (Exception e) {
						Log.e(TAG, "error hiding progress", e);
					}
				} 
			
			}

		}.execute();
	}
	
	/**
	 * Handles two in-app broadcasts: removing a waypoint by its list position in the "id" extra,
	 * and re-reading the chosen transport after the routing options change.
	 */
	public class RoadReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			if(intent.getAction() != null && intent.getAction().equals("de.roeehler.bikecomputer.REMOVE_WAYPOINT")){
			
				/*
				 * take marker from selected adapter position
				 */
				int pos = intent.getIntExtra("id",-1);
				
				// pos must be above 0, so the start marker and a missing extra (-1) never reach
				// removeWaypoint.
				if(routeManager != null && pos > 0){
					/*
					 * do NOT remove first 
					 */
					routeManager.removeWaypoint(pos);
				}
				
			}else if(intent.getAction() != null && intent.getAction().equals("de.example.bikecomputer.ROUTING_OPTIONS_UPDATE")){
				
				// Same preference and default as onCreate.
				SharedPreferences pref = getSharedPreferences("ROUTE_OPTIONS", Context.MODE_PRIVATE);
				int transportationIndex = pref.getInt("transp",1);
				RoadActivity.this.vehicle = Vehicle.values()[transportationIndex];
			}
		}
	};
	
	/**
	 * Splices routing answers into routeLine and keeps segmentSizes, segmentDistances, markers and
	 * routeDistance in step. Moving a middle marker needs two requests in a row (into and out of
	 * the marker), chained through waitingSecondPoint. Removing a middle marker needs one request
	 * between its neighbours, merged by mergeRerouted.
	 */
	public class RouteManager {

		/**
		 * True between the first and second answer of a middle-marker move; while set, the
		 * progress is not shown again and the total distance is not recomputed.
		 */
		public boolean waitingSecondPoint = false;
		
		/*
		 * updates the distance- and time-view each time the distance changes
		 */
		public void updateDistanceAndTime(Vehicle vehicle){

			// Writes the distance to two decimals and the travel time from routeDistance; it does
			// nothing to timeText when that view is missing.
			try{
				SpannableString str = null;
	
				if (!App.imperialUnits) {
	
					// Rounded to two decimals: 12.345 km becomes round(1234.5) = 1235, shown as
					// "12.35 km".
					str = new SpannableString(Float.toString(Math.round(routeDistance * 100) / 100f) + " km");
	
				} else {
	
					// km × 62.137 / 100 is km × 0.62137 to two decimals, e.g. 10 km gives
					// round(621.37) = 621, shown as "6.21 mi".
					str = new SpannableString(Float.toString(Math.round(routeDistance*62.137f) / 100f) +" mi");
	
				}
				
				// Shrinks the two-letter unit to half size.
				if(str.length() > 2){
					str.setSpan(new RelativeSizeSpan(0.5f), str.length() - 2 , str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
	
				if(distText != null){
					
					distText.setText(str);
				}
	
				if(timeText == null){
					return;
				}
				
				/*
				 * default average speed
				 */
				double avSpeed = 22;
				// App.speed replaces the 22 km/h default only above 1. Car and foot always
				// use fixed speeds of 50 and 5 km/h.
				if(App.speed > 1){
					
					avSpeed = App.speed;
				}
				
				switch (vehicle) {
				
				case CAR:
					avSpeed = 50;
					break;
				case FOOT:
					avSpeed = 5;
					break;
				}
				
				double calculationDistance = routeDistance;
				
				// duration in milliseconds
				long duration = 	(long) ((float) (calculationDistance / avSpeed) * 3.6E06F);

				// Duration = km / (km/h) hours × 3.6e6 ms, e.g. 11 km at 22 km/h is 0.5 h, or
				// 1,800,000 ms.
				timeText.setText(AppUtils.formatDuration(duration));
				
			}catch(Exception e){
				
				Log.e(TAG, "dist/time invalidate failed",e);
			}
		}

		/**
		 * merges the rerouted points with the points of the other route
		 * segments then redraw
		 */
		@SuppressWarnings("unchecked")
		public void mergeRerouted() {

			try{
				
				// This is the polyline's own list; it is read until newPoints is built and only
				// cleared afterwards.
				List<LatLong> oldPoints = RoadActivity.this.routeLine.getLatLongs();

				/*
				 * start index for removal
				 */
				int start = 0;
				
				// segmentIndex is the removed marker, so the old segments into it and out of it
				// are replaced by one new segment between its neighbours; this counts their
				// points.
				int offsetOldSplice = (
										RoadActivity.this.segmentSizes.get(RoadActivity.this.segmentIndex)
										+ 
										RoadActivity.this.segmentSizes.get(RoadActivity.this.segmentIndex - 1)
										);
					
				// start is the point index where segment segmentIndex-1 begins. For sizes [30, 12,
				// 50] and segmentIndex 2: start = 30 and offset = 62, so old points 30 to 91 are
				// replaced.
				for (int i = 0; i < RoadActivity.this.segmentIndex - 1; i++) {
					
					start += RoadActivity.this.segmentSizes.get(i);
					
				}

				
				ArrayList<LatLong> newPoints = new ArrayList<LatLong>();
				
				
				/*
				 * first copy all old points up to the start start
				 */
				for (int i = 0; i < start; i++) {
					
					newPoints.add(i, oldPoints.get(i));
				}
				
				// The new segment goes in at start, so later points shift by its size minus the
				// removed offset.
				newPoints.addAll(routeResult.points);
				
				/*
				 * then copy the remaining old points behind the new ones
				 */
				for (int i = start + offsetOldSplice; i < oldPoints.size(); i++) {
					
					newPoints.add(oldPoints.get(i));
					
				}
				
				// The removed marker must leave both the list and the map layers.
				WaypointMarker markerToRemove = (WaypointMarker) RoadActivity.this.markers.get(RoadActivity.this.segmentIndex);
				
				
				RoadActivity.this.markers.remove(RoadActivity.this.segmentIndex);

				if (RoadActivity.this.mapView != null
						&& RoadActivity.this.mapView.getLayerManager() != null) {

					/*
					 * remove first in old list
					 */
					RoadActivity.this.mapView.getLayerManager().getLayers()
							.remove(markerToRemove);
				}

				// After removal, each later marker gets its new list position as its index; the
				// long-press listener passes that index as selectedIndex.
				int counter = RoadActivity.this.segmentIndex;

				for (int j = RoadActivity.this.segmentIndex; j < RoadActivity.this.markers.size(); j++) {

					((WaypointMarker) RoadActivity.this.markers.get(j)).setIndex(counter);
					counter++;
				}
				
				/*
				 * decrement our counter now
				 */
				RoadActivity.this.markerCounter--;
				
				
				
				// Replaces entry segmentIndex-1 with the new size, then removes the old second
				// entry, which now sits at segmentIndex. Example: [30, 12, 50] becomes [30, 50],
				// then [30, N, 50], then [30, N].
				RoadActivity.this.segmentSizes.remove(RoadActivity.this.segmentIndex - 1);
				
				RoadActivity.this.segmentSizes.add(RoadActivity.this.segmentIndex - 1,routeResult.points.size());
				
				RoadActivity.this.segmentSizes.remove(RoadActivity.this.segmentIndex);
		
				
				// segmentDistances still has the old entries here. The sum takes everything before
				// the first replaced segment, adds the new distance, and starts the tail at
				// segmentIndex+1 to skip both replaced ones. Example: [2.0, 1.5, 3.0] at index 2
				// with a new 4.0 km gives 6.0 km.
				float preDistance = 0;
				
				for (int i = 0; i < RoadActivity.this.segmentIndex - 1; i++) {
					
					preDistance += segmentDistances.get(i);
					
				}
				
				float result = preDistance + routeResult.distance;
				
				/*
				 * add the sizes of segments behind our inserted segments to the result
				 */
				for (int i = RoadActivity.this.segmentIndex + 1; i < RoadActivity.this.segmentDistances.size(); i++) {
					
					result += segmentDistances.get(i);
					
				}

				
				RoadActivity.this.routeDistance = result;
				
				this.updateDistanceAndTime(vehicle);
				
				/*
				 * save the distance and remove the old
				 */
				segmentDistances.remove(RoadActivity.this.segmentIndex - 1);
				// Same replace-then-remove as for segmentSizes, so both lists keep one entry per
				// marker pair.
				segmentDistances.add(RoadActivity.this.segmentIndex - 1,routeResult.distance);
				
				segmentDistances.remove(RoadActivity.this.segmentIndex);
				
				
				// The polyline is refilled in place because the layer draws from this same list.
				RoadActivity.this.routeLine.getLatLongs().clear();

				RoadActivity.this.routeLine.getLatLongs().addAll(newPoints);

				if (RoadActivity.this.mapView != null
						&& RoadActivity.this.mapView.getLayerManager() != null) {

					RoadActivity.this.mapView.getLayerManager().redrawLayers();
				}
				
				if (RoadActivity.this.progressToast != null && RoadActivity.this.progressToast.isShowing()) {

					try {
						RoadActivity.this.progressToast.dismiss();

					} catch (Exception e) {
						Log.e(TAG, "error hiding progress", e);
					}
				} 


			}catch(Exception e){
				
				// Any failure during the merge clears the whole route rather than leave the lists
				// out of step.
				Log.e(TAG,"merging error", e);
				
				Toast.makeText(	getBaseContext(),
								RoadActivity.this.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
				
				App.reportException(getBaseContext(),"routing error", e);
				
				clearRoute();
				
				if (RoadActivity.this.progressToast != null 
						&& RoadActivity.this.progressToast.isShowing()) {

					try {
						
						RoadActivity.this.progressToast.dismiss();							

					} catch (Exception e1) {
						Log.e(TAG, "error hiding progress", e);
					}
				} 
			}

		}

		/**
		 * Called on ACTION_UP after a marker was dragged. For a middle marker, the first request
		 * goes from the previous marker to the moved one, and applyRerouteResult then requests the
		 * second half. For the start marker the request runs from the drop point to marker 1; for
		 * the last marker it runs from the one before to the drop point.
		 */
		public void rerouteSelected() {

			if (RoadActivity.this.selectedIndex > 0
					&& RoadActivity.this.selectedIndex < RoadActivity.this.markers.size() - 1) {

				if(App.debugMode){
					
					Log.d(TAG,"inbetween " + (RoadActivity.this.selectedIndex - 1) + " and " +  RoadActivity.this.selectedIndex);
				}
				this.routeBetween(RoadActivity.this.markers.get(RoadActivity.this.selectedIndex - 1).getLatLong(), RoadActivity.this.markers.get(RoadActivity.this.selectedIndex).getLatLong());

			} else if (RoadActivity.this.selectedIndex == 0) {

				
				if(App.debugMode){
					
					Log.d(TAG,"first " + RoadActivity.this.selectedIndex);
				}
				
				this.routeBetween(touchedPoint,RoadActivity.this.markers.get(1).getLatLong());

			} else if (RoadActivity.this.selectedIndex == RoadActivity.this.markers.size() -1) {
				
				if(App.debugMode){
					
					Log.d(TAG,"last " + RoadActivity.this.selectedIndex);
				}
				
				this.routeBetween(RoadActivity.this.markers.get(markers.size() - 2).getLatLong(),touchedPoint);
			}

		}
		
		/**
		 * Removing the start clears the route only when it is the single marker; otherwise a toast
		 * asks to delete from the end. The last marker drops its segment at once. A middle marker
		 * triggers a new route between its neighbours, merged later by mergeRerouted.
		 */
		public final void removeWaypoint(int id){
			
				
			try{
				if (RoadActivity.this.markers != null && RoadActivity.this.markers.size() > 0) {

					// Any removal changes the route, so a shown elevation profile is dropped along
					// with its ascent text.
					if (RoadActivity.this.trackVisible) {
						/*
						 * delete the elevationview
						 */
						
						if(RoadActivity.this.trackLayout != null){
						
							RoadActivity.this.trackLayout.removeAllViews();
								
						}
						
						RoadActivity.this.trackVisible = false;
						
						if(RoadActivity.this.hmText != null){
							RoadActivity.this.hmText.setText("--");
						}
					}

				
					RoadActivity.this.routeSaved = false;

					/*
					 * delete the whole route
					 */
					if (id == 0 && RoadActivity.this.markers.size() == 1) {

						clearRoute();

					} else if (id == 0 && RoadActivity.this.markers.size() > 1) {

						Toast.makeText(getBaseContext(),RoadActivity.this.getResources().getString(R.string.routing_delete_from_end),
						Toast.LENGTH_SHORT).show();

						
					} else if (id == RoadActivity.this.markers.size() - 1) {

						/*
						 * last marker delete just route between he and the point before not executing rerouting logic
						 */

						List<LatLong> points = RoadActivity.this.routeLine.getLatLongs();

						// sizeToCut is the number of points before the last segment. With 92
						// points and a last segment of 50, the first 42 are kept.
						int sizeToCut = points.size() - RoadActivity.this.segmentSizes.get(RoadActivity.this.segmentSizes.size() -1);

						List<LatLong> remaining = null;
						// When the last segment makes up the whole line, a single point is kept so
						// the polyline still has a start for the next segment.
						if (sizeToCut > 0) {
							/*
							 * only remove the  last part 
							 */
							remaining = new ArrayList<LatLong>();
							for (int i = 0; i < sizeToCut; i++) {

								remaining.add(i, points.get(i));
							}

						} else {
							/*
							 * there is no more rest left to remove but we still need one point to draw a start to the new end
							 */
							remaining = new ArrayList<LatLong>(1);
							// Falls back to the start marker's position when the first stored
							// point is null.
							if (points.get(0) != null) {

								remaining.add(0, points.get(0));
							} else {

								remaining.add(0,
										RoadActivity.this.markers.get(0).getLatLong());
							}
						}

						
						RoadActivity.this.routeLine.getLatLongs().clear();

						RoadActivity.this.routeLine.getLatLongs().addAll(remaining);

						// The marker must leave both the list and the map layers.
						WaypointMarker markerToRemove = (WaypointMarker) RoadActivity.this.markers.get(id);

						RoadActivity.this.markers.remove(id);

						if (RoadActivity.this.mapView != null && RoadActivity.this.mapView.getLayerManager() != null) {
							/*
							 * remove the deleted marker
							 */
							RoadActivity.this.mapView.getLayerManager().getLayers().remove(markerToRemove);
						}

						/*
						 * remove the segment from segmentSizes
						 */
						RoadActivity.this.segmentSizes.remove(id - 1);

						// Read before removal; the last segment's distance is subtracted from the
						// total.
						float distanceToRemove  = RoadActivity.this.segmentDistances.get(id - 1);
						/*
						 * update the distance
						 */
						RoadActivity.this.routeDistance -= distanceToRemove;

						this.updateDistanceAndTime(vehicle);

						/*
						 * remove in segmentDistances
						 */
						RoadActivity.this.segmentDistances.remove(id - 1);

						if (RoadActivity.this.mapView != null
								&& RoadActivity.this.mapView.getLayerManager() != null) {

							RoadActivity.this.mapView.getLayerManager().redrawLayers();
						}
						
						/*
						 * decrement our counter now
						 */
						RoadActivity.this.markerCounter--;

					} else {

						/*
						 * inbetween delete remove the marker and update the route
						 */

						RoadActivity.this.segmentIndex = id;
						
						// segmentIndex tells mergeRerouted which two segments to replace.
						// codeReduce lets a back press drop the answer.
						RoadActivity.this.showProgress(codeReduce);
						
						// showToast is false, so the progress stays open until mergeRerouted or
						// the handler's empty-answer path hides it.
						RoadActivity.this.fetchRoute(RoadActivity.this.markers.get(id - 1).getLatLong(),
									RoadActivity.this.markers.get(id + 1).getLatLong(),
									RoadHandler.CODE_RESULT_REDUCE,
									RoadActivity.this.getString(R.string.generic_error),
									false);
					}
				}
			}catch(Exception e){
				
				Log.e(TAG, "reduce error",e);
				// CODE_ERROR makes the handler show an error and clear the route.
				RoadActivity.this.handler.sendEmptyMessage(RoadHandler.CODE_ERROR);
			}
		}
		
		public void routeBetween(LatLong start,LatLong end){
			
			// The second request of a middle-marker move reuses the already open progress.
			if(!waitingSecondPoint){
			
				showProgress(codeRoute);
			}
			
			// Answers come back as CODE_RESULT and are applied by applyRerouteResult.
			RoadActivity.this.fetchRoute(
						start,
						end,
						RoadHandler.CODE_RESULT,
						RoadActivity.this.getString(R.string.generic_error),
						true);
			
		}

		/**
		 * applies the calculated route to the segment(s) of the selected marker
		 */
		public void applyRerouteResult() {

			// For a middle marker, waitingSecondPoint is set before applying the first answer (to
			// segment selectedIndex-1) so applyRouteSegment chains the second request. The second
			// answer clears it and goes to segment selectedIndex. The start marker changes segment
			// 0; the last marker changes segment size-2.
			if (selectedIndex > 0
					&& selectedIndex < markers.size() - 1) {

				if (!waitingSecondPoint) {

					waitingSecondPoint = true;

					applyRouteSegment(selectedIndex - 1);

				} else {

					waitingSecondPoint = false;

					applyRouteSegment(selectedIndex);
				}

			} else if (selectedIndex == 0) {

				applyRouteSegment(0);

			} else if (selectedIndex == markers.size() - 1) {

				applyRouteSegment(markers.size() - 2);
			}

		}

		/**
		 * Replaces the points of segment index with routeResult. Example: sizes [30, 12, 50] and
		 * index 1 give start 30 and offset 12, so old points 30 to 41 are swapped for the new
		 * ones.
		 */
		public final void applyRouteSegment(int index) {


			List<LatLong> oldPoints = RoadActivity.this.routeLine.getLatLongs();
			List<LatLong> newPoints = new ArrayList<LatLong>();

			int start = 0;
			
			int offsetOldSplice = RoadActivity.this.segmentSizes.get(index);
			
			for (int i = 0; i < index; i++) {
				
				start += segmentSizes.get(i);
			}
			
			/*
			 * first copy all old points up to the start start
			 */
			for (int i = 0; i < start; i++) {
				
				newPoints.add(i, oldPoints.get(i));
			}
			newPoints.addAll(routeResult.points);
			
			/*
			 * then copy the remaining old points behind the new ones
			 */
			for (int i = start + offsetOldSplice; i < oldPoints.size(); i++) {
				
				newPoints.add(oldPoints.get(i));
				
			}
			
			
			// The size is updated only after the splice, which needed the old size as its offset.
			segmentSizes.set(index,routeResult.points.size());

			// Skipped for the first half of a move. When the second half arrives, segmentDistances
			// already holds the first new distance, so prefix, new value and tail add up to the
			// full total.
			if (!waitingSecondPoint) {

				float preDistance = 0;
				for (int i = 0; i < index; i++) {
					
					preDistance += segmentDistances.get(i);
					
				}
				float result = preDistance + routeResult.distance;
				
				/*
				 * add the sizes of segments behind our inserted segments to the result
				 */
				for (int i = index + 1; i < segmentDistances.size(); i++) {
					
					result += segmentDistances.get(i);
					
				}

				
				routeDistance = result;

				this.updateDistanceAndTime(vehicle);
			}

			// The distance is stored even while waiting, so the later total includes it.
			segmentDistances.set(index,routeResult.distance);

			routeLine.getLatLongs().clear();
			routeLine.getLatLongs().addAll(newPoints);

			if (mapView != null
					&& mapView.getLayerManager() != null) {

				mapView.getLayerManager().redrawLayers();

			}

			
			// After the last answer the progress is closed and selectedIndex reset to -1;
			// otherwise the second half between the moved marker and the next one is requested.
			if (!waitingSecondPoint) {

				
				
				if (progressToast != null && progressToast.isShowing()) {

					try {

						progressToast.dismiss();

					} catch (Exception e) {
						Log.e(TAG, "error hiding progress", e);
					}
				} 

				selectedIndex = -1;

			} else {

				/*
				 * route the second segment of the selected marker
				 */
				routeBetween(markers.get(selectedIndex).getLatLong(),
						     markers.get(selectedIndex + 1).getLatLong());

			}
		}
		
	}
	
	
	/**
	 * static handler holding the activity weakly
	 */
	public static class RoadHandler extends Handler {

		/**
		 * Message codes that identify each kind of async result; pendingRequests stores the same
		 * values to mark cancelled requests.
		 */
		public final static int CODE_ERROR = 6666;
		
		public final static int CODE_ADDPOINT = 5555;
		public final static int CODE_RESULT = 2222;
		
		public final static int CODE_RESULT_CURRENT = 4444;
		
		public final static int CODE_RESULT_REDUCE = 3333;

		/**
		 * A weak reference lets a destroyed activity be collected while messages are still queued.
		 */
		public WeakReference<RoadActivity> mActivity;

		/*
		 * constructor taking activity as reference parameter
		 */
		public RoadHandler(RoadActivity activity) {

			mActivity = new WeakReference<RoadActivity>(activity);
		}

		/**
		 * 
		 * handle the messages from async - calls
		 */
		@Override
		public void handleMessage(Message msg) {

			/*
			 * get the referenced activity from WeakRef
			 */
			RoadActivity activity = mActivity.get();
			/*
			 * in case activity was destroyed just return
			 */
			if (activity != null) {

				// Results arriving after the activity stopped or began finishing are dropped
				// without touching the views.
				try{
				
					/*
					 * in case activity is finishing or is in invalid state just return
					 */
					if(activity.isFinishing() || !activity.active){
						return;
					}
	
					// A route between existing markers: it is applied by applyRerouteResult unless
					// the user cancelled it.
					if (msg.what == CODE_RESULT) {
						/*
						 * new route inbetween
						 */
			
						if(! activity.pendingRequests.contains(Integer.valueOf(CODE_RESULT))){
							
							// No answer, no points, or a first point at latitude exactly 0 counts
							// as an empty server answer.
							if (activity.routeResult == null 
									|| 
									activity.routeResult.points.size() == 0 
									|| 
									(activity.routeResult.points.size() > 0 
									&& 
									activity.routeResult.points.get(0).latitude == 0)){
								
								Toast.makeText(
										activity.getBaseContext(),
										activity.getString(R.string.dialog_server_empty),Toast.LENGTH_SHORT)
										.show();									
								activity.hideProgress();
	
							}else{
								
								if(activity.routeManager != null){
									
									activity.routeManager.applyRerouteResult();
									
								}
							}
							
						}else{
							
							// The cancelled answer is consumed and its mark removed, so the next
							// answer is handled.
							activity.pendingRequests.remove(Integer.valueOf(CODE_RESULT));
							
						}
						
					}else if (msg.what == CODE_RESULT_REDUCE) {
						/*
						 * new segment after reduce
						 */
			
						if(! activity.pendingRequests.contains(Integer.valueOf(CODE_RESULT_REDUCE))){
							
							
							// Same emptiness rule as above; on a valid answer the removed middle
							// marker's two segments are merged into one.
							if (activity.routeResult == null 
									|| 
									activity.routeResult.points.size() == 0 
									|| 
									(activity.routeResult.points.size() > 0 
									&& 
									activity.routeResult.points.get(0).latitude == 0)){
								
								Toast.makeText(
										activity.getBaseContext(),
										activity.getResources().getString(R.string.dialog_server_empty),
										Toast.LENGTH_SHORT)
										.show();
								
								activity.hideProgress();
	
							}else{
								
								if(activity.routeManager != null){
									
									activity.routeManager.mergeRerouted();
								}
							}
							
						}else{
							
							activity.pendingRequests.remove(Integer.valueOf(CODE_RESULT_REDUCE));
							
						}
						
					}else if(msg.what == CODE_ADDPOINT){
						/*
						 * done adding is putting inbetween markers and drawing inbetween route
						 */
						if(activity.routeResult == null || activity.pendingRequests.contains(Integer.valueOf(CODE_ADDPOINT))){
							
							// Reached when the add was cancelled (the mark is consumed) or when
							// there is no answer (the user is told and the progress hidden).
							if(activity.pendingRequests.contains(Integer.valueOf(CODE_ADDPOINT))){
								
								activity.pendingRequests.remove(Integer.valueOf(CODE_ADDPOINT));
								
							}else{
								
								Toast.makeText(	activity.getBaseContext(),
										activity.getResources().getString(R.string.dialog_server_empty), Toast.LENGTH_SHORT).show();
								
								activity.hideProgress();
							}						
							
						}else{
							
			
							Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(activity.getResources()
									.getDrawable(R.drawable.new_pin));
			
							// Pre-incremented so the new marker's id is one above the previous
							// highest.
							int id = ++activity.markerCounter;
							
							if(bitmap != null){
								WaypointMarker stopMarker;
								
								if(activity.geocodedAddress != null){
									stopMarker = new WaypointMarker(activity, activity.touchedPoint,bitmap, 0, -bitmap.getHeight() / 2,
											id,activity.pointTapListener);
			
								}else{
									
									stopMarker = new WaypointMarker(activity, activity.touchedPoint,bitmap, 0, -bitmap.getHeight() / 2,
											id,activity.pointTapListener);
									
								}
										
								activity.markers.add(stopMarker);
							
								if (activity.mapView != null
										&& activity.mapView.getLayerManager() != null) {
			
									activity.mapView.getLayerManager().getLayers()
											.add(stopMarker);
			
								}
							}
							// The distance and one segment entry are appended for the new marker,
							// keeping the per-pair lists aligned with markers.
							activity.routeDistance += activity.routeResult.distance;
							
							activity.segmentSizes.add(Integer.valueOf(activity.routeResult.points.size()));
							activity.segmentDistances.add(Float.valueOf(activity.routeResult.distance));
							
							/*
							 * update the concrete Views on the screen
							 */
							activity.routeManager.updateDistanceAndTime(activity.vehicle);
							
							// Same emptiness rule as above. The first routed segment creates the
							// polyline and adds it to the layers; later segments are appended to
							// it.
							if(activity.routeResult.points.size() != 0 && !(activity.routeResult.points.size() > 0 && activity.routeResult.points.get(0).latitude == 0)){
							
								if (activity.routeLine == null) {
			
									Paint paint = App.createStrokePaint("#ff0015FF", true);
									activity.routeLine = new Polyline(
											paint, AndroidGraphicFactory.INSTANCE);
			
									activity.routeLine.getLatLongs().addAll(activity.routeResult.points);
			
									if (activity.mapView != null
											&& activity.mapView.getLayerManager() != null) {
			
										activity.mapView.getLayerManager().getLayers()
												.add(activity.routeLine);
									}
			
								} else {
									
									/*
									 * index shift
									 */
									int shift = activity.routeLine.getLatLongs().size();
									
									int pointsToAdd = activity.routeResult.points.size();
									
									// shift is the current line length, so the new points go in
									// order at the end. Example: 42 points plus 10 new ones fill
									// indexes 42 to 51.
									for (int i = shift; i < shift + pointsToAdd; i++) {
										
										activity.routeLine.getLatLongs().add(i, activity.routeResult.points.get(i - shift));
										
									}
										
									if (activity.mapView != null
											&& activity.mapView.getLayerManager() != null) {
			
										activity.mapView.getLayerManager().redrawLayers();
									}
			
								} 
								
							}else{
			
								Toast.makeText(	activity.getBaseContext(),
										activity.getString(R.string.dialog_server_empty), Toast.LENGTH_SHORT).show();
							}
							
							// The map follows the newest marker.
							if(activity.mapView != null && activity.markers != null && activity.markers.get(activity.markers.size() - 1).getLatLong() != null){
								
								activity.mapView.getModel().mapViewPosition.setCenter(activity.markers.get(activity.markers.size() - 1).getLatLong());
								
								
							}
							
							activity.hideProgress();
						}
						
					}else if (msg.what == CODE_ERROR) {
						
						Toast.makeText(	activity.getBaseContext(),	activity.getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
						// An error clears the whole route.
						activity.clearRoute();
					}
	
				}catch(Exception e){
					
					Log.e(TAG,"Error handler RoadActivity",e);
					
				}
				
			}
		}
	}
	
	/**
	 * Sizes the elevation profile by device class and orientation. Large screens get half width ×
	 * quarter height in landscape and 3/4 width × 1/6 height in portrait. Phones get 3/4 width ×
	 * half height in landscape and full width × quarter height in portrait, e.g. 1080×1920 gives
	 * 1080×480. The bottom margin is 10 times App.getDensityScale().
	 */
	public final LinearLayout.LayoutParams createTrackParams(){
		
		final int width 	= getResources().getDisplayMetrics().widthPixels;
		final int lesserWidth 	= width * 3 / 4;
		
		final int height 	= getResources().getDisplayMetrics().heightPixels;
		final int marginBottom = (int) (App.getDensityScale() * 10);
		
		LinearLayout.LayoutParams params;
		
		boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if(isTablet){
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			
				params 	= new LinearLayout.LayoutParams(width /2, height / 4);

			}else{
				
				params 	= new LinearLayout.LayoutParams(lesserWidth, height / 6);
			}
		
		}else{
			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				
				params 	= new LinearLayout.LayoutParams(lesserWidth, height /2);

			}else{
				
				params 	= new LinearLayout.LayoutParams(width,  height / 4);

			}
			
		}
		
		params.gravity 			= Gravity.CENTER_HORIZONTAL;
		params.bottomMargin 	= marginBottom;
		
		return params;
	}
	


	/**
	 * Progress dialog that remembers which request it covers, so backing out can mark that request
	 * as cancelled.
	 */
	public class ProgressToast extends ProgressDialog{
	
		public int code;
		
		public ProgressToast(Context context,int code) {
			
			super(context);
			this.code = code;
			
			setProgressMessage(code);
		}
		
		/**
		 * Only codeElevation gets the elevation message; every other code shares the generic
		 * fetching text.
		 */
		public final void setProgressMessage(int code){
			
			
			if (code == codeElevation) {

				this.setMessage(RoadActivity.this.getString(R.string.fetching_elev_data));
			
			} else {

				this.setMessage(RoadActivity.this.getString(R.string.fetching_data_fv));
			}
			
			
		}
		
		/**
		 * The background task keeps running after a back press; the mark only makes the handler or
		 * callback ignore its next answer of that type.
		 */
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			
			/*
			 * mark the request as cancelled so its response is dropped
			 */
			if (code == codeRoute) {
				RoadActivity.this.pendingRequests.add(Integer.valueOf(RoadHandler.CODE_RESULT));
			} else if(code == codeElevation){
				RoadActivity.this.pendingRequests.add(Integer.valueOf(RoadHandler.CODE_RESULT_CURRENT));			
			}else if(code == codeAddPoint){
				
				RoadActivity.this.pendingRequests.add(Integer.valueOf(RoadHandler.CODE_ADDPOINT));			
			}else if(code == codeReduce){
				
				RoadActivity.this.pendingRequests.add(Integer.valueOf(RoadHandler.CODE_RESULT_REDUCE));			
			}
	
		}
		

	}
	
	public final void hideProgress(){
		
		// Skipped while finishing, so no dialog is touched on a window that is going away.
		if(isFinishing()){
			
			return;
		
		}
				
		if (progressToast != null && progressToast.isShowing()) {

			try {
				progressToast.dismiss();

			} catch (Exception e) {
				Log.e(TAG, "error hiding progress", e);
			}
		} 

	}
	
	/*
	 * the stuff which was user added overlays 
	 */
	public void clearRoute(){
		
		
		// Resets every route view to "--", drops the profile, empties all route state and removes
		// marker and polyline layers.
		if(distText != null){
			distText.setText("--");
		}
		
		if(timeText != null){
			timeText.setText("--");
		}
		
		if(hmText != null){
			hmText.setText("--");
		}
		
		if(trackLayout != null){
			trackLayout.removeAllViews();
		}
		routeResult = null;
		routeDistance = 0;
		
		markerCounter = 0;
		
		if(segmentSizes != null){
			segmentSizes.clear();
		}
		if(segmentDistances != null){
			segmentDistances.clear();
		}
		
		if (markers != null) {
			markers.clear();
		}
		
		if(mapView != null 
				&& 
				mapView.getLayerManager() != null
				&&
				mapView.getLayerManager().getLayers() != null){
			
			for (Layer layer : mapView.getLayerManager().getLayers()) {
				
				// Only WaypointMarker and Polyline layers are removed; the position and home
				// markers are plain Markers and stay.
				if(layer instanceof WaypointMarker || layer instanceof Polyline) {
					mapView.getLayerManager().getLayers().remove(layer);
				}	
			}
		}

		if (mapView != null && mapView.getLayerManager() != null) {
			mapView.getLayerManager().redrawLayers();
		}
		
		if(routeLine != null){
			routeLine.getLatLongs().clear();
		}
		// Set to null so the next added segment creates a new polyline.
		routeLine = null;
	}
	
	/**
	 * Reads the temp file in the order saveRoute writes it: route points, marker positions,
	 * segment sizes, segment distances, total distance. Returns false on any failure.
	 */
	@SuppressWarnings("unchecked")
	public final boolean loadRoute() {

		try {

			FileInputStream fis = this.getBaseContext().openFileInput("bikecomputer_temp_data");

			ObjectInputStream ois = new ObjectInputStream(fis);

			List<LatLong> points = null;
			
			// The point object is accepted in three shapes: a List of LatLong, a LatLong[][] or a
			// GeoPoint[][], which saveRoute writes. For the arrays only row 0 is used.
			final Object line = ois.readObject();
			try{
			
				points = (List<LatLong>) line;
			
			}catch(Exception e){
				
				List<LatLong> temp = new ArrayList<LatLong>();
				
				try{
					
					LatLong[][] array = (LatLong[][]) line;
					
					for (int i = 0; i < array[0].length; i++) {
						
						temp.add(array[0][i]);
					}
					
				}catch(Exception e1){
					
					GeoPoint[][] array = (GeoPoint[][]) line;
					
					for (int i = 0; i < array[0].length; i++) {
						
						temp.add(new LatLong(array[0][i].getLatitude(), array[0][i].getLongitude()));
					}
				}
				
				points = temp;
			}
					
			// The stroke colour is the same as for polylines created when adding points.
			Paint p = App.createStrokePaint("#ff0015FF", true);
			routeLine = new Polyline(p, AndroidGraphicFactory.INSTANCE);

			routeLine.getLatLongs().addAll(points);

			if (mapView != null && mapView.getLayerManager() != null) {

				mapView.getLayerManager().getLayers().add(routeLine);
			}
			
			List<LatLong> wayPoints = null;
			final Object storedWayPoints = ois.readObject();
			
			try {

				// toArray into LatLong[] throws when the elements are GeoPoints, which is what
				// saveRoute writes, so those are converted in the catch.
				wayPoints = Arrays.asList(((List<?>) storedWayPoints).toArray(new LatLong[0]));

			} catch (Exception e) {

				wayPoints = new ArrayList<LatLong>();

				ArrayList<GeoPoint> temp = (ArrayList<GeoPoint>) storedWayPoints;

				for (int i = 0; i < temp.size(); i++) {
					wayPoints.add(new LatLong(temp.get(i).getLatitude(), temp.get(i).getLongitude()));
				}

			}

			for (int i = 0; i < wayPoints.size(); i++) {

				Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources()
						.getDrawable(R.drawable.new_pin));

				if (bitmap != null) {

					WaypointMarker stopMarker;
					// The start marker gets id 0 and the rest get ids from the pre-incremented
					// counter, matching the ids used when markers are added by touch.
					if(i == 0){
						
						stopMarker = new WaypointMarker(this,  wayPoints.get(i),
								bitmap, 0, -bitmap.getHeight() / 2,0,pointTapListener);
						
					}else{
					
						stopMarker = new WaypointMarker(this,  wayPoints.get(i),
							bitmap, 0, -bitmap.getHeight() / 2,++markerCounter,pointTapListener);
					
					}
					
					markers.add(i, stopMarker);

					if (mapView != null
							&& mapView.getLayerManager() != null) {

						mapView.getLayerManager().getLayers().add(stopMarker);
					}
				}
			}
			
			if (mapView != null && mapView.getLayerManager() != null) {

				mapView.getLayerManager().redrawLayers();
			}

			// The stored lists replace the current objects entirely.
			segmentSizes = (ArrayList<Integer>) ois.readObject();
			segmentDistances = (ArrayList<Float>) ois.readObject();
			routeDistance = ois.readFloat();
			routeManager.updateDistanceAndTime(vehicle);

			if(App.debugMode){
				
				Log.v(TAG, "route loaded");
			}

			ois.close();
			
			routeSaved = true;
			
			return true;

		} catch (Exception e) {

			Log.e(TAG, "load failed", e);
			return false;
		}
	}

	/**
	 * Writes nothing when there is no route line. LatLong points are turned into GeoPoints; the
	 * route goes out as a one-row GeoPoint[][] and the markers as a GeoPoint list, in the order
	 * loadRoute reads them. Only IOException is caught.
	 */
	public final void saveRoute() {

		try {

			if (routeLine != null) {

				FileOutputStream fos = getBaseContext().openFileOutput(	"bikecomputer_temp_data", Context.MODE_PRIVATE);

				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				// LatLong is not Serializable: the points are written as GeoPoints
				List<GeoPoint> points = new ArrayList<GeoPoint>();
				for (LatLong point : routeLine.getLatLongs()) {
					points.add(new GeoPoint(point.latitude, point.longitude));
				}
				
				oos.writeObject(new GeoPoint[][] { points.toArray(new GeoPoint[0]) });
				
				List<GeoPoint> markerPoints = new ArrayList<GeoPoint>();
					
				for (int i = 0; i < markers.size(); i++) {
					
					markerPoints.add(new GeoPoint(markers.get(i).getLatLong().latitude, markers.get(i).getLatLong().longitude));
				}
					
				oos.writeObject(markerPoints);
				// The lists are written as they are, as ArrayLists of Integer and Float.
				oos.writeObject(segmentSizes);
				oos.writeObject(segmentDistances);
				oos.writeFloat(routeDistance);

				oos.flush();
				oos.close();
				
				routeSaved = true;
			}
			
		} catch (IOException e) {

			Log.e(TAG, " save failed", e);
		}
	}
	
	/*
	 * START OF MAP AND LOCATION SPECIFIC STUFF
	 */
	
	public ImageView locateMeButton;
	
	/**
	 * @param shouldCenter
	 */
	public void startLocating(boolean shouldCenter){

		/*
		 * blink the locate button while waiting for a position
		 */
		scheduleBlink();
		
		// The listener gets shouldCenter to decide whether the map follows the fix.
		LocationReceiver locationListener = new LocationReceiver(this,shouldCenter);
		
		LocationFinder finder = new LocationFinder();
		
		// When locating cannot start, the map falls back to the stored home position.
		boolean result = finder.start(RoadActivity.this, locationListener);
		
		if(!result){
		
			Toast.makeText(getBaseContext(), getResources().getString(R.string.error_could_not_acquire_position), Toast.LENGTH_SHORT).show();
			showHomeOnMap();
			
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 4242 reloads the map with config "0" on success and otherwise reports a missing map
		// file. 4243, or 4142 with RESULT_OK, reloads with config "2" when online and otherwise
		// shows the map-not-showable dialog.
		if (requestCode == 4242) {

			if(resultCode == Activity.RESULT_OK){
			
				refreshMap("0");
			
			}else{
				
				new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
			}
			
		} else if (requestCode == 4243 || (requestCode == 4142 && resultCode == Activity.RESULT_OK)) {

			if(App.isOnline(getBaseContext())){
				
				refreshMap("2");
				
			}else{
				
				new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);

			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	
	/**
	 * Swaps the locate icon between active and inactive every 500 ms by the parity of counter: 0
	 * shows active, 1 inactive, 2 active again. Drawables load once. The chain stops when the
	 * button or a drawable is missing, or when stopBlink removes it.
	 */
	public Runnable locateBlinker = new Runnable() {

		public int counter;
		public Drawable locationDrawable;
		public Drawable inactiveDrawable;

		@Override
		public void run() {

			int phase = counter % 2;
			boolean stop = false;

			if (phase == 0) {

				if (locationDrawable == null) {
					locationDrawable = getResources().getDrawable(R.drawable.ic_action_location);
				}

				if (locateMeButton == null || locationDrawable == null) {
					stop = true;
				} else {
					locateMeButton.setImageDrawable(locationDrawable);
				}

			} else if (phase == 1) {

				if (inactiveDrawable == null) {
					inactiveDrawable = getResources().getDrawable(R.drawable.ic_action_location_inactive);
				}

				if (locateMeButton == null || inactiveDrawable == null) {
					stop = true;
				} else {
					locateMeButton.setImageDrawable(inactiveDrawable);
				}
			}

			counter++;

			if (!stop) {
				handler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Removes any pending blink and leaves the button on the active icon.
	 */
	public final void stopBlink(){
		
		
		if(handler != null){
			
			handler.removeCallbacks(locateBlinker);
			
		}
		
		locateMeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location));
		
	}


	public final void showHomeOnMap(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Home is stored as microdegree ints, e.g. 52520008 becomes 52.520008. Only latitude is
		// checked here, while showHomeMarker needs both to be non-zero.
		if(prefs.getInt("latE6", 0) != 0){
			
			LatLong home = new LatLong(prefs.getInt("latE6", 0) / 1E6, prefs.getInt("lonE6", 0) / 1E6);
			
			MapsforgeUtil.setMapCenter(this,mapView, home, false);	
			
		}
		
	}

	/**
	 * With a live fix the map centers on it and no locating starts. With only a stored position it
	 * centers there and starts locating. With neither it starts locating and asks setMapCenter for
	 * a default center.
	 */
	public final void initLocation(){
		
		boolean activeUpdates 		= false;
		
		LatLong posToStart = null;
		
		if(App.getLastLocation() != null){
			
			/*
			 * case 1 : a current location is available
			 */
			activeUpdates = true;
			posToStart = new LatLong(App.getLastLocation().getLatitude(), App.getLastLocation().getLongitude());
			
		}else{
			
			/*
			 * case 2: not available recover from shared Preferences
			 */
			posToStart = App.getStoredPosition(this.getBaseContext());
		}
		
		
		if(posToStart != null){
			
			updateCurrentPosition(posToStart, true, activeUpdates);
			
		}
		if(posToStart == null || !activeUpdates){
			
			/*
			 * case 3 : no current position, start locating
			 */
			startLocating(false);
			
			if(posToStart == null){
				
				MapsforgeUtil.setMapCenter(this,mapView, null, false);
					
			}
		}
	}
	
	public void refreshMap(String config){
		
		// The old cache is destroyed before a new one is built for the new map mode.
		tileCache.destroy();	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		tileCache 			= TileCacheFactory.createTileCache(getBaseContext(), mapView);
		
		// The mode comes from the given config string through App.getMapModeFromPrefs.
		int mapMode 	=	App.getMapModeFromPrefs(getBaseContext(), config);

		Set<String> offlineMapPaths	= App.loadMapPaths(getBaseContext());
		
		if(! MapsforgeUtil.setMapStyle(	RoadActivity.this, 
									mapView, 
									mapMode, 
									offlineMapPaths,
									prefs.getInt("roadzoom",14),
									tileCache,
									false)){
			
			Log.e(TAG,"error setting up the map");
			String exception = String.format(
					Locale.getDefault(),
					"Road map refresh error mode %d, paths : %s", 
					mapMode,
					offlineMapPaths.toString());
			
			/*
			 * track this info globally
			 */
			App.reportEvent(this.getBaseContext(),"map setup error", exception);
			
			new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
			return;
			
		}else{

			// On success the position and home marker are laid out again on the new map.
			initLocation();
			
			showHomeMarker(prefs);
		}	
		
	}
	
	public void updateCurrentPosition(LatLong pos,boolean center,boolean isCurrentPos){
		
		/*
		 * in case activity is in invalid state just return
		 */
		if(!active){
			// Ignored while stopped, as positions may arrive late.
			return;
		}
		
		positionMarker = getPositionMarker();
		
		positionMarker.setLatLong(pos);
		
		if(center){
			
			// On an offline map, a position outside the map file's bounds is not centered; the
			// toast shows only for a live position.
			if(MapsforgeUtil.isOfflineMap(mapView) && !MapsforgeUtil.isPositionInMapBounds(mapView,pos)){
				
				if(isCurrentPos){
				
					Toast.makeText(getBaseContext(), R.string.dialog_position_outside, Toast.LENGTH_SHORT).show();
				}		
			}else{
				
				mapView.getModel().mapViewPosition.setCenter(pos);
			}
		}
		
		if(mapView != null && mapView.getLayerManager() != null){
			mapView.getLayerManager().redrawLayers();
		}
	}
	
	/**
	 * Created without a position and added to the layers once; callers set its position.
	 */
	public Marker getPositionMarker(){
		
		if(positionMarker == null){
			
			Bitmap tempPos = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.ic_position));
			
			positionMarker = new Marker(null,tempPos,0,0);
			
			if (mapView != null
					&& mapView.getLayerManager() != null) {
				
				mapView.getLayerManager().getLayers().add(positionMarker);
				
			}
		}
		
		return positionMarker;	
	}
	
	public final void showHomeMarker(SharedPreferences prefs){
			
		// Both coordinates must be non-zero microdegree ints before a home marker is shown.
		if(prefs.getInt("latE6", 0) != 0 && prefs.getInt("lonE6", 0) != 0){
			
			LatLong home = new LatLong(prefs.getInt("latE6", 0) / 1E6, prefs.getInt("lonE6", 0) / 1E6);
			
			if(homeMarker == null){
				final Bitmap homeTemp = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.home));

				if(homeTemp != null){
					
					homeMarker = new Marker(home, homeTemp, 0, -homeTemp.getHeight() / 2);

					if (mapView != null
							&& mapView.getLayerManager() != null) {

						mapView.getLayerManager().getLayers().add(homeMarker);
					}
				}
			}else{
				
				homeMarker.setLatLong(home);
				
			}
		}
	}

	/**
	 * Map coordinate of the latest touch event; set on every event and used both for new markers
	 * and for dragging.
	 */
	public LatLong touchedPoint;
	
	
	/**
	 * Touch-down position and time. At ACTION_UP touchDownTime is overwritten with the press
	 * duration.
	 */
	public float touchDownX;
	public float touchDownY;
	public long touchDownTime;
	
	
	/**
	 * A long press on a waypoint vibrates for 200 ms and selects that marker. The following MOVE
	 * events drag it, and ACTION_UP reroutes it.
	 */
	public LongPressListener pointTapListener = new LongPressListener(){
	
		@Override
		public void onLongPress(int index) {

			Vibrator v = (Vibrator) mapView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		
			if(v != null){
	
				v.vibrate(200);
			}
			
			addingPoint = true;
			
			selectedIndex = index;
		}
	};
	
	/**
	 * True from a marker long press until the next ACTION_UP handles the drag.
	 */
	public boolean addingPoint 			= false;
	/*
	 * the marker the user touched on purpose
	 * via onTouchListener
	 */
	public int selectedIndex = -1;
	
	/**
	 * Wires the map's touch handling and the save and delete buttons.
	 */
	public void setupListeners(){
		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				
				boolean handled = false;
				
				try{
					// Each event is turned into a map coordinate first; a failed conversion
					// consumes the event.
					touchedPoint = new MapViewProjection(RoadActivity.this.mapView).fromPixels((int) e.getX(), (int) e.getY());
				}catch (IllegalArgumentException iae){
					
					Log.e(TAG, "IllegalArgumentE getting touchedPoint", iae);
					
					Toast.makeText(getBaseContext(), getString(R.string.routing_error), Toast.LENGTH_SHORT).show();
					return true;
				}catch (NullPointerException npe){
					
					Log.e(TAG, "NPE getting touchedPoint", npe);
					return true;
				}
				
				if(touchedPoint == null){
					return true;
				}
				
				try{					

					// Masking removes the pointer index, so multi-touch events fall into the same
					// cases.
					int action = e.getAction() & MotionEvent.ACTION_MASK;

					switch(action){
					case MotionEvent.ACTION_DOWN:
						
						touchDownTime = System.currentTimeMillis();
						touchDownX = e.getX();
						touchDownY = e.getY();
					
						break;
					case MotionEvent.ACTION_UP:
					
							// Ending a drag with at least two markers reroutes the moved marker
							// and consumes the event.
							if (App.isOnline(RoadActivity.this.getBaseContext())) {
								if (addingPoint 
										&& selectedIndex < markers.size()
										&& markers.size() > 1) {

									RoadActivity.this.routeManager.rerouteSelected();

									addingPoint = false;
									
									return true;
								}
							}

							// With a single marker a drag just ends, as there is no segment to
							// reroute.
							if (App.isOnline(RoadActivity.this.getBaseContext())) {
								if (addingPoint
										&& markers.size() <= 1) {

									addingPoint = false;
									
									return true;
								}
							}


							touchDownTime = System.currentTimeMillis() - touchDownTime;

							// A press of more than 500 ms that moved less than 25 px on both axes
							// counts as a long press. Down at (100, 200) and up at (110, 215)
							// after 700 ms passes.
							if (	
									touchDownTime > 500
									&& 
									Math.abs(e.getY() - touchDownY) < 25
									&&
									Math.abs(e.getX() - touchDownX) < 25
									) {

								
								/*
								 * QUICK ROUTE
								 */

								if (!App.isOnline(RoadActivity.this.getBaseContext())) {

									// Adding points needs a connection; offline, a dialog is shown
									// once.
									if(!GlobalDialogFactory.isDialogShowing()){
									
										new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_GOONLINE);
									
									}
									return false;
								}

								routeSaved = false;
								
								handled = true;

								if (trackVisible) {
									/*
									 * delete the elevationview and set values to invalid state
									 */
									
									if(trackLayout != null){
										
										trackLayout.removeAllViews();
									}
									
									trackVisible = false;
									
									if(hmText != null){
										
										hmText.setText("--");
									}
								}

								
								// The first marker gets id 0 and no segment entry.
								if (markers.size() == 0) {

									Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources()
											.getDrawable(R.drawable.new_pin));

									/*
									 * do nothing in case bitmap is null
									 */
									if (bitmap != null) {

										WaypointMarker stopMarker = new WaypointMarker(RoadActivity.this, touchedPoint,
												bitmap, 0, -bitmap.getHeight() / 2,0,pointTapListener);

										markers.add(stopMarker);

										if (mapView != null
												&& mapView.getLayerManager() != null) {

											mapView.getLayerManager().getLayers()
													.add(stopMarker);

											mapView.getLayerManager()
													.redrawLayers();
										}
									}

								} else if (manualAddMode) {

									// Manual mode joins the last marker to the touched point by a
									// straight line; the segment is stored with a size of 1.
									Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources()
											.getDrawable(R.drawable.new_pin));

									/*
									 * do nothing in case bitmap is null
									 */
									if(bitmap == null){
										
										return false;
									}
									
									int id = ++markerCounter;

									WaypointMarker stopMarker = new WaypointMarker(RoadActivity.this, touchedPoint,
											bitmap, 0, -bitmap.getHeight() / 2,id,pointTapListener);

									// GeoMath.distance is divided by 1000 before it is added to
									// the kilometre total.
									float distanceToNew = 0.0f;

									if (markers != null && touchedPoint != null) {

										distanceToNew = (float) GeoMath.distance(markers.get(markers.size() - 1).getLatLong(),touchedPoint) / 1000;
									}

									markers.add(stopMarker);

									if (mapView != null
											&& mapView.getLayerManager() != null) {

										mapView.getLayerManager().getLayers()
												.add(stopMarker);

									}

									routeDistance += distanceToNew;
									
									segmentSizes.add(Integer.valueOf(1));
									
									segmentDistances.add(Float.valueOf(distanceToNew));

									/*
									 * update the concrete Views on the screen
									 */
									routeManager.updateDistanceAndTime(vehicle);
									
									// The first segment starts a new polyline from the start
									// marker's position to the touched point.
									if (routeLine == null) {

										Paint paint = App.createStrokePaint("#ff0015FF", true);
										routeLine = new Polyline(
												paint, AndroidGraphicFactory.INSTANCE);

										List<LatLong> points = routeLine.getLatLongs();
										points.add(markers.get(0).getLatLong());
										points.add(touchedPoint);

										if (mapView != null
												&& mapView.getLayerManager() != null) {

											mapView.getLayerManager()
													.getLayers()
													.add(routeLine);
										}

									} else {
										
										if (mapView != null
												&& mapView.getLayerManager() != null) {

											mapView.getLayerManager()
													.redrawLayers();
										}
										routeLine.getLatLongs().add(
												touchedPoint);
									}

									mapView.getModel().mapViewPosition
											.setCenter(markers
													.get(markers.size() - 1)
													.getLatLong());

								} else {

									/*
									 * use route service to calculate road
									 */
									showProgress(codeAddPoint);
									// Otherwise a route from the last marker to the touched point
									// is requested. The progress stays open until the handler's
									// CODE_ADDPOINT path hides it.
									fetchRoute(
											markers.get(markers.size() - 1)
													.getLatLong(),
											touchedPoint, RoadHandler.CODE_ADDPOINT,
											getString(R.string.dialog_server_empty) ,
											false);
									
								}

								handled = true;
							}
						
						break;
						
					case MotionEvent.ACTION_MOVE:
						
						// While a marker is selected, each move drags it to the finger. Offline, a
						// dialog is shown instead; the event is consumed either way.
						if(addingPoint && selectedIndex < markers.size() && selectedIndex != -1){
							
							if (App.isOnline(RoadActivity.this.getBaseContext())) {

								markers.get(selectedIndex).setLatLong(touchedPoint);

								if (mapView != null
										&& mapView.getLayerManager() != null) {

									mapView.getLayerManager().redrawLayers();

								}
								
								return true;
								
							}
							
							if(!GlobalDialogFactory.isDialogShowing()){
								
								new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_GOONLINE);
							}
							return true;
						}
						break;
					}
				}catch(Exception ex){
					
					Log.e(TAG, "on touch error", ex);
				}
				
				return handled;
			}
		});
	
		final ImageView saveButton 		 = (ImageView) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				v.startAnimation(AnimationUtils.loadAnimation(RoadActivity.this, R.anim.image_click));
	
				// Saving is handled by the save dialog.
				new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_SAVEDIALOG);
			}
		});
		
		final ImageView deleteButton 		 = (ImageView) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				v.startAnimation(AnimationUtils.loadAnimation(RoadActivity.this, R.anim.image_click));
				
				// The 300 ms delay lets the click animation play. Until "delete_explain" is set,
				// the explanation dialog opens instead of clearing the route.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RoadActivity.this);
						
						boolean hasSeenDeleteAnim = prefs.getBoolean("delete_explain", false);
						
						if(hasSeenDeleteAnim){
							
							clearRoute();
						}else{
						
							new GlobalDialogFactory(RoadActivity.this,GlobalDialogFactory.DialogTypes.ROUTE_EXPLAIN_DELETE);
						}
						
					}
				}, 300);
				
			}
		});
		
	}
}
