package app.map2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.App.MapMode;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.mapsforge_mod.MapsforgeActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OSMTrailsCycling;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

import app.map.MapDefaults;

public class MapsforgeUtil {

	public static boolean zoomIconsLoaded;
	
	public static Drawable zoomInActive;
	public static Drawable zoomInInactive;
	public static Drawable zoomOutActive;
	public static Drawable zoomOutInactive;
	
	/**
	 * clamps the zoom level to the range supported by the given map mode
	 * 
	 * @param mode the map mode
	 * @param level the requested zoom level
	 * @return the clamped zoom level
	 */
	public static byte clampZoomLevel(MapMode mode,int level){

		switch (mode) {
		case OFFLINE:

			// Offline maps are limited to zoom 4..20, the same limits set on the view further
			// down, e.g. 25 -> 20, 2 -> 4, 12 -> 12. The byte cast only sees values already in
			// range, so it cannot wrap.
			return level > 20
					? (byte)20 
							: level < 4 
							? (byte) 4 
									: (byte) level;  

		case MAPNIK: {
			// The min check runs first and the max check overrides it, so any int maps to a value
			// within the tile source's limits before being cast to byte.
			final byte clampedMin = level < OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() : (byte) level;
			return level > OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() : clampedMin;
		}
		case CYCLE_LAYER: {
			final byte clampedMin = level < OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() : (byte) level;
			return level > OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() : clampedMin;
		}
		default: {
			final byte clampedMin = level < OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMin() : (byte) level;
			return level > OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() ? OpenStreetMapMapnik.INSTANCE
			.getZoomLevelMax() : clampedMin;
		}
		}

	}
	/**
	 * name of the map style, used as the name of the tile cache directory
	 * 
	 * @param context
	 * @param mode
	 * @return
	 */
	public static String getMapStyleName(final Context context,final MapMode mode) {


		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String name = "";

		if(mode == MapMode.OFFLINE){

			if(prefs.getBoolean("PREFS_CYCLE_THEME_OWN",false)){
				name = "custom";
			}else{
				if(prefs.getBoolean("PREFS_CYCLE_THEME",false)){
					final int style = prefs.getInt("cycleStyle", 0);
					switch (style) {
					case 0:
						name = "cycle";
						break;
					case 1:
						name = "hike";
						break;
					default:
						name = "openandro";
						break;
					}
				}else{
					name = "osmarender";
				}
			}

			// Offline tiles are cached per theme: with the hike style this yields "offline" +
			// separator + "hike" + separator + "1.0", because 1.0f is appended as "1.0".
			return mode.toString().toLowerCase() + File.separator + name +File.separator+ 1.0f;

		}else{
			return mode.toString().toLowerCase();
		}
	}

	/**
	 * get the cycle or hike XmlRenderTheme from the assets
	 * 
	 * @param activity the rendering activity
	 * @param index the rendering theme index, 0 for cycle, otherwise hike
	 * @return a XmlRenderTheme
	 * @throws IOException if something went wrong can be handled by the caller
	 */
	public static XmlRenderTheme getCycleRenderTheme(MapsforgeActivity activity,int index) throws IOException{

		if(index == 0){
			return new AssetsRenderTheme(activity, "", "renderthemes/andromaps_cycle.xml",activity);
		}else{
			return new AssetsRenderTheme(activity, "", "renderthemes/andromaps_hike.xml",activity);
		}

	}

