package de.obretra.bikecomputer.activities.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.BikeComputerActivity;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;
import de.obretra.bikecomputer.views.CustomFontTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * the apps about activity
 */
@Deprecated
public class AboutActivity extends BikeComputerActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar can be absent depending on the theme, so the custom header is only
        // installed when one exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflator = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.custom_actionbar_plain, null);
            // Assign the layout to the ActionBar
            getSupportActionBar().setCustomView(v);
            // The custom view is hosted directly by a Toolbar, so its parent is cast and its
            // insets and padding are cleared; otherwise the Toolbar's default start inset would
            // leave a gap before the header.
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);
            parent.setPadding(0, 0, 0, 0);
            //set toolbar properties
            Toolbar.LayoutParams params= (Toolbar.LayoutParams) getSupportActionBar().getCustomView().getLayoutParams();
            // Stretch the custom view over the whole bar in both directions, reusing the
            // Toolbar.LayoutParams it was given so the cast above stays valid.
            params.width =  LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            v.setLayoutParams(params);
        }
        setContentView(R.layout.about_layout);

        final CustomFontTextView help = (CustomFontTextView) findViewById(R.id.about_help);
        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Constructing the factory with SHOW_HELP is what opens the help dialog; the
                // instance itself is not kept.
                new GlobalDialogFactory(AboutActivity.this, GlobalDialogFactory.DialogTypes.SHOW_HELP);
            }
        });

        final CustomFontTextView rate = (CustomFontTextView) findViewById(R.id.about_rate);
        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.openMarketFree(AboutActivity.this);

            }
        });

        final CustomFontTextView getPro = (CustomFontTextView) findViewById(R.id.about_get_pro);
        getPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.openMarketPro( AboutActivity.this);

            }
        });

        final CustomFontTextView mLink = (CustomFontTextView) findViewById(R.id.about_link_license);
        mLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, LicenseActivity.class));
            }
        });

        CustomFontTextView versionNumber =(CustomFontTextView) findViewById(R.id.about_version);
        // The visible version is the fixed product prefix plus whatever version name the app
        // reports for this context.
        versionNumber.setText("BikeComputer " + App.getVersionName(getBaseContext()));
        
        CustomFontTextView copyRight = (CustomFontTextView)findViewById(R.id.about_copyright);

        int year;

        // The year comes from the device clock at creation time, so the text does not change until
        // the activity is created again.
        Date date = new Date();
        final Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        year = c.get(Calendar.YEAR);
        // The default locale formats the number, so a locale with other digits renders the year in
        // those digits.
        copyRight.setText(String.format(Locale.getDefault(),"© %d Example Studio", year));

        final boolean mGa = App.isAnalyticsEnabled(getBaseContext());

        Switch mSwitch = (Switch)findViewById(R.id.ga_switch);
        // The initial state is set before the listener is attached, so showing the stored value
        // does not fire the listener and rewrite the preference.
        mSwitch.setChecked(mGa);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                //save state to shared prefs
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                // Same key that App.isAnalyticsEnabled is expected to read, so the switch and the
                // stored setting stay in step.
                prefs.putBoolean("prefs_analytics",isChecked);
                prefs.apply();
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // analytics are re-applied against the new value.
                App.updateAnalytics();

            }
        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Context ctx = getBaseContext();
        // Closes any dialog opened from this screen so it does not outlive the activity.
        GlobalDialogFactory.dismissDialog(ctx,true);
    }

}
