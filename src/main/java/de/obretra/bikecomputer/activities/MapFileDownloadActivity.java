/*
 * Lets the user browse downloadable map files listed on web pages and download one into the app's
 * storage. The root list is a fixed set of continent links. Tapping a link runs MapListTask, which
 * fetches the page and turns its table into further links or into bookmarks carrying a size.
 * showEntries then swaps these into the adapter, and navigationLevel records the depth so that
 * back navigation can restore the earlier list and title. Tapping a bookmark may ask for internal
 * or external storage, checks write access and free space, and asks before overwriting.
 * startDownload then hands the URL, target path and size to MapDownloadTask and returns the
 * downloaded path to the caller.
 */
package de.obretra.bikecomputer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import adapter.MapFileAdapter;
import app.map.AppUtils;
import app.route.Bookmark;
import app.route.Link;
import app.route.Linkable;
import app.tasks.MapDownloadTask;
import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory.DialogTypes;
import de.obretra.bikecomputer.views.CustomFontTextView;
import v1.ChoiceCallback;
import v1.ConfirmCallback;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class MapFileDownloadActivity extends BikeComputerActivity {

	public static final String LOG_TAG = MapFileDownloadActivity.class.getSimpleName();

	public ListView mapListView;

	public MapFileAdapter mapFileAdapter;

	/**
	 * The fixed continent list, put back into the adapter when the user goes back from level 1 to
	 * the root.
	 */
	public ArrayList<Linkable> rootEntries;

	/**
	 * The level-1 list, saved by showEntries when moving from level 1 to level 2 and restored by
	 * onBackPressed.
	 */
	public List<Linkable> subEntries;


	public CustomFontTextView titleText;

	public String rootTitle;

	/**
	 * The title that was showing when a link was tapped; it is restored when going back from level
	 * 2.
	 */
	public String previousTitle;
	
	/**
	 * The tapped link's title, which showEntries shows once that page's entries have arrived.
	 */
	public String selectedTitle;

	/**
	 * Depth of the shown list: 0 is the root, 1 is a continent page and 2 is a deeper page.
	 * showEntries raises it by one but never past 2, and onBackPressed lowers it.
	 */
	public int navigationLevel;

	public MapDownloadTask downloadTask;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View customActionBarView = inflater.inflate(R.layout.custom_actionbar_plain, null);
			getSupportActionBar().setCustomView(customActionBarView);
			// remove the toolbar's insets and padding
			Toolbar parent =(Toolbar) customActionBarView.getParent();
			
			parent.setContentInsetsAbsolute(0, 0);
			parent.setPadding(0, 0, 0, 0);
			
	        Toolbar.LayoutParams lp = (Toolbar.LayoutParams) getSupportActionBar().getCustomView().getLayoutParams();
	        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
	        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        
	        customActionBarView.setLayoutParams(lp);
			
			// get the custom action bar's title view
			titleText = (CustomFontTextView) customActionBarView.findViewById(R.id.actionbar_title);
							
		}		

		setContentView(R.layout.mapfile_selection_layout);
	
		
		// The root title is kept so onBackPressed can restore it when returning to level 0.
		rootTitle = getString(R.string.get_maps_only);

		// set the title of our custom action bar
		titleText.setText(rootTitle);

		rootEntries = new ArrayList<Linkable>();

		rootEntries.add(new Link(getString(R.string.maps_africa),

				"https://maps.example/wordpress/?page_id=526"));

		rootEntries.add(new Link(getString(R.string.maps_america),

				"https://maps.example/wordpress/?page_id=504"));

		rootEntries.add(new Link(getString(R.string.maps_asia),

				"https://maps.example/wordpress/?page_id=500"));

		// Devices whose default language is German get a different Europe page than all other
		// locales.
		if (Locale.getDefault().getLanguage().equals("de")) {

			rootEntries.add(new Link(getString(R.string.maps_europe),
					"https://maps.example/wordpress/?page_id=494"));
			
		} else {

			rootEntries.add(new Link(getString(R.string.maps_europe),
					"https://maps.example/wordpress/?page_id=2272"));

		}

		rootEntries.add(new Link(getString(R.string.maps_oceania),

				"https://maps.example/wordpress/?page_id=523"));

		mapListView = (ListView) findViewById(R.id.mapfile_listview);

		// The adapter starts on rootEntries; showEntries and onBackPressed later replace its list
		// as the user moves between levels.
		mapFileAdapter = new MapFileAdapter(getBaseContext(),
				R.layout.mapfile_selection_item, rootEntries);
		mapListView.setAdapter(mapFileAdapter);

		mapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * checks if the space is sufficient and downloads the mapfile
			 */

			private void checkAndDownload(final Bookmark b, final String localDirPath) {

				// Stays 0 when the size text cannot be parsed, so the free-space check below then
				// never blocks the download.
				float sizeMegabytes = 0;

				try {

					// The size is the number before the first space, e.g. "290 MB" gives 290.0; a
					// size with no space makes indexOf return -1, and substring then throws.
					sizeMegabytes = Float.parseFloat(b.getSize().substring(

							0, b.getSize().indexOf(" ")));

				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {

					Log.w(LOG_TAG, "error parsing map size");
				}

				// check writing permission

				File f = new File(localDirPath);

				if (!f.canWrite()) {

					Toast.makeText(

							getBaseContext(),

							getString(R.string.download_cannot_write),

							Toast.LENGTH_SHORT).show();

					return;
				}
				// check free space

				long availableMegaBytes = App.getAvailableMegabytes(localDirPath);

				// A result of -1 means free space is unknown; this is only logged and the download
				// goes ahead.
				if (availableMegaBytes == -1) {

					Log.w(LOG_TAG,"Could not determine free disk space for " + localDirPath);

				} else if (sizeMegabytes > availableMegaBytes) {

					Toast.makeText(

							getBaseContext(),

							getString(R.string.download_not_enough_space),

							Toast.LENGTH_SHORT).show();

					return;

				}

				final String url = b.getUrl();
				// The file name is everything after the last slash, e.g. a URL ending in
				// "/europe.map" gives "europe.map".
				final String filename = url.substring(url.lastIndexOf("/")+1);
				
				// the download target built in startDownload
				boolean overwritingFile = new File(localDirPath + "/org.example.bikecomputer/", filename).exists();

				// When that file already exists, the download starts only if the user confirms the
				// dialog; cancelling does nothing.
				if (overwritingFile) {

					new GlobalDialogFactory(

							MapFileDownloadActivity.this,

							DialogTypes.GENERIC_DIALOG,

							getBaseContext().getString(R.string.mapfile_download_title),

							getBaseContext().getString(R.string.overwrite_map_file), getString(R.string.dialog_no),
                            false,
							new ConfirmCallback() {

										@Override
										public void onConfirm() {

											startDownload(b, url, localDirPath);

										}

										@Override
										public void onCancel() {
										}
									});

				} else {

					startDownload(b, url, localDirPath);

				}

			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick
			 * (android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									final int position, long id) {

				// Entries at any level are either Bookmarks, which are downloadable files, or
				// Links to a further list page.
				Linkable entry = mapFileAdapter.getMapFiles().get(position);
				
				if (entry instanceof Bookmark) {
					
					final Bookmark b = (Bookmark) entry;

					final File appExternalDir = IOUtils.getExternalAppDirectory(getBaseContext());

					// The storage choice is offered only when an external app directory exists and
					// the device runs Lollipop or later; otherwise internal storage is used
					// without asking.
					final boolean canAccessExternal = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

					// should the user be able to choose between external and internal storage?
					if(appExternalDir != null && canAccessExternal){

						CharSequence[] internalExternalStorage = new CharSequence[]{getString(R.string.download_target_internal),
								getString(R.string.download_target_external)};

						new GlobalDialogFactory(MapFileDownloadActivity.this, DialogTypes.ITEM_SELECTION, getString(R.string.download_select_target),

								internalExternalStorage, new ChoiceCallback() {

							@Override
							public void onChoice(final int indexSelected) {
								// The indices match the order of the two choices built above: 0 is
								// internal and 1 is external.
								switch (indexSelected) {
									case 0:
										checkAndDownload(b, IOUtils.getAppDirectory(getBaseContext()).getAbsolutePath());

										break;

									case 1:

										checkAndDownload(b, appExternalDir.getAbsolutePath());

										break;
								}
							}
						});
					} else {
						checkAndDownload(b, IOUtils.getAppDirectory(getBaseContext()).getAbsolutePath());
					}

				} else if (entry instanceof Link) {

					
					// The page is fetched in the background. The current and tapped titles are
					// recorded right away, so showEntries and onBackPressed have them when the
					// result arrives.
					new MapListTask().execute(mapFileAdapter.getMapFiles()

					.get(position).getUrl());

					previousTitle = titleText.getText().toString();
					
					selectedTitle = mapFileAdapter.getMapFiles().get(position).getTitle();
				}

			}
		});
	}

	/**
	 * creates and starts the download
	 * 
	 * @param url
	 * @param targetDirPath
	 */
	public void startDownload(final Bookmark b, final String url, final String targetDirPath) {

		final String filename = url.substring(url.lastIndexOf("/") + 1);

		// This target path has to match the one the overwrite check in checkAndDownload builds:
		// the directory, then "/org.example.bikecomputer/", then the file name.
		final String targetPath = String.format(Locale.getDefault(),"%s%s%s",targetDirPath,"/org.example.bikecomputer/",filename);


		downloadTask = new MapDownloadTask(MapFileDownloadActivity.this, new MapDownloadTask.DownloadCallback() {
			@Override
			public void onSuccess(final String downloadPath) {

				// return the downloaded file's path to the caller
				Intent showDownloadedMap = new Intent();
				// The calling activity reads the downloaded file's path from the "download_path"
				// extra.
				showDownloadedMap.putExtra("download_path", downloadPath);
				setResult(Activity.RESULT_OK, showDownloadedMap);
				finish();
			}

			@Override
			public void onError(String errorMessage) {
				if(errorMessage == null){
					errorMessage = getString(R.string.file_not_available);
				}
				// Skips the error dialog when the activity is already closing.
				if(!isFinishing()) {
					new GlobalDialogFactory(

							MapFileDownloadActivity.this,

							DialogTypes.GENERIC_DIALOG,

							errorMessage);
				}
			}

			@Override
			public void onDownloadCancelled() {
				if(downloadTask != null){
					downloadTask.cancel(true);
				}
			}

			@Override
			public boolean shouldConfirmOverwrite() {
				// The target file's existence decides whether MapDownloadTask asks about
				// overwriting.
				return new File(targetPath).exists();
			}

			@Override
			public void onOverwriteConfirmed() {
				// Once overwriting is confirmed, the existing file is deleted before the new
				// download writes to the same path.
				final File f = new File(targetPath);
				if(f.exists()){
					try {
						f.delete();
					} catch (Exception e){
						Log.e(LOG_TAG, "exception deleting overwritten file", e);
					}
				}
			}
		});

		// MapDownloadTask reads these keys. SIZE_IN_MB_AS_STRING is set only when a bookmark is
		// given, which keeps the raw size text such as "290 MB".
		final HashMap<String, String> args = new HashMap<String, String>();

		args.put("URL", url);
		args.put("TARGET", targetPath);

		if (b != null) {
			args.put("SIZE_IN_MB_AS_STRING", b.getSize());
		}

		downloadTask.startDownload(args);
	}

	public class MapListTask extends AsyncTask<String, Void, ArrayList<Linkable>> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		public void onPreExecute() {

			super.onPreExecute();

			MapFileDownloadActivity.this

			.showProgress(getString(R.string.fetching_data));

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		public ArrayList<Linkable> doInBackground(String... arg) {

			ArrayList<Linkable> result = new ArrayList<Linkable>();

			HtmlCleaner cleaner = new HtmlCleaner();

			CleanerProperties props = cleaner.getProperties();

			props.setAllowHtmlInsideAttributes(false);

			props.setAllowMultiWordAttributes(true);

			props.setRecognizeUnicodeChars(true);

			props.setOmitComments(true);

			try {

				// The link's URL passes through AppUtils.serverUrl before HtmlCleaner fetches and
				// parses the page.
				URL extractUrl = new URL(AppUtils.serverUrl(arg[0]));

				TagNode node = cleaner.clean(extractUrl);

				// Sizes are read from the second column of the content table and names or links
				// from the first column.
				String siteSize = "//div[@class='entry-content']/table/tbody/tr/td[2]";

				final Object[] sizeNodeArray = node.evaluateXPath(siteSize);

				String siteText = "//div[@class='entry-content']/table/tbody/tr/td[1]";

				final Object[] siteNodeArray = node.evaluateXPath(siteText);

				// sizeIndex moves forward only for rows whose link ends in "map". Each map row
				// takes the next size in document order, and rows holding sub-page links use none.
				int sizeIndex = 0; // size data is not in nodes

				// individually annotated

				for (int i = 0, n = siteNodeArray.length; i < n; i++) {

					Object nodearrayItem = siteNodeArray[i];

					if (nodearrayItem instanceof TagNode) {

						TagNode child = (TagNode) nodearrayItem;

						// Cells without children are skipped.
						if (child.getAllChildren().size() == 0) {

							continue;

						}

						TagNode linknode = null;

						// The link is the cell's first child, or its second child when the first
						// is a text node.
						if (child.getAllChildren().get(0) instanceof TagNode) {

							linknode = (TagNode) child.getAllChildren().get(0);

						} else if (child.getAllChildren().get(0) instanceof ContentNode) {

							linknode = (TagNode) child.getAllChildren().get(1);
						}

						if (linknode != null) {

							String attribute = linknode.getAttributeByName("href");

							// An href whose last three characters are "map" becomes a Bookmark;
							// any other href becomes a Link to a deeper page.
							if (attribute.substring(attribute.length() - 3).equals("map")) {

								// The name drops the path and the four-character ".map" ending,
								// e.g. ".../germany.map" gives "germany".
								String filename = attribute.substring(attribute.lastIndexOf('/')+1, (attribute.length() - 4));
								String name = null;
								try{

									TagNode priorityNode = null;

									// The display name is taken from a child chosen by device
									// language: child 2 for German and child 3 for Italian when
									// they exist, otherwise child 1, or child 0 when there is only
									// one. If any step fails, name stays null.
									if(Locale.getDefault().getLanguage().equals("de") && child.getAllChildren().size() > 2){
										priorityNode = (TagNode) child.getAllChildren().get(2);
									} else if(Locale.getDefault().getLanguage().equals("it") && child.getAllChildren().size() > 3){
										priorityNode = (TagNode) child.getAllChildren().get(3);
									} else if (child.getAllChildren().size() > 1){
										priorityNode = (TagNode) child.getAllChildren().get(1);
									} else {
										priorityNode = (TagNode) child.getAllChildren().get(0);
									}

									ContentNode content;
									if(priorityNode.getAllChildren().get(0) instanceof ContentNode){
										content = (ContentNode)priorityNode.getAllChildren().get(0);
									} else {
										// The name's text may sit one tag deeper, in the first
										// child of the first child.
										content =  (ContentNode) ((TagNode) priorityNode.getAllChildren().get(0)).getAllChildren().get(0);
									}
									name = AppUtils.capitalize(content.getContent().replace("\n",""));

								} catch(Exception e){
									Log.e(LOG_TAG, "error parsing node " + filename);
								}


								if (sizeIndex < sizeNodeArray.length) {

									TagNode sizeNode = (TagNode) sizeNodeArray[sizeIndex++];

									String size = ((ContentNode) sizeNode

											.getAllChildren().get(0))

											.getContent();

									// Without a parsed display name, the capitalized file name is
									// used instead.
									if (name != null) {

										result.add(new Bookmark(name, attribute,

												size));

									} else {

										result.add(new Bookmark(AppUtils.capitalize(filename), attribute,

												size));

									}

								} else {
									// set sizes so that to check free
									// space possible
									if (filename.equals("turkey")) {
										// Once the size column runs out, only the files named
										// "turkey" and "ukraine" still get a bookmark, each with a
										// fixed size so that the free-space check can run. Other
										// map rows without a size are left out.
										if(name == null){
											name = filename;
										}
										result.add(new Bookmark(name, attribute,

												"290 MB"));

									} else if (filename.equals("ukraine")) {
										if(name == null){
											name = filename;
										}
										result.add(new Bookmark(name, attribute,

												"534 MB"));

									}

								}

							} else {

								// The label of a sub-page link is the text inside the cell's first
								// child, with line breaks removed.
								ContentNode contentNode = (ContentNode) ((TagNode)child.getAllChildren().get(0)).getAllChildren().get(0);

								String name = contentNode.getContent().replace("\n", "");
								result.add(new Link(name, attribute));

							}

						}

					}

				}

			} catch (Exception e) {

				// Any failure while fetching or parsing is logged, and the entries collected up to
				// that point are still returned.
				Log.e(LOG_TAG, "error parsing node", e);

			}

			return result;

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		public void onPostExecute(ArrayList<Linkable> result) {

			super.onPostExecute(result);

			try {

				// The progress dialog and list are touched only while the activity is not
				// finishing.
				if(!isFinishing()){
					dismissProgress();

					showEntries(result);

				}


			} catch (Exception e) {

				Log.e(LOG_TAG, "error parsing map page", e);

			}

		}

	}

	/**
	 * replace the existing entries with the given ones and scroll to the list's
	 * top
	 * 
	 * @param result
	 */
	public void showEntries(ArrayList<Linkable> result) {

		// Moving from level 1 to level 2 saves the current list as subEntries before it is
		// replaced; at level 2 the depth stays 2.
		if (navigationLevel == 0) {

			navigationLevel = navigationLevel + 1;

		} else if (navigationLevel == 1) {

			navigationLevel = navigationLevel + 1;

			subEntries = mapFileAdapter.getMapFiles();

		}
		titleText.setText(selectedTitle);

		mapFileAdapter.setMapFiles(result);

		mapListView.smoothScrollToPosition(0);


	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		// Back leaves the activity only at the root. At levels 1 and 2 it restores the previous
		// list and title and lowers navigationLevel by one.
		if (navigationLevel == 0) {

			super.onBackPressed();

		} else if (navigationLevel == 1) {

			navigationLevel = 0;

			mapFileAdapter.setMapFiles(rootEntries);
			titleText.setText(rootTitle);

		} else if (navigationLevel == 2) {

			navigationLevel = 1;

			mapFileAdapter.setMapFiles(subEntries);
			titleText.setText(previousTitle);

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any dialog still shown by GlobalDialogFactory so it does not outlive the
		// activity.
		GlobalDialogFactory.dismissDialog(getBaseContext(), true);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		try {

			// A NullPointerException raised while restoring state is logged and not passed on.
			super.onRestoreInstanceState(savedInstanceState);

		} catch (NullPointerException e) {

			Log.e(LOG_TAG, "NPE onRestoreInstanceState", e);

		}

	}

}
