/*
 * Builds request URLs. Every builder except buildIpLookupUrl writes a query string with version,
 * type, app_id and the target URL as request. It encodes that whole string with
 * WeatherUtils.encodeParam and sends it as the single param of AdConfig.proxyUrl. buildIpLookupUrl
 * instead targets the lookup URL directly with a key supplied by the caller.
 */
package dailyweather.forecast.weatherlive.network;

import dailyweather.forecast.weatherlive.activities.AdConfig;
import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

public class UrlBuilder {
    public static String buildIpUrl() {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=1");
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append(AdConfig.ipLookupUrl + "?auth=TOH_KEY");

        // Only the unencoded string is logged; the returned URL carries the encoded form, trimmed.
        String encodeUrl = WeatherUtils.encodeParam(url.toString());
        Logger.log("URL: " + url.toString());
        return (AdConfig.proxyUrl + "?param=" + encodeUrl).trim();
    }

    public static String buildReverseGeocodeUrl(double latitude, double longitude) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates use Java's double formatting, so 51.5 and -0.12 give "latlng=51.5,-0.12".
        url.append("latlng=").append(latitude).append(",").append(longitude);
        url.append("&key=TOH_KEY");

        String encodeUrl = WeatherUtils.encodeParam(url.toString());
        Logger.log("URL: " + url.toString());
        return (AdConfig.proxyUrl + "?param=" + encodeUrl).trim();
    }

    public static String buildIpLookupUrl(String key) {
        // The key is appended as given, with no URL encoding and no proxy wrapping.
        return AdConfig.ipLookupUrl + "?auth=" + key;
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=2");
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://api.forecast.io/forecast/TOH_KEY/");
        // The coordinates form the last path segment of the target, so 51.5 and -0.12 end it in
        // "/51.5,-0.12".
        url.append(latitude).append(",").append(longitude);


        String encodeUrl = WeatherUtils.encodeParam(url.toString());

        Logger.log("URL: " + url.toString());
        return (AdConfig.proxyUrl + "?param=" + encodeUrl).trim();
    }

    public static String buildGeocodeUrl(String address) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");
        url.append("&app_id=").append("YOUR_APP_ID");
        url.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is URL-encoded before it is embedded, so an & or = inside it cannot split
        // the inner query; the whole string is then encoded again for the proxy.
        url.append("address=").append(WeatherUtils.urlEncode(address));
        url.append("&key=TOH_KEY");

        String encodeUrl = WeatherUtils.encodeParam(url.toString());
        Logger.log("URL: " + url.toString());
        return (AdConfig.proxyUrl + "?param=" + encodeUrl).trim();
    }
}
