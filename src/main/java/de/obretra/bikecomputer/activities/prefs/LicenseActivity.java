/*
 * Shows the licence text from a string resource in a padded text view wrapped in a scroll view,
 * built in code without a layout file.
 */
package de.obretra.bikecomputer.activities.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import de.obretra.bikecomputer.R;

/**
 * the licences of the libraries the app uses
 */
public class LicenseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		// setPadding takes raw pixels, so this margin does not scale with screen density.
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.licenses_text);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
