/*
 * Lets the user choose between offline map files and two online map sources, and records the
 * choice in the PREFS_MAP preference as "0", "1" or "2". Offline files come from MapFileQueryTask,
 * which scans the app directory for .map files in the background. It then merges them with the
 * stored set of selected paths, relinking stored paths whose files are gone to found files of the
 * same name. Tapping a row fills a sliding panel with actions that depend on whether the file
 * opens as a MapFile and whether it is selected. The download, purchase and settings screens
 * report back through onActivityResult with request codes 232, 2233 and 333. The cached mapPaths
 * set and the loadingMaps flag are shared by all of these paths.
 */
package de.obretra.bikecomputer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.shamanland.fab.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.iap.GoogleIAPActivity;
import de.obretra.bikecomputer.adapter.MapOptionsAdapter;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory.DialogTypes;
import de.obretra.bikecomputer.views.CustomFontTextView;

import app.map.AppUtils;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

import v1.CloseListener;
import v1.ConfirmCallback;

public class MapSelectionActivity extends BikeComputerActivity {
    
	public static final String TAG = MapSelectionActivity.class.getSimpleName();
	
	private RadioGroup mapGroup;
	private ListView mapListView;
	public MapFileAdapter mapAdapter;
	private FloatingActionButton uriFab;

    //sliding panel
    private SlidingUpPanelLayout slidingPanel;
    private ListView slidingListView;
    private CustomFontTextView nameText;
    private CustomFontTextView sizeText;
    
    private View emptyListView;
    /**
     * Cached set of selected map paths, loaded lazily by getMapPaths. The download and purchase
     * results add to this same instance and save it, and the adapter tests membership in it to
     * draw the check mark.
     */
    private Set<String> mapPaths;
    
    /**
     * Read from the launching intent; when true, any change of the radio selection ends the
     * activity with RESULT_OK through finishWithResult.
     */
    private boolean onlineSelection = false;
    /**
     * Read from the launching intent; when true, a scan that relinks at least one stored path ends
     * the activity with RESULT_OK.
     */
    private boolean missingMap = false;
    
	private SlidingUpPanelLayout.PanelState previousPanelState = SlidingUpPanelLayout.PanelState.HIDDEN;
	
	/**
	 * Set by loadMapFiles and cleared at the start of onPostExecute; while it is true, further
	 * loadMapFiles calls return without starting another task.
	 */
	private boolean loadingMaps = false;
    
    /**
     * The panel starts hidden with zero height, so nothing shows until a row tap gives it a height
     * through adjustPanelHeight.
     */
    private void initSlidingPanel(){
        
        nameText = (CustomFontTextView)findViewById(R.id.name);
        sizeText = (CustomFontTextView)findViewById(R.id.size);
        slidingListView = (ListView)findViewById(R.id.sliding_lv);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.setPanelHeight(0);
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
          
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// An offset of 0 means the panel was dragged fully down; collapsing it also zeroes
				// its height, so the next row tap computes a fresh height.
				if(slideOffset == 0){
					collapsePanel();
				}
			}
        	
			@Override
			public void onPanelCollapsed(View iv) {}

			@Override
			public void onPanelExpanded(View iv) {}
			
			@Override
			public void onPanelAnchored(View iv) {}
			
