/*
 * Base activity that the app's screens extend: it owns one reusable progress dialog, builds ad
 * requests, asks for runtime permissions and applies the locale, status bar color and task icon
 * when created. requestPermission stores a PermissionIntent and issues request code 1. When that
 * result comes back, onRequestPermissionsResult either reports a denial to the registered
 * PermissionCallback or runs the follow-up action that matches the stored intent and the subclass
 * type. The show, update and dismiss methods all share the single progressDialog field, and
 * MoveProgress sends a file move's start, messages and end through them.
 */
package de.obretra.bikecomputer.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.dialog.GlobalDialogFactory;

import java.util.Arrays;
import java.util.List;

import v1.ConfirmCallback;

@SuppressWarnings("FieldCanBeLocal")
public class BikeComputerActivity extends AppCompatActivity {

    /**
     * Called only when the permission is denied, with the first permission of that request.
     */
    public interface PermissionCallback {
        void onPermissionResult(String permission);
    }

    /**
     * Remembered across the asynchronous permission request, so that a grant can run the matching
     * follow-up action.
     */
    public enum PermissionIntent {
        LOCATION, SD_CARD_MOVE_FILES, SD_CARD_FACEBOOK,
    }

    /**
     * Built on the first showProgress call and then reused, so the show, update and dismiss
     * methods all act on the same dialog.
     */
    public ProgressDialog progressDialog;
    public PermissionIntent permissionIntent;

    /**
     * Read from the PREFS_EN preference only when the activity is a ChoiceScreen; on other screens
     * it stays false.
     */
    public boolean englishEnabled;
    public PermissionCallback permissionCallback;

    public int retryLimit = 5;
    public int timeoutLimit = 5;

    /**
     * shared AdRequest Builder
     * @return ad request
     */
    public AdRequest buildAdRequest() {

        // Network extras passed to the AdMob adapter; the colors are given as hex digits without a
        // leading #.
        Bundle extras = new Bundle();
        extras.putString("color_bg", "03C2FC");
        extras.putString("color_text", "FFFFFF");

        List<String> testDevices = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "D260D8D057E32F72BDB2596FA61EBF6D",
                "0314E42C6F7E8ECB030A9D5F45616F29");
        // This sets the global MobileAds configuration, so every call applies it again before the
        // request is built.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    public void dismissProgress() {

