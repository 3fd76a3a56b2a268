/*
 * Home-screen widget that shows trip distance and average speed and, when tapped, opens an app
 * screen. Every broadcast is kept in the intent field and then triggers refreshWidgets, which
 * finds this provider's widget ids and calls updateWidgets; onUpdate calls updateWidgets directly.
 * updateWidgets reads values from the last intent's extras and saves them to shared preferences,
 * so system updates without extras still show the last trip. For each widget id it then builds
 * RemoteViews with a title, the formatted values and a click intent.
 */
package de.obretra.bikecomputer.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.RemoteViews;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.ChoiceScreen;
import de.obretra.bikecomputer.activities.SessionTableActivity;
import de.obretra.bikecomputer.activities.Tracking;

public class Widget extends AppWidgetProvider {
	
	//the last intent received by onReceive
	public Intent intent;
	
	/**
	 * force update of registered widgets
	 * 
	 * @param context
	 *            the context received from the calling View
	 */
	public void refreshWidgets(final Context context) {

		final ComponentName provider = new ComponentName(context,
				Widget.class);
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		final int[] appWidgetIds = mgr.getAppWidgetIds(provider);

		// Skips the update when no widget of this provider is placed.
		if ( appWidgetIds.length > 0) {

			updateWidgets(context, mgr,  appWidgetIds);
		}
	}
	
	
	public final void updateWidgets(final Context ctx,final AppWidgetManager mgr, final int[] appWidgetIds) {

		
		
		// When an intent is stored, its IMPERIAL extra (default false) replaces this app-wide
		// setting.
		boolean imperial = App.imperialUnits;

		float dist = 0;
		float speed = 0;

		if(intent != null){
			dist     = intent.getFloatExtra("TRIP", 0);
			speed    = intent.getFloatExtra("SCHNITT", 0);
			imperial = intent.getBooleanExtra("IMPERIAL", false);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// A pair is saved only when both values are non-zero; otherwise all three stored values,
		// including the unit flag, replace the intent's.
		if(dist   == 0 || speed   == 0){

			dist     = prefs.getFloat("widget_dist",0.0f);
			speed    = prefs.getFloat("widget_ave",0.0f);
			imperial = prefs.getBoolean("widget_miles", false);

		}else{

			prefs.edit()
			.putFloat("widget_dist",dist)
			.putFloat("widget_ave",speed)
			.putBoolean("widget_miles", imperial)
			.apply();
		}
		
		
		for (int appNum : appWidgetIds) {

			final RemoteViews updateViews = new RemoteViews(ctx.getPackageName(),
					R.layout.widget_new);

			SpannableString distS = null;
			SpannableString speedS = null;
			
			// The store suffix is removed so the title shows only the bare version.
			String version = App.getVersionName(ctx);
			if (version.contains(" Google Play")) {
				version = version.replace(" Google Play", "");
			}else if (version.contains(" Amazon")){
				version = version.replace(" Amazon", "");
			}
			
			final String title = "BikeComputer " + version;
			
			updateViews.setTextViewText(R.id.bikecomputer, title);
			
			if (!imperial) {

				// Divides by 1000 and keeps two decimals, e.g. dist 12345 gives round(1234.5) =
				// 1235, then 12.35 km.
				distS = new SpannableString(String.valueOf(Math
						.round(dist / 10f) / 100f)
						+ " km");

				speedS = new SpannableString(String.valueOf(Math
						.round(speed * 100f) / 100f)
						+ " km/h");
				

			} else {

				// Applies the same scaling after converting km to miles, e.g. dist 10000 gives
				// 6213.7 / 10 rounded to 621, then 6.21 mi.
				distS = new SpannableString(String.valueOf(Math.round(dist
						* 0.62137f / 10f) / 100f)
						+ " mi");

				speedS = new SpannableString(String.valueOf(Math.round(speed
						* 0.62137f * 100f) / 100f)
						+ " mph");
			}
			

			// Shrinks the two-letter unit ("km" or "mi") to 70% size.
			if (distS.length() > 2) {
				distS.setSpan(new RelativeSizeSpan(0.7f), distS.length() - 2,
						distS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			// The last four characters are "km/h", or " mph" including its leading space.
			if (speedS.length() > 4) {

				speedS.setSpan(new RelativeSizeSpan(0.7f), speedS.length() - 4,
						speedS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}

			updateViews.setTextViewText(R.id.widget_dist, distS);
			updateViews.setTextViewText(R.id.widget_schnitt, speedS);
			
			Class actClassToLaunch;
			
			try {
				
				final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
				
				if(activityManager != null){
					
					// Any failure here, such as an empty task list or a class that cannot be
					// loaded, is caught below and falls back to ChoiceScreen.
					final String className = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
					//use reflection to get the class
					actClassToLaunch = Class.forName(className);
					
					//tracking or session table on top: launch the home view instead
									
					if(   actClassToLaunch.getName().equals(Tracking.class.getName())
						||actClassToLaunch.getName().equals(SessionTableActivity.class.getName())){
						
						actClassToLaunch = ChoiceScreen.class;
					}
				}else{
					//no activity manager: fall back to the home view
					actClassToLaunch = ChoiceScreen.class;
				}
			} catch (final Exception e) {
				
				Log.e("BCWidget", "error accessing top activity", e);
				actClassToLaunch = ChoiceScreen.class;
			}
			
			final Intent launch = new Intent(ctx, actClassToLaunch);
			
			final PendingIntent pendingIntent;
			// FLAG_IMMUTABLE is only used from API 23, where the constant exists.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				pendingIntent = PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE);
			}else{
				pendingIntent = PendingIntent.getActivity(ctx,0,launch,0);
			}
			
			updateViews.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

			// Pushes the rebuilt views to this widget id, replacing its previous content.
			mgr.updateAppWidget(appNum, updateViews);

		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent){
		
		try{
			// super.onReceive may dispatch to onUpdate before the new intent is stored, so that
			// pass uses the previous intent's extras; the refresh below then redraws with the new
			// one. Exceptions are only logged so the refresh still runs.
			super.onReceive(ctx, intent);
		}catch (Exception e) {
			Log.e("BCWidget", "error super.onReceive");
		}
		
		this.intent = intent;
		refreshWidgets(ctx);
		
	}
	/**
	 * updates all registered widgets
	 * 
	 * @param context {@link Context}
	 * @param appWidgetManager the widget manager
	 * @param appWidgetIds int array of registered widget ids
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// An empty id array leaves every widget untouched.
		if (appWidgetIds.length > 0) {
			updateWidgets(context, appWidgetManager, appWidgetIds);
		}

	}
	
}
