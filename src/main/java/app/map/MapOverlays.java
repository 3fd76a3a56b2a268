/*
 * Keeps the overlays drawn on one MapView: a home marker, a current-position marker and a polyline
 * of the recorded route. The route points live in App's shared list; drawTrack and loadTrack build
 * the polyline from it, and startTrack builds it from a first point. Each of these three inserts
 * the line just below the position marker in the layer list, so the marker stays drawn on top.
 * Callers create the position marker with addPositionMarker before moving it with updatePosition,
 * and start a line before calling addTrackPoint.
 */
package app.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import app.overlay.MarkerItem;
import app.task.LoadTrackTask;
import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;

public class MapOverlays {
	
	public MarkerItem positionMarker;
	
	public Marker homeMarker;
	
	public Polyline trackLine;
	
	
	public Drawable positionIcon;
	
	public MapView mapView;

	public MapOverlays(MapView mapView){
		
		
		this.mapView = mapView;
	}


	public void updateHome(LatLong home) {

		if(homeMarker==null){
			
			Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(
					mapView.getContext().getResources().getDrawable(R.drawable.home));

			if (bitmap == null) {
				return;
			}
			
			// The vertical offset of minus half the bitmap height lifts the image so its lower
			// edge sits on the home point; a 48-pixel icon is drawn 24 pixels up.
			homeMarker = new Marker(home,bitmap,0, -(bitmap.getHeight()/2));

			if(null!=mapView && null!=mapView.getLayerManager()&&null!=mapView.getLayerManager().getLayers()){
				mapView.getLayerManager().getLayers().add(homeMarker);
			}else{
				Log.e("OverlayUpdate", "add home track map/layers/layerManager null");
			}
			
		}else{
			
			// Later calls only move the existing marker, so the home layer is added once.
			homeMarker.setLatLong(home);
		}
		mapView.getLayerManager().redrawLayers();
	}
	
	public final Drawable getPositionIcon(){

		// Loaded on first use and kept in the field, so each later call returns the same Drawable.
		if(positionIcon==null) {

			positionIcon =
				mapView.getContext().getResources().getDrawable(R.drawable.ic_position);
		}
		return positionIcon;

	}

	public void updatePosition(LatLong position) {
		
		// Does nothing until addPositionMarker has set the marker, and ignores a null position.
		if(positionMarker!=null && position!=null){
			
			positionMarker.setLatLong(position);
			
		}
	}
	
	public void removeTrackLayer(){
		if(null!=mapView && null!=mapView.getLayerManager()&&null!=mapView.getLayerManager().getLayers()&&null!=trackLine){
			
			mapView.getLayerManager().getLayers().remove(trackLine);		
		}
		// Cleared even when no layer was removed, so hasTrack turns false and the next drawTrack
		// builds a fresh line.
		trackLine = null;
	}

	public void addPositionMarker(LatLong position) {
	   try {

			Bitmap pos_marker = AndroidGraphicFactory.convertToBitmap(getPositionIcon());

			positionMarker = new MarkerItem(position, pos_marker, 0, 0);

		   if (null != mapView && null != mapView.getLayerManager() && null != mapView.getLayerManager().getLayers()) {

			   // Inserting at the current size places the marker last, above every layer added
			   // before it.
			   mapView.getLayerManager().getLayers().add(mapView.getLayerManager().getLayers().size(), positionMarker);

		   } else {
			   Log.e("OverlayUpdate", "setup marker map/layers/layerManager null");
		   }
	   }catch(Exception ex){
		   Log.e("OverlayUpdate", "Error setting up MarkerItem", ex);
	   }
	}

