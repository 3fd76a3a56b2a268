/*
 * Builds the menu of actions for one ride session and turns a tap on each row into that action:
 * open the track, edit the title, share, export GPX, upload or delete. getView binds each
 * SessionOptionItem to a row and attaches the item's cached click listener. The listener branches
 * on the item's category. Most branches first run HasTracksTask to confirm the session has
 * recorded locations, then start an activity, a broadcast, a dialog, a database task or an upload.
 * The static uploadToStrava and uploadToVeloHero methods write the session to a GPX file through
 * GpxExporter, hand that file to the service API and report the result on the UI thread. Many
 * branches cast the context to Activity or SessionTableActivity, so the adapter must be built with
 * such an activity.
 */
package de.obretra.bikecomputer.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.export.GpxExporter;
import app.export.SessionDatabase;
import app.route.RideSession;
import app.route.RouteUploader;
import app.task.HasTracksTask;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.BikeComputerActivity;
import de.obretra.bikecomputer.activities.HistoricalSession;
import de.obretra.bikecomputer.activities.SessionTableActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.strava.StravaApi;
import de.obretra.bikecomputer.strava.StravaAuthActivity;
import de.obretra.bikecomputer.tasks.db.DatabaseTask;
import de.obretra.bikecomputer.velohero.VeloHeroApi;
import de.obretra.bikecomputer.velohero.VeloHeroLoginActivity;
import de.obretra.bikecomputer.views.CustomFontTextView;

import upload.StravaError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import v1.ConfirmListener;
import callbacks.DatabaseTaskListener;
import v1.TitleInputListener;

/**
 * Rows come from SessionOptionItem objects that callers add to the list after construction; the
 * adapter never creates items itself.
 */
public class SessionOptionsAdapter extends ArrayAdapter<SessionOptionsAdapter.SessionOptionItem>{

	/**
	 * Hooks into the host screen. close() follows every tap, and onShare and onUpload hand the
	 * SHARE and UPLOAD categories back to the host.
	 */
	public interface SessionOptionsCallback {

		public void close();
		public void onShare();
		public void onUpload();
	}

	/**
	 * The category alone decides a row's behaviour on tap, and DELETE also turns the row text red.
	 */
	public enum SessionOptionCategory{
		TRACK,
		EDIT_TITLE,
		SHARE,
		SHARE_TWEET,
		SHARE_FACEBOOK,
		SHARE_GPX_EXPORT,
		UPLOAD,
		UPLOAD_STRAVA,
		UPLOAD_VELOHERO,
		UPLOAD_RENN,
		DELETE

	}

	/**
	 * Used as a plain Context, but also cast to Activity and SessionTableActivity in the click
	 * branches, so it must really be such an activity.
	 */
	public Context context;
	/**
	 * Click listeners read this field when the tap happens, not when they are created, so
	 * setSession also retargets listeners that already exist.
	 */
	public RideSession session;
	public SessionOptionsCallback callback;

	public SessionOptionsAdapter(Context context, RideSession session, SessionOptionsCallback callback){
		// Starts with an empty backing list. getView inflates the same layout id itself, so the id
		// passed here only satisfies the superclass.
		super(context, R.layout.session_option_item_fix48,new ArrayList<SessionOptionItem>());

		this.context = context;
		this.session = session;
		this.callback = callback;
	}