	/**
	 * report if the map is currently showing a offline map or one from the web
	 * 
	 * @param mapView
	 * @return true if the map is offline
	 */
	public static boolean isOfflineMap(MapView mapView){
		boolean isOfflineMap = false;
		try{
			if(mapView != null && mapView.getLayerManager() != null){

				// Only layer 0 decides; a renderer layer at any other index is not detected.
				if (mapView.getLayerManager().getLayers().size() > 0) {

					final Layer layer = mapView.getLayerManager().getLayers().get(0);
					if (layer instanceof TileRendererLayer) {

						isOfflineMap = true;

					}
				}
			}
		}catch(ArrayIndexOutOfBoundsException e){

			Log.e("MapsforgeUtil", "isOfflineMap no layer at 0", e);

		}

		return isOfflineMap;

	}
	/**
	 * loads the drawables of the zoom buttons
	 * 
	 * @param res the resources of the map activity
	 */
	public static void loadZoomDrawables(Resources res){
		
		try{
			zoomInActive = res.getDrawable(R.drawable.zoom_in_active);
			zoomInInactive = res.getDrawable(R.drawable.zoom_in_inactive);
			zoomOutActive = res.getDrawable(R.drawable.zoom_out_active);
			zoomOutInactive = res.getDrawable(R.drawable.zoom_out_inactive);	
			
			// The flag is set only after all four drawables have loaded. After an exception it
			// stays false, so the zoom listeners retry on the next click.
			zoomIconsLoaded = true;

		}catch(Exception e){

			Log.e("MapsforgeUtil", "error loading zoom drawables",e);

		}
	}
	
	public static boolean isPositionInMapBounds(MapView mapView, LatLong position){

		boolean isPositionInMapBounds = false;
		try{
			if(mapView != null && mapView.getLayerManager() != null){

				// If layer 0 is not a TileRendererLayer, or there are no layers, the cast or get
				// throws; the exception is caught and the result is false.
				final TileRendererLayer trl = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
				final BoundingBox box = trl.getMapDataStore().boundingBox();
				isPositionInMapBounds = box.contains(position);
			}
		}catch(Exception e){

			Log.e("MapsforgeUtil", "error checking bounding box");

		}

		return isPositionInMapBounds;
	}
	
	/**
	 * the center of the bounding box of the offline map
	 * 
	 * @param mapView
	 * @return the center or null if it could not be determined
	 */
	public static LatLong getMapCenter(MapView mapView){

		LatLong mapCenter = null;
		
		try{
			if(mapView != null && mapView.getLayerManager() != null){

				// Same rule as isPositionInMapBounds: anything other than a renderer layer at
				// index 0 yields null.
				final TileRendererLayer trl = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
				final BoundingBox box = trl.getMapDataStore().boundingBox();
				mapCenter = box.getCenterPoint();
			}
		}catch(Exception e){

			Log.e("MapsforgeUtil", "error checking bounding box");

		}

		return mapCenter;
		
	}
	
	/**
	 * set the center of the map, either the given one or the latest known position.
	 * for offline maps we do a check if the position is within the map bounds
	 * 
	 * @param context
	 * @param mapView
	 * @param position
	 * @param outsideCheck 
	 */
	public static void setMapCenter(Context context,MapView mapView,LatLong position, boolean outsideCheck){


		try{

			if(position == null){
				position = App.getLastKnownLatLong(context);
			}
			
			if(isOfflineMap(mapView)){
				
				// Without any known position an offline map is centered on its own bounding box.
				if(position == null){
					position = getMapCenter(mapView);
				}
				
				if(position != null){

					try{

						if(isPositionInMapBounds(mapView, position)){
							
							mapView.getModel().mapViewPosition.setCenter(position);
							
						}else{
							
							// Outside the map bounds the center is left unchanged and only the
							// zoom is set to 14; the toast is shown only if outsideCheck is set.
							if(outsideCheck){
								App.showToast(context.getString(R.string.dialog_position_outside), context);
							}
							
							final byte mapZoom = 14;
							mapView.getModel().mapViewPosition.setZoomLevel(mapZoom);
							
						}
					}catch(IllegalStateException e){

						Log.e("MapsforgeUtil", "Error bounding box",e);

					}
				}

			}else{ // online map, center map to the position

				if(position != null){

					mapView.getModel().mapViewPosition.setCenter(position);
				}else{
					return;
				}

			}

		}catch(Exception e){
			Log.e("MapsforgeUtil", "error set map center",e);
		}
	}

