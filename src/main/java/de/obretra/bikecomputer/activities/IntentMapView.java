/*
 * Shows one offline Mapsforge map file, given by the "path" intent extra, at zoom 8 with the
 * offline map style, a scale bar in the app's units and zoom buttons. If the map cannot be set up,
 * the failure is reported, an invalid-map-file dialog opens, and the rest of the setup is skipped.
 */
package de.obretra.bikecomputer.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import app.map2.MapsforgeUtil;
import app.map2.TileCacheFactory;

public class IntentMapView extends MapsforgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(getSupportActionBar() != null) {

            getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.custom_actionbar_choice, null);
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

        setContentView(R.layout.intentmapview);
		mapView = (MapView) findViewById(R.id.intent_mapview);

		final String path = getIntent().getStringExtra("path");

		final Set<String> allPaths = new HashSet<String>();
		// The only map file used is the one from the intent.
		allPaths.add(path);

		final String stylePath = MapsforgeUtil.getMapStyleName(getBaseContext(), App.MapMode.OFFLINE);
		// The tile cache is built for the offline style name, matching the offline mode used
		// below.
		tileCache = TileCacheFactory.createTileCacheForStyle(getBaseContext(), mapView, stylePath);

		final int currentMode = 0; //OFFLINE
		final int currentZoom = 8;
		final boolean mapsSet = MapsforgeUtil.setMapStyle(IntentMapView.this, mapView, currentMode, allPaths, currentZoom, tileCache, true);
		// The early return leaves the scale bar and zoom buttons unset, so only the error dialog
		// is shown.
		if(!mapsSet){
			Log.e("IntentMapView","error setting up the map");
			final String gaEvent = String.format(Locale.US,"Intent map setup error mode %d, paths : %s",currentMode,allPaths.toString());
			App.reportEvent(getBaseContext(),"map setup error",gaEvent );
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
			return;
		}
        // The scale bar is set up only after the map has loaded, using imperial or metric units by
        // the app setting.
        mapView.getMapScaleBar().setVisible(true);

        if(App.imperialUnits){
            AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
        } else{
            AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
        }

        ImageView zoomOut = (ImageView)findViewById(R.id.zoom_out_button);
        ImageView zoomIn =( ImageView)findViewById(R.id.zoom_in_button);

        MapsforgeUtil.setZoomButtons(mapView, zoomIn, zoomOut);
	}
}
