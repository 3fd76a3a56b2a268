/*
 * Base activity for map screens. On creation it applies hardware acceleration when a preference
 * asks for it, and it requests fine-location permission for the route-position subclass on API 23
 * and later. It supplies render-theme categories from the stored style ID. It forwards pause and
 * resume to a tile download layer that sits first in the layer list. mapView and tileCache are not
 * assigned here; every use checks them for null, and onDestroy posts a MapDestroyEvent on the
 * default EventBus before tearing them down.
 */
package de.obretra.bikecomputer.data.mapsforge_mod;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import de.obretra.bikecomputer.activities.BikeComputerActivity;
import de.obretra.bikecomputer.activities.RoutePositionSelectActivity;

import events.MapDestroyEvent;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class MapsforgeActivity extends BikeComputerActivity implements XmlRenderThemeMenuCallback {

	private static final String TAG = MapsforgeActivity.class.getSimpleName();
	
	public long timestamp;
	
	public MapView mapView;

	public TileCache tileCache;

	@Override
	public void onCreate(final Bundle inputState) {
		super.onCreate(inputState);

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The flag is set only when "PREFS_HW_ACC" is true; a missing preference reads as false,
		// which leaves the window's default acceleration.
		if(sharedPreferences.getBoolean("PREFS_HW_ACC", false)){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The instanceof check limits the runtime permission request to
		// RoutePositionSelectActivity instances, and only on API 23 (M) or later, where runtime
		// permissions apply.
		if(this instanceof RoutePositionSelectActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			/*a marshmallow device needs user permission of the location to be granted*/		
			requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, BikeComputerActivity.PermissionIntent.LOCATION);
		}
	}

	/**
	 * Collects the enabled categories: those of the layer whose ID is stored under the
	 * selected-style preference, falling back to the menu's default value, plus the categories of
	 * each of that layer's overlays.
	 */
	@Override
	public Set<String> getCategories(final XmlRenderThemeStyleMenu renderThemeStyleMenu) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String styleID = sharedPreferences.getString("de.obretra.bikecomputer.pro.selected_style_id", renderThemeStyleMenu.getDefaultValue());
		XmlRenderThemeStyleLayer baseLayer = renderThemeStyleMenu.getLayer(styleID);
		
		// A stored ID that names no layer in the current theme gives null, so the lookup is
		// repeated with the menu's default ID.
		if(baseLayer == null){

			Log.w(TAG, " layer from prefs was null, using default");
			baseLayer = renderThemeStyleMenu.getLayer(renderThemeStyleMenu.getDefaultValue());
		}

		// Overlay categories are merged into this set, so a category that appears in several
		// layers is kept once.
		Set<String> categories = baseLayer.getCategories();

		for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
			
			categories.addAll(overlay.getCategories());
		}
		return categories;
	}

	

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// An exception in any teardown step is logged and swallowed, so the remaining steps are
		// skipped but onDestroy itself does not fail.
		try {

			// Subscribers are notified before the tile cache and map view are destroyed.
			EventBus.getDefault().post(new MapDestroyEvent());

			if(tileCache != null) {
				
				tileCache.destroy();
			}

			if(mapView != null){
				
				// The current frame is marked finished at the view's current map position before
				// the view is destroyed.
				this.mapView.getFrameBuffer().frameFinished(this.mapView.getModel().mapViewPosition.getMapPosition());
				this.mapView.destroy();
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error onDestroy", e);
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();

		try {
			
			// Only index 0 is inspected, so a TileDownloadLayer at any other position is not
			// paused. The checks short-circuit, so an empty list or a null first entry skips the
			// call.
			if(mapView != null &&
					mapView.getLayerManager() != null &&
					mapView.getLayerManager().getLayers().size() > 0 &&
					mapView.getLayerManager().getLayers().get(0) != null &&
					mapView.getLayerManager().getLayers().get(0) instanceof TileDownloadLayer){
				
				
				TileDownloadLayer tdl = (TileDownloadLayer) mapView.getLayerManager().getLayers().get(0);
				tdl.onPause();
			
			}
			
		} catch (Exception e) {
			Log.e(TAG, "error onPause", e);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			
			// Mirrors onPause: downloading resumes only for a TileDownloadLayer at index 0.
			if(mapView != null &&
					mapView.getLayerManager() != null &&
					mapView.getLayerManager().getLayers().size() > 0 &&
					mapView.getLayerManager().getLayers().get(0) != null &&
					mapView.getLayerManager().getLayers().get(0) instanceof TileDownloadLayer){
				
				
				TileDownloadLayer tdl = (TileDownloadLayer) mapView.getLayerManager().getLayers().get(0);
				tdl.onResume();
			
			}
			
		} catch (Exception e) {
			Log.e(TAG, "error onResume", e);
		}

	}
}