	/**
	 * set the map mode and the style of the maps
	 * 
	 * @param ma
	 * @param mapView
	 * @param mapMode
	 * @param fs
	 * @param zoom
	 * @param cache
	 * @param centerOnBoundingBox center the map to bounding box
	 * @return true if the map style was set, false if no map file is usable or an error occurred
	 */
	public static boolean setMapStyle(final MapsforgeActivity ma,final MapView mapView,final int mapMode,final Set<String> fs, final int zoom, final TileCache cache, boolean centerOnBoundingBox){

		try{

			LatLong locToSet = null;
			if( App.getLastLocation() != null ){
				locToSet = new LatLong(App.getLastLocation().getLatitude(), App.getLastLocation().getLongitude());
			}else{
				//take the latest known position
				locToSet = App.getLastKnownLatLong(ma.getBaseContext());
			}
			
			final IMapViewPosition mvp = mapView.getModel().mapViewPosition;

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ma.getBaseContext());

			if(locToSet == null){

				// Both coordinates must be non-zero to count as stored, so a saved position on the
				// equator or the prime meridian falls through to the default. The values are
				// microdegrees, e.g. 52520000 / 1E6 = 52.52.
				if(prefs.getInt("latE6",0) != 0 && prefs.getInt("lonE6",0) != 0){
					// the stored values are in microdegrees
					locToSet = new LatLong(prefs.getInt("latE6",0) / 1E6, prefs.getInt("lonE6",0) / 1E6);
				}else{
					//now we were totally unsuccessful finding a last location 
					//so we set our view to the default
					locToSet = MapDefaults.DEFAULT_START_POSITION;
				}
			}

			// An index outside the MapMode range falls back to the constant at index 2 instead of
			// throwing.
			final MapMode mode = (mapMode >= 0 && mapMode < MapMode.values().length) ?  MapMode.values()[mapMode] : MapMode.values()[2]; 

			final byte z = MapsforgeUtil.clampZoomLevel(mode,zoom);

			// The position is set before the layers are replaced, so the new layer starts at the
			// clamped zoom around this location.
			mvp.setMapPosition(new MapPosition(locToSet, z));

			TileLayer layerToSet = null;
			//first remove old layer if necessary
			try{

				if( mapView.getLayerManager() != null && mapView.getLayerManager().getLayers().size() > 0){

					final Layer layer = mapView.getLayerManager().getLayers().get(0);

					// Only layer 0 is removed, and only if it is a tile layer; any other layer at
					// index 0 stays and the new layer is inserted in front of it.
					if(layer instanceof TileRendererLayer || layer instanceof TileDownloadLayer){
						mapView.getLayerManager().getLayers().remove(layer);
						// its map files or download threads are released
						layer.onDestroy();
					}


				}
			}catch(Exception e){

				Log.e("MapsforgeUtil", "exception removing old layer");

			}

			switch (mode) {
			case MAPNIK:

				final OpenStreetMapMapnik osm= OpenStreetMapMapnik.INSTANCE;
				osm.setUserAgent(App.getInstance().getVersionString(ma.getBaseContext()));
				layerToSet = new TileDownloadLayer(cache, mvp, osm,AndroidGraphicFactory.INSTANCE);

				mapView.getModel().mapViewPosition.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMax());
				mapView.getModel().mapViewPosition.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMin());
				break;
			case CYCLE_LAYER:
				final OSMTrailsCycling cyc = OSMTrailsCycling.INSTANCE;
				cyc.setUserAgent(App.getInstance().getVersionString(ma.getBaseContext()));

				layerToSet = new TileDownloadLayer(cache, mvp, cyc,
						AndroidGraphicFactory.INSTANCE);

