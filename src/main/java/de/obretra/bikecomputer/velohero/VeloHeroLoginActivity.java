/*
 * Login screen that fills its fields from default SharedPreferences, checks the input and the
 * connection, and calls VeloHeroApi.loginWithSso. attemptLogin starts the request and showProgress
 * swaps the form for a status view while it runs. The login callbacks arrive on a background
 * thread and are posted back with runOnUiThread. On success the user name and session token are
 * saved, the stored password is removed, and RESULT_OK is returned. If a session token was already
 * stored, the cancel button becomes a logout that clears the three velohero keys. The view fields
 * are bound in onCreate, so attemptLogin and showProgress depend on it having run first.
 */
package de.obretra.bikecomputer.velohero;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.obretra.bikecomputer.App;
import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.views.CustomFontTextView;

@SuppressWarnings("deprecation")
public class VeloHeroLoginActivity extends Activity {

    /**
     * Loaded from preferences in onCreate and overwritten with the field text on every
     * attemptLogin; the success callback saves userName as it stands then.
     */
    public String password;
    public String userName;
    public EditText passwordField;
    public EditText emailField;
    /**
     * loginStatusView and loginFormView are the pair that showProgress cross-fades.
     */
    public View loginStatusView;
    public TextView statusMessageView;
    public View loginFormView;

    public VeloHeroLoginActivity() {
    }


    /**
     * loginWithSso calls these on a background thread, so an implementation that touches views
     * must switch to the UI thread.
     */
    public interface LoginCallback {
        void onLoginSucceeded(String sessionToken);

        void onLoginFailed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On Lollipop and later, colours the status bar and the recents entry; setStatusBarColor
        // only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bikecomputerblue_dark));
            final Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(null,
                    icon,
                    getResources().getColor(R.color.bikecomputerblue_dark));
            setTaskDescription(taskDesc);
            icon.recycle();
        }

        setContentView(R.layout.login_layout);

        // Absent keys give null, and the fields show null as empty text.
        password = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("de.obretra.bikecomputer.velohero_pass", null);
        userName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("de.obretra.bikecomputer.velohero_user", null);
        final String sso = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("de.obretra.bikecomputer.velohero_sso", null);
        emailField = (EditText) findViewById(R.id.email);
        emailField.setText(userName);

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setText(password);
        passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, final int id, final KeyEvent keyEvent) {
                        // Submits on the custom login IME action or on a plain Enter key
                        // (IME_NULL); returning true consumes the event.
                        if (id == R.id.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        // A remembered user with no stored password is the usual state after a successful login,
        // because the password is removed then, so the cursor goes straight to the password.
        if (userName != null && password == null) {
            passwordField.requestFocus();
        }

        loginFormView = findViewById(R.id.login_form);
        loginStatusView = findViewById(R.id.login_status);
        statusMessageView = (TextView) findViewById(R.id.login_status_message);

        final View confirm = findViewById(R.id.login_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.FROYO)
            @Override
            public void onClick(final View view) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the request so the progress view is not covered.
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                attemptLogin();
            }
        });

        final CustomFontTextView cancel = (CustomFontTextView) findViewById(R.id.login_cancel);
        // Decided once, from whether a session token was stored when the screen was created.
        final boolean loggedIn = sso != null;
        if(loggedIn){
            cancel.setText(getString(R.string.login_logout));
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // When not logged in, the result is RESULT_CANCELED. When logged in, putString
                // with null removes each key and no result is set, so the caller also receives
                // RESULT_CANCELED by default.
                if(!loggedIn){
                    final Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED,returnIntent);
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .edit()
                            .putString("de.obretra.bikecomputer.velohero_pass", null)
                            .putString("de.obretra.bikecomputer.velohero_user", null)
                            .putString("de.obretra.bikecomputer.velohero_sso", null)
                            .apply();
                }
                finish();
            }
        });

        final TextView registerTV = (TextView) findViewById(R.id.register_tv);
        registerTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the registration page in an external app through ACTION_VIEW instead of
                // inside this activity.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://app.velohero.com/register"));
                startActivity(i);
            }
        });
        Linkify.addLinks(registerTV, Linkify.WEB_URLS);
    }

    /**
     * Clears earlier field errors, validates the input, and starts the login only when every check
     * passes.
     */
    public void attemptLogin() {
        emailField.setError(null);
        passwordField.setError(null);

        userName = emailField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.login_error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // Checked after the password so that, when both fields are empty, focus ends on the email
        // field.
        if (TextUtils.isEmpty(userName)) {
            emailField.setError(getString(R.string.login_error_field_required));
            focusView = emailField;
            cancel = true;
        }

        // Runs even when both fields are filled, so being offline alone cancels the login, with a
        // toast and no field error.
        if(!App.isOnline(getBaseContext())){
            Toast.makeText(getBaseContext(),getString(R.string.iap_no_internet),Toast.LENGTH_LONG).show();
            cancel = true;
        }

        if (cancel) {
            // focusView stays null when only the connectivity check failed.
            if(focusView != null) {
                focusView.requestFocus();
            }
        } else {
            statusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            // The request runs in an AsyncTask, and both callbacks come back on its background
            // thread, hence runOnUiThread.
            VeloHeroApi.loginWithSso(userName,password,new LoginCallback(){
                @Override
                public void onLoginSucceeded(final String sessionToken) {
                    VeloHeroLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            App.showToast(getString(R.string.fb_logged_in), VeloHeroLoginActivity.this);
                            // Persisting the new session and user name here means the next launch
                            // sees loggedIn as true and offers logout.
                            final SharedPreferences.Editor editor  = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            // the session is kept, the password is not
                            editor.remove("de.obretra.bikecomputer.velohero_pass");
                            editor.putString("de.obretra.bikecomputer.velohero_user", userName);
                            editor.putString("de.obretra.bikecomputer.velohero_sso", sessionToken);
                            editor.putString("SITE_PREFS", "3");
                            editor.apply();
                            Intent returnIntent = new Intent();
                            // Tells the caller a session token is now stored before the screen
                            // closes.
                            setResult(RESULT_OK,returnIntent);
                            finish();
                        }
                    });
                }

                @Override
                public void onLoginFailed() {
                    VeloHeroLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            App.showToast(getString(R.string.login_error), VeloHeroLoginActivity.this);
                        }
                    });
                }
            });
        }
    }

    /**
     * Cross-fades between the form and the status view. Both views are first made visible so the
     * fade can be seen, and the one faded out is set to GONE when its animation ends. Each call
     * sets a new listener, so the last call's show value decides the final state.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public final void showProgress(final boolean show) {
        {
            // The platform's short animation duration, used for both fades so they finish
            // together.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            loginStatusView.setVisibility(View.VISIBLE);
            loginStatusView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            // GONE after the fade so the hidden view no longer takes layout space
                            // or receives touches.
                            loginStatusView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            loginFormView.setVisibility(View.VISIBLE);
            loginFormView.animate().setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            loginFormView.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
        }
    }
}
