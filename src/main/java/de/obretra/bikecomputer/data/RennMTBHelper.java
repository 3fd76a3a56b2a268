package de.obretra.bikecomputer.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import v1.ChoiceCallback;
import callbacks.CompletionListener;

/**
 * The first bike pair lives in bikeNameField and bikeIdField. Further pairs are rows added to
 * bikeAddLayout.
 */
public class RennMTBHelper {

	public Activity activity;
	/**
	 * Ids are handed out in steps of 2. A row's name field uses nextViewId, and its id field and
	 * delete button use nextViewId + 1.
	 */
	public int nextViewId;

	public EditText bikeNameField, bikeIdField;
	public LinearLayout bikeAddLayout;

	public List<ImageView> deleteButtons;
	/**
	 * Holds name and id fields alternately, name at even index and id at odd. submitBikes relies
	 * on this pairing.
	 */
	public List<EditText> bikeFields;

	/**
	 * 
	 * @param context
	 *          the activity, needed for showing dialogs
	 */
	public RennMTBHelper(Activity context) {
		this.activity = context;
		nextViewId = 1;
		deleteButtons = new ArrayList<ImageView>();
		bikeFields = new ArrayList<EditText>();
	}

	/**
	 * 
	 * @param id
	 * @param text
	 * @return a programmatically created EdtiText
	 */
	public final EditText createBikeField(int id, String text) {
		final EditText editText = new EditText(activity);

		editText.setId(id);
		editText.setText(text);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.weight = 1.0f;

		// Rows start at odd ids from 1, so the name field has an odd id and the id field the
		// following even one.
		if (id % 2 == 0) {
			editText.setHint("Bike ID");
		} else {
			editText.setHint("Bike Name");
		}

		editText.setLayoutParams(params);

		bikeFields.add(editText);

		return editText;
	}

	/**
	 * 
	 * @param id
	 * @return a programmatically created delete icon
	 */
	public final ImageView createDeleteButton(int id) {

		final ImageView button = new ImageView(activity);
		button.setImageResource(R.drawable.ic_delete);
		button.setId(id);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		button.setLayoutParams(params);
		deleteButtons.add(button);

		return button;
	}

	/**
	 * Create a row that builds the View for bike id and name containing also a delete Button
	 * 
	 * @param id
	 * @param bikeName
	 * @param bikeId
	 * @return
	 */
	public final LinearLayout createBikeRow(int id, String bikeName, String bikeId) {

		final LinearLayout rowLayout = new LinearLayout(activity);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(10, 3, 10, 3);
		rowLayout.setLayoutParams(params);
		rowLayout.setId(id);

		rowLayout.addView(createBikeField(id, bikeName));
		// The id field and the delete button share id + 1. The row shares id with the name field.
		++id;
		rowLayout.addView(createBikeField(id, bikeId));
		rowLayout.addView(createDeleteButton(id));
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);

