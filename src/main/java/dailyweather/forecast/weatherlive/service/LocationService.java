/*
 * Finds the device's position once per start and turns it into a saved place name. onCreate builds
 * a GoogleApiClient and listens for location provider changes; onStartCommand reconnects the
 * client, and onConnected asks the fused location API for a single high-accuracy update. Each new
 * fix is stored in lastLocation and handed to FetchAddressIntentService, whose answer comes back
 * to AddressResultReceiver. If that geocoding fails or yields empty text, requestAddress falls
 * back to a reverse-geocode web request, which is handled in onRequestSuccess. Successful paths
 * save a CityLocation under KEY_OBJECT_ADDRESS and broadcast the location-service action; a failed
 * web request saves a placeholder name instead.
 */
package dailyweather.forecast.weatherlive.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.CityInfo;
import dailyweather.forecast.weatherlive.data.daily.DailyContainer;
import dailyweather.forecast.weatherlive.data.daily.DailyItem;
import dailyweather.forecast.weatherlive.data.daily.DailyResponse;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.Coordinates;
import dailyweather.forecast.weatherlive.data.location.LocationWrapper;
import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.network.NetworkRequester;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.network.UrlBuilder;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.utils.AddressStorage;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class LocationService extends Service implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResponseListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; reacts to PROVIDERS_CHANGED_ACTION.
     */
    BroadcastReceiver providerReceiver = new ProviderChangeReceiver();
    /**
     * True from startAddressFetch until AddressResultReceiver gets a result; while it is set,
     * onConnected starts the fetch again.
     */
    protected boolean fetchPending = false;
    /**
     * Latest fix. requestAddress is only reached after a null check on this field, so the
     * web-request handlers read it without checking.
     */
    protected Location lastLocation;
    private GoogleApiClient apiClient;
    private Context appContext;
    /**
     * Passed to FetchAddressIntentService as a parcelable extra. It is created with a Handler for
     * the thread that ran onCreate, so results are delivered on that thread.
     */
    private AddressResultReceiver addressReceiver;

    /**
     * Parses in two steps, text to JsonObject and then to DailyContainer through GeocodeTypeToken;
     * any failure is printed and yields null for the caller to handle.
     */
    private DailyContainer parseAddressResponse(String addressData) {
        DailyContainer addressPOJO = null;

        try {
            Gson gson = new Gson();
            JsonObject jsonResult = gson.fromJson(addressData, JsonObject.class);
            addressPOJO = gson.fromJson(jsonResult, new LocationService.GeocodeTypeToken().getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return addressPOJO;
    }

    /**
     * Builds a short name in list order: the date text of the component tagged
     * administrative_area_level_1, then ", " and the one tagged country. For example, [X tagged
     * admin1, Y tagged country] gives "X, Y". Any exception, such as one from a null items list,
     * falls back to the response title.
     */
    private String buildAddressName(DailyResponse geocodeResponse) {
        try {
            StringBuilder addressBuilder = new StringBuilder();
            ArrayList<DailyItem> addressComponents = geocodeResponse.items;

            for (int i = 0; i < addressComponents.size(); ++i) {
                if (addressComponents.get(i).tags.contains("administrative_area_level_1")) {
                    addressBuilder.append(addressComponents.get(i).date);
                }

                if (addressComponents.get(i).tags.contains("country")) {
                    addressBuilder.append(", ");
                    addressBuilder.append(addressComponents.get(i).date);
                }
            }

            return addressBuilder.toString().trim();
        } catch (Exception ex) {
            Logger.logException(ex);
            return geocodeResponse.getTitle();
        }
    }

    private void requestAddress(double lat, double lng) {
        // Offline calls do nothing, so no placeholder address is saved either.
        if (WeatherUtils.isNetworkAvailable(this)) {
            Logger.log("sendRequest sendRequest sendRequest");
            NetworkRequester requester = new NetworkRequester();
            String url = UrlBuilder.buildReverseGeocodeUrl(lat, lng);
            // Replies arrive in onRequestSuccess or onRequestError tagged ADDRESS_DETAILS.
            requester.sendRequest(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
        }

    }

    /**
     * Drops any live connection and builds a client only if none exists, so every call ends in a
     * fresh connect and a new onConnected.
     */
    private void reconnectClient() {
        this.disconnectClient();
        if (this.apiClient == null) {
            this.buildApiClient();
        }

        this.apiClient.connect();

    }

    private void disconnectClient() {
        if (this.apiClient != null && this.apiClient.isConnected()) {
            this.apiClient.disconnect();
        }

    }

    /**
     * Explicit broadcast to WidgetsProvider carrying its update action.
     */
    private void notifyWidgets() {
        Intent intent = new Intent(this, WidgetsProvider.class);
        intent.setAction("example.widgetsexample.intent.action.ACTION_UPDATE");
        this.sendBroadcast(intent);
    }

    /**
     * Used when GPS is off: geocodes the last known fix again instead of waiting for a new one.
     */
    private void retryLocationFetch() {
        if (this.lastLocation != null) {
            this.startAddressFetch();
        }

    }

    /**
     * Reached when the web lookup fails; still saves the current coordinates, named with the
     * txt_advertisement string, and notifies receivers and widgets.
     */
    private void saveFallbackAddress() {
        CityLocation addressModel = new CityLocation();
        LocationWrapper location = new LocationWrapper(new Coordinates(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
        addressModel.setText(this.getString(R.string.txt_advertisement));
        addressModel.setLocation(location);
        Preferences.putObject(addressModel, "KEY_OBJECT_ADDRESS", this.appContext);
        this.sendBroadcast(new Intent("com.example.weather.location.service"));
        this.notifyWidgets();
    }

    /**
     * Registers this service for connection callbacks and failures with the location services API;
     * connect is called separately.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.appContext);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(com.google.android.gms.location.LocationServices.API);
        this.apiClient = builder.build();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects right away after a suspension.
        this.apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored.
        if (location != null) {
            this.lastLocation = location;
            this.startAddressFetch();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (this.hasLocationPermission(this.appContext)) {
            // Only one update is delivered because of setNumUpdates(1); the one-second intervals
            // matter only until that first fix.
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(1000L);
            request.setFastestInterval(1000L);
            request.setNumUpdates(1);
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, request, this);
        } else {
            Logger.log("Location permission not granted");
        }

        // A fetch that started before a reconnect is run again with the last known fix.
        if (this.fetchPending) {
            this.startAddressFetch();
        }

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Volley errors get the same placeholder treatment as ADDRESS_DETAILS request errors.
        this.saveFallbackAddress();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // After a failed connection no fix is requested until the next start or until GPS is
        // switched on.
        this.disconnectClient();
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String errorMessage) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            this.saveFallbackAddress();
        }

    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response) {
        if (requestType == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            DailyContainer addressAPIResponse = this.parseAddressResponse(response);
            // An answer that cannot be parsed is a failed request.
            if (addressAPIResponse == null) {
                this.saveFallbackAddress();
                return;
            }
            // No results: listeners are told, but nothing is saved, so the previously saved place
            // remains.
            if (addressAPIResponse.getDays().isEmpty()) {
                this.sendBroadcast(new Intent("com.example.weather.location.service"));
                return;
            }

            // The first result's title is the full address. The form built by buildAddressName
            // replaces it unless full addresses are preferred, and both forms are cached.
            String address = addressAPIResponse.getDays().get(0).getTitle();
            String shortAddress = this.buildAddressName(addressAPIResponse.getDays().get(0));
            if (!WeatherUtils.useFullAddress(this.appContext)) {
                address = shortAddress;
            }

            CityLocation addressModel = new CityLocation();
            LocationWrapper location = new LocationWrapper(new Coordinates(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
            addressModel.setText(address);
            addressModel.setLocation(location);
            // Saved before the broadcast so that receivers can read the new place.
            Preferences.putObject(addressModel, "KEY_OBJECT_ADDRESS", this.appContext);
            this.sendBroadcast(new Intent("com.example.weather.location.service"));
            this.notifyWidgets();
            // Same four-decimal key format as FetchAddressIntentService, so a later geocoder
            // failure at this spot can be answered from the cache.
            DecimalFormat df = new DecimalFormat("#.####");
            CityInfo cityInfo = new CityInfo();
            cityInfo.temp = df.format(this.lastLocation.getLatitude());
            cityInfo.rain = df.format(this.lastLocation.getLongitude());
            cityInfo.name = address;
            cityInfo.icon = shortAddress;
            AddressStorage.saveAddress(this, cityInfo);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both permissions must be granted; if either is not, no updates are requested.
        return fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint({"WrongConstant"})
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; having network location on does not count.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void startAddressFetch() {
        // Marked pending before starting, so a reconnect during the lookup repeats it.
        this.fetchPending = true;
        this.startFetchService();
    }

    protected void startFetchService() {
        Intent serviceIntent = new Intent(this, FetchAddressIntentService.class);
        serviceIntent.putExtra("com.dailyforecast.weather.RECEIVER", this.addressReceiver);
        serviceIntent.putExtra("com.dailyforecast.weather.LOCATION_DATA_EXTRA", this.lastLocation);
        this.startService(serviceIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs only as a started service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
        this.addressReceiver = new AddressResultReceiver(new Handler());
        this.buildApiClient();
        this.registerReceiver(this.providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.providerReceiver);
        this.disconnectClient();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start forces a new connection, which leads to a new single location request.
        this.reconnectClient();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives FetchAddressIntentService results on the handler's thread and saves the address or
     * falls back to the web lookup.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared for every result, whether it succeeded or failed.
            LocationService.this.fetchPending = false;
            String address = resultData.getString("com.dailyforecast.weather.RESULT_DATA_KEY");
            // Without a fix there are no coordinates to save or retry with, so the result is
            // dropped.
            if (LocationService.this.lastLocation != null) {
                // A geocoder failure (code 1) falls back to the web reverse-geocode lookup.
                if (resultCode != 0) {
                    Logger.log("ERROR: " + address);
                    LocationService.this.requestAddress(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude());
                } else {
                    if (address != null && !address.isEmpty()) {
                        CityLocation addressModel = new CityLocation();
                        LocationWrapper location = new LocationWrapper(new Coordinates(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude()));
                        addressModel.setText(address);
                        addressModel.setLocation(location);
                        // This path saves and broadcasts but neither notifies widgets nor writes
                        // AddressStorage; FetchAddressIntentService has already cached that text.
                        Preferences.putObject(addressModel, "KEY_OBJECT_ADDRESS", LocationService.this.appContext);
                        LocationService.this.sendBroadcast(new Intent("com.example.weather.location.service"));
                        return;
                    }

                    // Empty text with code 0, such as the short form when the geocoder returned
                    // two or fewer lines, also goes to the web lookup.
                    double lat = LocationService.this.lastLocation.getLatitude();
                    double lng = LocationService.this.lastLocation.getLongitude();
                    LocationService.this.requestAddress(lat, lng);
                }
            }

        }
    }

    class GeocodeTypeToken extends com.google.gson.reflect.TypeToken<DailyContainer> {
    }

    /**
     * Turning GPS on gets a fresh connection and fix. Any other provider change re-geocodes the
     * last fix, if there is one.
     */
    class ProviderChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationService.this.isGpsEnabled()) {
                LocationService.this.reconnectClient();
            } else {
                LocationService.this.retryLocationFetch();
            }

        }
    }
}
