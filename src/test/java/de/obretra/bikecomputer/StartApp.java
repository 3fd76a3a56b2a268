/*
 * Starts one screen of the app in Robolectric, chosen by the system property screen, and lets the
 * main looper run. It then prints every visible, non-empty text of that screen, and of a dialog if
 * one is still showing on top of it. Last, it renders the screen's window, and any such dialog's
 * window, into PNG files. draw and print take any view tree, so the same two calls serve both the
 * screen and the dialog.
 */
package de.obretra.bikecomputer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command: starts a screen of the manifest as the host does (the Application first),
 * prints the texts on screen and writes a screenshot. Run it with
 * mvn test -Dtest=StartApp [-Dscreen=.activities.Tracking] [-Dshot=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The value is appended to the package name, so it must start with a dot:
        // ".activities.Tracking" loads the class activities.Tracking in the app package.
        final String screen = System.getProperty("screen", ".activities.ChoiceScreen");
        final Class<? extends Activity> type = Class.forName("de.obretra.bikecomputer" + screen).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a size before it is printed or drawn.
        final Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        // Runs work posted during start-up, such as a dialog shown from a callback, so that
        // getLatestDialog can see it.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Only a dialog that is still showing counts; root then points at its window, which later
        // selects the second screenshot.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            print(dialog.getWindow().getDecorView());
            root = dialog.getWindow().getDecorView();
        }
        System.out.println("[screen " + type.getSimpleName() + "]");
        print(activity.getWindow().getDecorView());
        // A path without ".png" in it gives the dialog shot the same name, so that shot replaces
        // the screen shot.
        final String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A reference comparison: root differs only when a showing dialog was found above.
        if (root != activity.getWindow().getDecorView()) {
            try (FileOutputStream out = new FileOutputStream(shot.replace(".png", "-dialog.png"))) {
                draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("screenshot: " + shot);
    }

    /**
     * A view that was never laid out reports 0 for width and height, so it is measured and laid
     * out exactly at 1080 x 1920 instead; a laid-out view keeps its own size.
     */
    static Bitmap draw(View view) {
        final int w = view.getWidth() > 0 ? view.getWidth() : 1080;
        final int h = view.getHeight() > 0 ? view.getHeight() : 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /**
     * Walks the tree depth first, children in index order, each text indented by two spaces; a
     * view that is not VISIBLE hides its whole subtree, even if its children are visible.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