	public void setSession(RideSession session){
		this.session = session;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		// The cast assumes the root of the row layout is a RelativeLayout; a recycled convertView
		// is reused without being inflated again.
		RelativeLayout sessionOptionItem = null;

		if(convertView == null){

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			sessionOptionItem = (RelativeLayout) inflater.inflate(R.layout.session_option_item_fix48, parent, false);

		} else {

			sessionOptionItem = (RelativeLayout) convertView;
		}

			final SessionOptionItem currentItem = getItem(position) ;

			
			final CustomFontTextView title = (CustomFontTextView) sessionOptionItem.findViewById(R.id.title);
			final ImageView image = (ImageView) sessionOptionItem.findViewById(R.id.image);
			
			// handle red entries
			if(currentItem != null && currentItem.getCategory() == SessionOptionCategory.DELETE){
				
				title.setTextColor(Color.RED);
			} else {

				// Resetting to black is required because a recycled view may last have shown the
				// red DELETE row.
				title.setTextColor(Color.BLACK);
			}

			// For a null item the recycled row keeps its previous text, icon and listener.
			if(currentItem != null){
				sessionOptionItem.setOnClickListener(currentItem.getClickListener());
				
				title.setText(currentItem.getTitle());
				image.setImageResource(currentItem.getIconRes());
			}
		

		return sessionOptionItem;

	}

	/**
	 * Accepts only ASCII letters, digits, underscore, space and dot. The star quantifier also lets
	 * the empty string match. For example, "Ride 1.2" passes and "Tour-1" fails on the hyphen. The
	 * pattern is compiled again on each call.
	 */
	public final boolean isValidTitle(String title){

		Pattern pattern = Pattern.compile("^[a-z_A-Z0-9 .]*$");
		Matcher matcher = pattern.matcher(title);
		return matcher.matches();
	}

	/**
	 * A non-static inner class, so every item is tied to one adapter and shares its context,
	 * session and callback fields.
	 */
	public class SessionOptionItem {

		public String title;
		public int iconRes;
		public OnClickListener clickListener;
		public SessionOptionCategory category;

		public SessionOptionItem(String title, int icon, SessionOptionCategory category){

			this.title = title;
			this.iconRes = icon;
			this.category = category;
		}

		public SessionOptionCategory getCategory(){
			return category;
		}

		public int getIconRes(){
			return iconRes;
		}
		public String getTitle(){
			return title;
		}

