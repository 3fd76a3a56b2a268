/*
 * Runs the OAuth authorization in an embedded WebView. It loads the authorize page and shows a
 * progress dialog while each page loads. It also intercepts the redirect to the localhost
 * token_exchange address and reads the authorization code from its query. StravaApi exchanges that
 * code; on success the token and the returned object are saved and the activity finishes with
 * RESULT_OK. Denial, a missing code, a failed exchange or a page load error finish it with
 * RESULT_CANCELED, which is the only outcome the caller receives.
 */
package de.obretra.bikecomputer.strava;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import de.obretra.bikecomputer.R;
import app.map.AppUtils;

public class StravaAuthActivity extends AppCompatActivity {

	public WebView webView;
	
	public ProgressDialog progressDialog;
	
	/**
	 * Returns early while finishing, so no dismiss is posted to a closing window. The work runs on
	 * the UI thread, so the exchange callbacks can call it from any thread.
	 */
	public final void hideProgress(){

		if(isFinishing()){
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				} catch(Exception e){
					Log.e("StravaAuthActivity", "error hiding progress", e);
				}
			}
		});
	}
	
	public final void showProgress(String message){

		try{
			// The dialog is created once and reused, so later calls only change the message and
			// show it again.
			if(progressDialog == null){
				
				View progressView = LayoutInflater.from(StravaAuthActivity.this).inflate(R.layout.progress_toast, null);
				
				progressDialog = new ProgressDialog(this);
				progressDialog.setView(progressView);
			}
			progressDialog.setMessage(message);
			progressDialog.show();
		} catch(Exception e){
			Log.e("StravaAuthActivity", "error showing progress", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		setContentView(R.layout.strava_auth_layout);
		
		showProgress(getString(R.string.please_wait));
		
		webView = (WebView)findViewById(R.id.strava_webView);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Sets a fixed mobile user agent that this WebView sends with every request.
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) " + 
				"AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgress();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each navigation shows the dialog again, and onPageFinished hides it.
				showProgress(getString(R.string.please_wait));
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any page load error ends the whole flow as cancelled.
				setResult(RESULT_CANCELED);
				finish();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// This prefix equals the redirect_uri in the authorize request, so the redirect
				// after approval ends up here instead of loading.
				if(url.startsWith("http://localhost/token_exchange")){
					
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
					sanitizer.setAllowUnregisteredParamaters(true);
					
					String code = sanitizer.getValue("code");
					
					
					// For example, a query of state=x&code=abc yields the code abc. A denied
					// request has no usable code and cancels.
					if(code != null && !code.equals("access_denied")){

						showProgress(getString(R.string.please_wait));
						
						StravaApi.exchangeCode(code, new StravaApi.TokenListener() {
							
							@Override
							public void onSuccess(Strava stravaObject) {
								StravaApi.saveTokenToPrefs(getBaseContext(), stravaObject);
								StravaApi.saveStrava(getBaseContext(), stravaObject);
								hideProgress();
								setResult(RESULT_OK);
								finish();
							}
							
							@Override
							public void onError() {
								hideProgress();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
					// Returning true keeps the WebView from trying to load the localhost address.
					return true;
				}else if(url.startsWith("authorize")){
					//normal ongoing oAuth handshake
				}
				// Every other URL loads normally, so the handshake pages keep working.
				return false;
			}
		} );
		webView.getSettings().setJavaScriptEnabled(true);
		// redirect_uri must match the prefix checked above. The scope asks for write access to
		// activities, and approval_prompt=force shows the approval page every time.
		webView.loadUrl(AppUtils.serverUrl("https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=http://localhost/token_exchange&scope=activity:write&state=mystate&approval_prompt=force"));
	}
}
