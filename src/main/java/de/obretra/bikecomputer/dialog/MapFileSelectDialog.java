/*
 * Scans storage in a background task for files with a given extension, shows them in a list dialog
 * and reports the chosen path, or a cancel, to a FileSelectListener. The constructor stores its
 * arguments and starts MapFileScanTask at once. onPreExecute shows a spinner and clears
 * foundPaths, doInBackground collects paths, and onPostExecute appends those whose file name is
 * not already present and then calls createDialog. The adapter, the row views and the item click
 * all read the same foundPaths list. The dialog lives in the static
 * GlobalDialogFactory.mCurrentDialog, which both click handlers dismiss.
 */
package de.obretra.bikecomputer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.views.CustomFontTextView;
import app.map.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapFileSelectDialog extends GlobalDialogFactory {

	public final static String TAG = MapFileSelectDialog.class.getSimpleName();

	public String fileExtension; // desired extension of the file
	/**
	 * Used only when searchDirectory is set; a null value is scanned as depth 0.
	 */
	public Integer searchDepth; // desired searchDepth 
	public boolean showFileSize; // if Filesize should be displayed in the items

	/**
	 * Filled by the scan task and read by the adapter and the item click handler, so list
	 * positions map directly to these paths.
	 */
	public ArrayList<String> foundPaths;

	public File searchDirectory; // desired searchDirectory 

	public FileSelectListener listener;

	public MapFileSelectDialog(final Activity activity, final GlobalDialogFactory.DialogTypes currentType, final String fileExtension, final File searchDirectory,
			final int searchDepth, final boolean showSize, final FileSelectListener listener) {
		super(activity, currentType);

		this.showFileSize = showSize;

		this.searchDirectory = searchDirectory;

		this.activity = activity;

		// mCurrentType is static, so each new dialog overwrites the type set by the previous one.
		GlobalDialogFactory.mCurrentType = currentType;

		this.listener = listener;

		this.fileExtension = fileExtension;

		this.searchDepth = searchDepth;

		this.foundPaths = new ArrayList<>();

		// The caller does not call createDialog; the task does so from onPostExecute once scanning
		// finishes.
		new MapFileScanTask().execute();//start the scanning
	}

	public final void createDialog(){

		AlertDialog.Builder creation = new AlertDialog.Builder(activity);

		final View content = LayoutInflater.from(activity).inflate(R.layout.mapfile_selection, null);

		// The adapter is backed by foundPaths itself, so it shows exactly the entries merged in
		// just before this call.
		MapFileAdapter mfa = new MapFileAdapter(activity.getBaseContext(), R.layout.mapfile_item, foundPaths);

		final ListView mapFiles = (ListView) content.findViewById(R.id.mapfile_listview);

		mapFiles.setAdapter(mfa);

		mapFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

				// mCurrentDialog is the static dialog assigned in createDialog; it is dismissed
				// before the listener runs.
				GlobalDialogFactory.mCurrentDialog.dismiss();
				// The position indexes foundPaths directly because that list backs the adapter.
				final String foundFilePath = foundPaths.get(position);

				listener.onFileSelected(foundFilePath);
			}
		});

		CustomFontTextView cancel = (CustomFontTextView) content.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// onCancel runs only when a listener was given; the dialog is dismissed either
				// way.
				if(listener != null){
					listener.onCancel();
				}

				GlobalDialogFactory.mCurrentDialog.dismiss();
			}
		});

		creation.setIcon(R.drawable.ic_launcher_round)
		.setTitle(activity.getString(R.string.app_name))
		.setView(content);

		GlobalDialogFactory.mCurrentDialog = creation.create();
		// Touches outside the dialog do not close it, so it normally ends through a selection or
		// the cancel button.
		GlobalDialogFactory.mCurrentDialog.setCanceledOnTouchOutside(false);
		GlobalDialogFactory.mCurrentDialog.show();
	}

	@SuppressWarnings("deprecation")
	public class MapFileScanTask extends AsyncTask<Void, Void, ArrayList<String>>{

		public ProgressDialog progressDialog = null;

		@Override
		public void onPreExecute() {

			super.onPreExecute();

			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(activity.getString(R.string.fetching_data));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIcon(R.drawable.ic_launcher_round);
			progressDialog.show();

			//empty any foundpaths
			foundPaths.clear();
		}

		@Override
		public ArrayList<String> doInBackground(Void... params) {

			ArrayList<String> newPathsDetected = new ArrayList<>();
			
			//check for a user specified directory
			try {
				// With no directory, the external MediaStore files table is queried for the DATA
				// path of rows with MEDIA_TYPE 0, and then the app directory is scanned to depth
				// 1. With a directory, only that directory is scanned, to searchDepth.
				if(searchDirectory == null){

					//no specified directory, go find
					final Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
							new String[] {MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.MEDIA_TYPE + "=0", null, null);

					try {
					if (cursor != null && cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							do {
								final String path = cursor.getString(cursor
										.getColumnIndex(MediaStore.Files.FileColumns.DATA));
								// a row without a file path has nothing to look at
								if (path == null) continue;

								// The extension is the text after the last dot, for example
								// "/sdcard/maps/berlin.map" gives "map". A path with no dot is
								// compared whole, and the comparison is case-sensitive, so
								// "BERLIN.MAP" does not match "map".
								final String fileExtension = path.substring(path.lastIndexOf(".") + 1, path.length());

								if (fileExtension.equals(MapFileSelectDialog.this.fileExtension)) {

									File file = new File(path);

									// The exact-path check stops repeated rows, and exists() drops
									// rows whose file is no longer on disk.
									if (!newPathsDetected.contains(path) && file.exists()) {//do not add twice

										newPathsDetected.add(path);
										if (App.debugMode) {
											Log.d(TAG, "adding path : " + path);
										}
									}
								}
							} while (cursor.moveToNext());
						}
					}
					} finally {
					// closed also when reading a row throws
					if(cursor != null){
						cursor.close();
					}
					}
					
					// additionally search the app's own directory
					newPathsDetected.addAll(AppUtils.listFilesWithExtension(IOUtils.getAppDirectory(activity), 1,
							fileExtension));

				}else {
					//a user specified directory
					//only search this directory for possible map files
					newPathsDetected.addAll(AppUtils.listFilesWithExtension(searchDirectory, searchDepth == null ? 0 : searchDepth, fileExtension));
				}

			} catch (Exception e) {
				// Any failure ends the scan, and the paths collected up to that point are still
				// returned.
				Log.e(TAG, "error doInBackground", e);
			}
			return newPathsDetected;
		}

		@Override
		public void onPostExecute(ArrayList<String> foundMapFiles) {
			super.onPostExecute(foundMapFiles);


			// While the activity is finishing, neither the list dialog is built nor the spinner
			// dismissed.
			if(activity != null && !activity.isFinishing()){

				//detect duplicates when comparing only filenames

				try{

					// Names are compared after the last slash against foundPaths, including
					// entries added earlier in this loop. For "/a/x.map" and "/b/x.map" only the
					// first is kept, so MediaStore results win over the app-directory results
					// appended after them.
					for(String path_a : foundMapFiles){

						String file_a = path_a.substring(path_a.lastIndexOf("/") + 1, path_a.length());

						boolean duplicateFound = false;

						for(String path_b : foundPaths){

							String file_b = path_b.substring(path_b.lastIndexOf("/") + 1, path_b.length());

							if(file_a.equals(file_b)){

								duplicateFound = true;
							}
						}

						if(!duplicateFound){
							foundPaths.add(path_a);
						}
					}	

					createDialog();

				}catch(Exception e){
					Log.e(MapFileSelectDialog.class.getSimpleName(), "error onPostExecute", e);
				}
				// The spinner is dismissed after createDialog, even when merging or building the
				// list threw.
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}catch(Exception e){
					Log.e(TAG, "error removing pd");
				}
			}
		}
	}

	public class MapFileAdapter extends ArrayAdapter<String>{

		public MapFileAdapter(final Context context, final int resource, final List<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads foundPaths rather than getItem; both refer to the same list.
			String item = foundPaths.get(position);

			if (convertView == null) {
				LayoutInflater inflater;
				inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Rows are inflated from new_mapfile_item; the layout id passed to the constructor
				// is not used here.
				convertView = inflater.inflate(R.layout.new_mapfile_item, parent, false);
			}

			String filename = item;

			filename = filename.substring(
					filename.lastIndexOf("/") + 1, filename.length());

			if (filename != null) {

				TextView nameTV = (TextView) convertView
						.findViewById(R.id.file_title);
				nameTV.setText(filename);

				TextView sizeTV =  (TextView) convertView
						.findViewById(R.id.file_size);

				if(showFileSize){
					
					File toGetSize = new File(item);
					String sizeText = "";

					// For "map" files, 52428800 bytes / 1048576 shows "50.00 MB". Other extensions
					// use kB, so 2048 bytes shows "2.00 kB". The decimal separator follows the
					// default locale.
					if(fileExtension.equals("map")){

						float size = toGetSize.length() / 1048576f; //size in Megabyte

						sizeText = String.format(Locale.getDefault(),"%.2f MB", (size));
					}else{

						float size = toGetSize.length() / 1024f; //size in Kilobyte

						sizeText = String.format(Locale.getDefault(),"%.2f kB",(size));
					}

					sizeTV.setText(sizeText);	
				}else{
					// With sizes disabled, the size view is hidden instead of left empty.
					sizeTV.setVisibility(View.GONE);

				}
			}
			return convertView;
		}
	}

	/**
	 * onFileSelected receives the full path of the tapped entry; onCancel is called only from the
	 * cancel button.
	 */
	public interface FileSelectListener{
		public void onFileSelected(final String path);
		public void onCancel();
	}
}
