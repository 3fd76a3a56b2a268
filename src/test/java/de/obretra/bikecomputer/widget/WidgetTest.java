/*
 * Checks the home-screen widget end to end. A fresh widget shows zero distance and zero speed. A
 * ride session written to the database appears on the widget once LastTrackLoadTask has run, and a
 * tap on the widget layout starts ChoiceScreen.
 */
package de.obretra.bikecomputer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.ref.WeakReference;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.activities.ChoiceScreen;

import app.export.SessionDatabase;
import app.route.RideSession;
import app.tasks.LastTrackLoadTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Throws, and so fails the test, when the id is missing from the widget or names a view that
     * is not a TextView.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLastRideAndOpensTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget of the Widget provider with the widget_new layout; the returned id is
        // reused for every later lookup.
        int id = widgets.createWidget(Widget.class, R.layout.widget_new);
        View widget = widgets.getViewFor(id);
        assertEquals("0.0 km", text(widget, R.id.widget_dist));
        assertEquals("0.0 km/h", text(widget, R.id.widget_schnitt));

        RideSession ride = new RideSession(System.currentTimeMillis());
        ride.setDistance(12345);
        ride.setAverageSpeed(21.5f);
        SessionDatabase db = new SessionDatabase(app);
        db.openDatabase();
        // insertSession returns the row id, which is cast to int and set on the ride before
        // updateSession writes the ride under that id.
        ride.setSessionId((int) db.insertSession(ride));
        db.updateSession(ride);
        db.close();

        // imperialUnits is a static, so it keeps its value across tests; it is set here so the
        // expected texts are metric: 12345 shows as "12.35 km" and 21.5f as "21.5 km/h".
        App.imperialUnits = false;
        new LastTrackLoadTask(new WeakReference<Context>(app)).execute();
        // Polls the distance text until it shows the new value, and only then checks the speed.
        Wait.until(() -> "12.35 km".equals(text(widgets.getViewFor(id), R.id.widget_dist)));
        assertEquals("21.5 km/h", text(widgets.getViewFor(id), R.id.widget_schnitt));

        widgets.getViewFor(id).findViewById(R.id.widget_layout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Robolectric records started activities, so the tap's intent can be read back without a
        // real launch.
        assertEquals(ChoiceScreen.class.getName(), started.getComponent().getClassName());
    }
}
