/*
 * Drives ChoiceScreen through its start-up dialogs: the EULA, the welcome dialog, the update
 * notes, and the move of the old app folder. Each test seeds the SharedPreferences file
 * "CHOICE_PREFS" (keys eula and version) or the default preferences, then builds the screen.
 * latestDialog fetches the dialog on top so its buttons can be pressed. Robolectric gives each
 * test a fresh application, so preferences written in one test are gone in the next. Within a test
 * they persist, which the repeated starts rely on.
 */
package de.obretra.bikecomputer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.Wait;
import de.obretra.bikecomputer.data.IOUtils;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChoiceScreenTest {

    /**
     * Idles first, so a dialog posted to the main looper is already shown when it is fetched; the
     * cast assumes the latest dialog is an AlertDialog.
     */
    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void eulaOnFirstStartOnlyUntilAccepted() {
        Context context = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREFS_SHOWCASE", false).apply();
        Robolectric.buildActivity(ChoiceScreen.class).setup();
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        Button accept = eula.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.eula_accept), accept.getText().toString());

        // The click's follow-up work is posted, so the looper is idled before the stored flag is
        // checked.
        accept.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(context.getSharedPreferences("CHOICE_PREFS", 0).getBoolean("eula", false));
        AlertDialog welcome = latestDialog();
        // A different dialog must follow the accepted EULA, not the same one still on top.
        assertNotSame(eula, welcome);
        assertTrue(welcome.isShowing());
        welcome.dismiss();

        // the next start shows no EULA: the notes of the builds after the first one counted
        Robolectric.buildActivity(ChoiceScreen.class).setup();
        // The preferences from the first start are still there, so the second start's dialog
        // carries the update title instead of the EULA.
        assertEquals(context.getString(R.string.update_title), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void updateNotesShowOnceAfterAnOlderVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // 28 is stored as the last version seen; the notes shown must end with the text of
        // update_29, so the newest note comes last.
        context.getSharedPreferences("CHOICE_PREFS", 0).edit().putBoolean("eula", true).putInt("version", 28).apply();
        Robolectric.buildActivity(ChoiceScreen.class).setup();
        AlertDialog notes = latestDialog();
        assertTrue(notes.isShowing());
        assertTrue(shadowOf(notes).getMessage().toString().endsWith(context.getString(R.string.update_29)));
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(ChoiceScreen.class).setup();
        // assertSame proves that the third start opens no new dialog: the latest is still the
        // notes dialog from the start before, so the notes show only once.
        assertSame(notes, latestDialog());
    }

    @Test
    public void eulaDeniedClosesTheApp() {
        // Nothing is seeded, so the first dialog is the EULA, and its negative button is pressed.
        ActivityController<ChoiceScreen> controller = Robolectric.buildActivity(ChoiceScreen.class).setup();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // The flag stays false, so the next start asks for the EULA again.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("CHOICE_PREFS", 0).getBoolean("eula", false));
    }

    @Test
    public void oldAppFolderMovesOnceStorageMayBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is written into the default app folder; the internal folder is where it must
        // end up.
        File legacy = IOUtils.getDefaultAppDirectory(app);
        assertTrue(legacy.mkdirs());
        try (FileWriter w = new FileWriter(new File(legacy, "route.gpx"))) {
            w.write("<gpx/>");
        }
        File target = IOUtils.getInternalAppDirectory(app);
        // Registers 100000 available blocks for the target, so a free-space query on it does not
        // read as empty.
        ShadowStatFs.registerStats(target, 100000, 100000, 100000);

        ChoiceScreen screen = Robolectric.buildActivity(ChoiceScreen.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Without the read permission nothing is moved yet; the screen only records
        // SD_CARD_MOVE_FILES as the reason it is waiting.
        assertFalse(new File(target, "route.gpx").exists());
        assertEquals(BikeComputerActivity.PermissionIntent.SD_CARD_MOVE_FILES, screen.permissionIntent);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 1 with a granted result, as the system would deliver it after the user
        // allows the read.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        // the task moves the file while the screen waits; then the screen shows what it sent first
        final java.time.Instant deadline = java.time.Instant.now().plusSeconds(15);
        while (legacy.exists() && java.time.Instant.now().isBefore(deadline)) {
            // Nothing calls notify on the folder, so wait(10) only pauses for 10 ms of real time
            // between checks.
            synchronized (legacy) {
                legacy.wait(10);
            }
        }
        org.robolectric.shadows.ShadowProgressDialog progress = shadowOf(screen.progressDialog);
        // The message is read before any queued task runs; then main-looper tasks run one at a
        // time, at most 100, until it changes, so the first progress update is seen rather than a
        // later one.
        final CharSequence start = progress.getMessage();
        for (int task = 0; task < 100 && start.equals(progress.getMessage()); task++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // One file was in the old folder, so the count reads 1 of 1.
        assertEquals("1 of 1 files moved", progress.getMessage().toString());
        // The toast comes after the progress message, and Wait keeps the looper running until it
        // appears.
        Wait.until(() -> app.getString(R.string.app_folder_move_done).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(target, "route.gpx").exists());
    }
}
