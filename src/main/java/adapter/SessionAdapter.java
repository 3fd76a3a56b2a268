package adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.ElevationBrain;
import de.obretra.bikecomputer.tasks.CreateStaticMapUrlTask;
import de.obretra.bikecomputer.tasks.db.DatabaseTask;

import app.map.AppUtils;
import app.route.RideSession;
import app.tasks.ElevationTask;
import app.task.LoadTrackTask;

import callbacks.DatabaseTaskListener;
import callbacks.MapPreviewCache;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * 
 * An adapter to show {@link RideSession}s in a list
 *  
 *
 */
public class SessionAdapter extends ArrayAdapter<RideSession> {
	/**
	 * the layout to inflate for this adapter
	 */
	public int layoutRes;
	
	/**
	 * the format of a given date in the given locale
	 * format changes depending on US or other locale
	 */
	public SimpleDateFormat dateFormat;
	
	/**
	 * receives the url of the session's map image and the session's elevation
	 */
	public MapPreviewCache cache;
	
	/**
	 * if set recalculate elevations of the sessions
	 */
	public boolean updateElevations;
	
	/**
	 * Session ids whose elevation work has started. The checks below allow one entry at most, and
	 * nothing removes it except clearPending.
	 */
	public ArrayList<Integer> pendingElevations = new ArrayList<Integer>();
	
	/**
	 * Session ids with a static map request already started. This stops rebinding rows from
	 * starting a second request for the same id.
	 */
	public ArrayList<Integer> pendingMapIds = new ArrayList<Integer>();

    public final int columnCount = 1;
	
	/**
	 * create a new {@link SessionAdapter}
	 * @param context then {@link Context} to use
	 * @param resource the layout resource to use
	 * @param list the {@link RideSession}s to display
	 */
	public SessionAdapter(Context context, int resource, List<RideSession> list){
		super(context,resource,list);
		this.layoutRes = resource;
		
		// Month-first order only for imperial units together with the US default locale. Every
		// other case is day-first.
		if(App.imperialUnits && Locale.getDefault().equals(Locale.US)){
			
			this.dateFormat = new SimpleDateFormat("MM.dd.yy HH:mm",Locale.getDefault());

		}else{
			this.dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm",Locale.getDefault());
		}
		// Read once here, so a later change to the preference needs a new adapter.
		this.updateElevations = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREFS_UPDATE_ELEVATIONS", false);
	}

    /**
     * Only forgets the ids so requests can start again. Tasks already running keep going.
     */
    public void clearPending(){
        if(pendingElevations != null)
            pendingElevations.clear();
        if(pendingMapIds != null)
            pendingMapIds.clear();
    }
	
	/**
	 * calculate the elevations for a session
	 * @param points the session's trackpoints
	 * @param session the session
	 */
	public final void calculateElevations(ArrayList<LatLong> points, final RideSession session, final boolean createBitmap){


        ElevationBrain.ElevationProvider provider = AppUtils.elevationProviderFor(getContext(), ElevationBrain.ElevationService.RECALCULATION_BATCH);

		ElevationTask elvTask = new ElevationTask(points, provider, new ElevationTask.ElevationCallback() {

            @Override
            public void onElevationFailed() {
                Log.e("SessionAdapter", "error providing elevations for route");
            }

            @Override
            public void onElevationReady(ArrayList<Double> elevations, double ascent, LatLong start, LatLong stop, int sampleRate) {
                // Rounds the ascent to the nearest meter, so 123.5 becomes 124. cache must be set
                // before this runs.
                cache.updateElevation(session.getSessionId(), (int) (ascent + .5));
            }
        });
		elvTask.execute();
	}
	
