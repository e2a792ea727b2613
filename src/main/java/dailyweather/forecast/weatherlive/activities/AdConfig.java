/*
 * Public static fields hold app-wide settings: ad placement identifiers, an HTML ad attribution
 * link, privacy and developer pages, an ads switch, and endpoints for a proxy, IP lookup and news
 * articles.
 */
package dailyweather.forecast.weatherlive.activities;

public class AdConfig {
    //package name
    public static String packageName = "dailyweather.forecast.weatherlive";

    public static String adBannerId = "YOUR_BANNER_PLACEMENT_ID";
    public static String adInterstitialId = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    public static String adNativeId = "YOUR_NATIVE_PLACEMENT_ID";

    /**
     * Stored as HTML markup, so it must be rendered as HTML to show as a link.
     */
    public static String adLinkHtml = "<a href='http://acmeapps.example/2017/07/privacy-policy.html'>Ads by Acme Apps</a>";
    public static String privacyPolicyUrl = "http://acmeapps.example/2017/07/privacy-policy.html";
    public static String developerUrl = "https://play.google.com/store/apps/developer?Acme+Apps";
    /**
     * Not final, so any code can turn ads off at runtime by assigning this field.
     */
    public static boolean adsEnabled = true;
    public static String proxyUrl = "https://proxy.example/public/api.php";
    public static String ipLookupUrl = "https://ipfind.co/me";
    public static String newsUrl = "https://newsapi.org/v1/articles";
}