		return rowLayout;

	}

	/**
	 * saves the currently entered bike ids
	 */
	public void submitBikes() {

		// Reset so ids restart at 1 when rows are rebuilt.
		this.nextViewId = 1;

		// read if in top row a setting entered

		final HashMap<String, Integer> bikes_map = new HashMap<String, Integer>();
		boolean nameExists = false;
		int idNumber = 0;
		boolean idParsed = false;
		// The top pair is stored only if the trimmed name is non-empty and the id parses. idParsed
		// becomes true only after a successful parse.
		String bike_name = bikeNameField.getText().toString().trim();
		if (!bike_name.matches("")) {
			nameExists = true;
		}
		final String bike_id = bikeIdField.getText().toString();
		try {
			idNumber = Integer.parseInt(bike_id);
			idParsed = true;
		} catch (NumberFormatException n) {
			Toast.makeText(activity,
					activity.getString(R.string.wrong_bike),
					Toast.LENGTH_SHORT).show();
		}

		/* place first entry if available */
		if (nameExists && idParsed) {
			
			bikes_map.put(bike_name, idNumber);
		}

		nameExists = false;

		/* get the values of the other fields */
		bike_name = "";
		// Even entries give a name and odd entries its id. On duplicate names the later pair
		// overwrites the earlier one.
		for (int i = 0; i < bikeFields.size(); i++) {

			if (i % 2 == 0) {

				if (!bikeFields.get(i).getText().toString().matches("")) {
					nameExists = true;
					bike_name = bikeFields.get(i).getText().toString().trim();
				}

			} else {
				idParsed = false;
				try {
					if (!bikeFields.get(i).getText().toString().matches("")) {
						idNumber = Integer.parseInt(bikeFields.get(i).getText()
								.toString());
						idParsed = true;
					}

				} catch (NumberFormatException n) {
					Toast.makeText(activity,
							activity.getString(R.string.wrong_bike),
							Toast.LENGTH_SHORT).show();
				}

				if (nameExists && idParsed) {

					bikes_map.put(bike_name, idNumber);
				}

				nameExists = false;
				bike_name = "";

			}
		}

		/* delete former file if exists */
		final File file = activity.getFileStreamPath("bikecomputerpro_bike_ids");
		if (file.exists()) {
			if(!file.delete())
				Log.w("RennMTBHelper", "error deleting bike ids");
		}
		/* write map into file */
		writeBikeIds(bikes_map);

		/* clear old data */

		bikeFields.clear();
		// Both lists are emptied after saving. The views stay in the layout.
		deleteButtons.clear();

	}

	/**
	 * load the bike ids from the serialized HashMap file, falling back to the
	 * legacy format stored in the shared preferences
	 * 
	 * @return
	 */

	public final HashMap<String, Integer> readBikeIds() {

		// Stays null if the file exists but cannot be read or deserialised. setupBikeAddView then catches
		// the resulting exception and shows a toast.
		HashMap<String, Integer> bikes_map = null;

		/* try to load the bikes as a map */
		try {

			final FileInputStream fis = activity
					.openFileInput("bikecomputerpro_bike_ids");
			final ObjectInputStream is = new ObjectInputStream(fis);
			// Unchecked cast of the map written by writeBikeIds.
			bikes_map = (HashMap<String, Integer>) is.readObject();
			if (App.debugMode) {
				Log.v("RennMTBHelper", "views loaded");
			}
			is.close();

		} catch (FileNotFoundException fnr) {
			Log.e("RennMTBHelper", "load failed", fnr);
			/*
			 * possibly a older version where a string was saved in the shared
			 * preferences try to parse this data
			 */
			bikes_map = new HashMap<String, Integer>();

			final ArrayList<String> list = new ArrayList<String>();
			final SharedPreferences preferences = activity.getSharedPreferences("BIKE_IDS", Context.MODE_PRIVATE);

			// Legacy entries bike_0 … bike_{n-1} are a name, one separator character and a 4-digit
			// id. "MyBike_1234" gives name "MyBike" and id 1234. Entries of 5 characters or fewer
			// are skipped.
			int amount = preferences.getInt("bikes_amount", 0);

			for (int i = 0; i < amount; i++) {

				String currentEntry = preferences.getString("bike_" + i, "");
				if (currentEntry != null && currentEntry.length() > 5) {
					list.add(currentEntry);
				}
			}

			// A non-numeric id part throws NumberFormatException. The outer catch then returns the
			// map with the entries parsed so far.
			if (list.size() > 0 && list.get(0).length() > 5) {
				bikes_map.put(
						list.get(0).substring(0, list.get(0).length() - 5), Integer
								.parseInt(list.get(0).substring(
										list.get(0).length() - 4, list.get(0).length())));
			}

			if (list.size() > 1) {

				for (int i = 1; i < list.size(); i++) {
					bikes_map.put(
							list.get(i).substring(0, list.get(i).length() - 5),
							Integer.parseInt(list.get(i).substring(
									list.get(i).length() - 4, list.get(i).length())));
				}
			}

		} catch (Exception e) {
			Log.e("RennMTBHelper", "load failed", e);
		}

		return bikes_map;
	}

	/**
	 * 
	 * @param v
	 *            the view to load the bikes id to ask about
	 */
	public void setupBikeAddView(View v) {

		// do view initialization

		final TextView enterBikesText = (TextView) v.findViewById(R.id.enter_bikes_tv);

		bikeAddLayout = (LinearLayout) v.findViewById(R.id.bike_add_layout);

		final ImageView addButton = (ImageView) v.findViewById(R.id.add_button);

		bikeNameField = (EditText) v.findViewById(R.id.bike_name);

		bikeIdField = (EditText) v.findViewById(R.id.bike_id);

		int size = 0;
		try {

			final HashMap<String, Integer> bikes_map = readBikeIds();
			// insert all entries from map in view
			size = bikes_map.size();

			// HashMap order is unspecified, so which bike fills the top fields is arbitrary.
			final Iterator<String> it = bikes_map.keySet().iterator();

			// insert the values first into the two Strings on the top of the list

			if (it.hasNext()) {

				final String name = it.next();
				final Integer bikeId = bikes_map.get(name);

				bikeNameField.setText(name);
				bikeIdField.setText(Integer.toString(bikeId));

			}

			// check if there are more entries in the list to add

			while (it.hasNext()) {
				final String name = it.next();
				final Integer bikeId = bikes_map.get(name);

				bikeAddLayout.addView(createBikeRow(nextViewId, name,
						Integer.toString(bikeId)));
				// Each row consumes two ids.
				nextViewId += 2;

			}

		} catch (Exception e) {
			// the stored data could not be read
			Toast.makeText(activity,
					activity.getString(R.string.wrong_bike),
					Toast.LENGTH_SHORT).show();
		}

		// create ui elements and bind their logic

		/* add new field if add button gets clicked */

		/*
		 * Remove a row from the view if the delete button is clicked
		 */

		final View.OnClickListener deleteListener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					final LinearLayout row = (LinearLayout) view.getParent();

					// Removing both fields of the row keeps the name/id alternation in bikeFields.
					bikeFields.remove(row.getChildAt(0));
					bikeFields.remove(row.getChildAt(1));

					bikeAddLayout.removeView(row);

				}
			};

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				/* create a new row and add the row programmatically */

				final LinearLayout row = createBikeRow(nextViewId, "", "");
				row.getChildAt(2).setOnClickListener(deleteListener);
				bikeAddLayout.addView(row);
				nextViewId += 2;
			}
		});

		for (final ImageView delButton : deleteButtons) {
			delButton.setOnClickListener(deleteListener);
		}

		// size stays 0 when reading failed.
		if (size > 0) {
			enterBikesText.setText(activity.getString(R.string.edit_bikes));

		} else {
			enterBikesText.setText(activity.getString(R.string.enter_bikes));

		}

	}

	/**
	 * 
	 * write the map into a file
	 */
	public final void writeBikeIds(HashMap<String, Integer> map) {

		try {
			// Replaces the private file with the serialised map. A failure is only logged.
			final FileOutputStream fos = activity.openFileOutput(
					"bikecomputerpro_bike_ids", Context.MODE_PRIVATE);
			final ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(map);
			oos.flush();
			oos.close();
		} catch (IOException ios) {
			Log.e("RennMTBHelper", " save failed", ios);
		}
	}
	/**
	 * For SITE, item 0 or 1 stores "1" or "2" under SITE_PREFS and calls the listener. For BIKES
	 * and API, a browser page opens and the listener is not called.
	 */
	public void showSiteDialog(final SelectionType type, final CompletionListener l) {
		final CharSequence items[] = new CharSequence[2];
		items[0] = "Rennrad-News.de";
		items[1] = "MTB-News.de";
		GlobalDialogFactory dia = new GlobalDialogFactory(activity, GlobalDialogFactory.DialogTypes.ITEM_SELECTION, activity.getString(R.string.voc_renn_mtb), items,
				new ChoiceCallback() {

					@Override
					public void onChoice(int item) {

						Intent intent = null;
						switch (item) {
						case 0:
							switch (type) {
							case API:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://trainingsverwaltung.rennrad-news.de/users/apikey"));
								break;
							case BIKES:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://trainingsverwaltung.rennrad-news.de/bikes"));
								break;
							case SITE:
								final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
								prefs.edit().putString("SITE_PREFS", "1").apply();
								l.onComplete(true);
								break;

							default:
								break;
							}
							break;

						case 1:
							switch (type) {
							case API:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://trainingsverwaltung.mtb-news.de/users/apikey"));
								break;
							case BIKES:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://trainingsverwaltung.mtb-news.de/bikes"));
								break;
							case SITE:
								final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
								prefs.edit().putString("SITE_PREFS", "2").apply();
								l.onComplete(true);
								break;

							default:
								break;
							}

							break;

						default:
							break;
						}

						// With no browser, a toast is shown instead of propagating
						// ActivityNotFoundException.
						if (intent != null) {
							try {
								activity.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e("RennMTBHelper", "error starting oam intent", e);
								Toast.makeText(activity, activity.getString(R.string.error_no_browser), Toast.LENGTH_LONG).show();
							}
						}
					}
				});

	}
	public enum SelectionType{
		SITE,
		API,
		BIKES;
	}
}
