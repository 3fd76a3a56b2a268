/*
 * Answers a backup request broadcast by running a database backup and broadcasting the result to
 * one fixed package. On failure the reply only carries the error flag set to true. On success it
 * attaches a URI to the backup file and grants that package read access to it.
 */
package de.obretra.bikecomputer.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import de.obretra.bikecomputer.App;

import java.io.File;

import app.map.AppUtils;
import app.task.BackupDatabaseTask;

import app.listener.BackupListener;

public class BCFreeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Any other action, or a null intent or action, is ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.sampleapps.perform.backup.free")) {

            new BackupDatabaseTask(new BackupListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onBackupFinished(boolean success, File backupFile) {

                    // A missing file counts as a failure even when success is true.
                    if(backupFile == null || !success){

                        Intent nope = new Intent("com.sampleapps.backup.done.free");
                        final String pkg = "com.example.bikecomputer.pro";
                        // Setting the package limits delivery of the reply to that single app.
                        nope.setPackage(pkg);
                        nope.putExtra("com.sampleapps.param.error", true);
                        App.getInstance().getAppContext().sendBroadcast(nope);
                        return;
                    }
                    Intent done = new Intent("com.sampleapps.backup.done.free");
                    final String pkg = "com.example.bikecomputer.pro";
                    done.setPackage(pkg);
                    Uri uri = null;
                    if(Build.VERSION.SDK_INT < 24){
                        uri = Uri.fromFile(backupFile);
                    }
                    else{
                        try {
                            uri = AppUtils.getFileUri(App.getInstance().getAppContext(), "com.example.bikecomputer.provider",  backupFile);
                        }
                        catch(IllegalArgumentException iae) {
                            Log.e(BCFreeReceiver.class.getSimpleName(), "error getting uri for file", iae);
                        }
                    }
                    // If no URI could be built, the reply is still sent with error false, but
                    // without the output extra.
                    if (uri != null) {

                        // Read permission is granted before sending, so the receiver can open the
                        // URI when the broadcast arrives.
                        App.getInstance().getAppContext().grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        done.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }
                    done.putExtra("com.sampleapps.param.error", false);
                    App.getInstance().getAppContext().sendBroadcast(done);

                }
            }).execute();
        }
    }
}
