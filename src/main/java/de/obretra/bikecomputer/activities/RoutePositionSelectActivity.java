/*
 * Lets the user pick a position by tapping a map, and finishes with RESULT_OK once a marker has
 * been placed. onCreate builds the custom action bar, reads the PARAM_HOME flag and warns when the
 * map cannot be shown. It then calls setupMap, which loads the map style, installs the tap handler
 * and centres the map on a known or freshly found position. A tap moves a single marker that is
 * created on first use; when started from home, the tap also stores the marker's coordinates in
 * default preferences as latE6 and lonE6. showProgress, hideProgress and onDestroy share the
 * progress dialog shown while a fix is awaited.
 */
package de.obretra.bikecomputer.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.shamanland.fab.FloatingActionButton;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;
import org.mapsforge.map.util.MapViewProjection;

import app.route.LocationFinder;

import app.map2.MapsforgeUtil;
import app.map2.TileCacheFactory;

public class RoutePositionSelectActivity extends MapsforgeActivity{


    /**
     * Intent extra key. Its boolean value sets startedFromHome, which decides whether taps are
     * also written to preferences.
     */
    public static String HOME_PARAM_KEY = "PARAM_HOME";

    /**
     * Null until the first tap, when getPositionMarker creates it. The done button returns a
     * result only once it is non-null.
     */
    public Marker positionMarker;

    /**
     * Created on first use by showProgress and reused afterwards. It is dismissed by hideProgress
     * or onDestroy.
     */
    public ProgressDialog positionProgressDialog;

