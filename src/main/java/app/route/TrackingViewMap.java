/*
 * Maps fixed integer keys to the ride display's text views and pushes current values into them.
 * createViews must run first: it fills keys 0 to 14 and a parallel list in the same order. Each
 * update method looks up its keys, skips any that are absent, and reads global state from App,
 * mostly the current session in App.dataStore. Most wrap their work in a try block that logs and
 * swallows exceptions, so one failing view does not stop the caller.
 */
package app.route;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.views.CustomTextView;

import java.util.ArrayList;

public class TrackingViewMap extends SparseArray<CustomTextView> {

    /**
     * The same views as the map values, in key order 0 to 14; null until createViews runs.
     */
    public ArrayList<CustomTextView> views;

    public void updateAltitude(double alt) {
        // Negative altitudes show as 0, and the cast truncates, so 123.9 becomes 123.
        if (alt < 0d) {
            alt = 0d;
        }

        int altitude = (int) (alt);
        try {
            if (get(2) != null) {

                get(2).setAltitude(altitude, App.imperialUnits);
            }

        } catch (Exception e) {
            Log.e("TrackingViewMap", "Error refresh alt", e);
        }

    }

    /**
     * Zeroes the speed view and the altitude view where they exist.
     */
    public void resetSpeedAndAltitude() {
        try {
            if (get(0) != null) {

                get(0).setSpeed(0f, App.imperialUnits, true);
            }

            if (get(2) != null) {

                get(2).setAltitude(0, App.imperialUnits);
            }

        } catch (Exception e) {
            Log.e("TrackingViewMap", "Error refresh speed and altitude", e);
        }

    }

    public void updateHome(Context context, float distanceToCurrent) {
        if (get(8) != null) {

            // Beyond 50 the distance is shown, otherwise the at-home text replaces it; invalidate
            // requests a redraw in either case. Unlike most updates, exceptions here reach the
            // caller.
            if (distanceToCurrent > 50) {
                get(8).setDistance(distanceToCurrent, App.imperialUnits);
            } else {
                get(8).setFittedText(context.getString(R.string.atHome));
            }
            get(8).invalidate();
        }
    }


    /**
     * The third argument is true here and for the reset, but false for average and top speed in
     * refreshSessionValues.
     */
    public void updateSpeed(float speed) {
        try {
            if (get(0) != null) {

                get(0).setSpeed(speed, App.imperialUnits, true);
            }

        } catch (Exception e) {
            Log.e("TrackingViewMap", "Error refresh speed", e);
        }


    }

    public void updateTime() {

        try {
            // Key 6 shows the clock before the session check, so it refreshes even with no
            // session.
            if (get(6) != null) {
                get(6).setCurrentTime();
            }

            if (App.dataStore == null) {
                return;
            }

            if (get(5) != null) {
                get(5).setElapsedTime(App.dataStore
                        .getMovingTime());
            }

            if (get(13) != null) {
                // In night mode key 13 shows live elapsed time since the session start while the
                // app, GPS or route is active. Otherwise it shows the stored total only when one
                // above zero exists, so the view keeps its old value.
                if (App.nightMode) {
                    if (App.isActive() || App.gpsEnabled
                            || App.routeActive) {
                        get(13).setElapsedTime(
                                System.currentTimeMillis() - App.dataStore.getStartTime());
                    } else {
                        if (App.dataStore.hasTotalTime()) {
                            get(13).setElapsedTime(
                                    App.dataStore.getTotalTime());
                        }
                    }
                } else {
                    // Outside night mode it shows the stored total once GPS is fixed, and 0 before
                    // that.
                    if (App.gpsFixed) {
                        get(13).setElapsedTime(
                                App.dataStore.getTotalTime());

                    } else {
                        get(13).setElapsedTime(0l);
                    }

                }
            }

        } catch (Exception e) {
            Log.e("TrackingViewMap", "Error refresh time", e);
        }

    }

    public void updateWaypoints() {
        if (get(12) != null) {
            CustomTextView waypointsView = get(12);
            // Shows the count of route points App returns; this method has no try block.
            waypointsView.setValue(App.getRoutePoints().size());

        }
    }