				mapView.getModel().mapViewPosition.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMax());
				mapView.getModel().mapViewPosition.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMin());
				break;
			case OFFLINE:

				final MultiMapDataStore mds = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

				int size = 0;
				final ArrayList<String> invalidPaths = new ArrayList<String>();

				// A path counts as invalid if the file cannot be opened or cannot be added; the
				// contains check keeps each path listed once. size counts only files actually
				// added.
				for(String s : fs){

					MapFile mf = null;
					try{
						mf = new MapFile(s);
					}catch(MapFileException e){
						Log.e("MapsforgeUtil","error trying to use "+s);
						invalidPaths.add(s);
					}

					if(mf != null){

						try{
							mds.addMapDataStore(mf,false,false);
							++size;
						}catch(Exception e){
							Log.e("MapsforgeUtil","error trying to add "+s);
							if(!invalidPaths.contains(s)){
								invalidPaths.add(s);
							}
						}

					}
				}

				// An empty set or a set where every file failed ends here: the invalid-map dialog
				// is shown and the style is not applied.
				if(size == 0){
					new GlobalDialogFactory(ma,GlobalDialogFactory.DialogTypes.INVALID_MAPFILE);
					return false;
				}

				if( invalidPaths.size() > 0 ){

					// The list of unusable files is skipped while another global dialog is
					// visible.
					if(!GlobalDialogFactory.isDialogShowing()){

						String message = ma.getString(R.string.invalid_paths_message);

						for(String s: invalidPaths){
							// Only the file name is listed, e.g. "/sdcard/maps/a.map" -> "a.map".
							// A path without '/' is shown whole, since lastIndexOf returns -1.
							message += ( "\n" + s.substring(s.lastIndexOf("/")+1, s.length()));
						}

						GlobalDialogFactory.showMessage(ma , message);

					}
				}

				XmlRenderTheme theme;
				//find the rendertheme as chosen by the user
				if(prefs.getBoolean("PREFS_CYCLE_THEME",false)){

					if(!prefs.getBoolean("PREFS_CYCLE_THEME_OWN",false)){
						theme = getCycleRenderTheme(ma,prefs.getInt("cycleStyle", 0));
					}else{

						boolean themeSuccess = false;

						final String relativePathPrefix = prefs.getString("renderTheme",null);

						ExternalRenderTheme ert = null;
						if( relativePathPrefix != null){

							final File ff = new File(relativePathPrefix);

							if(ff.exists()){
								try{
									ert = new ExternalRenderTheme(ff, ma);
									themeSuccess = true;
								}catch(Exception e){

									Log.i("MapsforgeUtil", "error creating theme from custom file",e);

								}
							}
						}

						// A missing, unreadable or unset custom theme file shows a dialog and
						// falls back to the default asset theme.
						if(themeSuccess){
							theme = ert;
						}else{
							//the user said he/she has a external render theme file, but we were not able to load it
							new GlobalDialogFactory(ma,GlobalDialogFactory.DialogTypes.GENERIC_DIALOG,ma.getString(R.string.problem_custom_theme));
							theme = getDefaultRenderTheme(ma);

						}
					}

				}else{
					theme = getDefaultRenderTheme(ma);
				}

				layerToSet = new TileRendererLayer(cache, mds, mvp, false, true, true,AndroidGraphicFactory.INSTANCE);

				((TileRendererLayer) layerToSet).setXmlRenderTheme(theme);

				mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 20);
				mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 4);

				if(mapView.getLayerManager() != null){
					// The renderer layer goes to index 0 before the bounds check below, because
					// isOfflineMap, isPositionInMapBounds and getMapCenter only look at layer 0.
					mapView.getLayerManager().getLayers().add(0, layerToSet);
				}

				if(centerOnBoundingBox || !isPositionInMapBounds(mapView, locToSet)){

					try{
						if(mapView.getLayerManager() != null){
							final TileRendererLayer trl = (TileRendererLayer) mapView.getLayerManager().getLayers().get(0);
							// The map file's own start position is preferred; the bounding box
							// center is used only when the file has none.
							if( trl.getMapDataStore().startPosition() != null){
								mapView.getModel().mapViewPosition.setCenter(trl.getMapDataStore().startPosition());
							}else{
								mapView.getModel().mapViewPosition.setCenter(trl.getMapDataStore().boundingBox().getCenterPoint());
							}

							// The zoom is reset to 14 only when centering was requested
							// explicitly. A position outside the bounds just moves the center.
							if(centerOnBoundingBox){
								mapView.getModel().mapViewPosition.setZoomLevel((byte) 14);
							}
						}
					}catch(Exception e){
						Log.e("MapsforgeUtil", "Error using maps center as center position in setMapStyle",e);
					}

				}
				break;

			default:
		
				final OSMTrailsCycling cycling = OSMTrailsCycling.INSTANCE;
				cycling.setUserAgent(App.getInstance().getVersionString(ma.getBaseContext()));
				layerToSet = new TileDownloadLayer(cache, mvp, cycling,
						AndroidGraphicFactory.INSTANCE);
				
				mapView.getModel().mapViewPosition.setZoomLevelMax(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMax());
				mapView.getModel().mapViewPosition.setZoomLevelMin(OpenStreetMapMapnik.INSTANCE
						.getZoomLevelMin());
				break;
			}

			// Only download layers are added here; the offline renderer layer was already inserted
			// above, and this check keeps it from being added twice.
			if(layerToSet != null && layerToSet instanceof TileDownloadLayer){
				final DisplayModel dm = new DisplayModel();
				layerToSet.setDisplayModel(dm);

				if(mapView.getLayerManager() != null){
					mapView.getLayerManager().getLayers().add(0, layerToSet);

				}
			}

			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(false);

		}catch(Exception e){

			Log.e("MapsforgeUtil", "error setting mapStyle",e);
			return false;
		}
		return true;
	}

	/**
	 * sets the click listeners which zoom the map and switch the drawables of the buttons
	 * 
	 * @param mapView the map to be zoomed
	 * @param zoomInButton the button to zoom in
	 * @param zoomOutButton the button to zoom out
	 */
	public static void setZoomButtons(final MapView mapView, final ImageView zoomInButton, final ImageView zoomOutButton){

		zoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if(mapView.getModel() != null && mapView.getModel().mapViewPosition != null){

					mapView.getModel().mapViewPosition.zoomIn();

					// The drawables may not be loaded yet when the first click arrives.
					if(!zoomIconsLoaded){
						//eventually icons have not been loaded at this point
						loadZoomDrawables(mapView.getContext().getResources());
					}
					// Pressing one button always resets the other one to inactive.
					zoomOutButton.setImageDrawable(zoomOutInactive);
					
					zoomInButton.setImageDrawable(zoomInActive);

					// The zoom-in icon is shown active for 250 ms and then reset; at the maximum
					// zoom it stays active.
					if(mapView.getModel().mapViewPosition.getZoomLevel() != mapView.getModel().mapViewPosition.getZoomLevelMax()){

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								zoomInButton.setImageDrawable(zoomInInactive);

							}
						}, 250L);
					}						
				}
			}
		});

		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(mapView.getModel() != null && mapView.getModel().mapViewPosition != null){

					// At zoom 0 a click does nothing, not even a change of icons.
					if(mapView.getModel().mapViewPosition.getZoomLevel() == 0){
						return;
					}

					mapView.getModel().mapViewPosition.zoomOut();

					if(!zoomIconsLoaded){
						//eventually icons have not been loaded at this point
						loadZoomDrawables(mapView.getContext().getResources());
					}

					zoomInButton.setImageDrawable(zoomInInactive);
					zoomOutButton.setImageDrawable(zoomOutActive);

					// Mirror of the zoom-in handler: the active zoom-out icon is reset after 250
					// ms unless the minimum zoom has been reached.
					if(mapView.getModel().mapViewPosition.getZoomLevel() != mapView.getModel().mapViewPosition.getZoomLevelMin()){
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								zoomOutButton.setImageDrawable(zoomOutInactive);

							}
						}, 250L);
					}
				}
			}
		});

	}
	
	/**
	 * get the default render theme from the asset folder
	 * 
	 * @return
	 */
	public static XmlRenderTheme getDefaultRenderTheme(MapsforgeActivity ma) throws IOException{

		return new AssetsRenderTheme(ma, "", "renderthemes/rendertheme-v5.xml",ma);

	}
}
