/*
 * Builds the rows of the map context menu and runs the action each row stands for. getView
 * inflates or recycles a row, colours its title and binds the item's click listener. Each
 * MapOptionItem creates that listener once and keeps it; the listener dispatches on the item's
 * category to view, select, deselect or delete the map file at its path. It then closes the
 * optional dataSource. Selection state lives in the saved map path set read and written through
 * App, and in the MapSelectionActivity's own path list, which the listener keeps in step.
 */
package de.obretra.bikecomputer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.IntentMapView;
import de.obretra.bikecomputer.activities.MapSelectionActivity;
import de.obretra.bikecomputer.activities.iap.GoogleIAPActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.views.CustomFontTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import v1.ConfirmListener;
import v1.CloseListener;

/**
 * Adapter responsible for the context menu button presses in {@link MapSelectionActivity}
 *
 */
public class MapOptionsAdapter extends ArrayAdapter<MapOptionsAdapter.MapOptionItem> {

    /**
     * Used to inflate rows, start activities and read preferences; the click handlers cast it to
     * Activity and, for SELECT and DELETE, to MapSelectionActivity, so it must be that activity
     * for those actions.
     */
    public Context context;
    /**
     * May be null; when set, close() is called after every click action, whatever the category.
     */
    public CloseListener dataSource;

    public MapOptionsAdapter(Context context, CloseListener dataSource) {
        // Starts with an empty list; items are added later through ArrayAdapter's add methods, and
        // getView inflates the same layout itself.
        super(context, R.layout.session_option_item_fix48, new ArrayList<MapOptionItem>());
        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout itemLayout;

        // A recycled row is reused as is, so every property set below must be set on both branches
        // of each condition.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the returned row itself.
            itemLayout = (RelativeLayout) inflater.inflate(
                    R.layout.session_option_item_fix48, parent, false);
        } else {
            itemLayout = (RelativeLayout) convertView;
        }

        //fetch the layout item
        MapOptionItem mapOptionItem = getItem(position);

        TextView name = (CustomFontTextView) itemLayout.findViewById(R.id.title);
        ImageView image = (ImageView) itemLayout.findViewById(R.id.image);

        // The else branch is needed: a recycled row that last showed a DELETE item would otherwise
        // keep its red title.
        if(mapOptionItem.getCategory() == MapOptionCategory.DELETE){
            name.setTextColor(Color.RED);
        }
        else{
            name.setTextColor(Color.BLACK);
        }

        // The listener goes on the whole row, and the item returns the same cached instance on
        // every rebind.
        itemLayout.setOnClickListener(mapOptionItem.getClickListener());
        name.setText(mapOptionItem.getTitle());
        image.setImageResource(mapOptionItem.getImageResource());

