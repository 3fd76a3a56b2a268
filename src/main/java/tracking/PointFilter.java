package tracking;

import de.obretra.bikecomputer.App;

import app.map.GeoMath;

import org.mapsforge.core.model.LatLong;

public class PointFilter {
	public LatLong lastPoint;
	public LatLong previousPoint;
	
	/**
	 * A point is rejected only when it continues the direction of the last two route points and is
	 * less than 50 away from lastPoint, so a straight stretch keeps one point in 50.
	 */
	public boolean accept(LatLong point){
		
		boolean result = false;
		
		if(App.getRoutePoints().size() < 2 || lastPoint == null || previousPoint == null){
			result = true;
		}else{
			
			boolean isSameDirection = GeoMath.isSameDirection(previousPoint, lastPoint, point);
			
			final boolean minimalDistanceHasBeenPassed = GeoMath.distance(lastPoint, point) < 50D;
			
			if(!isSameDirection || !minimalDistanceHasBeenPassed){
				result = true;
			}
		}
		
		// The reference points come from the recorded route, not from the accepted point.
		if(result && App.getRoutePoints().size() >= 2){
			
			lastPoint = App.getRoutePoints().get(App.getRoutePoints().size() -1);
			previousPoint = App.getRoutePoints().get(App.getRoutePoints().size() -2);
		}
		
		return result;
	}
	

}
