/*
 * Shows one stored ride session as a track on a Mapsforge map, with the ride's statistics in a
 * draggable grid of text views and optional banner and interstitial ads. onCreate builds the grid
 * and map, then setupMap starts a TrackCreationTask that reads the session and its points from
 * SessionDatabase off the UI thread. The task posts the statistics back to the UI thread and draws
 * the points as a polyline. Returning from a map-selection activity calls reloadMap, which
 * rebuilds the tile cache and runs setupMap again. A loaded interstitial is shown on back press,
 * and its content callback finishes the activity.
 */
package de.obretra.bikecomputer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.drag.DraggableGridView;
import de.obretra.bikecomputer.views.CustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import app.export.SessionDatabase;
import grid.RearrangeListener;
import app.map2.MapsforgeUtil;
import app.map2.TileCacheFactory;
import app.route.RideSession;

public class HistoricalSession extends MapsforgeActivity {

    public DraggableGridView gridView;
    public ArrayList<CustomTextView> textViews;
    public CustomTextView distanceView, averageSpeedView, topSpeedView, elevationView, overallTimeView,
            durationView, waypointsView, metersPerPointView;
    public Marker homeMarker;
    public InterstitialAd interstitialAd;
    public AdView adView;
    /**
     * True while the grid's views are loaded; onStop unloads them and clears it, and onStart
     * reloads them only when it is false, so the first onStart after onCreate does not reload
     * them.
     */
    public boolean gridReady = false;
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute, so it is shared
     * across the two task callbacks.
     */
    public ProgressDialog trackProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {

            getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.custom_actionbar_plain, null);
            getSupportActionBar().setCustomView(v);
            // removes the default content inset of the toolbar
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);
            parent.setPadding(0,0,0,0);
            Toolbar.LayoutParams p = (Toolbar.LayoutParams) getSupportActionBar().getCustomView().getLayoutParams();
            p.width = Toolbar.LayoutParams.MATCH_PARENT;
            p.height = Toolbar.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(p);
        }

        // The content view must be set before the findViewById calls that follow, or they find
        // nothing.
        setContentView(R.layout.hist_session);

        mapView = (MapView) findViewById(R.id.hist_mapview);
        tileCache = TileCacheFactory.createTileCache(this.getBaseContext(), mapView);

        mapView.getMapScaleBar().setVisible(true);

        if(App.imperialUnits){
            AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
        }else{
            AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        }

        // Defaults to 0 when the intent has no "session_id" extra; the same id is read again in
        // reloadMap.
        final int sessionIdExtra = getIntent().getIntExtra("session_id",0);

        this.textViews = new ArrayList<CustomTextView>();
        this.distanceView = new CustomTextView(this,getResources().getString(R.string.textview_kilometer));
        textViews.add(distanceView);
        this.averageSpeedView = new CustomTextView(this,getResources().getString(R.string.textview_average));
        textViews.add(averageSpeedView);
        this.elevationView = new CustomTextView(this,getResources().getString(R.string.textview_hoehenmeter));
        textViews.add(elevationView);
        this.topSpeedView = new CustomTextView(this, getResources().getString(R.string.textview_topspeed));
        textViews.add(topSpeedView);
        this.durationView = new CustomTextView(this,getResources().getString(R.string.textview_fahrzeit));
        textViews.add(durationView);
        this.overallTimeView = new CustomTextView(this,getResources().getString(R.string.textview_overalltime));
        textViews.add(overallTimeView);
        this.waypointsView = new CustomTextView(this,getResources().getString(R.string.textview_waypoints));
        textViews.add(waypointsView);
        if(App.imperialUnits){
            this.metersPerPointView = new CustomTextView(this, getResources().getString(R.string.feetperpoint));
        } else {
            this.metersPerPointView = new CustomTextView(this,getResources().getString(R.string.metersperpoint));
        }
        // The order of additions sets the initial order of the grid cells, since the grid is
        // filled from this list below.
        textViews.add(metersPerPointView);

        gridView =  (DraggableGridView) findViewById(R.id.dgv);
        // Set here because the views are added directly below, so the first onStart does not load
        // them a second time.
        gridReady = true;

        for(CustomTextView cw : textViews){
            gridView.addView(cw);
        }

        gridView.setOnRearrangeListener(new RearrangeListener() {

            public void onRearrange(int oldIndex, int newIndex) {

                // Keeps the list in the grid's new order; for example [a,b,c] moved from 0 to 2
                // becomes [b,c] after the remove and [b,c,a] after the insert.
                textViews.add(newIndex, textViews.remove(oldIndex));
            }
        });

        ImageView zoomOut = (ImageView)findViewById(R.id.zoom_out_button);
        ImageView zoomIn =( ImageView)findViewById(R.id.zoom_in_button);

        MapsforgeUtil.setZoomButtons(mapView, zoomIn, zoomOut);

        int currentMode = App.getMapModePreference(getBaseContext());

        final SharedPreferences prefs = getSharedPreferences("HIST_ZOOM", MODE_PRIVATE);

        // Zoom saved by onStop, with 15 used until one has been saved.
        final int currentZoom = prefs.getInt("hist_zoom", 15);

        Set<String> allPaths = App.loadMapPaths(getBaseContext());

        // A mode above 0 needs the network and mode 0 needs at least one stored map file; the
        // dialogs only warn, and setupMap still runs in both cases.
        if(currentMode > 0 && !App.isOnline(getBaseContext())){
            new GlobalDialogFactory(HistoricalSession.this, GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);

        }else if(currentMode == 0 && allPaths.size() == 0){
            new GlobalDialogFactory(HistoricalSession.this,GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
        }
        setupMap(currentMode, allPaths, currentZoom, sessionIdExtra);

        //needed so that the drawer is open on start
        final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        // Posting delays the open until the drawer is attached and laid out.
        drawer.post(new Runnable() {
            @Override
            public void run() {
                drawer.open();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The home position is stored as integer microdegrees; for example 52520000 / 1E6
            // gives 52.52 degrees.
            final int latE6 = prefs.getInt("latE6", 0);
            final int lonE6 = prefs.getInt("lonE6", 0);
            // A zero in either coordinate is taken as no saved home position, and no marker is
            // shown.
            if(latE6 != 0 && lonE6 != 0){
                showHomeMarker(new LatLong(latE6 / 1E6, lonE6 / 1E6));
            }

            if (!gridReady) {
                gridView.loadViews();
                gridReady = true;
            }
        }catch(Exception exception){
            Log.e("HistoricalSession","Error onStart",exception);
        }
    }

    public void showHomeMarker(LatLong p) {

        try {

            // The marker is built and added to the layers only once; later calls only move it.
            if (homeMarker == null) {

                Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.home));

                if (bitmap != null) {
                    // Shifting the bitmap up by half its height puts its bottom edge, not its
                    // center, on the home position.
                    homeMarker = new Marker(p, bitmap, 0, -bitmap.getHeight() / 2);
                    if(mapView != null && mapView.getLayerManager() != null){
                        mapView.getLayerManager().getLayers().add(homeMarker);
                    }
                }

            } else {
                homeMarker.setLatLong(p);
            }
            // Redrawing is needed for both a new marker and a moved one to appear.
            if(mapView != null && mapView.getLayerManager() != null){
                mapView.getLayerManager().redrawLayers();
            }

        } catch (Exception ex) {
            Log.e("HistoricalSession", "set home on map error", ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Unloading here is paired with the reload in onStart, which checks gridReady.
            gridView.unloadViews();
            gridReady = false;

            // Only zoom levels above 8 are saved, so zooming far out does not become the start
            // zoom of the next session.
            if (mapView.getModel().mapViewPosition.getZoomLevel() > 8) {
                SharedPreferences.Editor editor = getSharedPreferences("HIST_ZOOM", MODE_PRIVATE).edit();
                editor.putInt("hist_zoom", mapView.getModel().mapViewPosition.getZoomLevel());
                editor.apply();
            }
        }catch(Exception exception){
            Log.e("HistoricalSession","Error onStop",exception);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView != null) {
            adView.pause();
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // a NullPointerException while restoring state is logged instead of crashing
        try{
            super.onRestoreInstanceState(savedInstanceState);
        }catch(NullPointerException nex){
            Log.e("HistoricalSession","NPE onRestoreInstanceState",nex);
        }

    }

    public void onDestroy() {
        super.onDestroy();
        try {
            textViews.clear();
            textViews = null;
            gridView = null;
            // Removes any dialog opened by GlobalDialogFactory so it does not outlive this
            // activity.
            GlobalDialogFactory.dismissDialog(this.getBaseContext(), false);

            if(adView != null){
                // The ad view is taken out of its parent before destroy so the view tree no longer
                // holds it.
                final ViewGroup parentViewGroup = (ViewGroup) adView.getParent();
                if(parentViewGroup != null){
                    parentViewGroup.removeView(adView);
                }
                adView.destroy();
            }
        }catch(Exception exception){
            Log.e("HistoricalSession","Error onDestroy",exception);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A result other than OK for this request shows the missing-map-file dialog instead of
        // reloading.
        if (requestCode == 4242) {

            if (resultCode == RESULT_OK) {
                reloadMap("0");
            } else {
                 new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
            }

        } else if (requestCode == 4243 || (requestCode == 4142 && resultCode == RESULT_OK)) {

            String mapMode = "2";

            if (App.isOnline(this.getBaseContext())) {
                reloadMap(mapMode);
            } else {
                 new GlobalDialogFactory(this,GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void reloadMap(String mode){

        // The old cache is destroyed before a new one is created for the new map mode.
        tileCache.destroy();

        tileCache = TileCacheFactory.createTileCache(this.getBaseContext(), mapView);

        // The mode string from onActivityResult is turned into a numeric mode through
        // App.getMapModeFromPrefs.
        int currentMode = App.getMapModeFromPrefs(getBaseContext(), mode);
        Set<String> allPaths = App.loadMapPaths(getBaseContext());
        int currentZoom = getSharedPreferences("HIST_ZOOM", MODE_PRIVATE).getInt("hist_zoom", 15);
        final int sessionIdExtra = getIntent().getIntExtra("session_id", 0);
        setupMap(currentMode, allPaths, currentZoom, sessionIdExtra);
    }

    public void setupMap(int mode, final Set<String> allPaths, int zoom, int sessionId) {

        // On failure the method returns after reporting, so neither the track nor the ads are
        // loaded.
        final boolean mapsSet = MapsforgeUtil.setMapStyle(this, mapView, mode, allPaths, zoom, tileCache, false );
        if(!mapsSet){
            Log.e("HistoricalSession","error setting up the map");
            String gaEvent = String.format(Locale.US,"Hist Session setup error mode %d, paths : %s",mode,allPaths.toString());
            App.reportEvent(getBaseContext(),"map setup error",gaEvent );
            new GlobalDialogFactory(HistoricalSession.this, GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
            return;
        }
        // A new task runs each time the map is set up, so each reload queries the database again
        // for this session.
        new TrackCreationTask().execute(sessionId);

        // Ads are skipped when this preference is true; it defaults to false.
        boolean noAds = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("de.obretra.bikecomputer.has_no_ads",false);

        if(!noAds) {

            try {
                adView = (AdView) findViewById(R.id.adView);

                // Both the banner and the interstitial load only while online.
                if (App.isOnline(this.getBaseContext())) {

                    AdRequest adRequest = buildAdRequest();
                    try {
                        adView.loadAd(adRequest);
                        // The banner becomes visible only after an ad has loaded.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                adView.setVisibility(View.VISIBLE);
                            }
                        });
                        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", buildAdRequest(), interstitialCallback);
                    }catch(NullPointerException npe){
                        Log.e("HistoricalSession", "error loading ad", npe);
                    }
                }
            }catch(Exception e){
                Log.e("HistoricalSession","Error onCreate Ad",e);
            }catch(OutOfMemoryError error){
                System.gc();
                Log.e("HistoricalSession","OOE onStart",error);
            }
        }
    }

    /**
     * Keeps a loaded interstitial for onBackPressed and retries failed loads after a delay.
     */
    public InterstitialAdLoadCallback interstitialCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            interstitialAd = ad;
            // Attaching the content callback ties the activity's exit to the ad's dismissal or
            // failure.
            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            interstitialAd = null;
            // retries after 30 seconds while attempts remain
            if( --timeoutLimit > 0){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // A retry is skipped if the activity is finishing by the time the
                        // 30-second delay ends, and also while offline.
                        if(HistoricalSession.this.isFinishing()){
                            return;
                        }
                        if(App.isOnline(getBaseContext())){
                            InterstitialAd.load(HistoricalSession.this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", buildAdRequest(), interstitialCallback);
                        }
                    }
                },30000);
            }
        }
    };

    /**
     * Showing the interstitial replaces the normal back navigation, so both dismissal and a failed
     * show must finish the activity here.
     */
    public FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // The reference is cleared after finish so a later back press does not try to show the
            // same ad again.
            HistoricalSession.this.finish();
            interstitialAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            HistoricalSession.this.finish();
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

    /**
     * shows the interstitial ad, if one is loaded, before leaving
     */
    @Override
    public void onBackPressed() {
        try{
            if(interstitialAd != null){
                // When the ad shows, the activity is not finished here but in fullScreenCallback.
                interstitialAd.show(this);
            }else {
                super.onBackPressed();
            }
        }catch(Exception ex){
            Log.e("HistoricalSession","Error onBackPressed",ex);
        }
    }

    /**
     * Loads one session's statistics and track points in the background and draws the track on the
     * map on the UI thread; the Integer parameter is the session id.
     */
    public class TrackCreationTask extends AsyncTask<Integer, Void, ArrayList<LatLong>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                LayoutInflater inflater = LayoutInflater.from(HistoricalSession.this);
                final View view = inflater.inflate(R.layout.progress_toast, null);

                trackProgressDialog = new ProgressDialog( HistoricalSession.this);
                trackProgressDialog.setView(view);
                trackProgressDialog.setMessage(getString(R.string.fetching_data));
                // A failure to show the progress dialog is only logged, and the task still runs.
                trackProgressDialog.show();

            }catch(Exception e){
                Log.e("HistoricalSession","error showing hist progress",e);
            }
        }

        @Override
        public ArrayList<LatLong> doInBackground(Integer... arg0) {

            SessionDatabase db = new SessionDatabase(getBaseContext());

            boolean opened = db.openDatabase();

            if(!opened){
                // A null result makes onPostExecute show a database-access error toast instead of
                // drawing a track.
                return null;
            }

            RideSession session = db.getSession(arg0[0]);

            ArrayList<LatLong> result = db.getTrack(arg0[0]);

            float metersPerPoint = 0 ;

            // Meters per point divides the session distance by the number of track points; for
            // example 5000 over 250 points gives 20, or about 65.6 in imperial units after the
            // 3.28084 feet-per-meter factor. It stays 0 for an empty or missing track or session.
            if(result != null && result.size() != 0 && session != null){

                if(App.imperialUnits){
                    metersPerPoint = (session.getDistance() * 3.28084f) / result.size();
                }else{
                    metersPerPoint = (session.getDistance()) / result.size();
                }
            }

            if(session != null){

                // Statistics are shown whenever the session exists, even if it has no track
                // points.
                showStatistics(session, metersPerPoint);
            }
            // Closing is only reached after a successful open, since a failed open returns above.
            db.close();
            return result;
        }

        @Override
        public void onPostExecute(ArrayList<LatLong> result) {

            // Skips drawing when the activity is finishing, because its map may already be gone.
            if(isFinishing()){
                Log.w("HistoricalSession","TrackCreationTask activity dead or finishing, returning");
                return;
            }

            if(result == null ){
                Toast.makeText(HistoricalSession.this.getBaseContext(), R.string.error_database_access, Toast.LENGTH_SHORT).show();
            }else {
                try {

                    final List<LatLong> tempTrack = new ArrayList<LatLong>();
                    for (int i = 0; i < result.size(); i++) {
                        tempTrack.add(result.get(i));
                    }

                    // The track is drawn as a stroked line in the color "#ff0000ff".
                    Polyline line = new Polyline(App.createStrokePaint("#ff0000ff", true),  AndroidGraphicFactory.INSTANCE);

                    // Points are added to the polyline's own list, which is what the line draws.
                    List<LatLong> latLongs = line.getLatLongs();
                    for (int i = 0; i < tempTrack.size(); i++) {
                        latLongs.add(tempTrack.get(i));
                    }

                    if(mapView != null && mapView.getLayerManager() != null){
                        mapView.getLayerManager().getLayers().add(line);
                    }

                    // The map is centered on the track's first point, not on the whole track.
                    if(tempTrack.size() != 0 && tempTrack.get(0) != null){
                        MapsforgeUtil.setMapCenter(HistoricalSession.this, mapView, tempTrack.get(0), false);

                        // For an offline map file, a toast warns when the track's start lies
                        // outside the file's area.
                        if(MapsforgeUtil.isOfflineMap(mapView) && !MapsforgeUtil.isPositionInMapBounds(mapView, tempTrack.get(0))){
                            Toast.makeText(HistoricalSession.this.getBaseContext(), R.string.dialog_track_outside, Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (tempTrack.size() != 0) {
                        waypointsView.setValue(tempTrack.size());
                    }
                } catch (Exception e) {
                    Log.e("HistoricalSession", "Error TrackCreationTask onPostExecute", e);
                    Toast.makeText(HistoricalSession.this.getBaseContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
                }
            }
            // After the early return for a finishing activity, the progress dialog is dismissed
            // whether or not the track was drawn.
            try {
                if (trackProgressDialog != null && trackProgressDialog.isShowing()) {
                    trackProgressDialog.dismiss();
                }
            }catch(Exception e){
                Log.e("HistoricalSession","exception removing progress dialog",e);
            }
        }

        /**
         * Called from doInBackground, so the view updates are posted to the UI thread, where views
         * must be changed.
         */
        public final void showStatistics(final RideSession session,final float perPoint) {
            HistoricalSession.this.runOnUiThread(new Runnable() {
                public void run() {

                    distanceView.setDistance(session.getDistance(), App.imperialUnits);
                    averageSpeedView.setSpeed(session.getAverageSpeed(), App.imperialUnits, false);
                    topSpeedView.setSpeed(session.getTopSpeed(), App.imperialUnits, false);
                    elevationView.setAltitude(session.getAscent(), App.imperialUnits);
                    overallTimeView.setElapsedTime(session.getTotalTime());
                    durationView.setElapsedTime(session.getMovingTime());
                    metersPerPointView.setValue(perPoint);
                }
            });
        }
    }
}