			@Override
			public void onPanelHidden(View iv) {}
        });
    }



    /**
     * Any state other than HIDDEN and COLLAPSED counts as shown, so expanded, anchored and
     * dragging panels all make a back press or a row tap collapse the panel first.
     */
    private boolean isPanelShown() {
		return slidingPanel != null && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN  && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
	}
    
    /**
     * Height 0 is the marker that adjustPanelHeight checks before it computes a new height, so it
     * must be reset together with the collapse.
     */
    private void collapsePanel(){
    	if(slidingPanel != null){
    		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    		slidingPanel.setPanelHeight(0);
    	}
    }
    
    /**
     * A new height is set only while the current height is 0. The scaled height is used when it is
     * nonzero and fits within 4/5 of the display height; otherwise the dimension resource is used.
     * For example, on a 1920 px display the limit is 1536 px, so a request of 660 px is used as
     * given. A collapsed panel with a nonzero height then shows as a strip of that height.
     */
    private void adjustPanelHeight(final int scaledHeight) {
        if(slidingPanel != null){
            if(slidingPanel.getPanelHeight() == 0){
                final int height = App.getDisplayHeight(this);
                if(scaledHeight != 0 && height* 4/5 >= scaledHeight){
                    slidingPanel.setPanelHeight(scaledHeight);
                }else{
                    slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.sliding_panel_height));
                }
            }
			if(previousPanelState != SlidingUpPanelLayout.PanelState.HIDDEN){
				slidingPanel.setPanelState(previousPanelState);
				previousPanelState = SlidingUpPanelLayout.PanelState.HIDDEN;
			}else{
	    		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
        }
    }
	  
	/**
	 * Handles three requests: 232 from the download screen, 2233 from the purchase screen and 333
	 * from the system settings page.
	 */
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	
	    	super.onActivityResult(requestCode, resultCode, data);

			if(requestCode == 232 && resultCode == RESULT_OK){

				// The download screen returns the saved file's path in the download_path extra,
				// and the file is validated before anything is offered.
				final String downloadPath = data.getStringExtra("download_path");

				final File file = new File(downloadPath);
				boolean isValid = false;
				if(file.exists()){
					try{
						// A MapFile is opened only to validate the file, then closed. A MapFileException
						// or a missing file means no dialog is shown.
						MapFile db = new MapFile(file);
						db.close();
						isValid = true;
					} catch (MapFileException e) {
						Log.e(getClass().getSimpleName(),"error checking the map file path",e);
						isValid = false;
					}
				}

				if(isValid){

                    // The confirmation dialog is posted to the main thread and shown 1000 ms after
                    // this result arrives.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                new GlobalDialogFactory(MapSelectionActivity.this, GlobalDialogFactory.DialogTypes.GENERIC_DIALOG, MapSelectionActivity.this.getBaseContext().getString(R.string.mapfile_download_title), MapSelectionActivity.this.getBaseContext().getString(R.string.map_download_select_this), MapSelectionActivity.this.getString(R.string.dialog_no),false, new ConfirmCallback() {
                                    @Override
                                    public void onConfirm(){
                                        // Checking the offline button fires the group's change
                                        // listener, which runs checkMapFiles and, when
                                        // onlineSelection is set, finishWithResult.
                                        if(!((RadioButton)mapGroup.getChildAt(0)).isChecked()){
                                            ((RadioButton)mapGroup.getChildAt(0)).setChecked(true);
                                        }

                                        // The stored set is read fresh here rather than from the
                                        // cache. With one or more maps already selected and no
                                        // multiple-maps purchase, the new path goes to the
                                        // purchase screen instead, which echoes it back under
                                        // request 2233.
                                        Set<String> paths = App.loadMapPaths(getBaseContext());
                                        boolean isGoogleMultMapPurchased = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("de.obretra.bikecomputer.has_mult_maps", false);

                                        // selecting more than one map requires the multiple maps purchase
                                        if (paths.size() >= 1 && !isGoogleMultMapPurchased){
                                            Toast.makeText(getBaseContext(), R.string.iap_link_to_buy_mult_maps, Toast.LENGTH_SHORT ).show();
                                            Intent intent = new Intent(MapSelectionActivity.this, GoogleIAPActivity.class);
                                            intent.putExtra("PARAM_FOR_MULT_FILES_PURCHASE", true);
                                            intent.putExtra("PARAM_DESIRED_FILEPATH", downloadPath);
                                            startActivityForResult(intent, 2233);
                                        } else{
                                            // Adds the path to the cached set and persists that
                                            // set; the rescan then rebuilds the adapter so the new
                                            // row shows its check mark.
                                            getMapPaths().add(downloadPath);
                                            App.savePaths(getBaseContext(), getMapPaths());

                                            mapAdapter.notifyDataSetChanged();
                                            loadMapFiles(false);
                                        }


                                        // PREFS_MAP "0" means offline mode, and it is written on
                                        // confirm whichever branch above was taken.
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                        pref.edit().putString("PREFS_MAP",  "0").apply();

                                    }


                                    @Override
                                    public void onCancel(){
                                        // Declining still rescans, so the downloaded file appears
                                        // in the list unselected.
                                        loadMapFiles(false);
                                    }
                                });
                        }
                    }, 1000);

				}
			} else if (requestCode == 2233 && resultCode == RESULT_OK) {
                // The path is added only when the purchase screen returns it in
                // PARAM_DESIRED_FILEPATH and it is non-null.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("PARAM_DESIRED_FILEPATH")) {
                    String paramDesiredFilepath = data.getExtras().getString("PARAM_DESIRED_FILEPATH");
                    if (paramDesiredFilepath != null) {
                        mapPaths.add(paramDesiredFilepath);
                        App.savePaths(getBaseContext(), mapPaths);
                        loadMapFiles(false);
                    }
                }

            }else if(requestCode == 333 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getBaseContext(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					// Reached on return from the settings page opened by the permission dialog;
					// the maps are rechecked only if storage permission is now granted on Android
					// M or later.
					checkMapFiles();
			}
		}
	
	@Override
	public void onBackPressed() {
		// An open options panel takes the back press first, and only a second press leaves the
		// activity.
		if(isPanelShown()){
			collapsePanel();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		// Each flag is read only when its key is present, so both stay false when no such extra is
		// passed.
		if(getIntent() != null && getIntent().getExtras() != null){

			if(getIntent().getExtras().containsKey("param_online_map_selection"))
				onlineSelection = getIntent().getBooleanExtra("param_online_map_selection", false);

			if(getIntent().getExtras().containsKey("param_missing_map"))
				missingMap = getIntent().getBooleanExtra("param_missing_map", false);
		}

		// Custom Actionbar
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The custom action bar view is stretched to fill the toolbar with insets and padding set
		// to zero, and its overflow icon opens the popup menu.
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			final View customActionBarView = inflater.inflate(R.layout.custom_actionbar_choice, null);
			getSupportActionBar().setCustomView(customActionBarView);

			final Toolbar parent =(Toolbar) customActionBarView.getParent();
			parent.setContentInsetsAbsolute(0,  0);
			parent.setPadding(0,0,0,0);
			Toolbar.LayoutParams params=(Toolbar.LayoutParams)getSupportActionBar().getCustomView().getLayoutParams();
			params.width =Toolbar.LayoutParams.MATCH_PARENT;
			params.height =Toolbar.LayoutParams.MATCH_PARENT;
			customActionBarView.setLayoutParams(params);

			final ImageView overflow = (ImageView) customActionBarView.findViewById(R.id.overflow_icon);
			overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOverflowMenu(R.id.overflow_icon);
				}
			});
		}
		// Custom Actionbar
		
		setContentView(R.layout.map_selection_slidingpanel);

		uriFab = (FloatingActionButton) findViewById(R.id.fab_uri);
		uriFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onUriClick(v);
			}

		});

		initSlidingPanel();
		
		mapListView = (ListView)findViewById(R.id.mapfile_listview);
		
		emptyListView = findViewById(R.id.empty_list_item);
		
		mapListView.setEmptyView(emptyListView);
		
		// Entries 0, 1 and 2 label the offline button and the two online buttons, so the array
		// needs at least three items.
		final String [] maps = getResources().getStringArray(R.array.maps);
		
		if(maps != null){
			
			((RadioButton)findViewById(R.id.offlineButton)).setText(maps[0]);
			((RadioButton)findViewById(R.id.mapnikButton)).setText(maps[1]);
			((RadioButton)findViewById(R.id.opencylceButton)).setText(maps[2]);
		}
	
		// Its cancel action opens this app's system details page under request 333, whose return
		// is handled in onActivityResult.
		setPermissionCallback(new PermissionCallback(){
			@Override
			public void onPermissionResult(final String permission){
				
				new GlobalDialogFactory(MapSelectionActivity.this, DialogTypes.GENERIC_DIALOG, MapSelectionActivity.this.getBaseContext().getString(R.string.permission_required), MapSelectionActivity.this.getString(R.string.permissions_storage_checked_never_ask_again), MapSelectionActivity.this.getString(R.string.choice_prefs),true, new ConfirmCallback() {
					
					@Override
					public void onConfirm() {
					}
					
					@Override
					public void onCancel() {
						
						 Intent intent = new Intent(
				                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				            Uri uri = Uri.fromParts("package", getPackageName(), null);
				            intent.setData(uri);
						startActivityForResult(intent,333);
					}
				});
			}
		});
		
		final CustomFontTextView download = (CustomFontTextView)findViewById(R.id.mapfile_download_button);
		download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                // A download is started only while App.isOnline reports a connection; otherwise a
                // toast asks the user to go online.
                if(!App.isOnline(getBaseContext())){
                    Toast.makeText(getBaseContext(), R.string.dialog_missing_map_go_online, Toast.LENGTH_SHORT).show();
                } else {
                    v.startAnimation( AnimationUtils.loadAnimation (MapSelectionActivity.this, R.anim.image_click));
                    openMapDownload();
                }
			}
		});
		
		// Index of the radio button to check at start; 0 is the offline button.
		final int mapMode = App.getMapModePreference(getBaseContext());

		mapPaths = getMapPaths();

		// Starts empty and is filled by MapFileQueryTask.onPostExecute.
		mapAdapter = new MapFileAdapter(getBaseContext(),R.layout.mapfile_item, new ArrayList<String>());
		mapListView.setAdapter(mapAdapter);
		mapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				// An open panel is collapsed first and rebuilt 500 ms later; a closed one is
				// rebuilt at once with zero delay.
				int delay = 0;
				if(isPanelShown()){
					collapsePanel();
					delay=500;
				}
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try{
                            // Options follow validity and selection. A valid, unselected file gets
                            // SELECT, VIEW and DELETE, which is 3 rows. A valid, selected file
                            // gets DESELECT and VIEW, which is 2 rows. An invalid, unselected file
                            // gets only DELETE.
                            final String map = mapAdapter.getItem(position);

                            final MapOptionsAdapter mapoptionsadapter = new MapOptionsAdapter(MapSelectionActivity.this, new CloseListener() {
                                @Override
                                public void close() {
                                    collapsePanel();
                                }
                            });

                            ArrayList<MapOptionsAdapter.MapOptionItem> items = new ArrayList<MapOptionsAdapter.MapOptionItem>();

                            int count = 0;

                            final File file = new File(map);
                            boolean isValid = false;
                            if (file.exists()) {
                                try {
                                    MapFile db = new MapFile(map);
                                    db.close();
                                    isValid = true;
                                } catch (MapFileException e) {
                                    Log.w(getClass().getSimpleName(), "invalid map : " + e.getMessage());
                                    isValid = false;
                                }
                            }

                            // Selection is tested against the stored set loaded fresh, not the
                            // cached mapPaths.
                            final boolean notSelected = !App.loadMapPaths(getBaseContext()).contains(map);

                            if (notSelected && isValid) {
                                MapOptionsAdapter.MapOptionItem item = mapoptionsadapter.new MapOptionItem(map, getString(R.string.import_select_overlay), R.drawable.check_valid, MapOptionsAdapter.MapOptionCategory.SELECT);
                                items.add(item);
                                count++;
                            }


                            if (!notSelected) {

                                MapOptionsAdapter.MapOptionItem item = mapoptionsadapter.new MapOptionItem(map, getString(R.string.deselect), R.drawable.check_bw, MapOptionsAdapter.MapOptionCategory.DESELECT);
                                items.add(item);
                                count++;
                            }

                            if (isValid) {

                                MapOptionsAdapter.MapOptionItem item = mapoptionsadapter.new MapOptionItem(map, getString(R.string.import_show_overlay), R.drawable.ic_see, MapOptionsAdapter.MapOptionCategory.VIEW);
                                items.add(item);
                                count++;
                            }

                            if (notSelected) {
                                MapOptionsAdapter.MapOptionItem item = mapoptionsadapter.new MapOptionItem(map, getString(R.string.quick_action_delete), R.drawable.ic_delete, MapOptionsAdapter.MapOptionCategory.DELETE);
                                items.add(item);
                                count++;
                            }


                            for (final MapOptionsAdapter.MapOptionItem item : items
                                    ) {
                                mapoptionsadapter.add(item);
                            }

                            // Each option row is 48 dp plus 28 dp for the header, scaled to
                            // pixels. For 3 options at density 2.0 this gives (3*48+28)*2 = 344
                            // px.
                            int height = (int) ((count * 48 + 28) * App.getDensityScale());

                            MapSelectionActivity.this.adjustPanelHeight(height);

                            slidingListView.setAdapter(mapoptionsadapter);
                            // The header shows the text after the last slash and the size in MiB
                            // to two decimals; for example, 5,242,880 bytes shows as "5.00 MB".
                            nameText.setText(map.substring(map.lastIndexOf("/") + 1, map.length()));
                            final float size = file.length() / (1024f * 1024f);
                            sizeText.setText(String.format(Locale.US, "%.2f MB", size));

                        }catch (Exception e){
                            // Any exception while building the panel is logged, and the panel is
                            // left as it was.
                            Log.e(TAG,"exception showing map options",e);
                        }
					}
				}, delay);
				
			
			}
		});
		
		mapGroup = (RadioGroup)findViewById(R.id.mapGroup);
		final TextView pickOne = (TextView)findViewById(R.id.mapfile_pickone);
		
		
		// The button is checked before the change listener below is attached, so this start-up
		// selection writes no preference and does not finish the activity.
		if (mapGroup.getChildAt(mapMode) != null) {
			((RadioButton) mapGroup.getChildAt(mapMode)).setChecked(true);
		}
		// Online modes hide the list; offline mode shows it and starts a silent scan.
		if(mapMode != 0){
			pickOne.setVisibility(View.INVISIBLE);
			mapListView.setVisibility(View.INVISIBLE);
			emptyListView.setVisibility(View.INVISIBLE);
		}else{
			mapListView.setVisibility(View.VISIBLE);
			pickOne.setVisibility(View.VISIBLE);
			emptyListView.setVisibility(View.VISIBLE);
	         uriFab.setVisibility(View.VISIBLE);
			loadMapFiles(false);
		}
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());	    
			
		// The offline button runs checkMapFiles, which writes PREFS_MAP "0" only when every stored
		// map opens. The online buttons write "1" or "2". Every change then calls
		// finishWithResult.
		mapGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences.Editor editor = prefs.edit();
				
				switch (mapGroup.getCheckedRadioButtonId()) {
				case R.id.offlineButton:
				    checkMapFiles();
					break;
				case R.id.mapnikButton:
					mapListView.setVisibility(View.INVISIBLE);
					pickOne.setVisibility(View.INVISIBLE);
					emptyListView.setVisibility(View.INVISIBLE);
			         uriFab.setVisibility(View.GONE);
					editor.putString("PREFS_MAP", "1");
					break;
				case R.id.opencylceButton:
					mapListView.setVisibility(View.INVISIBLE);
					pickOne.setVisibility(View.INVISIBLE);
					emptyListView.setVisibility(View.INVISIBLE);
			         uriFab.setVisibility(View.GONE);
					editor.putString("PREFS_MAP", "2");
					break;
				}
				
				editor.apply();
				
				finishWithResult();
				
			}
		});
		
		GlobalDialogFactory.restoreSavedDialog(this);

		// The help dialog opens on each start while the explain_mapFileSelection preference is
		// false.
		if(!prefs.getBoolean("explain_mapFileSelection", false)){
		
			new GlobalDialogFactory(MapSelectionActivity.this, DialogTypes.MAPFILE_SELECTION_HELP);
		}	    		
	}
	
	/**
	 * Orders paths by their lowercased file name after the last slash, so "/b/alpha.map" sorts
	 * before "/a/Zeta.map". Equal file names compare as 0, and Collections.sort, being stable,
	 * keeps their existing order.
	 */
	public class PathNameComparator implements Comparator<String>
	{
	    @Override
	    public int compare(final String left, final String right) {
	    	//compare just the filenames not the path
	    	final String leftFileName = left.substring(left.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault());
	    	final String rightFileName = right.substring(right.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault());
	        return leftFileName.compareTo(rightFileName);
	    }
	}
	
	/**
	 * With zero items the empty view shows and both the list and the "pick one" text are hidden;
	 * otherwise the reverse.
	 */
	private void updateMapListVisibility(final int updatedItems){
		final TextView pickOne = (TextView)findViewById(R.id.mapfile_pickone);
		if(updatedItems == 0){
			pickOne.setVisibility(View.INVISIBLE);
			emptyListView.setVisibility(View.VISIBLE);
			mapListView.setVisibility(View.INVISIBLE);
		}else{
			pickOne.setVisibility(View.VISIBLE);
			emptyListView.setVisibility(View.INVISIBLE);
			mapListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The download screen's result comes back under request 232 and is handled in
	 * onActivityResult.
	 */
	public void openMapDownload() {
		
		final Intent intent = new Intent(MapSelectionActivity.this,MapFileDownloadActivity.class);
		startActivityForResult(intent,232);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);	        

	}
	
	/**
	 * onPreExecute shows progress and clears the adapter. doInBackground lists the .map files in
	 * the app directory. onPostExecute merges them with the stored paths and fills the adapter.
	 */
	public class MapFileQueryTask extends AsyncTask<Void, Void, ArrayList<String>>
	{
		private boolean showResultToast;
		
		public MapFileQueryTask(final boolean showResultToast){
			this.showResultToast = showResultToast;
		}
		
		@Override
		public ArrayList<String> doInBackground(final Void... params)
		{
			final ArrayList<String> availableMaps = new ArrayList<String>();
			try{
			// Any failure is logged and yields an empty list, never null, so onPostExecute treats
			// it as no files found.
			final File appFolder = IOUtils.getAppDirectory(getBaseContext());
			availableMaps.addAll(AppUtils.listFilesWithExtension(appFolder, 1,"map"));
			}catch (Exception e) {
				Log.e(TAG, "error doInBackground",e);
			}
		    return availableMaps;
		}

	@Override
	public void onPostExecute(final ArrayList<String> result)
		{
		super.onPostExecute(result);
		try{
				// The flag is cleared before the isFinishing check, so a later loadMapFiles can
				// start a new scan even if this result is dropped.
				loadingMaps = false;

                    if(isFinishing()){
                        return;
                    }
                    
              
				try{
					dismissProgress();
				}catch (Exception e) {
					Log.e(TAG, "error removing pd");
				}
			
				//first check if the in the db downloaded files we have some that are missing on storage
				final HashMap<String, String> missingDownloads = new HashMap<String, String>();

				// Collects the rows to display: first stored paths whose files exist, then
				// qualifying scan results, then stored paths that are still missing.
				final ArrayList<String> alreadyAdded = new ArrayList<String>();
				
				final String currentLocale = Locale.getDefault().getLanguage();
				
				final Set<String> maps = getMapPaths();
				final Iterator<String> pathIt = maps.iterator();
				
				String path ;
				while(pathIt.hasNext()){
					path = pathIt.next();
					final File checkFile = new File(path);
					if(checkFile.exists()){
						alreadyAdded.add(path);
					}else{
						// Keyed by lowercased file name; if two missing stored paths share a file
						// name, only the later one is kept.
						missingDownloads.put(path.substring(path.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault()), path);
					}
				}
				
				// This copy is consumed as matches are made, so each missing entry is relinked to
				// at most one found file.
				final HashMap<String,String> matchingMissing = new HashMap<String, String>(missingDownloads);
                final Set<String> pathsToSave = new HashSet<String>(maps);
				int updatedItems = 0;
				if(result != null && result.size() > 0){
					
					Iterator<String> it = result.iterator();
					String fileName;
					while(it.hasNext()){
						
						final String next  = it.next();
						
						// Found files that are already stored and present are skipped, which
						// avoids duplicate rows.
						if(alreadyAdded.contains(next)){
							continue;//already in the list
						}
						
						fileName = next.substring(next.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault());
						
						//check if we already have the same map with a different path
						
						if(matchingMissing.size() > 0 && matchingMissing.containsKey(fileName)){
							//already a missing but matching file added
							MapFile db = null;
						 try{
							db = new MapFile(next, currentLocale);
							db.close();
							final String missing = matchingMissing.remove(fileName);
							missingDownloads.remove(fileName);
							pathsToSave.remove(missing);
                            pathsToSave.add(next);
                            updatedItems++;
						 }catch (MapFileException e) {
							Log.e(TAG, "error while checking the map file paths", e);
						}
						}
						
						final File fi = new File(next);
						
						String localName;
						try{
							localName = next.substring(next.lastIndexOf("/") + 1);
						}catch (Exception e) {
							localName = "map";
						}
						
						// Found files are listed only when larger than 4096 bytes and when their
						// name does not start with a dot.
						if(fi.length() > 1024 * 4 && !localName.startsWith(".")){
							
							
							alreadyAdded.add(next);
						}
					}
				}
				
				// Stored paths that stay missing after matching are still appended, so they appear
				// in the list.
				if(missingDownloads.size() > 0){
					Iterator<Map.Entry<String,String>> it = missingDownloads.entrySet().iterator();
					Map.Entry<String,String> entry;
					while(it.hasNext()){
						entry = it.next();
						if(!alreadyAdded.contains(entry.getValue())){
							alreadyAdded.add(entry.getValue());
						}
					}
					
				}
				
				// Paths are saved only when at least one was relinked; in missing-map mode that
				// result also ends the activity with RESULT_OK.
				if(updatedItems > 0){
					//one ore more existing map paths under a new path
					//save them

					App.savePaths(getBaseContext(), pathsToSave);

					//if we are currently loading an activity because of a missing map
					//lets replace it with those found now
					if(missingMap){
						   final Intent intent = new Intent();
						   setResult(Activity.RESULT_OK, intent);
						   finish();
					}
				}
				
				// Sorting happens before the adapter is filled, so rows appear ordered by file
				// name.
				Collections.sort(alreadyAdded, new PathNameComparator());
				
				updateMapListVisibility(alreadyAdded.size());
				
				if(mapAdapter != null){
					mapAdapter.addAll(alreadyAdded);
					mapAdapter.notifyDataSetChanged();
				} 
				
				if(mapListView != null){
					mapListView.smoothScrollToPosition(0);
				}

				// Only scans started with showResultToast report whether any maps were found.
				if(showResultToast){
					if(alreadyAdded.size() == 0){
						Toast.makeText(getBaseContext(), getString(R.string.maps_select_none), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getBaseContext(), getString(R.string.maps_select_available), Toast.LENGTH_SHORT).show();
					}
				}
			
		}catch (Exception e) {
			Log.e(TAG, "error map file query onPostExecute",e);
		}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The adapter is cleared before each scan, so a rescan replaces the rows instead of
			// appending duplicates.
			showProgress(getString(R.string.mapfile_searching));
			
			if(mapAdapter != null)
				mapAdapter.clear();
			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GlobalDialogFactory.dismissDialog(this.getBaseContext(), true);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try{
			super.onRestoreInstanceState(savedInstanceState);
		}catch (NullPointerException e) {
			Log.e(TAG, "NPE onRestoreInstanceState", e);
		}
	}

	private void onUriClick(final View view){
    	new GlobalDialogFactory(MapSelectionActivity.this, DialogTypes.USE_URI);
	}
	
	/**
	 * starts the background query of the map files unless one is already running
	 */
	public void loadMapFiles(final boolean showResultToast) {
		
		try{
			// A call made during a running scan is dropped along with its showResultToast value.
			if(loadingMaps)
				return;

		loadingMaps = true;
		
		MapFileQueryTask task = new MapFileQueryTask(showResultToast);
		task.execute();
		
		}catch (Exception e) {
			Log.e(TAG,"fill map paths error",e);
		}
	}
	
	/**
	 * Loads the stored set once; later calls return the same instance, even after App.savePaths is
	 * given a different set.
	 */
	public Set<String> getMapPaths(){
		if(mapPaths == null )
			mapPaths = App.loadMapPaths(getBaseContext());
		
		
		return mapPaths;
	}
	
	/**
	 * Only when the activity was opened for online selection does it end here; otherwise it stays
	 * open.
	 */
	public void finishWithResult(){
        if(onlineSelection){
        	setResult(Activity.RESULT_OK, new Intent());
        	finish();
        }	
	}
	
	public class MapFileAdapter  extends ArrayAdapter<String> {

		public MapFileAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final String map = getItem(position);
			
			View rowView = convertView;
			
			// Recycled rows are reused and only their contents are replaced.
			if (rowView == null) {

			    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    rowView = inflater.inflate(R.layout.mapfile_item, parent, false);
			    
			}
			
			final String fileName = map.substring(map.lastIndexOf("/") + 1);
			
			final ImageView checked = (ImageView)rowView.findViewById(R.id.mapfile_selected_checker);
			// The check mark reflects the cached mapPaths set.
			if(getMapPaths().contains(map)){
				checked.setVisibility(View.VISIBLE);
			}else{
				checked.setVisibility(View.INVISIBLE);
			}
			
			TextView fileTitle = (TextView)rowView.findViewById(R.id.file_title);
			fileTitle.setText(fileName);
			
			TextView fileSize = (TextView)rowView.findViewById(R.id.file_size);
			
			// Size and date are read from disk for every row drawn; for a missing file,
			// File.length returns 0, so the row shows "0.00 MB".
			final float size = new File(map).length() / (1024f * 1024f);
			fileSize.setText(String.format(Locale.US, "%.2f MB", size));
			
			final TextView fileDate = (TextView)rowView.findViewById(R.id.file_date);
			final Date date = new Date(new File(map).lastModified());
			final DateFormat dateFormat = AppUtils.createDateFormat();
			fileDate.setText(dateFormat.format(date));
			
			return rowView;
		}
		
	}
	
	/**
	 * Shows the list controls. With no stored paths, it runs a scan that reports its result in a
	 * toast. Otherwise it opens each stored map in turn: if all open, PREFS_MAP becomes "0" and a
	 * silent scan runs; at the first failure, PREFS_MAP is left unchanged and a scan with a toast
	 * runs instead.
	 */
	public void checkMapFiles() {
				
		findViewById(R.id.mapfile_pickone).setVisibility(View.VISIBLE);
		emptyListView.setVisibility(View.VISIBLE);
         uriFab.setVisibility(View.VISIBLE);
		if(getMapPaths().size() == 0){
			
			loadMapFiles(true);
			return;
			
		}else{
			try{
				
					for(String path: getMapPaths()){
					  MapFile db = new MapFile(path);
					  db.close();
					}
					if(App.debugMode) Log.d(TAG, "map is valid");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					prefs.edit().putString("PREFS_MAP", "0").apply();
					loadMapFiles(false);
					
					
				} catch (MapFileException e) {
					
					Log.e(TAG,"error checking the map file path",e);
                    loadMapFiles(true);
				}
			 
		}
		
		
	}

    /**
     * Only the help item acts, by opening the help dialog; returning false leaves the click
     * unconsumed.
     */
    public void showOverflowMenu(final int id) {

        final View v = findViewById(id);
        final PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.map_menu_help){

                    new GlobalDialogFactory(MapSelectionActivity.this, DialogTypes.MAPFILE_SELECTION_HELP);

                }

                return false;
            }
        });
        popup.getMenuInflater().inflate(R.menu.mapfile_menu_dropdown, popup.getMenu());

        popup.show();

    }
}