	public void drawTrack() {

		if(App.getRoutePoints().size()>0) {

			if (trackLine == null) {

				trackLine = new Polyline(App.createStrokePaint("#ff0000ff", true), AndroidGraphicFactory.INSTANCE);

				trackLine.getLatLongs().addAll(App.getRoutePoints());

				if (null != mapView && null != mapView.getLayerManager() && null != mapView.getLayerManager().getLayers()) {

					// Counts the layers in front of the position marker; with layers map, home,
					// position the index is 2 and the line lands between home and position.
					// Without the marker the index reaches the list size and the line is appended.
					int index = 0;
					for (Layer layer : mapView.getLayerManager().getLayers()) {
						if (layer.equals(positionMarker)) {
							break;
						}
						index++;
					}
					mapView.getLayerManager().getLayers().add(index, trackLine);

				} else {
					Log.e("OverlayUpdate", "setup track map/layers/layerManager null");
				}

			} else {

				// Appends only the route points past the line's current length: a line of 10
				// points and a route of 13 gains points 10 to 12. This relies on the route list
				// growing only at its end.
				int size = trackLine.getLatLongs().size();

				for (int i = size; i < App.getRoutePoints().size(); i++) {

					trackLine.getLatLongs().add(App.getRoutePoints().get(i));
				}
			}
		}
	}

	public void loadTrack(final Context context, int sessionId) {
		try {

			LoadTrackTask task = new LoadTrackTask(new WeakReference<Context>(context), sessionId, new LoadTrackTask.TrackListener() {
				@Override
				public void onTrackLoaded(ArrayList<LatLong> list) {
					try {
						// A null list shows the database-access error and leaves the route and
						// line unchanged.
						if (list == null) {
							Toast.makeText(context, R.string.error_database_access, Toast.LENGTH_SHORT).show();
						} else {

							if (null != MapOverlays.this.trackLine) {

								if (null != mapView && null != mapView.getLayerManager() && null != mapView.getLayerManager().getLayers()) {
									mapView.getLayerManager().getLayers().remove(MapOverlays.this.trackLine);
								}
								MapOverlays.this.trackLine = null;
							}
							if (App.getRoutePoints().size() > 0) {

								// Points already recorded go after the loaded ones; 100 loaded
								// plus 5 current gives a 105-point route, which becomes the shared
								// route list.
								list.addAll(App.getRoutePoints());
								App.setRoutePoints(list);

							} else {

								App.setRoutePoints(list);
							}
							MapOverlays.this.trackLine = new Polyline(App.createStrokePaint("#ff0000ff", true), AndroidGraphicFactory.INSTANCE);

							if (list.size() > 0) {

								MapOverlays.this.trackLine.getLatLongs().addAll(list);
							}

							if (null != mapView && null != mapView.getLayerManager() && null != mapView.getLayerManager().getLayers()) {
								int index = 0;
								for (Layer layer : mapView.getLayerManager().getLayers()) {
									if (layer.equals(MapOverlays.this.positionMarker)) {
										break;
									}
									index++;
								}
								mapView.getLayerManager().getLayers().add(index, MapOverlays.this.trackLine);
							}
						}

					} catch (Exception ex) {
						Log.e("OverlayUpdate", "Error getTrackTask onPostExecute ", ex);
					}
				}
			});
			// Errors while creating or starting the task are only logged.
			task.execute();
		} catch (Exception ex) {
			Log.e("OverlayUpdate", "Error setting up track", ex);
		}
	}
	public void startTrack(LatLong position){
		
		// Replaces the field with a new one-point line; the route list in App is not touched here.
		trackLine = new Polyline(App.createStrokePaint("#ff0000ff",true), AndroidGraphicFactory.INSTANCE);
		
		List<LatLong> geoPoints = trackLine.getLatLongs();
		
		geoPoints.add(position);
		
		if(null!=mapView && null!=mapView.getLayerManager()&&null!=mapView.getLayerManager().getLayers()){
			
			int index = 0;
			
			for(Layer layer : mapView.getLayerManager().getLayers() ){
				
				if(layer.equals(positionMarker)){
					
					break;
				}
				index++;
			}

		
			mapView.getLayerManager().getLayers().add(index,trackLine);
		}else{
			Log.e("OverlayUpdate", "setting up track map/layers/layerManager null");
		}
		
	}

	public void addTrackPoint(LatLong position) {
		
		// Requires a line from startTrack, drawTrack or loadTrack; while trackLine is null this
		// throws NullPointerException.
		trackLine.getLatLongs().add(position);
		
	}
	
	
	public boolean hasTrack(){
		
		return trackLine != null;
		
	}
	
	public boolean hasPositionMarker(){
		
		return positionMarker != null;
	}
}
