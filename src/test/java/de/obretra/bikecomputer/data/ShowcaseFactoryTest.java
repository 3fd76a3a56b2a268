/*
 * Drives the launcher activity through its first-run flow under Robolectric. The test accepts the
 * dialog shown after setup, then expects five tutorial overlays in a fixed order, each showing one
 * expected string, and closes each one with its first button. The overlay and texts helpers walk
 * the decor view tree depth-first to find the current overlay and what it shows. The main looper
 * is idled after every click so the next step can appear, and after the last step no overlay may
 * remain.
 */
package de.obretra.bikecomputer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.activities.ChoiceScreen;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseFactoryTest {

    /**
     * Returns the first ShowcaseView met in depth-first order, or null when the tree holds none.
     */
    static ShowcaseView overlay(View root) {
        if (root instanceof ShowcaseView) {
            return (ShowcaseView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ShowcaseView found = overlay(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void texts(View view, List<String> out, List<Button> buttons) {
        // Button is tested before TextView because Button extends TextView, so a button's label
        // never lands in out.
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out, buttons);
            }
        }
    }

    @Test
    public void launcherTutorialStepsThroughItsViewsAfterTheEula() {
        Application app = RuntimeEnvironment.getApplication();
        ChoiceScreen choice = Robolectric.buildActivity(ChoiceScreen.class).setup().get();
        // Runs work still queued on the main looper after setup, before the latest dialog is
        // fetched and its positive button clicked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        int[] steps = { R.string.tut_choice_start, R.string.tut_choice_track, R.string.tut_choice_route,
                R.string.tut_choice_sessions, R.string.tut_choice_maps };
        for (int step : steps) {
            // Searched afresh on every step, because each step's overlay is a new view added to
            // the decor view.
            ShowcaseView shown = overlay(choice.getWindow().getDecorView());
            List<String> texts = new ArrayList<>();
            List<Button> buttons = new ArrayList<>();
            texts(shown, texts, buttons);
            assertTrue(texts.toString(), texts.contains(app.getString(step)));
            // In the stub ShowcaseView the close button is the only Button, so get(0) closes the
            // overlay; an overlay without a button would make this throw.
            buttons.get(0).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertNull(overlay(choice.getWindow().getDecorView()));
    }
}
