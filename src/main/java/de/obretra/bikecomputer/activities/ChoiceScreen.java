package de.obretra.bikecomputer.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.data.ShowcaseFactory;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.lang.ref.WeakReference;

import app.tasks.LastTrackLoadTask;
import app.tasks.SettingsLoadTask;
import v1.ConfirmCallback;

/**
 * the launcher: its views open the app's screens; on a first start it asks for the EULA
 */
public class ChoiceScreen extends BikeComputerActivity {

	/** the rate dialog is offered from this many starts on, until the user rated or declined */
	public static final int STARTS_BEFORE_RATING = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_screen);

		App.initDisplayDensity(this);
		App.imperialUnits = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFS_MILES", false);
		new SettingsLoadTask(new WeakReference<Context>(getApplicationContext())).execute();
		new LastTrackLoadTask(new WeakReference<Context>(getApplicationContext())).execute();

		open(R.id.driver, MapSelectionActivity.class);
		open(R.id.map_icon, RoadActivity.class);
		open(R.id.history_icon, SessionTableActivity.class);
		open(R.id.prefs_icon, de.obretra.bikecomputer.activities.prefs.SettingsListActivity.class);
		findViewById(R.id.fahrer_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRide();
			}
		});

		showStartDialogs();
		if (IOUtils.getDefaultAppDirectory(this).exists()
				&& !requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionIntent.SD_CARD_MOVE_FILES)) {
			startMoveFiles();
		}
	}

	public final void open(int viewId, final Class<?> screen) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ChoiceScreen.this, screen));
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
		});
	}

	/** a ride starts once the location may be used */
	public final void startRide() {
		if (requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, PermissionIntent.LOCATION)) {
			return;
		}
		App.gpsEnabled = true;
		startActivity(new Intent(this, Tracking.class));
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * the EULA until it is accepted, then the tutorial (or the welcome) once, later the update notes
	 * or the request to rate the app
	 */
	public final void showStartDialogs() {
		final SharedPreferences choicePrefs = getSharedPreferences("CHOICE_PREFS", 0);
		if (!choicePrefs.getBoolean("eula", false)) {
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.SHOW_EULA, new ConfirmCallback() {
				@Override
				public void onConfirm() {
					choicePrefs.edit().putBoolean("eula", true).putBoolean("welcome", true).apply();
					if (App.useShowcase()) {
						new ShowcaseFactory(ChoiceScreen.this, ShowcaseFactory.ShowcaseType.ChoiceScreen);
					} else {
						new GlobalDialogFactory(ChoiceScreen.this, GlobalDialogFactory.DialogTypes.CHOICE_WELCOME);
					}
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
			return;
		}
		final int starts = choicePrefs.getInt("starts", 0) + 1;
		choicePrefs.edit().putInt("starts", starts).apply();
		new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.CHOICE_UPDATE);
		if (!GlobalDialogFactory.isDialogShowing() && starts >= STARTS_BEFORE_RATING
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_rated", false)) {
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.RATE_IT);
		}
	}

	/**
	 * moves the app's data from the folder older versions used on the shared storage into the
	 * app's own folder
	 */
	public void startMoveFiles() {
		IOUtils.moveAppDataToInternal(getApplicationContext(), true, new MoveProgress());
	}
}
