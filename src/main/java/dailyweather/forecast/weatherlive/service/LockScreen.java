/*
 * Shows a full-screen weather panel over other apps as a started service. onCreate inflates the
 * layout and adds it as a system window once overlay drawing is allowed. It then fills the pager
 * from the cached forecast and asks WeatherUpdater for fresh data. Results come back through the
 * ResponseListener callbacks, which save the new forecast and rebuild the pager adapter. Taps on
 * the pages arrive in onForecastClick and the unlock callbacks, and each path that closes the
 * panel stops the service and removes both windows. The swipe layout serves only as a loading
 * spinner around each request.
 */
package dailyweather.forecast.weatherlive.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flaviofaria.kenburnsview.KenBurnsView;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.data.forecast.WeatherResponse;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.lockscreen.LockScreenPagerAdapter;
import dailyweather.forecast.weatherlive.network.BaseApplication;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.ResponseListener;
import dailyweather.forecast.weatherlive.network.WeatherUpdater;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.LocationHelper;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.CirclePageIndicator;
import dailyweather.forecast.weatherlive.weather.ForecastClickListener;
import dailyweather.forecast.weatherlive.weather.UnlockCallback;

import java.lang.reflect.Type;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.WeatherCallback,
        ResponseListener, ForecastClickListener, UnlockCallback {
    private Context context;
    private ViewPager viewPager;
    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView background;
    private CirclePageIndicator pageIndicator;
    private WeatherResponse currentWeather;
    /**
     * Starts as an empty object and is replaced by loadWeather before any request goes out, so
     * onRequestSuccess reads the name of the place that was actually requested.
     */
    private CityLocation currentLocation = new CityLocation();
    private LockScreenPagerAdapter adapter;
    private LocationHelper notificationChecker;
    private View rootView;
    private WindowManager windowManager;
    /**
     * A zero-sized window added next to rootView in showOverlayViews and removed with it in
     * onDestroy.
     */
    private View overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = LockScreen.this;
        notificationChecker = new LocationHelper(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because it becomes the root of its own window
        // rather than part of a view tree.
        rootView = layoutInflater.inflate(R.layout.activity_lock_screen, null);
        // checkOverlayPermission also adds both windows when it returns true. When it returns
        // false, none of the views are looked up and the adapter is never built.
        if (checkOverlayPermission()) {
            // initViews must run before updateWeather, which uses the background, pager and
            // indicator views it finds.
            initViews();
            currentWeather = (WeatherResponse) Preferences.getObject("KEY_ADD_DATABASE_WEATHER",
                    new WeatherTypeToken().getType(), context);
            // Shows the last saved forecast right away, or an empty pager if none is saved, while
            // loadWeather fetches a newer one.
            updateWeather(currentWeather);
            loadWeather();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // On the Honeycomb releases before Ice Cream Sandwich, only the status bar can be
                // hidden.
                rootView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // full-screen immersive layout with hidden navigation
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeView throws if a view was never added, for example when overlay permission was
        // refused. The catch keeps onDestroy from failing in that case.
        try {
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // adapter stays null if updateWeather never ran, so this call is wrapped separately and
        // cannot stop the window removal above.
        try {
            adapter.unregisterTimeReceiver();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private void updateWeather(WeatherResponse weatherResponse) {
        // A null response still gets an adapter, with no weather and no name, so the pager and
        // indicator always have something attached.
        if (weatherResponse != null) {
            // The background image is chosen from the current condition's icon code.
            background.setImageResource(WeatherUtils.getBackgroundResource(weatherResponse.getCurrent().getIcon()));
            adapter = new LockScreenPagerAdapter(LockScreen.this,
                    weatherResponse, weatherResponse.getName(),
                    this, this, this, notificationChecker, viewPager);
        } else {
            adapter = new LockScreenPagerAdapter(LockScreen.this,
                    null, null, this, this,
                    this, notificationChecker, viewPager);
        }
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
    }

    /**
     * Returns true for every event, so touches on the page indicator are consumed and do not reach
     * the views beneath it.
     */
    class TouchConsumer implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            return true;
        }
    }


    class RefreshHandler implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            loadWeather();
        }
    }

    private void initViews() {
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = rootView.findViewById(R.id.viewpager_lock_screen);
        background = rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = rootView.findViewById(R.id.indicator_lock);
        // The indicator radius is 5 density-independent pixels converted to real pixels; at a
        // density of 2.0 that is 10 px.
        pageIndicator.setRadius(getResources().getDisplayMetrics().density * 5f);
        // The pull-to-refresh gesture is disabled. The layout only shows the spinner that
        // loadWeather and the response callbacks turn on and off.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new RefreshHandler());
        pageIndicator.setOnTouchListener(new TouchConsumer());
    }

    /**
     * Uses the saved current location when that setting is on, otherwise the first saved city. If
     * there is none, an empty CityLocation is used. With no coordinates, or offline, no request is
     * sent and the spinner stops.
     */
    private void loadWeather() {
        refreshLayout.setRefreshing(true);
        CityLocation cityLocation;
        Type locationType = new LocationTypeToken().getType();
        if (Preferences.getBoolean("KEY_CURRENT_LOCATION", context)) {
            // The saved current location can be missing, in which case currentLocation becomes
            // null and the spinner is stopped below without a request.
            cityLocation = (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS", locationType, this);
        } else {
            if (WeatherListStore.loadWeatherList(context) != null
                    && WeatherListStore.loadWeatherList(context).size() != 0) {
                cityLocation = WeatherListStore.loadWeatherList(context).get(0);
            } else {
                cityLocation = new CityLocation();
            }
        }
        currentLocation = cityLocation;
        if (currentLocation != null && currentLocation.getLocation() != null &&
                currentLocation.getLocation().getCoordinates() != null) {
            double latitude = currentLocation.getLocation().getCoordinates().getLatitude();
            double longitude = currentLocation.getLocation().getCoordinates().getLongitude();
            if (WeatherUtils.isNetworkAvailable(this)) {
                // The cached forecast's update time, or 0 when nothing is cached, is handed to
                // requestWeatherIfExpired along with the coordinates. The answer arrives in
                // onRequestSuccess or onRequestError on this service.
                long lastUpdate = currentWeather != null ? currentWeather.getUpdated() : 0L;
                new WeatherUpdater(RequestType.LOCK_WEATHER, this)
                        .requestWeatherIfExpired(latitude, longitude, lastUpdate);
            } else {
                Toast.makeText(this, getString(R.string.network), Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Anonymous-subclass type tokens carry the generic type that Preferences.getObject needs to
     * rebuild the stored object from Gson JSON.
     */
    class LocationTypeToken extends com.google.gson.reflect.TypeToken<CityLocation> {
    }

    class WeatherTypeToken extends com.google.gson.reflect.TypeToken<WeatherResponse> {
    }

    @SuppressLint("WrongConstant")
    private void openPlayStore() {
        try {
            // Tries the store app's market: scheme first and falls back to the web page when no
            // activity can handle it.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dailyforecast.weather"));
            // NEW_TASK is required because the activity is started from a service context, which
            // has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onForecastClick(View v, boolean detail) {
        switch (v.getId()) {
            // If the app is not running, it is started through its launcher intent. If it is
            // running and BaseApplication.isEnabled() is false, the existing main activity is
            // finished and a fresh one is started. In every case the panel then closes.
            case R.id.iv_camera_lock:
                Intent launchIntent;
                if (!WeatherUtils.isAppRunning(context, getPackageName())) {
                    launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isEnabled()) {
                        MainActivity.getMainActivity().finish();
                        launchIntent = new Intent(this, MainActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                }
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            // Closes the panel and announces the unlock broadcast only when the lock screen
            // preference is off.
            case R.id.tvDoneLock:
                // only closes here when the lock screen setting is off
                if (!Preferences.getBoolean("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.dailyforecast.weather.unlock"));
                }
                break;
            // The share and rate buttons close the panel first and then leave to the share sheet
            // or the store.
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                WeatherUtils.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                openPlayStore();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both failure callbacks only stop the spinner, so the forecast already on screen stays in
        // place.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestError(RequestType requestType, int errorCode, String error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String jsonResponse) {
        // Only the lock-screen request type is handled here. Responses for other types are ignored
        // and leave the spinner as it is.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            currentWeather = WeatherUtils.parseWeather(jsonResponse);
            if (currentWeather != null) {
                // The response is stamped with the current time and the requested place's name,
                // then saved under the same key onCreate reads. The next start therefore shows it
                // at once and passes this time to requestWeatherIfExpired.
                currentWeather.setUpdated(System.currentTimeMillis());
                currentWeather.setName(currentLocation.getText());
                Preferences.putObject(currentWeather, "KEY_ADD_DATABASE_WEATHER", context);
                updateWeather(currentWeather);
            }
            // The spinner stops even when parsing gave null, in which case the previous adapter
            // stays.
            refreshLayout.setRefreshing(false);
        }
    }

    @SuppressLint("WrongConstant")
    public boolean checkOverlayPermission() {
        // Before Android M, overlay windows need no runtime grant, so the windows are added
        // straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showOverlayViews();
            return true;
        } else {
            if (Settings.canDrawOverlays(this)) {
                showOverlayViews();
                return true;
            } else {
                // Without the grant, the system overlay settings page for this package is opened.
                // The false result makes onCreate stop the service, so the panel only appears on a
                // later start after the user allows it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return false;
        }
    }

    public void showOverlayViews() {
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        // zero-sized system overlay window
        WindowManager.LayoutParams overlayViewParams = new WindowManager.LayoutParams(
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        windowMgr.addView(overlayView, overlayViewParams);
        // rootView fills the screen as a system alert window. FLAG_NOT_TOUCH_MODAL lets touches
        // outside it go to windows behind, and FLAG_WATCH_OUTSIDE_TOUCH reports those touches to
        // it.
        WindowManager.LayoutParams rootViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, rootViewParams);
    }

    @Override
    public void onUnlockTouch() {
        // Stops the pager from intercepting the unlock drag, so the gesture is not taken as a page
        // swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlocked() {
        stopSelf();
        onDestroy();
    }
}