    public boolean startedFromHome;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The custom view is inflated without a parent and read back through getParent after
        // setCustomView, so the Toolbar cast needs the action bar to have attached it. Zeroing the
        // insets and padding and setting MATCH_PARENT lets the view fill the whole bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.custom_actionbar_plain, null);
            getSupportActionBar().setCustomView(v);

            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);
            parent.setPadding(0, 0, 0, 0);

            Toolbar.LayoutParams params = (Toolbar.LayoutParams) getSupportActionBar().getCustomView().getLayoutParams();
            params.width = ActionBar.LayoutParams.MATCH_PARENT;
            params.height = ActionBar.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(params);
        }

        // Without the extra, startedFromHome stays false, so taps only move the marker.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(HOME_PARAM_KEY)){
            startedFromHome = getIntent().getExtras().getBoolean(HOME_PARAM_KEY);
        }

        // setContentView must come before findViewById, and mapView must be assigned before
        // setupMap uses it.
        setContentView(R.layout.position_select_activity);

        mapView =  findViewById(R.id.intent_mapview);

        // The mode comes from preferences, with "2" as the default. A positive mode needs a
        // network connection, while mode 0 needs at least one stored map path. Each failing case
        // opens a dialog, but setupMap is still called afterwards.
        int mode = App.getMapModeFromPrefs(getBaseContext(),"2");

        Set<String> paths = App.loadMapPaths(getBaseContext());
        if(mode > 0 && !App.isOnline(getBaseContext()) ){

            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);

        }else if(mode == 0 && paths.size() == 0){

            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
        }

        setupMap();

        mapView.getMapScaleBar().setVisible(true);

        if(App.imperialUnits) {
            AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
        }else{
            AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        }

        ImageView zoomOutButton = (ImageView) findViewById(R.id.zoom_out_button);
        ImageView zoomInButton = (ImageView) findViewById(R.id.zoom_in_button);

        MapsforgeUtil.setZoomButtons(mapView, zoomInButton, zoomOutButton);

        FloatingActionButton btn = (FloatingActionButton)findViewById(R.id.fab);
        if(btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setShadow(true);
            // The result intent carries no extras. The picked point lives in the marker and, when
            // started from home, is already stored in preferences.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (positionMarker != null) {

                        Intent intent = new Intent();

                        setResult(RESULT_OK,intent);
                        finish();

                    }else{

                        // Pressing done before any tap only prompts the user to select a position.
                        Toast.makeText(RoutePositionSelectActivity.this.getBaseContext(),getString(R.string.select_pos), Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }


    @Override
    public void onDestroy() {

        try{
            // Both dismissals run after super.onDestroy. An exception from any step is logged
            // instead of thrown.
            super.onDestroy();

            GlobalDialogFactory.dismissDialog(getBaseContext(), true);

            // a progress still showing goes with the screen
            if ((positionProgressDialog != null) && positionProgressDialog.isShowing()) {
                positionProgressDialog.dismiss();
            }

        }catch(Exception ex){
            Log.e(getClass().getSimpleName(), "error onDestroy");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Each handled request code sets up the map again when it can be shown. Code 4242 needs
        // RESULT_OK, and otherwise the missing map file dialog opens. Code 4142 needs RESULT_OK
        // and a connection. Code 4243 needs only a connection. Other codes are ignored.
        switch (requestCode) {
            case 4242: {
                if (resultCode == RESULT_OK) {

                    setupMap();

                } else {

                    new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MISSING_MAPFILE);
                }
                break;
            }

            case 4142: {
                if (resultCode == RESULT_OK) {

                    if (App.isOnline(getBaseContext())) {

                        setupMap();
                    } else {

                        new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);
                    }
                }
                break;
            }
            case 4243:
            {
                if (App.isOnline(getBaseContext())) {

                    setupMap();

                } else {

                    new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.MAP_NOT_SHOWABLE);
                }
                break;
            }
        }
    }

    /**
     * Each call creates a new tile cache for mapView and passes it to MapsforgeUtil.setMapStyle
     * along with the current mode and paths. Called from onCreate and onActivityResult.
     */
    public void setupMap(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        int mode = App.getMapModeFromPrefs(this.getBaseContext(), "2");

        final Set<String> filepaths = App.loadMapPaths(this.getBaseContext());

        this.tileCache = TileCacheFactory.createTileCache(getBaseContext(), mapView);

        boolean success = MapsforgeUtil.setMapStyle(this, mapView, mode, filepaths, 14, tileCache,false);

        // On failure the method returns before the touch listener is installed and before any
        // position request, so the map takes no taps.
        if(!success){

            Log.e("RoutePositionSelection", "error setting up the map");
            String errorMsg = String.format(Locale.US,"RoutePositionSelect map setup error mode %d, paths : %s",mode,filepaths.toString());

            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
            return;
        }

        mapView.setOnTouchListener(new View.OnTouchListener() {
            // Where the last press began. It is compared with the release point to tell a tap from
            // a drag.
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Returning false passes the press on to the map view, so panning still
                        // works.
                        return false;

                    case MotionEvent.ACTION_UP:
                        final float upX = event.getX();
                        final float upY = event.getY();
                        // For example, a press at (100,100) released at (130,140) gives deltas 30
                        // and 40, both under 50, so it counts as a tap. A release at (160,100)
                        // gives deltaX 60, so it is a drag and the marker stays put.
                        float deltaX = Math.abs(upX - downX);
                        float deltaY = Math.abs(upY - downY);
                        // a tap, not a drag: place the marker there
                        if (deltaX < 50 && deltaY < 50) {

                            // Converts the release pixel to map coordinates for the current
                            // viewport. A null result leaves the marker where it was.
                            LatLong latLong = new MapViewProjection(mapView).fromPixels((int)event.getX(),(int)event.getY());

                            if(latLong != null){

                                getPositionMarker().setLatLong(latLong);

                                if(startedFromHome){

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    // E6 values are degrees times one million stored as ints, so
                                    // 52.5 becomes 52500000.
                                    prefs.edit().putInt("latE6",latLong.getLatitudeE6()).putInt("lonE6",latLong.getLongitudeE6()).apply();

                                }
                            }

                            // Redrawing makes the moved marker appear.
                            if (mapView != null && mapView.getLayerManager() != null) {
                                mapView.getLayerManager().redrawLayers();
                            }

                        }
                        // The release is consumed for taps and drags alike. Other actions, such as
                        // moves, fall through and return false.
                        return true;

                }

                return false;
            }
        });



        // Before API 23, location permission is granted at install time, so the position is
        // requested at once. From 23 on, it is requested here only when requestPermission reports
        // that no request was started.
        if(Build.VERSION.SDK_INT >= 23) {

            boolean permissionRequested = requestPermission( Manifest.permission.ACCESS_FINE_LOCATION, BikeComputerActivity.PermissionIntent.LOCATION);

            if (!permissionRequested) {

                requestPosition();
            }
        }else{

            requestPosition();
        }

    }

    /**
     * Tries sources in order: the app's last Location, then the stored last known LatLong. Only if
     * both are null does it start a LocationFinder behind a progress dialog. The generic dialog
     * prompting for a selection opens first in every case.
     */
    public void requestPosition(){

        new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.GENERIC_DIALOG, getString(R.string.select_pos));

        LatLong lastKnownLatLong = null;
        if (App.getLastLocation() != null) {
            lastKnownLatLong = new LatLong(App.getLastLocation().getLatitude(), App.getLastLocation().getLongitude());
        }

        if (lastKnownLatLong == null) lastKnownLatLong = App.getLastKnownLatLong(this.getBaseContext());

        if (lastKnownLatLong == null) {
            //need to get a current position from scratch
            showProgress(getString(R.string.please_wait));

            LocationFinder.LocationCallback locationCallback = new LocationFinder.LocationCallback() {

                @Override
                public void onLocation(final Location l) {

                    // The callback's work is posted to the UI thread because it touches the
                    // dialog, toasts and the map.
                    RoutePositionSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            hideProgress();

                            // With no fix, the progress is hidden and an error toast is shown. The
                            // map keeps its current centre.
                            if (l == null) {

                                Toast.makeText(RoutePositionSelectActivity.this.getBaseContext(), RoutePositionSelectActivity.this.getResources().getString(R.string.error_could_not_acquire_position), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            LatLong current = new LatLong(l.getLatitude(), l.getLongitude());

                            showPosition(current);
                        }
                    });
                }
            };

            LocationFinder finder = new LocationFinder();
            finder.start(this, locationCallback);

        }else{
            showPosition(lastKnownLatLong);
        }
    }

    public void showPosition(LatLong lastKnownLatLong){
        // Only centres the map and places no marker, so the user still has to tap.
        MapsforgeUtil.setMapCenter(RoutePositionSelectActivity.this, mapView, lastKnownLatLong, true);
    }

    /**
     * Created once with no position. The vertical offset of minus half the bitmap height lifts the
     * icon so its lower edge sits on the point; a 48 pixel icon moves up 24. The marker is added
     * to the layers only on creation, so later calls reuse the same layer.
     */
    public Marker getPositionMarker(){

        if(positionMarker == null){

            Drawable drawable = getResources().getDrawable(R.drawable.ic_position);

            Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

            this.positionMarker = new Marker(null, bitmap, 0, -bitmap.getHeight() / 2);

            mapView.getLayerManager().getLayers().add(positionMarker);

        }
        return positionMarker;
    }

    /**
     * Reuses one dialog and only changes the message. Errors from showing it are logged, not
     * thrown.
     */
    public void showProgress(String msg) {

        try {
            if(positionProgressDialog == null) {
                positionProgressDialog = new ProgressDialog(this, 0);
                positionProgressDialog.setIcon(R.drawable.ic_launcher_round);
            }

            positionProgressDialog.setMessage(msg);
            positionProgressDialog.show();

        } catch (Exception e) {

            Log.e(getClass().getSimpleName(), "error showing progress",e);
        }
    }

    public void hideProgress() {

        // Skipped while the activity is finishing; onDestroy dismisses the dialog in that case.
        if (isFinishing()) {
            return;
        }

        try {
            if ((positionProgressDialog != null) && positionProgressDialog.isShowing()) {
                positionProgressDialog.dismiss();
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "error hiding progress",e);
        }
    }
}
