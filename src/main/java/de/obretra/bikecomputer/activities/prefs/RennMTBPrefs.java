/*
 * Shows the road-bike and MTB settings screen from an XML resource, adds a closing toolbar, opens
 * the chosen site's web pages, and manages a list of bike names with numeric IDs. The list is
 * stored as a serialized map in a private app file, with a fallback that reads older entries from
 * shared preferences. setupBikeAddView fills a dialog view from that map, one bike in the fixed
 * fields and the rest as generated rows. submitBikes later reads all fields back into a new map
 * and overwrites the file. submitBikes needs setupBikeAddView to have run first, because it reads
 * the fixed fields and the tracked row fields that setupBikeAddView and the row builders set up.
 */
package de.obretra.bikecomputer.activities.prefs;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity class for the Rennrad and MTB specific preferences in a {@link PreferenceActivity}
 */

public class RennMTBPrefs extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.applyLocale(getBaseContext());
		// Status bar color and task description need API 21; older devices skip this and only load
		// the preferences.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));
			
			Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher_round);
			
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null,icon,getResources().getColor(R.color.bikecomputerblue_dark));
			
			this.setTaskDescription(taskDesc);
			
			// The task description was built from the bitmap before it is recycled, so recycling
			// comes last.
			icon.recycle();
			
		}
		
		// Runs after applyLocale so the preference titles load in the chosen language.
		addPreferencesFromResource(R.xml.renn_mtb_settings); 

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any dialog still open for this context, so none outlives the activity.
		GlobalDialogFactory.dismissDialog(getBaseContext(), true);
	}
	 
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        // Goes three parents up from the preference list to reach the layout that holds it; if
        // that view is not a LinearLayout, the cast fails, the toolbar is skipped and only a log
        // entry is written.
        try{

            //add the close button to the android provided
            //action bar
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                    .getParent().getParent().getParent();
            Toolbar bar = (Toolbar) LayoutInflater.from(this)
                    .inflate(R.layout.settings_toolbar, root, false);
            // Index 0 puts the toolbar above the list; its navigation icon closes the screen.
            root.addView(bar, 0); // insert at top
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
         
        }catch(ClassCastException e){
            Log.e("RennPrefs","cce",e);

        }
    }

	/**
	 * Only odd values are used: each generated row takes two consecutive view IDs, so this grows
	 * by 2 per row (1, 3, 5, …).
	 */
	public int nextBikeId = 1;
	public EditText bikeNameField;
	public EditText bikeIdField;
	/**
	 * Container for the extra bike rows, assigned in setupBikeAddView.
	 */
	public LinearLayout  bikeLayout;

	/**
	 * Delete icons of the generated rows; setupBikeAddView gives the click listener to the ones
	 * that exist when it runs.
	 */
	public List<ImageView> deleteButtons = new ArrayList<>();
	/**
	 * Name and ID fields of the generated rows in pairs, name at even indexes and ID at odd ones;
	 * submitBikes relies on this pairing.
	 */
	public List<EditText> bikeFields = new ArrayList<>();


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		
			// Returning false at the end lets the framework go on with its default handling for
			// every key, including the three handled here.
			if(preference.getKey().equals("UPLOAD_BIKES")){
				
				new GlobalDialogFactory(RennMTBPrefs.this,GlobalDialogFactory.DialogTypes.ADD_BIKE);
				
			} else if(preference.getKey().equals("LINK_API")){
				
				// SITE_PREFS holds the site as a string: "1" (also the default) picks the
				// road-bike site and any other number picks the MTB site; text that is not a
				// number makes parseInt throw.
				int site = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RennMTBPrefs.this).getString("SITE_PREFS","1"));
				
				final Intent intent = new Intent(Intent.ACTION_VIEW);		
				if(site ==1){
					intent.setData(Uri.parse("http://trainingsverwaltung.rennrad-news.de/users/apikey")); //api key link for rennrad-news.de site
				} else {
					intent.setData(Uri.parse("http://trainingsverwaltung.mtb-news.de/users/apikey")); //api key link for mtb-news.de site
				}
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
					Log.e("RennMTBPrefs","error starting rennrad intent",e);
					Toast.makeText(getBaseContext(), getString(R.string.error_no_browser), Toast.LENGTH_LONG).show();
				}
	
			} else if(preference.getKey().equals("LINK_BIKES")){
				//open a browser to let the user look up his bikes
				int site = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(RennMTBPrefs.this).getString("SITE_PREFS","1"));
				
				final Intent intent = new Intent(Intent.ACTION_VIEW);		
				if(site ==1){
					intent.setData(Uri.parse("http://trainingsverwaltung.rennrad-news.de/bikes"));
				} else {
					intent.setData(Uri.parse("http://trainingsverwaltung.mtb-news.de/bikes")); 
				}
				
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException e){
					Log.e("RennMTBPrefs","error starting mtb intent",e);
					Toast.makeText(getBaseContext(), getString(R.string.error_no_browser), Toast.LENGTH_LONG).show();
				}
			}
		return false;
	}

	/**
	 * The ID becomes the view ID and also picks the hint: odd IDs label a name field and even IDs
	 * an ID field.
	 */
	public final EditText createBikeField(int id, String bikeName){
		
		EditText bikeText = new EditText(RennMTBPrefs.this);
		
		bikeText.setId(id);
		bikeText.setText(bikeName);	

		LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paramsText.weight = 1.0f;

		// Example: row ID 3 gives the name field 3 ("Bike Name") and the ID field 4 ("Bike ID").
		if(id %2 != 0){
			bikeText.setHint("Bike Name");
		}else{
			bikeText.setHint("Bike ID");
		}
		
		bikeText.setLayoutParams(paramsText);
		bikeFields.add(bikeText);
		return bikeText;
	}
	
	/**
	 * Records the icon in deleteButtons so setupBikeAddView can attach the delete listener later.
	 */
	public final ImageView createDeleteButton(int id) {


		ImageView del = new ImageView(RennMTBPrefs.this);
		
		del.setImageResource(R.drawable.ic_delete);
		del.setId(id);
		
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		del.setLayoutParams(imgParams);

		deleteButtons.add(del);
		
		return del;
	}
	
	/**
	 * Builds one horizontal row: name field, ID field, delete icon. Each field is also recorded in
	 * bikeFields.
	 */
	public final LinearLayout createBikeRow(int id, String bikeName, String bikeID){

		LinearLayout ret = new LinearLayout(RennMTBPrefs.this);

		LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		relParams.setMargins(10, 3, 10, 3);
		ret.setLayoutParams(relParams);
		ret.setId(id);

		// The name field takes id and the ID field takes id + 1; the delete icon reuses id + 1.
		// Example: id 5 gives a row and name field with ID 5, and an ID field and icon with ID 6.
		int fId = id;
		
		ret.addView(createBikeField(fId++, bikeName));
		ret.addView(createBikeField(fId, bikeID));
		ret.addView(createDeleteButton(fId));
		
		ret.setOrientation(LinearLayout.HORIZONTAL);
		
		return ret;

	}
	
	

	/**
	 * Binds the dialog's fixed name/ID fields, row container, add button and headline, and fills
	 * them from readBikeIds.
	 */
	public void setupBikeAddView(final View dialogView) {

		final TextView mHeadline_tv = (TextView) dialogView.findViewById(R.id.enter_bikes_tv);

		bikeLayout = (LinearLayout) dialogView.findViewById(R.id.bike_add_layout);
		ImageView addButton = (ImageView) dialogView.findViewById(R.id.add_button);
	
		bikeNameField = (EditText) dialogView.findViewById(R.id.bike_name);
		bikeIdField = (EditText) dialogView.findViewById(R.id.bike_id);
		
		int bikeCount = 0;
		//first set the edittext field to the first saved bike if available
		try {
			
			// If readBikeIds returns null or throws, the call on the map fails and the catch shows
			// the wrong-bike toast. The dialog is still wired up below, with the first-time
			// headline.
			final HashMap<String, Integer> bike = readBikeIds();
			bikeCount = bike.size();
			
			// HashMap order is unspecified, so any saved bike may land in the fixed fields; the
			// rest become rows.
			final Iterator<String> it = bike.keySet().iterator();
			
			if(it.hasNext()){
				
				final String name = it.next();
				final Integer bikeId = bike.get(name);
				
				bikeNameField.setText(name);
				bikeIdField.setText(Integer.toString(bikeId)); 
		
			}
			//add additional bikes from saved settings as table rows so that one can edit all saved bikes
			while(it.hasNext()){
				
				final String name = it.next();
				final Integer bikeId = bike.get(name);
	
				// Rows loaded here get their delete listener from the loop further down, since the
				// listener is created after this loop.
				bikeLayout.addView(createBikeRow(nextBikeId,name,Integer.toString(bikeId)));
				nextBikeId += 2;
			}
			
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.wrong_bike), Toast.LENGTH_SHORT).show();
		}

		// Removes the row's name and ID fields (children 0 and 1) from bikeFields before dropping
		// the row. This keeps the even/odd pairing that submitBikes reads.
		final View.OnClickListener deleteListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout vg = (LinearLayout) v.getParent();
					bikeFields.remove(vg.getChildAt(0));
					bikeFields.remove(vg.getChildAt(1));

					bikeLayout.removeView(vg);
				}
			};

		addButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						
						// New rows start empty and get the delete listener right away, because the
						// loop below only covers icons that exist now.
						final LinearLayout row = createBikeRow(nextBikeId,"","");
						row.getChildAt(2).setOnClickListener(deleteListener);
						bikeLayout.addView(row);
						nextBikeId += 2;

					}
				});
		
		// The rows loaded from storage get the listener here, rows added later when they are added.
		for (final ImageView del : deleteButtons) {
			del.setOnClickListener(deleteListener);
		}
		
		// A non-zero count means at least one saved bike was read, so the headline offers editing
		// instead of first entry.
		if (bikeCount > 0) {
			mHeadline_tv.setText(getResources().getString(R.string.edit_bikes));
		} else {
			mHeadline_tv.setText(getResources().getString(R.string.enter_bikes));
		}
	}
	
	/**
	 * collects the bike names and ids entered in the dialog and saves them,
	 * so that trackdata can be uploaded to the appropriate bike
	 */
	public void submitBikes() {
		
		// Resets the row-ID counter so the next dialog numbers its rows from 1 again.
		nextBikeId = 1;
		final HashMap<String,Integer> bikeids = new HashMap<>();
		
		// The fixed pair is kept only if the trimmed name is non-empty and the ID text parses as
		// an int; an empty ID field also fails parsing and shows the toast.
		String bikeField = bikeNameField.getText().toString().trim();
		boolean nameExists = !(bikeField.matches(""));
		
		int id;
		boolean idParsed = false;
		
		try{
			id = Integer.parseInt(bikeIdField.getText().toString());
			idParsed = true;
		}catch(NumberFormatException e){
			Toast.makeText(getBaseContext(), getResources().getString(R.string.wrong_bike), Toast.LENGTH_SHORT).show();
			id = 0;
		}

		if(!nameExists || !idParsed)
			
		{
		} else {
			bikeids.put(bikeField, id);
		}
		String name = "";
		idParsed = false;
		nameExists = false;
		// Walks bikeFields in pairs: the even index supplies the name, the following odd index the
		// ID, and the pair is stored only when both are valid. Example: ["Road", "12", "", "7"]
		// stores only Road→12.
		for(int i = 0; i<bikeFields.size();i++){
			
			if(i %2 == 0){
				bikeField = bikeFields.get(i).getText().toString();
				// An empty ID field skips parsing without a toast, but the pair is still dropped
				// because idParsed stays false.
				if(!bikeField.matches("")){
					name = bikeFields.get(i).getText().toString().trim();
					nameExists = true;
				}	
				
			}else {
				try{
					bikeField = bikeFields.get(i).getText().toString();
					if(!bikeField.matches("")){
						id = Integer.parseInt(bikeFields.get(i).getText().toString());
						idParsed = true;
					}
					
				}catch(NumberFormatException e){
					Toast.makeText(getBaseContext(), getResources().getString(R.string.wrong_bike), Toast.LENGTH_SHORT).show();
					idParsed = false;
				}

				// A name used twice keeps the ID of its last valid pair, because put replaces the
				// earlier entry.
				if(!nameExists || !idParsed){
				} else {
					bikeids.put(name, id);
				}
				
				// Reset after each ID field so a valid name cannot pair with the next row's ID.
				name = "";
				nameExists = false;
				idParsed = false;
				
			}

		}
		
		
		
		
		// Removes the previous file first; if deletion fails this is only logged, and the write
		// below still runs.
		final File old = getFileStreamPath("bikecomputerpro_bike_ids");
		if(old.exists()){
			if (!old.delete()) {
				Log.w("Upload_Prefs","Error deleting file");
			}
		}
				
		writeBikeIds(bikeids);
		
		// Clears the tracked views so a later setupBikeAddView starts with an empty list of rows.
		bikeFields.clear();
		deleteButtons.clear();
	
	}
	
	/**
	 * Returns the saved name→ID map, a map rebuilt from older shared-preference entries when the
	 * file is missing, or null when reading fails before a map is read.
	 */
	public final HashMap<String,Integer> readBikeIds() {

		HashMap<String,Integer> bike = null;
		
			// Initialize the map with values from the file
		
		 	try	{
		 		
		 		FileInputStream fis = getBaseContext().openFileInput("bikecomputerpro_bike_ids");
	
		 		ObjectInputStream is = new ObjectInputStream(fis);
			 		
				// Unchecked cast: the file is assumed to hold the HashMap written by writeBikeIds.
				bike = (HashMap<String,Integer>) is.readObject();
				is.close();
			} catch (FileNotFoundException e) {			
				// Fallback: rebuilds the map from the "BIKE_IDS" preferences, with "bikes_amount"
				// as the count and keys "bike_0", "bike_1", and so on. The rebuilt map is not
				// written back here.
				Log.e("RennMTBPrefs","load failed",e);
			
			// if not found it can be if a older version was used, which has stored its settings differently, fix this problem

				bike = new HashMap<String,Integer>();
				final ArrayList<String> temp = new ArrayList<>();
				
				final SharedPreferences prefs = getSharedPreferences("BIKE_IDS", 0);
				
				int max = prefs.getInt("bikes_amount", 0);
				
				for(int i = 0; i < max; i++){
					
					final String scanner = prefs.getString("bike_"+i, "");
					
					// Entries of 5 characters or fewer are skipped, because the parsing below
					// needs more than that.
					if(scanner != null && scanner.length() >5)
						temp.add(scanner);
			
				}
				
				// Each entry splits into name = all but the last 5 characters and ID = the last 4
				// characters; the character in between is dropped. Example: "Renner_1234" gives
				// name "Renner" and ID 1234.
				if(temp.size()>0 && temp.get(0).length() >5 )
					bike.put(temp.get(0).substring(0,temp.get(0).length()-5), Integer.parseInt(temp.get(0).substring(temp.get(0).length()-4,temp.get(0).length())));
				
				// If a parse here throws, the exception leaves this catch block; the sibling catch
				// below does not handle it, so it reaches the caller.
				if(temp.size()>1){
					for(int i = 1; i < temp.size();i++)
						bike.put(temp.get(i).substring(0,temp.get(i).length()-5), Integer.parseInt(temp.get(i).substring(temp.get(i).length()-4,temp.get(i).length())));
				}
				 
			}catch(Exception e) {
				// Other failures, such as an unreadable stream or an unknown class, are only
				// logged; bike stays null unless the map was already read.
				Log.e("RennMTBPrefs","load failed",e);
			}
		
			return bike;
	}
	
	/**
	 * Serializes the map into the private file that readBikeIds opens, replacing its contents.
	 */
	public final void writeBikeIds(final HashMap<String,Integer> bikeids){
		
		try
		{
			FileOutputStream fos = getBaseContext().openFileOutput("bikecomputerpro_bike_ids", Context.MODE_PRIVATE);
			
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(bikeids);
			os.flush();
			os.close();
		}
		catch(IOException e)
		{
			// A failed save is only logged; the user gets no notice and the caller continues as
			// normal.
			Log.e("RennMTBPrefs"," save failed",e);

		}
		
	}
}
