/*
 * Map settings screen inflated from XML, with the same theme, status bar, task description and
 * inserted toolbar setup as the other preference screens. A saved dialog is restored on creation
 * and any open dialog is dismissed on destroy. Clicks are routed by preference key: some open
 * dialogs, one empties the map cache on a background task and reports the outcome in a toast, one
 * clears a dependent theme flag, and one turns the directed position icon back off when no compass
 * is available. Analytics start and stop with the activity when enabled.
 */
package de.obretra.bikecomputer.activities.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import callbacks.CompletionListener;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.data.IconPreferenceScreen;
import app.map.AppUtils;
import app.tasks.CacheEmptyTask;
import de.obretra.bikecomputer.service.CompassSensor;

import java.io.File;

@Deprecated
public class Map_Prefs extends PreferenceActivity {

    private static final String TAG = "MapPrefs";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        App.setupTheme(getBaseContext());

        // Unlike the home screen, this Lollipop setup has no try/catch, so an exception here ends
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher_round);

            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null, icon,
                    getResources().getColor(R.color.bikecomputerblue_dark));
            setTaskDescription(taskDesc);

            icon.recycle();

        }

        addPreferencesFromResource(R.xml.map_prefs);

        // Restored after inflation so a dialog open before the activity was recreated comes back.
        GlobalDialogFactory.restoreSavedDialog(this);

        // Both casts need these keys to be IconPreferenceScreen entries in map_prefs; each gets
        // the same pro icon.
        IconPreferenceScreen rotate = (IconPreferenceScreen) findPreference("MAP_ROTATE");
        rotate.setIcon(getResources().getDrawable(R.drawable.ic_pro));

        IconPreferenceScreen fontSize = (IconPreferenceScreen) findPreference("PREFS_FONTSIZE");
        fontSize.setIcon(getResources().getDrawable(R.drawable.ic_pro));
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        try {

            // Same walk as the home screen: three parents up from the list to a LinearLayout, and
            // the toolbar goes in at index 0.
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

            Log.e(TAG, "cce", e);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        try {
            if (App.isAnalyticsEnabled(getBaseContext())) {

                // Google analytics helper
                EasyTracker.getInstance(this).activityStart(this);
            }
        } catch (Exception e) {

            Log.e(Map_Prefs.class.getSimpleName(), "error onStart", e);
        }

    }

    @Override
    protected void onStop() {

        super.onStop();

        try {
            if (App.isAnalyticsEnabled(getBaseContext())) {

                // Google analytics helper
                EasyTracker.getInstance(this).activityStop(this);
            }
        } catch (Exception e) {

            Log.e(Map_Prefs.class.getSimpleName(), "error onStop", e);
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Context ctx = getBaseContext();
        GlobalDialogFactory.dismissDialog(ctx, true);
    }

    /**
     * Every branch returns false, so the framework's own click handling still runs.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        if (preference.getKey().equals("PREFS_PERCENT")) {

            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.SHOW_PERCENT);

        } else if (preference.getKey().equals("PREFS_FONTSIZE")) {

            // Font size and map rotation only open dialogs here; their stored values are not
            // changed in this method.
            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.FONTSIZE_NEEDS_PRO);

        } else if (preference.getKey().equals("MAP_ROTATE")) {

            new GlobalDialogFactory(this, GlobalDialogFactory.DialogTypes.GET_PRO);

        } else if (preference.getKey().equals("PREFS_CACHE")) {

            // With no cache directory the click does nothing and no toast appears.
            String cachePath = AppUtils.getCacheDirPath(getBaseContext());

            if (cachePath != null) {

                // The task runs on the given directory and calls back with a success flag, which
                // picks the toast text.
                new CacheEmptyTask(this, new CompletionListener() {

                    @Override
                    public void onComplete(boolean success) {

                        Toast.makeText(getBaseContext(), getString(success ? R.string.backup_success : R.string.generic_error), Toast.LENGTH_SHORT).show();

                    }
                }).execute(new File(cachePath));
            }

        } else if (preference.getKey().equals("PREFS_CYCLE_THEME")) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // When the cycle theme flag is off, its dependent own-theme flag is switched off too
            // so the two stay consistent.
            if (!sp.getBoolean("PREFS_CYCLE_THEME", false)) {

                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("PREFS_CYCLE_THEME_OWN", false).apply();
            }

        } else if (preference.getKey().equals("PREFS_DIRECTED_POS_ICON")) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // The compass check only runs when the stored flag is on after the click.
            if (sp.getBoolean(preference.getKey(), false)) {

                CompassSensor mSensor = new CompassSensor(getBaseContext());
                // A fresh CompassSensor is created just to ask whether the device has a compass.
                if (!mSensor.isAvailable()) {

                    Toast.makeText(getBaseContext(), R.string.compass_not_available, Toast.LENGTH_SHORT).show();

                    // The stored flag is reset and the checkbox unticked, so both the setting and
                    // what the screen shows return to off.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                            .putBoolean(preference.getKey(), false).apply();

                    uncheckPreference(sp, preference.getKey());
                }
            }
        }
        return false;
    }

    /**
     * The cast needs the key to belong to a two-state preference; the checkbox is unticked and the
     * same key written false to the given preferences.
     */
    private void uncheckPreference(SharedPreferences sp, String key) {

        TwoStatePreference pref = (TwoStatePreference) findPreference(key);
        pref.setChecked(false);

        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(key, false);
        e.apply();
    }
}