        return itemLayout;
    }


    /**
     * Model for a map option item
     *
     * @see MapOptionCategory
     */
    public class MapOptionItem {


        /**
         * Inner, not static: the listener reads the adapter's context and dataSource, so items
         * must be created through an adapter instance.
         */
        public MapOptionCategory category;
        public String title;
        public int imageResource;
        public OnClickListener clickListener;
        public String path;
        /**
         * No click listener is set here; getClickListener creates it on first use.
         */
        public MapOptionItem(String path, String title, int img, MapOptionCategory category) {
            this.path = path;
            this.title = title;
            this.imageResource = img;
            this.category = category;
        }

        public MapOptionCategory getCategory() {
            return category;
        }

        public int getImageResource() {
            return imageResource;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Created on the first call and cached, so repeated getView calls for one item share one
         * listener.
         */
        public OnClickListener getClickListener() {

            if(clickListener == null){

                clickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        switch (category) {

                        case VIEW:

                            Intent intent = new Intent(context, IntentMapView.class);
                            intent.putExtra("path", path);
                            intent.putExtra("showMap", true);
                            context.startActivity(intent);

                            break;

                        case SELECT:
                            // Up to one saved map is free; a second needs the stored purchase
                            // flag. With one path saved and the flag false, the purchase screen
                            // opens instead; with zero saved, the path is always added.
                            final Set<String> multMaps = App.loadMapPaths(context);
                            SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(context);
                            boolean has_mult_maps = globalSettings.getBoolean("de.obretra.bikecomputer.has_mult_maps", false);

                            if(multMaps.size() >= 1 && !has_mult_maps){

                                Toast.makeText(context, R.string.iap_link_to_buy_mult_maps, Toast.LENGTH_SHORT).show();

                                // The wanted path and the multi-file flag travel with the purchase
                                // request, started for a result with request code 2233.
                                Intent in = new Intent(context, GoogleIAPActivity.class);
                                in.putExtra("PARAM_FOR_MULT_FILES_PURCHASE", true);
                                in.putExtra("PARAM_DESIRED_FILEPATH", path);
                                ((Activity)context).startActivityForResult(in, 2233);

                            }else{

                                //save the path of the selected mapfile in the app preferences
                                multMaps.add(path);
                                // The path set is saved before the activity's list and adapter are
                                // updated.
                                App.savePaths(context, multMaps);
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Each successful selection also writes "0" to PREFS_MAP.
                                editor.putString("PREFS_MAP", "0");
                                editor.apply();
                                ((MapSelectionActivity)context).getMapPaths().add(path);
                                // The activity's adapter may not exist yet, so the refresh is
                                // skipped then.
                                if(((MapSelectionActivity)context).mapAdapter != null){
                                    ((MapSelectionActivity)context).mapAdapter.notifyDataSetChanged();
                                }
                            }

                            break;

                        case DESELECT:

                            // Removing a path that is not in the set leaves it unchanged, and the
                            // set is saved either way.
                            final Set<String> mp = App.loadMapPaths(context);

                            /*
                             * remove the path from the mapfiles selected in the app preferences
                             */
                            if(mp.size() > 0)
                                mp.remove(path);

                            App.savePaths(context, mp);

                            // Only this branch checks the context type before casting; the
                            // in-memory list and adapter are updated just for
                            // MapSelectionActivity.
                            if(context instanceof MapSelectionActivity){

                                ((MapSelectionActivity)context).getMapPaths().remove(path);
                                if(((MapSelectionActivity)context).mapAdapter != null)
                                    ((MapSelectionActivity)context).mapAdapter.notifyDataSetChanged();
                            }

                            break;

                        case DELETE:

                            // Nothing is deleted until the user confirms; the work happens inside
                            // onConfirm.
                            new GlobalDialogFactory((Activity)context, GlobalDialogFactory.DialogTypes.CONFIRM_DELETE, R.string.confirm_delete_mapfile, new ConfirmListener(){

                                @Override
                                public void onConfirm() {
                                    final File deleteFile = new File(path);

                                    // A missing file is not an error: the path is still dropped
                                    // from the list and the saved set below.
                                    if(deleteFile.exists()) {
                                        if(!deleteFile.delete()) {
                                            Log.w(this.getClass().getSimpleName(), "Error deleting file");
                                            Toast.makeText(context, R.string.could_not_delete_file, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    ((MapSelectionActivity)context).getMapPaths().remove(path);
                                    ((MapSelectionActivity)context).loadMapFiles(false);
                                    /*
                                     * remove the path from the mapfiles selected in the app preferences
                                     */
                                    final Set<String> mp = App.loadMapPaths(context);
                                    // The saved set is reloaded here rather than captured earlier,
                                    // so it reflects any change made before confirmation.
                                    if(mp.size() > 0)
                                        mp.remove(path);

                                    App.savePaths(context, mp);

                                }
                            });
                            break;

                        }

                        // Runs after the chosen action has been started, for every category.
                        if(dataSource != null)
                            dataSource.close();
                    }
                };
            }
            return clickListener;
        }
    }
    /**
     *
     * The category of an item defining the action to be performed after selection
     *
     */
    public enum MapOptionCategory{

        /**
         * VIEW opens the map, SELECT and DESELECT change the saved selection, and DELETE removes
         * the file after confirmation.
         */
        VIEW,
        SELECT,
        DESELECT,
        DELETE
    }
}
