/*
 * Shows one settings group at a time in a single list. show() swaps the adapter and records the
 * list in current, and a tap passes the tapped entry to onSetting(). There, an entry with a
 * boolean key flips that preference and redraws; the other entries open a screen, a system
 * settings page or a dialog, or show another group. current is shared by the click listener, the
 * redraws after dialogs and onBackPressed, which returns to the base group before leaving.
 */
package de.obretra.bikecomputer.activities.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.BikeComputerActivity;
import de.obretra.bikecomputer.activities.iap.AmazonIAPActivity;
import de.obretra.bikecomputer.activities.iap.GoogleIAPActivity;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.data.RennMTBHelper;
import de.obretra.bikecomputer.data.Setting;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.strava.StravaAuthActivity;
import de.obretra.bikecomputer.velohero.VeloHeroLoginActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.route.TwitterAuthHelper;
import callbacks.CompletionListener;
import v1.ChoiceCallback;

/**
 * the settings: a list of groups, each group a list of entries that open a screen or switch a
 * preference
 */
public class SettingsListActivity extends BikeComputerActivity {

	public ListView listView;
	/**
	 * the group now on screen; list positions index into it, so it must be the same list the
	 * adapter was built from.
	 */
	public ArrayList<Setting> current;
	public RennMTBHelper rennHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		setContentView(listView);
		// the listener reads current at tap time, so it follows every later group change made by
		// show().
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSetting(current.get(position));
			}
		});
		// created before the first group is shown; the RENN_* entries all use this one helper for
		// their site dialogs.
		rennHelper = new RennMTBHelper(this);
		show(Setting.baseSettings(this));
		// the welcome dialog appears while upload_welcome in the private preference file
		// UPLOAD_WELCOME is false or missing.
		if (!getSharedPreferences("UPLOAD_WELCOME", 0).getBoolean("upload_welcome", false)) {
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.UPLOAD_WELCOME);
		}
	}

	public RennMTBHelper getRennHelper() {
		return rennHelper;
	}

	/**
	 * each call builds a new adapter, so toggling a switch redraws by calling show(current) again.
	 */
	public void show(ArrayList<Setting> settings) {
		current = settings;
		listView.setAdapter(new ArrayAdapter<Setting>(this, android.R.layout.simple_list_item_checked, settings) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// the cast holds because the root of simple_list_item_checked is a
				// CheckedTextView.
				final CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
				final Setting s = getItem(position);
				v.setText(title(s));
				final String key = switchKey(s);
				// entries without a key get no check mark drawable, and a recycled view that had
				// one loses it here.
				v.setCheckMarkDrawable(key == null ? null : listView.getContext().getDrawable(android.R.drawable.checkbox_off_background));
				if (key != null) {
					// the check state lives in the list view; this only shows because show() sets
					// CHOICE_MODE_MULTIPLE, since setItemChecked does nothing without a choice
					// mode.
					listView.setItemChecked(position, isOn(s));
				}
				return v;
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	public String title(Setting s) {
		// the resource name is "setting_" plus the lower-cased enum name, so UNIT_MILES gives
		// setting_unit_miles; Locale.US keeps the lower-casing the same in every device language.
		// A Setting without such a string makes getIdentifier return 0 and getString throw.
		return getString(getResources().getIdentifier("setting_" + s.name().toLowerCase(Locale.US), "string", getPackageName()));
	}

	public SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/** whether an entry's switch is on, with the default its reader uses */
	public boolean isOn(Setting s) {
		// only SCREEN_FOLLOWS counts as on before a value was ever stored; every other switch
		// starts off.
		return prefs().getBoolean(switchKey(s), s == Setting.SCREEN_FOLLOWS);
	}

	/** the boolean preference an entry switches or shows, null for an entry that opens something */
	public static String switchKey(Setting s) {
		// DATA_APP_FOLDER has a key only so its check mark can show the state; onSetting leaves
		// writing it to the folder move.
		switch (s) {
		case BASE_SIMULATE:
			return "PREFS_SIMULATE";
		case DATA_APP_FOLDER:
			return "PREFS_PREFER_EXTERNAL_FOLDER";
		case DATA_ELEV_CORRECTION:
			return "PREFS_UPDATE_ELEVATIONS";
		case SCREEN_FOLLOWS:
			return "PREFS_FOLLOWING";
		case UNIT_MILES:
			return "PREFS_MILES";
		case UNIT_OVERRIDE:
			return "PREFS_EN";
		default:
			return null;
		}
	}

	public void onSetting(Setting s) {
		final String key = switchKey(s);
		// DATA_APP_FOLDER skips the flip and falls through to the switch below, because the files
		// must be moved before the preference changes.
		if (key != null && s != Setting.DATA_APP_FOLDER) {
			final boolean on = !isOn(s);
			prefs().edit().putBoolean(key, on).apply();
			if (s == Setting.UNIT_MILES) {
				// the unit choice is also copied into the app-wide field, so code that reads
				// App.imperialUnits sees it without rereading preferences.
				App.imperialUnits = on;
			}
			// redraws the same group so the check mark follows the new value.
			show(current);
			return;
		}
		switch (s) {
		case BASE_IAP:
			// the constant string on the left keeps equals() from throwing when
			// getInstallerPackageName returns null for an unknown installer; any installer but
			// that one opens GoogleIAPActivity.
			open("com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName())) ? AmazonIAPActivity.class : GoogleIAPActivity.class);
			break;
		case BASE_MAP:
			open(Map_Prefs.class);
			break;
		case BASE_DATA:
			// these entries show a subgroup in the same list instead of starting a screen; back
			// returns from them to the base group.
			show(Setting.dataSettings(this));
			break;
		case BASE_UNITS:
			show(Setting.unitSettings());
			break;
		case BASE_SCREEN:
			show(Setting.screenSettings());
			break;
		case BASE_UPLOAD:
			show(Setting.uploadSettings());
			break;
		case BASE_ABOUT:
			open(AboutActivity.class);
			break;
		case DATA_APP_FOLDER:
			moveAppFolder();
			break;
		case SCREEN_KEEP_ON:
			choose("PREFS_WAKE", R.array.screen_keep_on_choices, s);
			break;
		case SCREEN_ORIENTATION:
			choose("PREFS_SCREENLOCK", R.array.screen_orientation_choices, s);
			break;
		case DATA_AUDIO_FEEDBACK:
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.AUDIO_FEEDBACK_NEEDS_PRO);
			break;
		case DATA_HOME_SETTINGS:
			open(HomePrefs.class);
			break;
		case DATA_ENERGY_EXEMPT:
			openIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
			break;
		case UPLOAD_STRAVA:
			open(StravaAuthActivity.class);
			break;
		case UPLOAD_VELO_HERO:
			open(VeloHeroLoginActivity.class);
			break;
		case UPLOAD_RENN_MTB:
			show(Setting.rennSettings());
			break;
		case UPLOAD_TWITTER:
			new TwitterAuthHelper(this, null).authorize();
			break;
		case RENN_SITE:
			rennHelper.showSiteDialog(RennMTBHelper.SelectionType.SITE, new CompletionListener() {
				@Override
				public void onComplete(boolean success) {
					// redraws after the site dialog whether it succeeded or not.
					show(current);
				}
			});
			break;
		case RENN_API:
			// the dialog starts with the stored key, or empty, and stores the entered text
			// trimmed; once it closes, the site dialog for choosing the API follows.
			final GlobalDialogFactory apiDialog = new GlobalDialogFactory(this, prefs().getString("UPLOAD_API_KEY", ""),
					getString(R.string.setting_renn_api), false, new v1.TitleInputListener() {
						@Override
						public void onTitleEntered(String title) {
							prefs().edit().putString("UPLOAD_API_KEY", title.trim()).apply();
						}
					});
			apiDialog.setCloseListener(new v1.CloseListener() {
				@Override
				public void close() {
					rennHelper.showSiteDialog(RennMTBHelper.SelectionType.API, null);
				}
			});
			break;
		case RENN_BIKES:
			// as with the API key, the bike dialog's close leads on to the site dialog, here for
			// choosing bikes.
			new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.ADD_BIKE).setCloseListener(new v1.CloseListener() {
				@Override
				public void close() {
					rennHelper.showSiteDialog(RennMTBHelper.SelectionType.BIKES, null);
				}
			});
			break;
		default:
			break;
		}
	}

	/** a choice of numbers, stored as the string its reader parses */
	public void choose(final String key, int choices, Setting s) {
		// the dialog preselects the stored index, parsed from a string, with "0" when nothing is
		// stored; a choice is saved back as a string, so picking the third item stores "2". A
		// stored value that is not a number makes parseInt throw.
		new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.ITEM_SELECTION, title(s), getResources().getStringArray(choices),
				Integer.parseInt(prefs().getString(key, "0")), new ChoiceCallback() {
					@Override
					public void onChoice(int which) {
						prefs().edit().putString(key, String.valueOf(which)).apply();
					}
				});
	}

	/** moves the app's files to the other folder; the move switches the preference once done */
	public void moveAppFolder() {
		// moves toward the external folder only from INTERNAL_ANDROID; from any other mode the
		// target is the internal folder.
		final boolean toExternal = IOUtils.getAppDirMode(this) == IOUtils.AppDirMode.INTERNAL_ANDROID;
		IOUtils.moveAppData(getApplicationContext(), IOUtils.getAppDirectory(this),
				toExternal ? IOUtils.getExternalAppDirectory(this) : IOUtils.getInternalAppDirectory(this),
				toExternal ? IOUtils.AppDirMode.EXTERNAL_ANDROID : IOUtils.AppDirMode.INTERNAL_ANDROID, true, new MoveProgress() {
					@Override
					public void onFinished(boolean success) {
						// redraws once the move ends, so the folder entry's check mark shows the
						// stored result.
						super.onFinished(success);
						show(current);
					}
				});
	}

	public void open(Class<?> screen) {
		startActivity(new Intent(this, screen));
	}

	public void openIntent(Intent intent) {
		// starting an intent that no installed app handles throws; the user then sees a short
		// toast instead of a crash.
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_SHORT).show();
		}
	}

	/** back leaves a group for the list of groups */
	@Override
	public void onBackPressed() {
		// ArrayList.equals compares the elements in order, so a freshly built base list matches
		// the shown one when it holds the same entries.
		if (!current.equals(Setting.baseSettings(this))) {
			show(Setting.baseSettings(this));
		} else {
			super.onBackPressed();
		}
	}
}
