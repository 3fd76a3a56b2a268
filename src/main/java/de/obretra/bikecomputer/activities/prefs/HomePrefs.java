/*
 * Settings screen for a stored home position, kept in default shared preferences as two integers
 * in millionths of a degree. Choosing a position starts a picker activity for a result, and on
 * return the position is reloaded and shown with its delete entry restored. Deleting asks for
 * confirmation only when a home exists, then zeroes both integers, shows a dash and removes the
 * delete entry. A zero in either integer counts as no home everywhere. Analytics start and stop
 * with the activity when enabled, and a toolbar with a back arrow is inserted above the list after
 * creation.
 */
package de.obretra.bikecomputer.activities.prefs;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.RoutePositionSelectActivity;
import v1.ConfirmCallback;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.util.Locale;

import org.mapsforge.core.model.LatLong;

@Deprecated
public class HomePrefs extends PreferenceActivity {

    private static final String TAG = "HomePrefs";

    /**
     * Kept so the delete entry can be removed from and re-added to homeScreen as the home appears
     * or disappears.
     */
    private Preference homeDeletePreference;
    /**
     * Parent screen that owns the delete entry.
     */
    private PreferenceScreen homeScreen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied before any preferences are inflated.
        App.setupTheme(getBaseContext());

        // Status bar colour and task description only exist on Lollipop and later; a failure there
        // is logged and the screen still loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));

                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher_round);

                ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, icon,
                        getResources().getColor(R.color.bikecomputerblue_dark));
                setTaskDescription(taskDesc);

                // The bitmap is released right after the task description is built from it.
                icon.recycle();

            } catch (Exception e) {

                Log.e(TAG, "exception customizing action bar", e);
            }
        }

        // The preferences must be inflated before the lookups below; otherwise findPreference
        // returns null.
        addPreferencesFromResource(R.xml.home_prefs);

        homeScreen = (PreferenceScreen) findPreference("HOME_PREFS");
        homeDeletePreference = findPreference("HOME_DELETE");

        // Initial display; with no stored home this also removes the delete entry.
        showHomePosition(loadHomePosition());
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        try {

            // The list view is three levels below the LinearLayout that holds the whole screen;
            // the toolbar is inserted there at index 0 so it sits above the list.
            final LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                    .getParent().getParent().getParent();
            final Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            root.addView(bar, 0); // insert at top

            bar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //kill
                    finish();
                }
            });

        } catch (ClassCastException e) {

            // A different view hierarchy breaks the casts; the screen then just has no toolbar.
            Log.e(TAG, "cce",e);
        }
    }

    /**
     * A null position shows a dash and removes the delete entry; a non-null one only updates the
     * summary, and callers re-add the delete entry themselves.
     */
    private void showHomePosition(LatLong homePosition) {

        final Preference pref = findPreference("HOME_POSITION");
        final Preference delete = findPreference("HOME_DELETE");

        if (pref == null) {

            return;
        }
        if (homePosition != null) {

            // Locale.US keeps a dot as the decimal separator; four decimals, for example latitude
            // 52.520008 is shown as 52.5200 on its own line above the longitude.
            pref.setSummary(String.format(Locale.US, "%s : %.4f\n%s : %.4f",
                    getString(R.string.waypoint_lat),
                    homePosition.getLatitude(),
                    getString(R.string.waypoint_lon),
                    homePosition.getLongitude()));
        }else{

            pref.setSummary(" - ");

            // Both references come from onCreate and may be null if the keys are absent from the
            // XML.
            if(homeScreen != null && homeDeletePreference != null) {

                homeScreen.removePreference(homeDeletePreference);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        try {

            if (App.isAnalyticsEnabled(getBaseContext())) {

                // Google analytics helper
                EasyTracker.getInstance(this).activityStart(this);
            }
        } catch (Exception e) {

            Log.e(TAG, "error onStart", e);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        try {

            if (App.isAnalyticsEnabled(getBaseContext())) {

                // Google analytics helper
                EasyTracker.getInstance(this).activityStop(this);
            }
        } catch (Exception e) {

            Log.e(TAG, "error onStop", e);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {

        // getKey() is called without a null check, so every clickable preference in this screen is
        // expected to have a key.
        if (preference.getKey().equals("HOME_SELECT")) {

            final Intent intent = new Intent(this, RoutePositionSelectActivity.class);
            intent.putExtra(RoutePositionSelectActivity.HOME_PARAM_KEY, true);
            // 4231 is the request code that onActivityResult matches to reload the home position.
            startActivityForResult(intent, 4231);
            return false;

        } else if (preference.getKey().equals("HOME_DELETE")) {

            //only show dialog if home is available
            final LatLong tmpHome = loadHomePosition();

            // Without a stored home there is nothing to confirm, so the else branch clears and
            // hides the entry directly.
            if (tmpHome != null) {

                new GlobalDialogFactory(
                        HomePrefs.this,
                        GlobalDialogFactory.DialogTypes.GENERIC_DIALOG,
                        getString(R.string.app_name),
                        getString(R.string.prefs_confirm_home_deletion),
                        getString(R.string.login_button_cancel),
                        true,
                        new ConfirmCallback() {
                            @Override
                            public void onConfirm() {

                                // Clear the stored values first so the redisplay below sees no
                                // home.
                                clearHomePosition();
                                showHomePosition(null);

                                if(homeScreen != null && homeDeletePreference != null) {

                                    homeScreen.removePreference(homeDeletePreference);
                                }
                            }

                            @Override
                            public void onCancel() {//nothing

                            }

                        });

            } else {
                clearHomePosition();
                showHomePosition(null);

                if(homeScreen != null && homeDeletePreference != null) {

                    homeScreen.removePreference(homeDeletePreference);
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked; the stored position is reloaded instead, so a cancelled
        // pick leaves the display unchanged unless a home was saved.
        if (requestCode == 4231) {

            final LatLong home = loadHomePosition();

            if (home != null) {

                showHomePosition(home);

                // Re-adds the delete entry that showHomePosition(null) may have removed earlier.
                if(homeScreen != null && homeDeletePreference != null) {

                                homeScreen.addPreference(homeDeletePreference);
                }
            }
        }
    }

    private LatLong loadHomePosition() {

        final SharedPreferences mSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        final int latTmp = mSharedPrefs.getInt("latE6", 0);
        final int lonTmp = mSharedPrefs.getInt("lonE6", 0);

        // A zero in either coordinate means no home, which is the same state clearHomePosition
        // writes.
        if (latTmp != 0 && lonTmp != 0) {

            // Millionths of a degree are turned back into degrees, for example 52520008 becomes
            // 52.520008.
            return new LatLong(latTmp / 1E6, lonTmp / 1E6);
        }
        return null;
    }

    /**
     * Writes zeros rather than removing the keys, matching the zero test in loadHomePosition.
     */
    private void clearHomePosition() {

        final SharedPreferences mSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        final SharedPreferences.Editor prefs = mSharedPrefs.edit();
        prefs.putInt("latE6", 0);
        prefs.putInt("lonE6", 0);
        prefs.apply();
    }
}
