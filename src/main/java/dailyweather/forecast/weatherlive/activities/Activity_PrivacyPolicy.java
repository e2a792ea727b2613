/*
 * Loads the privacy policy address from AdConfig into a JavaScript-enabled WebView, with a modal
 * progress dialog showing while it loads. A WebViewClient dismisses the dialog when a page
 * finishes, shows an alert with the error description when a load fails, and keeps each clicked
 * link inside the same WebView. The dialog is dismissed again when the activity is destroyed.
 */
package dailyweather.forecast.weatherlive.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dailyweather.forecast.weatherlive.R;

public class Activity_PrivacyPolicy extends Activity {
  private WebView webView;
  private ProgressDialog progressDialog;

  @SuppressLint("WrongConstant")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.privacy_policy);

    webView = (WebView) findViewById(R.id.webview);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    // One alert is created up front and reused; each load error overwrites its title, message and
    // button before showing it again.
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    // The dialog is created before the client is set and before loadUrl, so the field is never
    // null when onPageFinished checks it.
    progressDialog = ProgressDialog.show(Activity_PrivacyPolicy.this, "Please Wait...", "Loading...");
    webView.setWebViewClient(new WebViewClient() {

      class OkClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
        }
      }

      public void onPageFinished(WebView view, String url) {
        Log.i("Main", "Finished loading URL: " + url);
        // The isShowing check matters because onPageFinished runs for every page, including links
        // opened later, after the first call has already closed the dialog.
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }

      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("Main", "Error: " + description);
        alertDialog.setTitle("Error");
        alertDialog.setMessage(description);
        alertDialog.setButton("OK", new OkClickListener());
        alertDialog.show();
      }

      // Loading the url into the same view and returning true keeps clicked links in this WebView
      // rather than handing them to another app.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("Main", "Processing webview url click...");
        view.loadUrl(url);
        return true;
      }
    });

    webView.loadUrl(AdConfig.privacyPolicyUrl);

  }

  @Override
  protected void onDestroy() {
    // This dismisses the dialog even if the page never finished, so it is not left attached to a
    // destroyed window.
    progressDialog.dismiss();
    super.onDestroy();
  }


}