	/**
	 * load a new static map
	 * @param session the session for which to create the preview image
	 * @param imageView the imageview for the session
	 * @param loadingPanel the loadingpanel of the {@link RideSession}'s row
	 * @param size the size of the image to fetch
	 */
	public final void loadMapPreview(final RideSession session,final ImageView imageView, final RelativeLayout loadingPanel,final int size) {
		if(!pendingMapIds.contains(session.getSessionId())){
			pendingMapIds.add(session.getSessionId());
			CreateStaticMapUrlTask staticMapTask = new CreateStaticMapUrlTask(getContext(), session.getSessionId(),size,size,CreateStaticMapUrlTask.StaticMapProvider.RoProducts,new CreateStaticMapUrlTask.StaticMapListener() {
				
				@Override
				public void onStart() {

				}
				
				@Override
				public void onResult(final String result, final ArrayList<LatLong> track) {

					if(result != null){

						cache.updatePreviewUrl(session.getSessionId(), result);
						
						// The url holds the preview URL, or "empty" when there is none. Once it
						// is set, getView stops fetching for this session.
						session.setUrl(result);

						int sizeQuotient = (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
									    >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;

						// A size of 0 falls back to 208 px, or 416 on large screens.
						int adaptSize = size == 0 ? (208*sizeQuotient) : size;

						Picasso.get().load(result).resize(adaptSize,adaptSize).centerInside().error(R.drawable.ic_launcher_round).into(imageView);
					}else{
						//mark as no preview available
						cache.updatePreviewUrl(session.getSessionId(), "empty");
						
						session.setUrl("empty");

					}

					if(updateElevations && !session.isElevationUpdated()){
						// Marked before any work starts so that later rebinds do not start it
						// again.
						session.setElevationUpdated(true);
						
						if(track != null && track.size() > 0){
							//we got already a track load elevations
							if(!pendingElevations.contains(session.getSessionId()) && pendingElevations.size() < 1){//max one session
								pendingElevations.add(session.getSessionId());
								
								calculateElevations(track,session,true);
							}
						}else{
							//we got only the map - set the elevation of the session
							DatabaseTask updateSessionEleTask = new DatabaseTask(new WeakReference<Context>(getContext()), DatabaseTask.DatabaseOp.UPDATE_SESSION_ELEVATION, session.getSessionId(), null);
							updateSessionEleTask.setElevation(session.getAscent());
							updateSessionEleTask.execute();
						}
					}

					// The image is shown whether or not a URL came back.
					loadingPanel.setVisibility(View.GONE);
					
					imageView.setVisibility(View.VISIBLE);
				}
				@Override
				public void onFinish() {

				}
			});
			
			staticMapTask.execute();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position,View convertView,ViewGroup parent) {
		RelativeLayout row;
		
		LayoutInflater inflater;
		if(convertView == null){
			
			row = new RelativeLayout(getContext());
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every row is a RelativeLayout that wraps the inflated layout, which is why the cast
			// of convertView holds.
			inflater.inflate(layoutRes, row, true);
		}else{

			row = (RelativeLayout) convertView;
			
		}
		final RideSession session = getItem(position);
		if(session == null ){
			return row;
		}
		final long startTime 		= session.getStartTime();

		
		final long runningMillis 	= session.getMovingTime();
		final double schnittSpeed	= session.getAverageSpeed();
		
		
		final double distMeters 	= session.getDistance();
		final double elevation    = session.getAscent();
		
		final String text			= session.getTitle();
		
		
		final TextView date 		= (TextView) row.findViewById(R.id.starttime);
		final TextView runTime 		= (TextView) row.findViewById(R.id.runningtime);
		final TextView distance 	= (TextView) row.findViewById(R.id.distance);
		final TextView title 	= (TextView) row.findViewById(R.id.session_title);


		final RelativeLayout loadingPanel = (RelativeLayout) row.findViewById(R.id.loadingPanel);
	
		final ImageView imageView = (ImageView) row.findViewById(R.id.session_image);
		
		final int sizeQuotient = (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			    >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
		// 104 dp scaled by density and doubled on large screens. At a density of 2 on a large
		// screen this gives 416 px. A result of 0 falls back to 208 or 416.
		int imageSize = (int) (104 * App.getDensityScale());
		imageSize = sizeQuotient > 1 ? (imageSize *  sizeQuotient) : imageSize;
		
		imageSize = imageSize == 0 ? (208 * sizeQuotient) : imageSize;
		
		// Reset so a recycled row does not show the previous session's map while it loads.
		imageView.setImageResource(R.drawable.ic_launcher_round);
		
		// Set when the network branch takes over the elevation step, so the block after the try
		// does not start it a second time.
		boolean elevationTaskStarted = false;
		// check cache and download if there is an internet connection
		try{
			// No fetch when the url is already set, when the distance is not positive (NaN
			// included), or when offline.
			if((session.getUrl() != null && !session.getUrl().equals("")) || !(session.getDistance() > 0f) || !App.isOnline(getContext())){

				if(session.getDistance() <= 0f){
					//no distance, mark as empty
					session.setUrl("empty");
					imageView.setBackgroundResource(0);
					loadingPanel.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}else if(session.getUrl() != null && !session.getUrl().equals("empty")){
					// OFFLINE means the image is loaded only from Picasso's caches. A miss calls
					// onError, which deletes the stored preview and then reloads it.
					Picasso.get().load(session.getUrl()).resize(imageSize,imageSize).centerInside().error(R.drawable.ic_launcher_round)
					.networkPolicy(NetworkPolicy.OFFLINE)
					.into(imageView, new MapPreviewCallback(this,loadingPanel, imageView, session, imageSize));

				}else{
					//no map available mark as such
					imageView.setBackgroundResource(0);
					loadingPanel.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}

			}else{
				elevationTaskStarted = !session.isElevationUpdated();
			
				
				//check if session is in progress
				if((App.dataStore != null && session.getSessionId() == App.dataStore.getSessionId() && App.routeActive )){
					loadingPanel.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}else{
					loadMapPreview(session, imageView, loadingPanel, imageSize);
				}
			
			}	
		}catch(Exception e){
			// Failures here are only logged. The text fields below are still filled in.
			Log.e("SessionAdapter", "error session image",e);
		}
		
		if(!elevationTaskStarted && !session.isElevationUpdated() && App.isOnline(getContext())){

            if(updateElevations){
                // Marked before the track loads so rebinds do not queue it again.
                session.setElevationUpdated(true);

                if(!pendingElevations.contains(session.getSessionId()) && pendingElevations.size() < 1){
                    pendingElevations.add(session.getSessionId());

                    new LoadTrackTask(new WeakReference<Context>(getContext()), session.getSessionId(), new LoadTrackTask.TrackListener() {

                        @Override
                        public void onTrackLoaded(ArrayList<LatLong> track) {
                            if(cache != null && session != null){
                                if(track != null && track.size() > 0){
                                    calculateElevations(track,session,false);
                                }else{
                                    // Empty track: cache the stored ascent unchanged.
                                    cache.updateElevation(session.getSessionId(), session.getAscent());
                                }
                            }
                        }
                    }).execute();

                }
            }
		}
		
		date.setText(dateFormat.format(startTime));
		
		String minutes = "";
		if(runningMillis > 0){
			// Rounded half up, so 90000 ms shows "2 min". Zero or negative time leaves the field
			// blank.
			minutes = String.format(Locale.US, "%.0f min", (runningMillis/60000.));
		}
		
		runTime.setText(minutes);
		
		title.setText(text != null ? text : "");
		
		TextView schnitt = (TextView) row.findViewById(R.id.schnitt);
		TextView meters = (TextView) row.findViewById(R.id.meters);
		if(!App.imperialUnits){
			
			// 12340 m shows "12.34 km".
			distance.setText(String.format(Locale.US, "%.2f km", (distMeters / 1000)));
			
			// A non-positive average leaves the field blank.
			schnitt	.setText(schnittSpeed > 0 ? String.format(Locale.US, "Ø %.2f km/h", schnittSpeed) : "");
			
			meters .setText(String.format(Locale.US, "%.0f m", elevation));
			
		}else{
			
			// Miles per meter, so 10000 m shows "6.21 mi".
			distance.setText(String.format(Locale.US, "%.2f mi", (distMeters * 0.000621371204033494)));

			// Converts the km/h average, so 20 km/h shows "12.43 mph".
			schnitt	.setText(schnittSpeed > 0 ? String.format(Locale.US, "Ø %.2f mph", (schnittSpeed * 0.6213712096214294)) : "");
			
			// Feet per meter, so 100 m shows "328 ft".
			meters .setText(String.format(Locale.US, "%.0f ft", (elevation * 3.2808399200439453)));
		}

		return row;
	}
	
	/**
	 * picasso callback
	 */
	private class MapPreviewCallback implements Callback{

		private final SessionAdapter adapter;
		private final RelativeLayout loadingPanel;
		private final ImageView imageView;
		private final RideSession session;
		private final int size; 
		private MapPreviewCallback(SessionAdapter adapter,RelativeLayout loadingPanel,ImageView imageView ,RideSession session,int size){
			this.adapter = adapter;
			this.loadingPanel = loadingPanel;
			this.imageView = imageView;
			this.session = session;
			this.size = size;
		}
		
		@Override
		public void onError(Exception e) {

			// Deletes the stored preview and then asks for a new one through ReloadCallback.
			DatabaseTask delete = new DatabaseTask(new WeakReference<Context>(adapter.getContext()), DatabaseTask.DatabaseOp.DELETE_MAP_PREVIEW, session.getSessionId(), new ReloadCallback(this));
			delete.execute();

		}
		
		@Override
		public void onSuccess() {
			loadingPanel.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

		}

		private class ReloadCallback implements DatabaseTaskListener{
			private final MapPreviewCallback callback;
			private ReloadCallback(MapPreviewCallback callback){
				this.callback = callback;
			}
			@Override
			public void onFinish() {
				// loadMapPreview skips an id still in pendingMapIds, so this one is taken out first.
				callback.adapter.pendingMapIds.remove(Integer.valueOf(callback.session.getSessionId()));
				callback.adapter.loadMapPreview(callback.session, callback.imageView, callback.loadingPanel, callback.size);
			}

			@Override
			public void onStart() {
				
			}
		}
	};
}
