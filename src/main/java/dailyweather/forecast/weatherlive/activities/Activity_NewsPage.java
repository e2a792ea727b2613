/*
 * Shows a web page whose address arrives in the launching intent's "url" extra. File and content
 * access are turned off before any load, and the page loads only when the address uses the http or
 * https scheme.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import dailyweather.forecast.weatherlive.R;

public class Activity_NewsPage extends Activity {

  WebView webView;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.webview_news);

    webView = (WebView) findViewById(R.id.newswebview);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    Log.e("Url: ","Hello");
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    if(extras!=null)
    {
      // The extra is read as an Object and cast, so a value that is not a String throws
      // ClassCastException here; a missing key gives null, which isWebUrl rejects.
      String url =(String) extras.get("url");
      Log.e("Url: ",String.valueOf(url));
      if (isWebUrl(url)) {
        webView.loadUrl(url);
      }
    }

  }

  private static boolean isWebUrl(String url) {
    if (url == null) {
      return false;
    }
    String scheme = Uri.parse(url).getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }



}