        // Dismissing a dialog on a destroyed activity is skipped to avoid touching a window that
        // is gone; a finishing one still dismisses it, so its window is not leaked.
        if( this.isDestroyed())
            return;
        try {
            // The null check covers calls made before the dialog was ever shown; dismissing is
            // also skipped when it is already hidden.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("BikeComputerActivity", "error hiding progress", e);
        }
    }

    /**
     * Returns true when a request or an explanation dialog was started, so the caller must wait
     * for the result; false means the permission is already held and the caller can go ahead at
     * once.
     */
    public boolean requestPermission(final String permission, final PermissionIntent intent) {

        boolean requiresCheck = false;
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            requiresCheck = true;
        }

        if (requiresCheck) {

            String message = null;

            // Only SD_CARD_MOVE_FILES has an explanation text; for the other intents the message
            // stays null, and the system request is made directly.
            switch (intent) {
                case SD_CARD_FACEBOOK:

                    break;
                case SD_CARD_MOVE_FILES:
                    message = getString(R.string.perm_explain_read_data);
                    break;
                case LOCATION:
                    break;
            }

            // The explanation dialog appears only when there is a message and the system reports
            // that an explanation should be shown.
            if (message != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                new GlobalDialogFactory(this,
                        GlobalDialogFactory.DialogTypes.GENERIC_DIALOG,
                        getString(R.string.permission_required),
                        message,
                        getString(android.R.string.cancel),
                        false, new ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        // Request code 1 is the only code that onRequestPermissionsResult handles
                        // itself.
                        ActivityCompat.requestPermissions(BikeComputerActivity.this, new String[]{permission}, 1);

                        permissionIntent = intent;
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);

                permissionIntent = intent;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * the progress of an upload, which a touch outside does not cancel
     */
    public void showUploadProgress(String message) {
        // Passing false means a touch outside does not close the dialog while the upload runs.
        showProgress(message, false);
    }

    public void dismissUploadProgress() {
        dismissProgress();
    }

    public void updateProgressMessage(String message){

        // When no dialog is showing, the new message is dropped and not stored for later.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.setMessage(message);
        }
    }

    /**
     * Show the progress dialog, cancelable by touching outside of it
     * @param message to show
     */
    public void showProgress( String message){
        showProgress(message,true);
    }

    public void showProgress(String message, boolean cancelable) {

        if( this.isFinishing())
            return;

        // A dialog that is already showing keeps its current message; use updateProgressMessage to
        // change that text.
        if( progressDialog != null && progressDialog.isShowing())
            return;

        try {
            if (progressDialog == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.progress_toast, null);
                progressDialog = new ProgressDialog(this);
                progressDialog.setView(view);
            }
            progressDialog.setMessage(message);
            // Set on every call because the reused dialog may have been shown before with the
            // other setting.
            progressDialog.setCanceledOnTouchOutside(cancelable);
            progressDialog.show();
        }catch(Exception i){
            Log.e("BikeComputerActivity","error showing progress",i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        App.applyLocale(getBaseContext());

        if( this instanceof ChoiceScreen){

            englishEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFS_EN",false);
        }

        // The status bar color and the task description with icon and color both need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));

            Bitmap icon = null;
            try {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);

                setTaskDescription(new ActivityManager.TaskDescription(
                        null,
                        icon,
                        getResources().getColor(R.color.bikecomputerblue_dark)));
                icon.recycle();
            } catch (Exception e) {
                Log.e("BikeComputerActivity","error setting task drawable",e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        // Other request codes skip this block and go straight to the superclass.
        if (1 == requestCode) {
            // Empty result arrays mean the request was interrupted before the user answered, so no
            // follow-up action runs.
            if (grantResults.length == 0) {
                Log.w("BikeComputerAct", "grant results empty");
                return;
            }

            // Only the first entry is checked, since this class always requests a single
            // permission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED && permissions.length > 0) {
                switch(permissions[0]){

                    case Manifest.permission.READ_EXTERNAL_STORAGE : //fall through
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE :{

                        break;
                    }
                }

                // A denial ends here after the callback, without calling the superclass.
                if(permissionCallback != null){
                    permissionCallback.onPermissionResult(permissions[0]);
                }
                return;
            } else {
                // After a grant the action is chosen by the stored intent and by the runtime type
                // of this activity; a type that matches no branch does nothing.
                if (permissionIntent != null) {
                    switch (permissionIntent) {

                        case SD_CARD_FACEBOOK:
                            ((SessionTableActivity) BikeComputerActivity.this).cancelFirstOption();
                            break;
                        case SD_CARD_MOVE_FILES:
                            if(this instanceof ChoiceScreen) {
                                ((ChoiceScreen) this).startMoveFiles();
                            }
                            break;
                        case LOCATION:

                            // For LOCATION, a RoadActivity starts locating with true, and a
                            // RoutePositionSelectActivity asks again for a position.
                            if (this instanceof RoadActivity ) {
                                ((RoadActivity) this).startLocating(true);
                            }else if( this instanceof RoutePositionSelectActivity){
                                ((RoutePositionSelectActivity)this).requestPosition();
                            }
                            break;
                    }
                } else {
                    // A grant with no stored intent returns early and does not reach the
                    // superclass.
                    Log.w("BikeComputerActivity", "permissionIntent null");
                    return;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only one callback is kept; setting a new one replaces the old one.
     */
    public void setPermissionCallback(PermissionCallback callback){

        this.permissionCallback = callback;
    }

    /**
     * shows a move of the app's files: its progress, then whether it worked
     */
    public class MoveProgress implements IOUtils.MoveFilesTask.MoveListener {

        @Override
        public void onStart() {
            // The move cannot be cancelled by touching outside the dialog.
            showProgress(getString(R.string.app_folder_move_message), false);
        }

        /** comes on the task's background thread */
        @Override
        public void onMessage(final String msg) {
            // The dialog is changed from the UI thread, so the message is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressMessage(msg);
                }
            });
        }

        @Override
        public void onFinished(boolean success) {
            // The dialog is dismissed first, then a short toast shows whether the move worked or
            // failed.
            dismissProgress();
            Toast.makeText(getBaseContext(), success ? R.string.app_folder_move_done : R.string.generic_error, Toast.LENGTH_SHORT).show();
        }
    }
}