		/**
		 * Builds the listener on first request and caches it, so repeated getView calls for the
		 * same item attach the same instance.
		 */
		public OnClickListener getClickListener(){

			if(clickListener == null){

				clickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {


						switch (category) {
						case EDIT_TITLE:
							
							// The title dialog is prefilled with the current title. Unlike the GPX
							// path, it applies no character check, so any non-empty text is
							// stored.
							new GlobalDialogFactory(
									(Activity) context, 
									session.getTitle(), 
									context.getString(R.string.quick_action_edit_title), 
									true, 
									new TitleInputListener() {
										
										@Override
										public void onTitleEntered(String title) {
											
											// TextUtils.isEmpty already returns true for null, so
											// the null test adds nothing to the outcome.
											if(title != null && !TextUtils.isEmpty(title)){
												
												// The in-memory session gets the new title even when
												// the database cannot be opened; only the stored
												// copy is then left unchanged.
												session.setTitle(title);
												SessionDatabase db = new SessionDatabase(context);
												if(db.openDatabase()){
													db.updateTitleAndBike(title, null, session.getSessionId());
													db.close();
													
													// Reloading refreshes the session list so the new
													// title shows at once.
													if(context instanceof SessionTableActivity){
														((SessionTableActivity) context).loadSessions();
													}
												} else {
													
													Toast.makeText(context, R.string.error_database_access, Toast.LENGTH_SHORT).show();
												}
											}
										}
									});
							break;
						case TRACK:
							// HasTracksTask reports asynchronously. The activity may be finishing
							// by then, so the listener checks isFinishing before it starts
							// anything or shows a toast.
							new HasTracksTask((SessionTableActivity) context, session.getSessionId(),new HasTracksTask.HasTracksListener() {
								
								@Override
								public void onHasTracks(boolean hasTracks) {
									if(!((SessionTableActivity) context).isFinishing()){
										if(hasTracks){
											Intent showHistorySession = new Intent(context, HistoricalSession.class);
											// The detail screen receives only the session id under
											// the "session_id" extra and must load the rest
											// itself.
											showHistorySession.putExtra("session_id", session.getSessionId());
											context.startActivity(showHistorySession);
											((SessionTableActivity) context).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
										} else {
											
											Toast.makeText(context, context.getString(R.string.track_without_locations), Toast.LENGTH_SHORT).show();
										}
									}
								}

								
							}).execute();
							break;
						case SHARE:
							

							if (callback != null) {

								callback.onShare();
							}
							
							break;
						case SHARE_TWEET:
							
							// Tweet sharing sends its broadcast without the track check that
							// Facebook sharing runs first.
							context.sendBroadcast(new Intent("example.bikeapq.bikecomputer.TWITTER_TWEET"));

							break;
						case SHARE_FACEBOOK:

							// From API 23 on, a true result from requestPermission stops sharing
							// here. Below API 23, or on a false result, sharing starts at once.
							boolean isGranted = true;

							//from api 23 on we also have to ask for read/write access to sd card
							if(Build.VERSION.SDK_INT >= 23 &&
									((SessionTableActivity) context).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, BikeComputerActivity.PermissionIntent.SD_CARD_FACEBOOK)){

								isGranted = false;
							}

							if(isGranted){
								shareToFacebook();
							}

							break;
						case SHARE_GPX_EXPORT:
							
							// exportGpx casts the context to SessionTableActivity, so this guard
							// logs and skips the export for any other host.
							if(!(context instanceof SessionTableActivity)){
								Log.w("SessionOptionsAdapter", "this is not an adapter of session table activity");
								break;
							}
							
							exportGpx();
							
							break;
						case UPLOAD_RENN:
							
							final RouteUploader uploader = new RouteUploader(context);
							final HashMap<String, Integer> bikeIds = uploader.loadBikeIds(context);
							
							// When no key is stored, the default is shorter than 30 characters, so
							// the length check below rejects it and the invalid-key toast appears.
							final String apiKey = PreferenceManager.
									getDefaultSharedPreferences(context)
									.getString("UPLOAD_API_KEY", "1234");
							
							if(apiKey.length() < 30){                     
								
								Toast.makeText(context, context.getResources().getString(R.string.invalid_api)
										, Toast.LENGTH_SHORT).show();
								
								break;
							}
							
							// Without any stored bike ids no upload dialog opens; the user is told
							// to fetch the bikes first.
							if(bikeIds.size() == 0){
								Toast.makeText(context, context.getString(R.string.get_bikes)
										, Toast.LENGTH_SHORT).show();    
								break;
							}

							uploader.showUploadDialog(session, bikeIds);
							
							break;
						case DELETE:
							
							// Deleting is refused only when all three hold: a data store exists,
							// it belongs to this session, and a route is being recorded. That
							// protects the session being recorded now.
							if(App.dataStore != null && session.getSessionId() == App.dataStore.getSessionId() && App.routeActive){
								Toast.makeText(context, 
										context.getResources().getString(R.string.quick_action_toast_delete_current_session), 
										Toast.LENGTH_SHORT).show();
								
								break;
							}
							
							// Deletion runs only after confirmation. callback.close() below has
							// already run by then, because showing the dialog does not block.
							new GlobalDialogFactory((SessionTableActivity) context, GlobalDialogFactory.DialogTypes.CONFIRM_DELETE, R.string.confirm_delete_session, new ConfirmListener() {
								
								@Override
								public void onConfirm() {
									
									// do delete
									new DatabaseTask(
											new WeakReference<Context>(SessionOptionsAdapter.this.context),
											DatabaseTask.DatabaseOp.DELETE_SESSION,
											session.getSessionId(), 
											new DatabaseTaskListener() {
												@Override
												public void onStart() {
					
													// The progress indicator is shown only when the host
													// is a SessionTableActivity; other hosts get no
													// feedback before the delete finishes.
													if(context instanceof SessionTableActivity){
					
														((SessionTableActivity) context).showProgress(true);
													}
												}
					
												@Override
												public void onFinish() {
					
													// The task holds the context through a
													// WeakReference; this check avoids touching the
													// activity's views after it has begun finishing.
													if(context instanceof SessionTableActivity && !((SessionTableActivity) context).isFinishing()){
					
														((SessionTableActivity) context).dismissProgress();
														
														((SessionTableActivity) context).loadSessions();
													}
												}
											})
									.execute();
								}
							});
							
							break;
						case UPLOAD:
							
							if(callback != null){
								callback.onUpload();
							}
							
							break;
						case UPLOAD_STRAVA:
							
							new HasTracksTask((SessionTableActivity) context, session.getSessionId(), new HasTracksTask.HasTracksListener() {
								
								@Override
								public void onHasTracks(boolean hasTracks) {
									if(!((SessionTableActivity) context).isFinishing()){
										if(hasTracks){
											
											// A stored token leads straight to the upload. Without
											// one, the login screen opens for result code 453 with
											// the extra flag set, so the result can be told apart
											// from other logins.
											String token = PreferenceManager.getDefaultSharedPreferences(context)
													.getString("de.obretra.bikecomputer.strava_token", null);
											
											if(token != null){
												
												uploadToStrava(token, session, context);
												
											} else {
												
												final Intent stravaLogin = new Intent(context, StravaAuthActivity.class);
												stravaLogin.putExtra("example.bikeapp.bikecomputer.strava_for_upload", true);
												((Activity) context).startActivityForResult(stravaLogin, 453);
											}
										} else {
											
											Toast.makeText(context, context.getString(R.string.track_without_locations), Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).execute();
							
							break;
						case UPLOAD_VELOHERO:

							new HasTracksTask((SessionTableActivity) context, session.getSessionId(), new HasTracksTask.HasTracksListener() {

								@Override
								public void onHasTracks(boolean hasTracks) {
									if(!((SessionTableActivity)context).isFinishing()){
										if(hasTracks){

											String preVeloheroAccess = PreferenceManager.getDefaultSharedPreferences(context)
													.getString("de.obretra.bikecomputer.velohero_user", null);

											String preVeloheroSso = PreferenceManager.getDefaultSharedPreferences(context)
													.getString("de.obretra.bikecomputer.velohero_sso", null);


											// Both the stored user and the session of the last
											// login are required. If either is missing, the login
											// screen opens with request code 222.
											if(preVeloheroAccess == null || preVeloheroSso == null){

												((Activity)context).startActivityForResult(
														new Intent(context, VeloHeroLoginActivity.class), 
														222);

											} else {

												// The stored sso value, not the stored user value,
												// is passed as the token for the upload.
												uploadToVeloHero(preVeloheroSso, session, context);

											}

										} else {

											Toast.makeText(context, context.getString(R.string.track_without_locations), Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).execute();

							break;
						default:
							break;
						}

						// Runs after every tap, even where the real work, such as a task, dialog
						// or upload, is still pending.
						if(callback != null){

							callback.close();
						}
					}

				};
			}
			return clickListener;
		}

		// START EDIT TITLE
		public final void editTitle(){
			
			if(!(session.getTitle() == null) && !TextUtils.isEmpty(session.getTitle()) && isValidTitle(session.getTitle())){
				
				// The null callback means nothing is uploaded after the export.
				new GpxExporter(context, session, false, null).start();
			}
			else {
				processTitleInput();
			}
			
		}
		/**
		 * The prompt starts empty and saves the title only when it passes isValidTitle. A saved
		 * title updates the database, refreshes the list and then starts the export.
		 */
		private void processTitleInput(){
			
			new GlobalDialogFactory(
					(Activity) context, 
					null, 
					getContext().getString(R.string.quick_action_edit_title), 
					false, 
					new TitleInputListener() {
						
						@Override
						public void onTitleEntered(String title) {
							
							// A valid title is stored in the session and in the database, and the
							// export starts only after the database update succeeds.
							if(isValidTitle(title) && !TextUtils.isEmpty(title)){        
								
								session.setTitle(title);
								SessionDatabase db = new SessionDatabase(context);
								if(db.openDatabase()){
									db.updateTitleAndBike(title, null, session.getSessionId());
									db.close();
									
									if(context instanceof SessionTableActivity){
										((SessionTableActivity) context).loadSessions();
									}
									new GpxExporter(context, session, false, null).start();
								} else {
									
									Toast.makeText(context, R.string.error_database_access, Toast.LENGTH_SHORT).show();
								}
								
								
								
							} else {
								// An empty entry and an invalid entry get different messages. In
								// neither case is the session title changed.
								if(TextUtils.isEmpty(title)){
									
									Toast.makeText(context, context.getString(R.string.gpx_export_no_title), Toast.LENGTH_LONG).show();
									
								} else {
									
									Toast.makeText(context, context.getString(R.string.gpx_export_non_valid), Toast.LENGTH_LONG).show();
								}
								
								// restart the edit process
								new Handler().postDelayed(new Runnable() {
									

									@Override
									public void run() {

										editTitle();
									}
								}, 1000);

							}
						}
					});
		}
		/**
		 * The export starts only for sessions with recorded locations; editTitle then decides
		 * whether a title prompt is needed first.
		 */
		public void exportGpx(){
			
			new HasTracksTask((SessionTableActivity) context, session.getSessionId(),new HasTracksTask.HasTracksListener() {

				@Override
				public void onHasTracks(boolean hasTracks) {
					if(!((SessionTableActivity) context).isFinishing()){
						if(hasTracks){
							
							editTitle();
						} else {
							
							Toast.makeText(context, context.getString(R.string.track_without_locations), Toast.LENGTH_SHORT).show();
						}
					}
			}
			}).execute();
		}
		// END EDIT TITLE
		
		//START SHARE FB
		public void shareToFacebook(){
			
			new HasTracksTask((SessionTableActivity) context, session.getSessionId(),new HasTracksTask.HasTracksListener() {
				
				@Override
				public void onHasTracks(boolean hasTracks) {
					if(!((SessionTableActivity) context).isFinishing()){
						if(hasTracks){
							
							context.sendBroadcast(new Intent("example.bikeapp.bikecomputer.FACEBOOK_UPLOAD"));
						} else {
							
							Toast.makeText(context, context.getString(R.string.track_without_locations), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}).execute();
		}
		// END SHARE FB		
	}
	
	/**
	 * Needs API 21 or higher, and a null session is ignored without a message. The progress
	 * indicator is shown only for BikeComputerActivity, and each result path below dismisses it on
	 * the UI thread.
	 */
	public static void uploadToStrava(String token, RideSession session, Context context) {

		if(Build.VERSION.SDK_INT < 21){
			
			Toast.makeText(context, context.getString(R.string.needs_android_5), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(session == null){
			return;
		}

		if(context instanceof BikeComputerActivity){
			((BikeComputerActivity) context).showUploadProgress(context.getString(R.string.upload_progress_message));
		}

		// The exporter reports the path of the written file. A failed export goes to
		// onTransferFailed, and Strava is never contacted.
		new GpxExporter(context, session, true, new VeloHeroApi.TransferCallback() {

			@Override
			public void onTransferSucceeded(final String fileToUpload) {

				StravaApi.uploadFile(new File(fileToUpload), token, 
						session.getTitle(), new StravaApi.UploadListener() {

					// The temporary GPX file is deleted before the finishing check, so it is
					// removed even when no message can be shown.
					@Override
					public void onError(final String completion, File finalFile) {

						//delete the file if not done so
						if(finalFile != null && finalFile.exists()){
							try{

								if(!finalFile.delete()){
									Log.w("StravaUpload", "deleting uploaded GPX file failed");
								}
							}
							catch(Exception e){
								Log.e("StravaUpload", "error deleting uploaded Strava GPX file");
							}
						}
						
						// Results may arrive off the UI thread, so the toast and the progress
						// dismissal go through runOnUiThread; both are skipped once the activity
						// is finishing.
						if(((Activity) context).isFinishing()){
							return;
						}

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// The completion text from the upload API is shown as it was
								// received.
								Toast.makeText(context, completion, Toast.LENGTH_SHORT).show();
								
								if(context instanceof BikeComputerActivity){
									((BikeComputerActivity) context).dismissUploadProgress();
								}
							}
						});

					}

					// The StravaError argument is ignored; success always shows the fixed
					// backup_success message after the file is deleted.
					@Override
					public void onSuccess(StravaError error, File finalFile) {

						//delete the file if not done so
						if(finalFile != null && finalFile.exists()){
							try{

								if(!finalFile.delete()){
									Log.w("StravaUpload", "deleting uploaded GPX file failed");
								}
							}
							catch(Exception e){
								Log.e("StravaUpload", "error deleting uploaded Strava GPX file");
							}
						}
						
						if(((Activity) context).isFinishing()){
							return;
						}

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_SHORT).show();
								
								if(context instanceof BikeComputerActivity){
									((BikeComputerActivity) context).dismissUploadProgress();
								}
							}
						});
					}

					// Gives the upload API the same context the upload was started with.
					@Override
					public Context getContext() {
						return context;
					}
				});
			}

			@Override
			public void onTransferFailed(final String error) {

				// An export failure only shows the exporter's error text and dismisses the
				// progress, with no retry.
				if(((Activity) context).isFinishing()){
					return;
				}

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						
						if(context instanceof BikeComputerActivity){
							((BikeComputerActivity) context).dismissUploadProgress();
						}
					}
				});
			}

		}).start();

	}

	/**
	 * Unlike the Strava path there is no API level check. The token is the stored session value
	 * passed in by the click handler, and the exporter gets false where the Strava path passes
	 * true.
	 */
	public static void uploadToVeloHero(final String token, final RideSession session, final Context context){

		if(session == null){
			return;
		}

		if(context instanceof BikeComputerActivity){
			((BikeComputerActivity) context).showUploadProgress(context.getString(R.string.upload_progress_message));
		}

		new GpxExporter(context, session, false, new VeloHeroApi.TransferCallback() {

			@Override
			public void onTransferSucceeded(final String fileToUpload) {

				// The exported file path goes straight to the VeloHero upload, and each outcome is
				// reported on the UI thread unless the activity is finishing.
				VeloHeroApi.uploadFile(context, token, new File(fileToUpload), new VeloHeroApi.UploadCallback() {

					@Override
					public void onUploadSucceeded(final String completion) {
						
						if(((Activity)context).isFinishing()){
							return;
						}

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// The completion text from the VeloHero API is shown as the
								// success message.
								Toast.makeText(context, completion, Toast.LENGTH_SHORT).show();
								
								if(context instanceof BikeComputerActivity){
									((BikeComputerActivity) context).dismissUploadProgress();
								}
							}
						});

					}

					@Override
					public void onUploadFailed(final String error) {
						
						if(((Activity)context).isFinishing()){
							return;
						}

						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Upload errors show the API's message and dismiss the progress,
								// the same way export failures are handled.
								Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
								
								if(context instanceof BikeComputerActivity){
									((BikeComputerActivity) context).dismissUploadProgress();
								}
							}
						});
					}
				});

			}

			@Override
			public void onTransferFailed(final String error) {

				if(((Activity)context).isFinishing()){
					return;
				}

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						
						if(context instanceof BikeComputerActivity){
							((BikeComputerActivity) context).dismissUploadProgress();
						}
					}
				});

			}
		}).start();


	}
}
