/*
 * Robolectric test of the backup broadcast. Sending the perform-backup action to this package
 * makes the app copy sessions.db into its app folder as backuped_sessions.db. The app then
 * broadcasts a done reply addressed to another package, carrying an error flag and a content URI
 * to the copy. reply scans the broadcasts the shadow application recorded and returns the first
 * one with the done action, or null while none has been sent; the test polls it through
 * Wait.until.
 */
package de.obretra.bikecomputer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import de.obretra.bikecomputer.Rides;
import de.obretra.bikecomputer.Wait;

@RunWith(RobolectricTestRunner.class)
public class BCFreeReceiverTest {

    static Intent reply(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.sampleapps.backup.done.free".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void backupRequestGetsACopyOfTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rides.store(app, "Morning ride", 1_700_000_000_000L, 4);
        // setPackage makes the request explicit for this app's own receiver.
        app.sendBroadcast(new Intent("com.sampleapps.perform.backup.free").setPackage(app.getPackageName()));
        Wait.until(() -> reply(app) != null);
        Intent reply = reply(app);
        assertEquals("com.example.bikecomputer.pro", reply.getPackage());
        // The default of true means that a reply without the error extra also fails.
        assertFalse(reply.getBooleanExtra("com.sampleapps.param.error", true));
        Uri uri = reply.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(uri);
        assertEquals("content://com.example.bikecomputer.provider/external_files/backuped_sessions.db", uri.toString());
        byte[] copy = java.nio.file.Files.readAllBytes(new File(IOUtils.getAppDirectory(app), "backuped_sessions.db").toPath());
        byte[] original = java.nio.file.Files.readAllBytes(app.getDatabasePath("sessions.db").toPath());
        // The copy counts as equal to the database when both the byte length and Arrays.hashCode
        // match.
        assertEquals(original.length, copy.length);
        assertEquals(Arrays.hashCode(original), Arrays.hashCode(copy));
    }
}