    public void refreshSessionValues() {

        try {
            // Without a session every session-based view keeps its previous value.
            if (App.dataStore == null) {
                return;
            }

            if (get(1) != null) {

                get(1).setDistance(App.dataStore.getDistance(), App.imperialUnits);

            }

            // The average is shown only when strictly below top speed; with both at 0 at session
            // start, key 4 shows a dash instead.
            if (get(4) != null
                    && App.dataStore.getAverageSpeed() < App.dataStore.getTopSpeed()) {
                get(4).setSpeed(App.dataStore.getAverageSpeed(), App.imperialUnits, false);

            } else if (get(4) != null) {
                get(4).setText(" - ");

            }

            if (get(7) != null) {
                get(7).setSpeed(App.dataStore.getTopSpeed(), App.imperialUnits, false);
            }

            if (get(3) != null) {
                get(3).setAltitude(App.dataStore.getAscent(), App.imperialUnits);
            }

            if (get(14) != null) {
                // Adds the session distance to App.tripDistance and shows a thousandth of the sum,
                // for example 12000 plus 3500 gives 15.5.
                float totalDistance = App.tripDistance + App.dataStore.getDistance();
                get(14).setOverallDistance(totalDistance / 1000, App.imperialUnits);
            }
        } catch (Exception e) {
            Log.e("TrackingViewMap", "Error refreshSessionValues", e);
        }


    }


    /**
     * create the textviews for tracking in this map
     *
     * @param context
     */
    public void createViews(Context context) {
        // Calling again replaces the list and overwrites every key with fresh views.
        views = new ArrayList<CustomTextView>();

        CustomTextView textViewSpeed = new CustomTextView(context,
                context.getString(R.string.textview_speed));
        put(0, textViewSpeed);
        views.add(textViewSpeed);

        CustomTextView textViewKilometer = new CustomTextView(context,
                context.getString(R.string.textview_kilometer));
        put(1, textViewKilometer);
        views.add(textViewKilometer);

        CustomTextView textViewAltitude = new CustomTextView(context,
                context.getString(R.string.textview_altitude));
        put(2, textViewAltitude);
        views.add(textViewAltitude);

        CustomTextView textViewHoehenmeter = new CustomTextView(context,
                context.getString(R.string.textview_hoehenmeter));
        put(3, textViewHoehenmeter);
        views.add(textViewHoehenmeter);

        CustomTextView textViewAverage = new CustomTextView(context,
                context.getString(R.string.textview_average));
        put(4, textViewAverage);
        views.add(textViewAverage);

        CustomTextView textViewFahrzeit = new CustomTextView(context,
                context.getString(R.string.textview_fahrzeit));
        put(5, textViewFahrzeit);
        views.add(textViewFahrzeit);

        CustomTextView textViewTime = new CustomTextView(context,
                context.getString(R.string.textview_time));
        put(6, textViewTime);
        views.add(textViewTime);

        CustomTextView textViewTopspeed = new CustomTextView(context,
                context.getString(R.string.textview_topspeed));
        put(7, textViewTopspeed);
        views.add(textViewTopspeed);

        CustomTextView textViewHome = new CustomTextView(context,
                context.getString(R.string.textview_nachhause));
        put(8, textViewHome);
        views.add(textViewHome);

        CustomTextView textViewRange = new CustomTextView(context,
                context.getString(R.string.textview_reicht));
        put(9, textViewRange);
        views.add(textViewRange);

        CustomTextView textViewBattery = new CustomTextView(context,
                context.getString(R.string.textview_battery));
        put(10, textViewBattery);
        views.add(textViewBattery);

        CustomTextView textViewDrain = new CustomTextView(context,
                context.getString(R.string.textview_drain));
        put(11, textViewDrain);
        views.add(textViewDrain);

        CustomTextView textViewWaypoints = new CustomTextView(context,
                context.getString(R.string.textview_waypoints));
        put(12, textViewWaypoints);
        views.add(textViewWaypoints);

        CustomTextView textViewOverALLZeit = new CustomTextView(context,
                context.getString(R.string.textview_overalltime));
        put(13, textViewOverALLZeit);
        views.add(textViewOverALLZeit);

        CustomTextView textViewOverALLKM = new CustomTextView(context,
                context.getString(R.string.textview_gesamtkilometer));
        // The overall view gets its initial value from App.tripDistance before being stored, using
        // the same divide by 1000 as refreshSessionValues.
        textViewOverALLKM.setOverallDistance(App.tripDistance / 1000, App.imperialUnits);
        views.add(textViewOverALLKM);
        put(14, textViewOverALLKM);


    }


    /**
     * Returns the live list, not a copy; null before createViews.
     */
    public ArrayList<CustomTextView> getViews() {
        return views;
    }
}
