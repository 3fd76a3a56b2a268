/*
 * Lists the recorded rides loaded by LoadSessionsTask and offers per-ride actions in a dialog
 * built from SessionOptionsAdapter items. A row tap or the overflow icon stores the ride in
 * selectedSession and opens the main options; the share and upload entries reopen the dialog with
 * sub-options. Tweet and share requests arrive as broadcasts caught by shareReceiver, which acts
 * on selectedSession. As MapPreviewCache it writes preview URLs and ascents into SessionDatabase,
 * and onActivityResult resumes an upload after a sign-in screen returns.
 */
package de.obretra.bikecomputer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;


import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.adapter.SessionOptionsAdapter;
import de.obretra.bikecomputer.adapter.SessionOptionsAdapter.SessionOptionCategory;
import de.obretra.bikecomputer.data.ShowcaseFactory;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.util.List;
import java.util.Locale;

import adapter.SessionAdapter;
import app.base.TwitterHelper;
import app.route.TwitterAuthHelper;
import app.export.SessionDatabase;
import app.route.RideSession;
import app.task.LoadSessionsTask;
import callbacks.MapPreviewCache;

/**
 * the recorded rides, newest first; a tap on a ride opens its options
 */
public class SessionTableActivity extends BikeComputerActivity implements MapPreviewCache,
		SessionOptionsAdapter.SessionOptionsCallback, LoadSessionsTask.SessionsListener {

	public ListView listView;
	public SessionAdapter sessionAdapter;
	public SessionOptionsAdapter optionsAdapter;
	public AlertDialog optionsDialog;
	/**
	 * Set by showOptions and read by the receiver, fillTweetText and onActivityResult. It is null
	 * until a ride is chosen, and each of those then does nothing.
	 */
	public RideSession selectedSession;

	public final BroadcastReceiver shareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before any ride was chosen are ignored, since both shares
			// describe the selected ride.
			if (selectedSession == null) {
				return;
			}
			if ("example.bikeapq.bikecomputer.TWITTER_TWEET".equals(intent.getAction())) {
				// A stored token skips the sign-in. Otherwise TwitterAuthHelper signs in first and
				// the tweet editor opens from its callback.
				if (twitter().hasAccessToken()) {
					new GlobalDialogFactory(SessionTableActivity.this, GlobalDialogFactory.DialogTypes.EDIT_TWEET);
				} else {
					new TwitterAuthHelper(SessionTableActivity.this, new TwitterAuthHelper.AuthCallback() {
						@Override
						public void onAuthorized(boolean success) {
							// signed in, the tweet can be written
							new GlobalDialogFactory(SessionTableActivity.this, GlobalDialogFactory.DialogTypes.EDIT_TWEET);
						}
					}).authorize();
				}
			} else {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, sessionSummary(selectedSession));
				// The share intent is limited to one fixed package. If that app is missing,
				// startActivity throws, and the catch shows generic_error.
				share.setPackage("com.facebook.katana");
				try {
					startActivity(share);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), R.string.generic_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_table);
		listView = (ListView) findViewById(R.id.session_listview);
		// With no rides, the empty_list_item view is shown in place of the list.
		listView.setEmptyView(findViewById(R.id.empty_list_item));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showOptions(sessionAdapter.getItem(position));
			}
		});
		findViewById(R.id.overflow_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the options of the first row. Before the sessions have loaded, or when the
				// list is empty, the tap does nothing.
				if (sessionAdapter != null && !sessionAdapter.isEmpty()) {
					showOptions(sessionAdapter.getItem(0));
				}
			}
		});
		IntentFilter filter = new IntentFilter("example.bikeapq.bikecomputer.TWITTER_TWEET");
		filter.addAction("example.bikeapp.bikecomputer.FACEBOOK_UPLOAD");
		// RECEIVER_NOT_EXPORTED keeps other apps from triggering the shares. The registration is
		// undone in onDestroy.
		registerReceiver(shareReceiver, filter, RECEIVER_NOT_EXPORTED);
		loadSessions();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(shareReceiver);
		GlobalDialogFactory.dismissDialog(getBaseContext(), false);
		super.onDestroy();
	}

	public ListView getListView() {
		return listView;
	}

	public void loadSessions() {
		new LoadSessionsTask(this, this).execute();
	}

	@Override
	public void onLoadStart() {
		showProgress(true);
	}

	@Override
	public void onSessionsLoaded(List<RideSession> sessions) {
		sessionAdapter = new SessionAdapter(this, R.layout.session_item, sessions);
		// Gives the adapter a way to store the previews and ascents it computes, through
		// updatePreviewUrl and updateElevation.
		sessionAdapter.cache = this;
		listView.setAdapter(sessionAdapter);
		// The showcase is shown only when at least one ride is listed.
		if (!sessions.isEmpty() && App.useShowcase()) {
			new ShowcaseFactory(this, ShowcaseFactory.ShowcaseType.SessionTableActivity);
		}
	}

	@Override
	public void onLoadEnd() {
		dismissProgress();
	}

	public void showProgress(boolean cancelable) {
		showProgress(getString(R.string.please_wait), cancelable);
	}

	/** the options of a ride, in a panel over the list */
	public void showOptions(RideSession session) {
		selectedSession = session;
		// A new adapter for each ride, so its items act on this session.
		optionsAdapter = new SessionOptionsAdapter(this, session, this);
		addOptions(SessionOptionCategory.TRACK, SessionOptionCategory.EDIT_TITLE, SessionOptionCategory.SHARE,
				SessionOptionCategory.UPLOAD, SessionOptionCategory.DELETE);
		showOptionsPanel();
	}

	public void addOptions(SessionOptionCategory... categories) {
		// Clears the adapter, then adds the given options. DELETE gets the delete icon and every
		// other option gets ic_see.
		optionsAdapter.clear();
		for (SessionOptionCategory category : categories) {
			optionsAdapter.add(optionsAdapter.new SessionOptionItem(optionTitle(category),
					category == SessionOptionCategory.DELETE ? R.drawable.ic_delete : R.drawable.ic_see, category));
		}
	}

	public String optionTitle(SessionOptionCategory category) {
		// The title comes from the string resource named "option_" plus the lower-cased constant,
		// e.g. SHARE_TWEET gives option_share_tweet. Locale.US keeps the lower-casing the same in
		// every device locale. A missing resource gives id 0, and getString then throws.
		final int id = getResources().getIdentifier("option_" + category.name().toLowerCase(Locale.US), "string", getPackageName());
		return getString(id);
	}

	public void showOptionsPanel() {
		// The null click listener leaves tap handling to the adapter's items, not to the dialog.
		optionsDialog = new AlertDialog.Builder(this).setTitle(selectedSession.getTitle()).setAdapter(optionsAdapter, null).create();
		optionsDialog.show();
	}

	@Override
	public void close() {
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
	}

	@Override
	public void onShare() {
		showSubOptions(SessionOptionCategory.SHARE_TWEET, SessionOptionCategory.SHARE_FACEBOOK, SessionOptionCategory.SHARE_GPX_EXPORT);
	}

	@Override
	public void onUpload() {
		showSubOptions(SessionOptionCategory.UPLOAD_STRAVA, SessionOptionCategory.UPLOAD_VELOHERO, SessionOptionCategory.UPLOAD_RENN);
	}

	/** the adapter closes the options after the tap: the sub-menu opens once that is done */
	public void showSubOptions(final SessionOptionCategory... categories) {
		// Posting defers the rebuild until the current tap has been handled. showOptions builds a
		// fresh dialog with the main options, and addOptions then replaces them with the
		// sub-options.
		listView.post(new Runnable() {
			@Override
			public void run() {
				showOptions(selectedSession);
				addOptions(categories);
				optionsAdapter.notifyDataSetChanged();
			}
		});
	}

	/** the storage may be written now: the Facebook share that waited for it goes on */
	public void cancelFirstOption() {
		close();
		if (optionsAdapter != null) {
			optionsAdapter.new SessionOptionItem(null, 0, SessionOptionCategory.SHARE_FACEBOOK).shareToFacebook();
		}
	}

	public String sessionSummary(RideSession session) {
		final boolean miles = App.imperialUnits;
		// Distance is divided as metres and speed as km/h, for example 12345 m at 20.5 km/h gives
		// "12.3 km, 20.5 km/h". With imperial units, 12345 / 1609.344 gives 7.7 mi and 20.5 /
		// 1.609344 gives 12.7 mph. Locale.US forces a dot as the decimal separator.
		return String.format(Locale.US, "%s: %.1f %s, %.1f %s", session.getTitle(),
				session.getDistance() / (miles ? 1609.344f : 1000f), miles ? "mi" : "km",
				session.getAverageSpeed() / (miles ? 1.609344f : 1f), miles ? "mph" : "km/h");
	}

	public void fillTweetText(EditText editText) {
		if (selectedSession != null) {
			editText.setText(sessionSummary(selectedSession));
		}
	}

	public TwitterHelper twitter() {
		// A new helper on each call. The token lives in the shared preferences, so all instances
		// see the same one.
		return new TwitterHelper(this, "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
	}

	public void postTweet(final String tweet) {
		final TwitterHelper twitter = twitter();
		// Progress is shown before the thread starts, and both outcomes dismiss it on the UI
		// thread.
		showUploadProgress(getString(R.string.upload_progress_message));
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message;
				try {
					twitter.tweet(tweet);
					message = getString(R.string.backup_success);
				} catch (Exception e) {
					message = getString(R.string.generic_error) + " " + e.getMessage();
				}
				// The inner Runnable can only capture a final variable, so the message is copied
				// once it is settled.
				final String result = message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissUploadProgress();
						Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}

	@Override
	public void updatePreviewUrl(int sessionId, String url) {
		// If the database cannot be opened, the value is dropped without notice, and the same
		// holds for updateElevation.
		final SessionDatabase db = new SessionDatabase(this);
		if (db.openDatabase()) {
			db.updateUrl(sessionId, url);
			db.close();
		}
	}

	@Override
	public void updateElevation(int sessionId, int ascent) {
		final SessionDatabase db = new SessionDatabase(this);
		if (db.openDatabase()) {
			db.updateElevations(sessionId, ascent);
			db.close();
		}
	}

	/**
	 * back from a sign-in for an upload: with it done the upload of the chosen ride goes on
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sign-in, or a result that arrives with no ride selected, is ignored.
		if (resultCode != RESULT_OK || selectedSession == null) {
			return;
		}
		// 453 resumes the first upload option listed in onUpload and 222 the second. Any other
		// request code does nothing here.
		if (requestCode == 453 || requestCode == 222) {
			// Rebuilds the adapter for the selected ride, then runs the item's click handler as if
			// it had been tapped, with listView passed as the clicked view.
			optionsAdapter = new SessionOptionsAdapter(this, selectedSession, this);
			optionsAdapter.new SessionOptionItem(null, 0, requestCode == 453 ? SessionOptionCategory.UPLOAD_STRAVA
					: SessionOptionCategory.UPLOAD_VELOHERO).getClickListener().onClick(listView);
		}
	}
}
