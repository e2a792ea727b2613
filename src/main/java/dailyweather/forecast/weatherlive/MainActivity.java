/*
 * Runs the home screen of a weather app: it builds a ViewPager of locations, optionally led by the
 * detected current location and ended by either the selected item or an advertisement item, and
 * keeps that list in step with preferences, network state and results from other screens.
 * Receivers registered in onCreate and removed in onDestroy react to connectivity, locale,
 * lock-screen and location-service broadcasts, mostly by calling reloadAddresses or
 * refreshAddresses, which refill addressList, queue each entry's text with
 * HomeWeatherFragment.addPendingAddress and rebuild the pager through setupPager. Current-location
 * lookups go from detectLocation to onRequestSuccess or onRequestError, and the GPS, Wi-Fi,
 * location-picker and overlay screens report back through onActivityResult. A toolbar button
 * toggles a lock-screen service backed by the KEY_LOCK_SCREEN preference, and the back path pops
 * fragments, toggles the drawer or needs a double press to open an exit screen.
 */
package dailyweather.forecast.weatherlive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import dailyweather.forecast.weatherlive.activities.AdActivityLast;
import dailyweather.forecast.weatherlive.activities.AdConfig;
import dailyweather.forecast.weatherlive.activities.BaseActivity;
import dailyweather.forecast.weatherlive.activities.MyLocationActivity;
import dailyweather.forecast.weatherlive.data.Place;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.Coordinates;
import dailyweather.forecast.weatherlive.data.location.LocationWrapper;
import dailyweather.forecast.weatherlive.fragments.DailyFragment;
import dailyweather.forecast.weatherlive.fragments.HomeWeatherFragment;
import dailyweather.forecast.weatherlive.fragments.HourlyFragment;
import dailyweather.forecast.weatherlive.fragments.NavigationDrawerFragment;
import dailyweather.forecast.weatherlive.lockscreen.WeatherPagerAdapter;
import dailyweather.forecast.weatherlive.network.BaseApplication;
import dailyweather.forecast.weatherlive.network.LocationDetector;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.reporting.ErrorReporter;
import dailyweather.forecast.weatherlive.service.LocationService;
import dailyweather.forecast.weatherlive.service.PhoneStateReceiver;
import dailyweather.forecast.weatherlive.service.LockScreen;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.util.Logger;
import dailyweather.forecast.weatherlive.util.Utils;
import dailyweather.forecast.weatherlive.utils.LockScreenManager;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.CirclePageIndicator;
import dailyweather.forecast.weatherlive.weather.LockScreenListener;
import dailyweather.forecast.weatherlive.weather.SafeClickListener;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.weather.pager.WeatherPageChangeListener;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends BaseActivity
    implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
    NavigationDrawerFragment.NavigationDrawerCallbacks, LockScreenListener {

  /**
   * Request codes passed to startActivityForResult and requestPermissions; onActivityResult and
   * onRequestPermissionsResult compare the returned code against these to pick a branch.
   */
  private static final int REQUEST_MY_LOCATION = 110;
  private static final int REQUEST_NETWORK_SETTINGS = 115;
  private static final int REQUEST_LOCATION = 115;
  private static final int REQUEST_GPS_SETTINGS = 116;
  private static final int REQUEST_PHONE_STATE = 1010;
  private static final int REQUEST_LOCK_SCREEN = 1102;

  /**
   * Static so other screens can reach the drawer fragment; it is looked up in initViews and given
   * this activity as its lock-screen listener.
   */
  public static NavigationDrawerFragment navigationFragment;
  /**
   * Time of the previous back press in milliseconds, read by handleBackPress to detect a double
   * press; static, so it survives a recreated activity in the same process.
   */
  private static long lastBackPressTime;
  /**
   * Set to this at the end of onCreate, after the receivers are registered and the lock service is
   * synced.
   */
  public static MainActivity instance;
  private ImageView homeImage, giftImage, locationImage, lockImage;
  private TextView titleText, lockText;
  private ProgressDialog progressDialog;
  private ViewPager viewPager;
  private WeatherPagerAdapter pagerAdapter;
  private LinearLayout locationLayout, lockLayout, titleLayout;
  private CirclePageIndicator pageIndicator;

  /**
   * Backing list of the pager; setupPager hands this very object to the adapter and the
   * page-change listener, so any change to it needs a setupPager call afterwards, as every reload
   * path here does.
   */
  private ArrayList<CityLocation> addressList = new ArrayList<>();
  private LockScreenListener lockScreenListener;
  private AlertDialog alertDialog;
  /**
   * Resource set by setHomeImage; 0 means none has been set, in which case setBackground(false)
   * falls back to bg1.
   */
  private int backgroundRes;
  /**
   * Cleared in onDestroy so late location-lookup results in onRequestSuccess and onRequestError
   * stop touching the views.
   */
  public volatile boolean isVisible = true;
  public DailyFragment dailyFragment;
  public HourlyFragment hourlyFragment;
  /**
   * Created with the activity, registered in onCreate and unregistered in onDestroy; each one runs
   * on the main thread and may touch views directly.
   */
  private BroadcastReceiver refreshReceiver = new RefreshReceiver();
  private BroadcastReceiver networkReceiver = new NetworkChangeReceiver();
  private BroadcastReceiver localeReceiver = new RestartReceiver();
  private BroadcastReceiver lockReceiver = new LockScreenReceiver();
  private BroadcastReceiver phoneReceiver = new PhoneStateReceiver();
  private String currentTitle;
  private InterstitialAd interstitialAd;
  private com.google.android.gms.ads.InterstitialAd admobAd;
  private WeatherPageChangeListener pageChangeListener;
  /**
   * Filled from the launching intent in initViews; when true, every pager rebuild jumps to the
   * page whose text matches widgetLocation, until the location button clears it.
   */
  private boolean hasWidget;
  private String widgetLocation;
  private boolean hasCurrentLocation;
  private Toolbar toolbar;
  private RelativeLayout optionHomeLayout;
  private CityLocation currentAddress = new CityLocation();
  private ConnectivityManager connectivityManager;
  private boolean lockEnabled = false;
  /**
   * Read from KEY_FIRT_SETTINGS in onCreate; it gates the one-time GPS prompt, and the preference
   * is cleared when that prompt is shown.
   */
  private boolean firstSettings = false;
  public static volatile boolean shouldRestart = false;

  /**
   * Makes the running lock-screen service match the stored KEY_LOCK_SCREEN flag; onCreate calls it
   * so each launch starts or stops the service to agree with the preference.
   */
  private void syncLockService() {
    if (Preferences.getBoolean("KEY_LOCK_SCREEN", this)) {
      startLockService();
    } else {
      stopLockService();
    }
  }

  /**
   * Starts the service first, then enables the lock-screen manager only when it reports itself
   * disabled, so repeated calls do not enable it twice.
   */
  private void startLockService() {
    // quick toggle lock screen
    startService(new Intent(MainActivity.this, LockScreen.class));
    if (!LockScreenManager.getInstance().isEnabled(getContext())) {
      LockScreenManager.getInstance().enable(getContext());
    }
  }

  private void stopLockService() {
    stopService(new Intent(MainActivity.this, LockScreen.class));
  }

  /**
   * Sends error reports through ErrorReporter; onCreate calls it only when the network is up, and
   * any exception it throws is printed rather than propagated.
   */
  private void initSdk() {
    try {
      ErrorReporter.report(this);
    } catch (Exception e1) {
      try {
        e1.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Load address
   */
  private void loadAddresses() {
    // Clearing first means a repeat call replaces the list instead of appending a second copy of
    // the saved locations.
    addressList.clear();
    hasCurrentLocation = Preferences.getBoolean("KEY_CURRENT_LOCATION",
        this);
    if (WeatherListStore.loadWeatherList(MainActivity.this) != null
        && WeatherListStore.loadWeatherList(MainActivity.this).size() != 0) {
      addressList.addAll(WeatherListStore.loadWeatherList(MainActivity.this));
    }
    // Runs even when nothing is saved, so an empty store still yields a one-item list holding the
    // advertisement entry.
    addAdItem(addressList);
    // Offline, the user is asked to open network settings and no lookup starts; online with the
    // current-location flag set, a lookup starts with a progress dialog whose result rebuilds the
    // pager.
    if (!WeatherUtils.isNetworkAvailable(this)) {
      showNetworkDialog();
    } else if (hasCurrentLocation) {
      detectLocation(true);
    }
  }

  /**
   * The dialog is kept in alertDialog so that NetworkChangeReceiver and onActivityResult can
   * dismiss it once the connection returns; it cannot be cancelled by back or by touching outside.
   */
  private void showNetworkDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.network);
    builder.setMessage(R.string.msg_network_setttings);
    builder.setPositiveButton(R.string.button_settings, new NetworkSettingsListener());
    builder.setNegativeButton(R.string.button_cancel, new NetworkCancelListener());
    builder.setCancelable(false);
    alertDialog = builder.create();
    alertDialog.show();
  }

  class NetworkSettingsListener implements DialogInterface.OnClickListener {

    @Override public void onClick(DialogInterface dialog, int which) {
      // Opens Wi-Fi settings only when no active network is connected; the return from that screen
      // is handled under REQUEST_NETWORK_SETTINGS in onActivityResult.
      openWifiSettingsIfOffline();
      dialog.dismiss();
    }
  }

  class NetworkCancelListener implements DialogInterface.OnClickListener {

    @Override public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
  }

  /**
   * Init Pager
   */
  private void setupPager() {
    try {
      // A fresh adapter is built on each call, so a list that was replaced or edited in place
      // becomes visible only through this method.
      pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
      viewPager.setAdapter(pagerAdapter);
      pageIndicator.setViewPager(viewPager);

      // The indicator dot radius scales with screen density: at density 2.0 the radius is 5 * 2.0
      // = 10 px, at 3.0 it is 15 px.
      final float density = getResources().getDisplayMetrics().density;
      pageIndicator.setRadius(5 * density);
      pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addressList);
      pageIndicator.setOnPageChangeListener(pageChangeListener);
      // With two or more items the second page is selected, so a list of [current, ad] opens on
      // the ad page and a single-item list stays on page 0.
      if (addressList.size() >= 2) {
        viewPager.setCurrentItem(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initViews() {
    // The widget extras decide whether the pager is moved to a specific location after it is
    // built.
    widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
    hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
    // Runs before the pager view is looked up; it only fills addressList and may start a lookup or
    // show the network dialog, and setupPager below then displays the list.
    loadAddresses();
    boolean hasCurrentLocation =
        Preferences.getBoolean("KEY_CURRENT_LOCATION", this);
    viewPager = (ViewPager) findViewById(R.id.pager);
    pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
    setupPager();
    // selectLocation matches the widget's location text against addressList and moves the pager
    // there; with no match the page chosen by setupPager stays.
    if (hasWidget) {
      selectLocation(widgetLocation);
    }
    locationLayout = (LinearLayout) findViewById(R.id.llLocation);
    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    final View navigationView = findViewById(R.id.navigation_drawer);
    optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
    homeImage = (ImageView) findViewById(R.id.ivHome);
    titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
    locationImage = (ImageView) findViewById(R.id.ivLocation);
    giftImage = (ImageView) findViewById(R.id.iv_gift_home);
    lockImage = (ImageView) findViewById(R.id.iv_lock_home);
    lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
    lockText = (TextView) findViewById(R.id.tv_lock_home);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    assert toolbar != null;
    toolbar.setNavigationIcon(R.drawable.ic_menu);
    titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
    titleText.setText(getString(R.string.txt_advertisement));
    titleText.setSelected(true);
    giftImage.setVisibility(View.GONE);
    // The drawer fragment receives this activity as its lock-screen listener, so toggles made from
    // the drawer reach onLockScreenStateChanged and update the home lock icon.
    navigationFragment =
        (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    navigationFragment.setLockScreenListener(MainActivity.this);
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    assert navigationView != null;
    // The drawer takes 80 percent of the screen width, using integer maths: a 1080 px wide screen
    // gives 1080 * 8 / 10 = 864 px.
    navigationView.getLayoutParams().width = (width * 8 / 10);
    if (hasCurrentLocation) {
      locationImage.setVisibility(View.VISIBLE);
    } else {
      locationImage.setVisibility(View.GONE);
    }
    // The drawer is set up with the toolbar before the toolbar becomes the support action bar,
    // whose built-in title and up arrow are then turned off so only the custom title view shows.
    navigationFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
    setSupportActionBar(toolbar);
    assert getSupportActionBar() != null;
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    drawerLayout.addDrawerListener(new DrawerStateListener());
    // The navigation icon is shared between the menu and back roles, and handleNavigationBack
    // decides which applies from the fragment back stack.
    toolbar.setNavigationOnClickListener(new NavigationClickListener());
    titleLayout.setOnClickListener(new LocationClickListener());
    assert locationLayout != null;
    locationImage.setOnClickListener(new LocationButtonListener());
    giftImage.setOnClickListener(new NetworkRetryListener());
    lockLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The state is read from preferences on each click instead of trusting the icon, since the
        // drawer and the lock receiver can change it too.
        lockEnabled =
            Preferences.getBoolean("KEY_LOCK_SCREEN", getContext());
        // The shared click flag is reset before either branch runs.
        WeatherConstants.lockHomeClicked = false;
        if (lockEnabled) {
          confirmLockOff();
        } else {
          //Turn on lock service
          if (WeatherUtils.hasOverlayPermission(MainActivity.this)) {
            Preferences.putBoolean("KEY_LOCK_SCREEN", true,
                getContext());
            // Preference, icon, callback and service are updated together so they agree.
            // lockScreenListener is only assigned through setLockScreenListener and must be set
            // before this runs.
            lockImage.setImageResource(R.drawable.ic_lock_home);
            // update lock menu item
            lockScreenListener.onLockScreenStateChanged(true, "LOCK_HOME");
            Toast.makeText(getContext(), R.string.msg_lock_screen_on,
                Toast.LENGTH_LONG).show();
            startLockService();
          } else {
              WeatherUtils.requestOverlayPermission(MainActivity.this);
          }
        }
        // The interstitial is shown after either branch, if one has loaded; it was created in
        // onCreate before initViews ran.
        if (interstitialAd.isAdLoaded()) {
          interstitialAd.show();
        }
      }
    });
    // Sets the lock icon from the stored flag once all views are bound.
    updateLockIcon();
  }

  /**
   * Asks before turning the lock screen off; only the positive button changes anything, clearing
   * the preference, swapping the icon, notifying the listener and stopping the service, while the
   * negative button leaves everything as it was.
   */
  private void confirmLockOff() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.txt_off_lock_screen);
    builder.setPositiveButton(getString(R.string.txt_turn_off),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Preferences.putBoolean("KEY_LOCK_SCREEN", false,
                getContext());
            //Turn off lock service
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockScreenListener.onLockScreenStateChanged(false, "LOCK_HOME");
            stopLockService();
          }
        });
    builder.setNegativeButton(getString(R.string.txt_keep),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });
    builder.setCancelable(false);
    builder.show();
  }

  /**
   * Re-reads the stored lock flag into lockEnabled and the icon; called from initViews, onResume
   * and the overlay result, so the icon reflects changes made on other screens.
   */
  private void updateLockIcon() {
    lockEnabled = Preferences.getBoolean("KEY_LOCK_SCREEN", getContext());
    if (lockEnabled) {
      lockImage.setImageResource(R.drawable.ic_lock_home);
    } else {
      lockImage.setImageResource(R.drawable.ic_unlock_home);
    }
  }

  /**
   * While the drawer is open the pager is made non-clickable, and it becomes clickable again when
   * the drawer closes.
   */
  class DrawerStateListener implements DrawerLayout.DrawerListener {

    @Override public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override public void onDrawerStateChanged(int newState) {

    }

    @Override public void onDrawerOpened(View drawerView) {
      viewPager.setClickable(false);
    }

    @Override public void onDrawerClosed(View drawerView) {
      viewPager.setClickable(true);
    }
  }

  /**
   * Registered for the unlock action in onCreate; it re-syncs the lock icon with the preference
   * and calls the drawer fragment's onResume directly, outside the lifecycle.
   */
  class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (Preferences.getBoolean("KEY_LOCK_SCREEN", context)) {
        lockImage.setImageResource(R.drawable.ic_lock_home);
      } else {
        lockImage.setImageResource(R.drawable.ic_unlock_home);
      }
      if (navigationFragment != null) {
        navigationFragment.onResume();
      }
    }
  }

  /**
   * Appends the saved addresses and queues them for the home fragments
   */
  private void reloadAddressFragments() {
    // Appends without clearing: callers first clear addressList and, when a current location
    // exists, put it at index 0, so the saved locations follow it.
    if (WeatherListStore.loadWeatherList(MainActivity.this) != null) {
      addressList.addAll(WeatherListStore.loadWeatherList(MainActivity.this));
    }
    for (int i = 0; i < addressList.size(); i++) {
      // Each entry's text is queued for the home fragments, including the current location at
      // index 0 when present.
      HomeWeatherFragment.addPendingAddress(new String[] { addressList.get(i).getText() });
    }
    // The ad or selected item is settled after queuing, so it is not queued here; refreshAddresses
    // and reloadAddresses queue after adding it instead.
    addAdItem(addressList);
  }

  /**
   * Updates the widgets if any placed on the home screen
   */
  private void sendWidgetUpdate() {
    // The custom action string is what WidgetsProvider is sent; it is broadcast after the location
    // picker reports a changed list.
    Intent intent = new Intent(this, WidgetsProvider.class);
    intent.setAction("example.widgetsexample.intent.action.ACTION_UPDATE");
    sendBroadcast(intent);
  }

  /**
   * Registered for CONNECTIVITY_ACTION, a sticky broadcast, so it also runs once at registration
   * with the current state.
   */
  class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean isOnline = false;
      try {
        // A failure while checking connectivity counts as offline.
        isOnline = WeatherUtils.isNetworkAvailable(MainActivity.this);
      } catch (Exception e) {
        isOnline = false;
      }
      if (isOnline) {
        try {
          // Reconnecting closes a still-open network settings dialog.
          if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
          }
          Type type = new AddressType().getType();
          boolean hasLocation =
              Preferences.getBoolean("KEY_CURRENT_LOCATION", MainActivity.this);
          CityLocation currentAddress = (CityLocation) Preferences.getObject(
              "KEY_OBJECT_ADDRESS", type, MainActivity.this);
          // With the current-location flag set but no stored address, a fresh lookup starts;
          // otherwise the list is rebuilt from storage, so each reconnect rebuilds the pager.
          if (currentAddress == null && hasLocation) {
            detectLocation(true);
          } else {
            reloadAddresses();
          }
        } catch (Exception e) {
        }
      } else {
        // Losing the network ends any running detection dialog and shows a toast.
        dismissProgress();
        Toast.makeText(getContext(), getContext().getString(R.string.network),
            Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Gives Gson the type of one CityLocation for reading KEY_OBJECT_ADDRESS.
     */
    class AddressType extends com.google.gson.reflect.TypeToken<CityLocation> {}
  }

  /**
   * Receives the broadcast from the location service
   */
  class RefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The location service's broadcast ends the detection dialog started by the location button,
      // the GPS result or the permission result.
      dismissProgress();
      if (viewPager != null) {
        // Jumps to the second page before the reload; reloadAddresses then builds a new adapter
        // through setupPager, which selects page 1 again when two or more items exist.
        if (addressList.size() >= 2) {
          viewPager.setCurrentItem(1);
        }
      }
      reloadAddresses();
    }
  }

  private void dismissProgress() {
    try {
      // The reference is cleared after dismissing, so the next showProgress builds a new dialog
      // instead of reusing a dismissed one.
      if (progressDialog != null) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
        progressDialog = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the pager from the saved addresses
   */
  private void refreshAddresses() {
    // Rebuilds the pager from the saved store alone, without the current location; onRequestError
    // uses it when the IP lookup fails.
    try {
      dismissProgress();
      addressList.clear();
      if (WeatherListStore.loadWeatherList(MainActivity.this) != null) {
        addressList.addAll(WeatherListStore.loadWeatherList(MainActivity.this));
      }
      // Entries are queued before the ad item is added, so only saved locations are queued here.
      for (int i = 0; i < addressList.size(); i++) {
        HomeWeatherFragment.addPendingAddress(new String[] { addressList.get(i).getText() });
      }
      addAdItem(addressList);
      setupPager();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Pops back to the oldest entry inclusively, emptying the whole fragment back stack; with an
   * empty stack it does nothing.
   */
  private void popBackStack() {
    android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
    int backStackCount = fm.getBackStackEntryCount();
    if (backStackCount > 0) {
      int id = fm.getBackStackEntryAt(0).getId();
      fm.popBackStack(id, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  /**
   * The title is always re-enabled, while the location icon is shown and enabled only when the
   * current-location preference is set.
   */
  private void updateLocationButton() {
    titleLayout.setEnabled(true);
    if (Preferences.getBoolean("KEY_CURRENT_LOCATION", this)) {
      locationImage.setEnabled(true);
      locationImage.setVisibility(View.VISIBLE);
    } else {
      locationImage.setVisibility(View.GONE);
    }
  }

  /**
   * Bound to the gift icon, which initViews hides; when clicked offline it opens Wi-Fi settings,
   * and online it does nothing.
   */
  class NetworkRetryListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      if (!WeatherUtils.isNetworkAvailable(getContext())) {
        openWifiSettingsIfOffline();
      }
    }
  }

  class LocationButtonListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      // Clearing the widget flag stops later pager rebuilds from jumping back to the location the
      // widget asked for.
      hasWidget = false;
      if (!WeatherUtils.isNetworkAvailable(MainActivity.this)) {
        showNetworkDialog();
      } else {
        // Without fine-location permission only the request is made; the grant is handled under
        // REQUEST_LOCATION in onRequestPermissionsResult, which starts the service.
        if (!hasLocationPermission()) {
          requestLocationPermission();
          return;
        }
        startService(new Intent(MainActivity.this, LocationService.class));
        // The service is started either way; with GPS off the user is offered the GPS settings
        // screen instead of a progress dialog, and the GPS result handler starts the service
        // again.
        if (isGpsEnabled()) {
          showProgress(getString(R.string.alert_detecting_data));
        } else {
          showGpsDialog();
        }
      }
      // The AdMob interstitial is shown after every click of this button when one has loaded,
      // whatever branch ran above.
      if (admobAd.isLoaded()) {
        admobAd.show();
      }
    }
  }

  /**
   * Moves the selected item to the end of the list, or appends an advertisement item.
   */
  private void addAdItem(ArrayList<CityLocation> addressList) {
    // Only the first selected item is moved. For example [A, B(selected), C] becomes [A, C, B],
    // while [A, C] with nothing selected becomes [A, C, Ad], where Ad is a new item built from the
    // advertisement string with its second constructor argument set to true.
    try {
      if (addressList == null) {
        addressList = new ArrayList<>();
      }
      CityLocation adDesc = null;
      for (int i = 0; i < addressList.size(); i++) {
        CityLocation item = addressList.get(i);
        if (item.isSelected()) {
          // Removing inside the loop is fine because the loop breaks right after, so no index is
          // skipped.
          addressList.remove(i);
          adDesc = item;
          break;
        }
      }
      if (adDesc != null) {
        addressList.add(adDesc);
      } else {
        adDesc = new CityLocation(getString(R.string.txt_advertisement), true);
        addressList.add(adDesc);
      }
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  class LocationClickListener extends SafeClickListener {

    @Override public void onSafeClick(View view) {
      // Clicks are ignored while the drawer is open, so the title cannot open the picker behind
      // it.
      if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
        Intent intent = null;
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
          intent = new Intent(MainActivity.this, MyLocationActivity.class);
          startActivityForResult(intent, REQUEST_MY_LOCATION);
          // The drawer is locked closed while the picker is up; handleNavigationBack unlocks it
          // when the back stack returns to its root.
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
              DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
          showNetworkDialog();
        }
      }
    }
  }

  class NavigationClickListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      handleNavigationBack();
    }
  }

  /**
   * A new dialog is built only when none is showing, so overlapping calls leave one dialog; its
   * text is written into the custom layout's text view, and it ignores back and outside touches,
   * so only dismissProgress closes it.
   */
  private void showProgress(String content) {
    try {
      if (progressDialog == null || !progressDialog.isShowing()) {
        progressDialog = ProgressDialog.show(MainActivity.this, "", content);
        progressDialog.setContentView(R.layout.dialog_location);
        TextView loadingText =
            (TextView) progressDialog.findViewById(R.id.tv_Loadding_Location);
        loadingText.setText(content);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setNavigationIcon(Drawable upDrawable) {
    toolbar.setNavigationIcon(upDrawable);
  }

  /*
  * Select a active location pager
  * */
  private void selectLocation(String formattedAddress) {
    // The pager page is one more than the list index: a match at index 0 selects page 1 and a
    // match at index 2 selects page 3. The match ignores case, and with no match the page stays
    // put.
    if (viewPager != null) {
      for (int i = 0; i < addressList.size(); i++) {
        if (addressList.get(i).getText().equalsIgnoreCase(formattedAddress)) {
          viewPager.setCurrentItem(i + 1);
          return;
        }
      }
    }
  }

  /**
   * Replaces the container's fragment; with addBackStack true the old one can be returned to, and
   * with false the whole back stack is cleared first so the new fragment becomes the root.
   */
  public void showFragment(android.support.v4.app.Fragment fragment, Boolean addBackStack) {
    try {
      android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.container, fragment);
      if (addBackStack) {
        fragmentTransaction.addToBackStack(null);
      } else {
        popBackStack();
      }
      fragmentTransaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * When network failed to submit
   */
  @Override public void onErrorResponse(VolleyError error) {
    // Any Volley failure ends the detection dialog after the base class has handled the error.
    super.onErrorResponse(error);
    dismissProgress();
  }

  /**
   * Failed to response
   */
  @Override public void onRequestError(RequestType type, int code, String response) {
    super.onRequestError(type, code, response);
    // Only the IP-based current-location lookup is handled here, and only while the activity is
    // alive; the pager then falls back to the saved locations without a current location.
    if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
      if (isVisible) {
        dismissProgress();
        refreshAddresses();
      }
    }
  }

  /**
   * Handles the location found from the IP address
   */
  @Override public void onRequestSuccess(RequestType type, String response) {
    super.onRequestSuccess(type, response);
    if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
      // Results arriving after onDestroy are ignored.
      if (isVisible) {
        locationImage.setVisibility(View.VISIBLE);
        // Parsing returns null on any failure, which counts as a failed lookup only when no
        // address has been stored.
        final Place place = parsePlaceJson(response);
        Type addressType = new com.google.gson.reflect.TypeToken<CityLocation>() {}.getType();
        CityLocation address = (CityLocation) Preferences.getObject(
            "KEY_OBJECT_ADDRESS", addressType, MainActivity.this.getContext());
        // An answer that is not a place, with no address stored, is a failed lookup.
        if (address == null && place == null) {
          onRequestError(type, -101, "Detect current location failed.");
          return;
        }
        // A stored address wins over the fresh lookup; only when none exists is one built from the
        // parsed place, its text formed as name, comma, code (for example "Paris,FR"), and saved
        // with the current-location flag turned on.
        if (address == null) {
          address = new CityLocation();
          address.setText(place.getName() + "," + place.getCode());
          Coordinates coord = new Coordinates(place.getLatitude(), place.getLongitude());
          address.setLocation(new LocationWrapper(coord));
          Preferences.putObject(address, "KEY_OBJECT_ADDRESS", MainActivity.this
              .getContext());
          Preferences.putBoolean("KEY_CURRENT_LOCATION", true, this);
        }
        // Resulting order: current address at index 0, then saved locations, then the selected or
        // ad item moved to the end by addAdItem.
        addressList.clear();
        addressList.add(0, address);
        if (WeatherListStore.loadWeatherList(this) != null) {
          addressList.addAll(WeatherListStore.loadWeatherList(this));
        }
        for (int i = 0; i < addressList.size(); i++) {
          HomeWeatherFragment.addPendingAddress(new String[] { addressList.get(i).getText() });
        }
        addAdItem(addressList);
        dismissProgress();
        setupPager();
        if (hasWidget) {
          selectLocation(widgetLocation);
        }
      }
    }
  }

  /**
   * Parses in two steps, first into a JsonObject and then into a Place; any exception is printed
   * and yields null.
   */
  private Place parsePlaceJson(String response) {
    try {
      com.google.gson.Gson gson = new com.google.gson.Gson();
      com.google.gson.JsonObject element = gson.fromJson(response, com.google.gson.JsonObject.class);
      Type placeType = new com.google.gson.reflect.TypeToken<Place>() {}.getType();
      return gson.fromJson(element, placeType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Optionally shows progress, then starts detecting the location
   */
  private void detectLocation(boolean showProgress) {
    // Offline, the progress dialog just shown is dismissed at once and no lookup starts.
    if (showProgress) {
      showProgress(getString(R.string.alert_detecting_data));
    }
    if (WeatherUtils.isNetworkAvailable(this)) {
      // CURRENT_LOCATION_IP results are handled by onRequestSuccess and onRequestError above.
      LocationDetector detector = new LocationDetector(this);
      detector.detectAddress(getContext());
    } else {
      dismissProgress();
    }
  }

  public void setLockScreenListener(LockScreenListener lockScreenListener) {
    this.lockScreenListener = lockScreenListener;
  }

  public void setToolbarTitle(String title) {
    titleText.setText(title);
    // The title is kept in currentTitle so handleNavigationBack can put it back when the back
    // stack returns to its root.
    currentTitle = title;
  }

  /**
   * Callback from the drawer; it only swaps the home lock icon and ignores the source string.
   */
  @Override
  public void onLockScreenStateChanged(final boolean enabled, String from) {
    if (enabled) {
      lockImage.setImageResource(R.drawable.ic_lock_home);
    } else {
      lockImage.setImageResource(R.drawable.ic_unlock_home);
    }
  }

  public static MainActivity getMainActivity() {
    if (instance == null) {
      instance = new MainActivity();
    }
    return instance;
  }

  public void setTitleAndHideLocation(String title) {
    titleText.setText(title);
    locationImage.setVisibility(View.GONE);
  }

  public void setLocationClickable(boolean clickable) {
    locationLayout.setClickable(clickable);
    titleLayout.setClickable(clickable);
  }

  /**
   * Hides the pager, indicator, location icon and option bar to show a full background;
   * handleNavigationBack makes these visible again and restores backgroundRes.
   */
  public void showBackground(int image) {
    homeImage.setBackgroundResource(image);
    locationImage.setVisibility(View.GONE);
    viewPager.setVisibility(View.GONE);
    pageIndicator.setVisibility(View.GONE);
    optionHomeLayout.setVisibility(View.GONE);
  }

  /**
   * Falls back to bg1 when the default is asked for or no resource is stored: isDefault false with
   * backgroundRes 0 gives bg1, and isDefault false with a set resource gives that resource.
   */
  public void setBackground(boolean isDefault) {
    int image =
        (!isDefault && backgroundRes != 0) ? backgroundRes : R.drawable.bg1;
    homeImage.setBackgroundResource(image);
  }

  /**
   * Stores the resource so handleNavigationBack and setBackground(false) can reuse it later.
   */
  public void setHomeImage(int backgroundRes) {
    this.backgroundRes = backgroundRes;
    homeImage.setImageResource(backgroundRes);
  }

  /**
   * Builds an AdMob request with a test-device entry and starts loading; AdMobListener calls this
   * again after each close so a new ad is ready for the next show.
   */
  private void loadInterstitialAd() {
    AdRequest request = new AdRequest.Builder().addTestDevice(
        "SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
        .build();
    admobAd.loadAd(request);
  }

  class AdMobListener extends AdListener {
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
      loadInterstitialAd();
    }
  }

  class InterstitialListener implements InterstitialAdListener {

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * Loads the next Facebook interstitial once the shown one is dismissed, so the lock button can
     * show another later.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
      interstitialAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override public void onLoggingImpression(Ad ad) {

    }
  }

  /**
   * The permission request and the receiver registration happen together without waiting for the
   * answer; a denial is only reported with a toast in onRequestPermissionsResult, and a failure
   * here is logged.
   */
  private void registerPhoneReceiver() {
    try {
      android.support.v4.app.ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.READ_PHONE_STATE }, REQUEST_PHONE_STATE);
      registerReceiver(phoneReceiver,
          new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /**
   * true makes both views unclickable and false makes them clickable; setLocationClickable takes
   * the opposite sense.
   */
  public void setLocationDisabled(boolean disabled) {
    locationLayout.setClickable(!disabled);
    titleLayout.setClickable(!disabled);
  }

  @Override public void onNavigationDrawerItemSelected(int position) {
    // Drawer position 0 opens the location picker like the title does, position 1 jumps to the
    // second pager page, and other positions do nothing.
    switch (position) {
      case 0:
        if (WeatherUtils.isNetworkAvailable(this)) {
          Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
          startActivityForResult(intent, REQUEST_MY_LOCATION);
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
              DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
          showNetworkDialog();
        }
        break;
      case 1:
        viewPager.setCurrentItem(1);
        break;
    }
  }

  /**
   * Offers the system location settings; the return is handled under REQUEST_GPS_SETTINGS in
   * onActivityResult, which starts detection if GPS is now on.
   */
  private void showGpsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.title_gps_settings);
    builder.setMessage(R.string.msg_gps_settings);
    builder.setPositiveButton(R.string.button_settings,
        new GpsSettingsListener());
    builder.setNegativeButton(R.string.button_cancel, new CancelListener());
    builder.setCancelable(false);
    builder.show();
  }

  class GpsSettingsListener implements DialogInterface.OnClickListener {

    @Override public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      startActivityForResult(intent, REQUEST_GPS_SETTINGS);
    }
  }

  class CancelListener implements DialogInterface.OnClickListener {

    @Override public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
    }
  }

  /*
  * Check Location Permission
  * */
  private boolean hasLocationPermission() {
    return android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity
        .this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The answer arrives in onRequestPermissionsResult under REQUEST_LOCATION.
   */
  private void requestLocationPermission() {
    android.support.v4.app.ActivityCompat
        .requestPermissions(MainActivity.this, new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION },
            REQUEST_LOCATION);
  }

  /**
   * Checks whether the GPS provider is enabled
   */
  public boolean isGpsEnabled() {
    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Returns true when it opened Wi-Fi settings because no connected network exists, and false when
   * already connected; connectivityManager must be set first.
   */
  public boolean openWifiSettingsIfOffline() {
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    boolean isConnected =
        networkInfo != null && networkInfo.isConnected();
    if (isConnected) {
      return false;
    } else {
      startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),
          REQUEST_NETWORK_SETTINGS);
      return true;
    }
  }

  public ViewPager getViewPager() {
    return viewPager;
  }

  /**
   * Builds a new list instead of editing addressList: current address first when the flag is set,
   * then saved locations, then the ad or selected item, all queued for the home fragments, and
   * then swaps it in and rebuilds the pager.
   */
  public void reloadAddresses() {
    ArrayList<CityLocation> list = new ArrayList<>();
    // Despite its name this token describes one CityLocation, matching the single object stored
    // under KEY_OBJECT_ADDRESS.
    Type addressType = new AddressListType().getType();
    CityLocation currentAddress = (CityLocation) Preferences.getObject(
        "KEY_OBJECT_ADDRESS", addressType, getContext());
    hasCurrentLocation = Preferences.getBoolean("KEY_CURRENT_LOCATION",
        this);
    if (hasCurrentLocation) {
      list.add(currentAddress);
    }
    if (WeatherListStore.loadWeatherList(this) != null
        && WeatherListStore.loadWeatherList(this).size() != 0) {
      list.addAll(WeatherListStore.loadWeatherList(this));
      if (list == null) {
        list = new ArrayList<>();
      }
    } else {
      if (list == null) {
        list = new ArrayList<>();
      }
    }
    addAdItem(list);
    for (int i = 0; i < list.size(); i++) {
      HomeWeatherFragment.addPendingAddress(new String[] { list.get(i).getText() });
    }
    if (list != null) {
      // The field is pointed at the new list before setupPager, so the new adapter and page
      // listener receive it.
      addressList = list;
      setupPager();
      if (hasWidget) {
        selectLocation(widgetLocation);
      }
    }
  }

  /**
   * Gson type token for one CityLocation, used by reloadAddresses.
   */
  class AddressListType extends com.google.gson.reflect.TypeToken<CityLocation> {}

  public TextView getLockText() {
    return lockText;
  }

  @Override protected void onActivityResult(final int reqCode, final int resultCode,
      final Intent data) {
    // The checks below are separate ifs rather than else-ifs, so one request code may match more
    // than one branch.
    super.onActivityResult(reqCode, resultCode, data);
    boolean isCurrentLocation =
        Preferences.getBoolean("KEY_CURRENT_LOCATION", this);
    // After the network settings screen: online dismisses the network dialog, asks for location
    // permission or the GPS screen as needed, then detects or reloads; still offline shows the
    // network dialog again.
    if (reqCode == REQUEST_NETWORK_SETTINGS) {
      Type addressType = new com.google.gson.reflect.TypeToken<CityLocation>() {}.getType();
      currentAddress =
          (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS",
              addressType, MainActivity.this);
      boolean isConnected = WeatherUtils.isNetworkAvailable(MainActivity.this);
      if (isConnected) {
        if (alertDialog != null && alertDialog.isShowing()) {
          alertDialog.dismiss();
        }
        if (!hasLocationPermission()) {
          requestLocationPermission();
        } else if (!isGpsEnabled() && firstSettings) {
          showGpsDialog();
        }
        if (currentAddress == null && isCurrentLocation) {
          detectLocation(true);
        } else {
          reloadAddresses();
        }
      } else {
        showNetworkDialog();
      }
    }
    if (resultCode == RESULT_OK) {
      if (reqCode == REQUEST_MY_LOCATION) {
        // The picker marks a changed list with this extra; the list is then rebuilt with or
        // without the current address, widgets are told to update, and the pager is rebuilt.
        if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
          if (isCurrentLocation
              && WeatherUtils.isNetworkAvailable(this)) {
            locationImage.setVisibility(View.VISIBLE);
            Type addressType = new com.google.gson.reflect.TypeToken<CityLocation>() {}.getType();
            currentAddress =
                (CityLocation) Preferences.getObject("KEY_OBJECT_ADDRESS",
                    addressType, MainActivity.this);
            // With no stored address a fresh lookup starts, and its success handler rebuilds the
            // list again; otherwise the stored address goes first and the saved locations are
            // appended.
            if (currentAddress == null) {
              detectLocation(true);
            } else {
              addressList.clear();
              addressList.add(currentAddress);
              reloadAddressFragments();
            }
          } else {
            locationImage.setVisibility(View.GONE);
            addressList.clear();
            reloadAddressFragments();
          }
          sendWidgetUpdate();
          setupPager();
        }
        // The picker may also name one location, which selectLocation then brings into view.
        if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
          selectLocation(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
        }
      }
    }
    if (reqCode == REQUEST_GPS_SETTINGS) {
      // Detection starts only if the user actually turned GPS on; otherwise nothing happens.
      if (isGpsEnabled()) {
        showProgress(getString(R.string.alert_detecting_data));
        startService(new Intent(MainActivity.this, LocationService.class));
      }
    }
    // After the overlay permission screen the lock is turned on only when permission was granted,
    // repeating the click handler's enable path; either way the listener is told the outcome and
    // the icon is re-synced.
    if (reqCode == REQUEST_LOCK_SCREEN) {
      if (WeatherUtils.hasOverlayPermission(MainActivity.this)) {
        Preferences.putBoolean("KEY_LOCK_SCREEN", true, getContext());
        lockImage.setImageResource(R.drawable.ic_lock_home);
        lockScreenListener.onLockScreenStateChanged(true, "LOCK_HOME");
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        startLockService();
      }
      // update lock icon status
      else {
        lockScreenListener.onLockScreenStateChanged(false, "LOCK_HOME");
      }
      updateLockIcon();
    }
    // The result is passed on to every attached fragment, so fragments that started activities
    // through this activity also receive it.
    for (android.support.v4.app.Fragment f : getSupportFragmentManager().getFragments()) {
      if (f != null) {
        f.onActivityResult(reqCode, resultCode, data);
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState keeps the support fragment manager from restoring
    // saved fragments, so they are rebuilt from the layout.
    super.onCreate(null);
    setContentView(R.layout.activity_home);
    Utils.installCrashHandler(this);
    admobAd = new com.google.android.gms.ads.InterstitialAd(this);
    // Each ad object is created even with ads disabled, but only configured and loaded when
    // AdConfig.adsEnabled is set; load failures are printed.
    if (AdConfig.adsEnabled) {
      try {
        admobAd.setAdUnitId(getString(R.string.admob_interstitial));
        admobAd.setAdListener(new AdMobListener());
        loadInterstitialAd();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    interstitialAd = new InterstitialAd(getContext(), AdConfig.adInterstitialId);
    if (AdConfig.adsEnabled) {
      try {
        InterstitialAdListener adListener = new InterstitialListener();
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    firstSettings =
        Preferences.getBoolean("KEY_FIRT_SETTINGS", this);
    // All receivers are registered here and each is unregistered in onDestroy.
    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    registerReceiver(refreshReceiver,
        new IntentFilter("com.example.weather.location.service"));
    registerReceiver(lockReceiver, new IntentFilter("com.dailyforecast.weather.unlock"));
    registerPhoneReceiver();
    // Online with permission, the location service starts at once; with GPS off the GPS prompt is
    // shown only on the first run, and its flag is cleared so it is not shown again. Without
    // permission only the request is made.
    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
      if (hasLocationPermission()) {
        startService(new Intent(MainActivity.this, LocationService.class));
        if (isGpsEnabled()) {
        } else if (firstSettings) {
          Preferences.putBoolean("KEY_FIRT_SETTINGS", false, getContext());
          showGpsDialog();
        }
      } else {
        requestLocationPermission();
      }
    }
    syncLockService();
    instance = this;
    // Must be set before any path that reaches openWifiSettingsIfOffline, which dereferences it.
    // initViews below can show the network dialog, and that dialog's settings button calls it.
    connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    initViews();

    if (WeatherUtils.isNetworkAvailable(this)) {
      initSdk();
    }

    final int image = R.drawable.bg1;
    // The default bg1 background is loaded into the home image after the views are bound, since
    // homeImage is found in initViews.
    WeatherUtils.loadBackground(this, image, homeImage);
  }

  @Override protected void onDestroy() {
    // Cleared first so location-lookup callbacks arriving during teardown do nothing.
    isVisible = false;
    unregisterReceiver(refreshReceiver);
    unregisterReceiver(localeReceiver);
    unregisterReceiver(networkReceiver);
    unregisterReceiver(lockReceiver);
    unregisterReceiver(phoneReceiver);
    super.onDestroy();
  }

  @Override protected void onPause() {
    super.onPause();
    // Paired with BaseApplication.enable in onResume, so it is enabled only while this activity is
    // resumed.
    BaseApplication.disable();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    switch (requestCode) {

      case REQUEST_PHONE_STATE: {
        // A denial only shows a toast; the phone receiver stays registered either way.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // all good, nothing to do
        } else {
          Utils.showToast(this,
              getString(R.string.lbl_alert_phone_state_permission_denied));
        }
        return;
      }

      case REQUEST_LOCATION: {
        // Nothing happens on denial. On a grant the GPS prompt takes precedence on the first run,
        // and otherwise a progress dialog shows; the location service starts in both cases.
        boolean locationGranted =
            grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (locationGranted) {
          if (!isGpsEnabled() && firstSettings) {
            Preferences.putBoolean("KEY_FIRT_SETTINGS", false, getContext());
            showGpsDialog();
          } else {
            showProgress(getString(R.string.alert_detecting_data));
          }
          startService(new Intent(MainActivity.this, LocationService.class));
        }
        return;
      }
    }
  }

  @Override
  @SuppressLint("WrongConstant")
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // shouldRestart is set by RestartReceiver on a locale change, on the instance that the change
    // then recreates, so it is static. The new task replaces this one, so every screen is rebuilt
    // after the change.
    if (shouldRestart) {
      shouldRestart = false;
      Intent i = new Intent(this, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
      this.finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    BaseApplication.enable();
    // Re-syncs the lock icon in case the lock was changed on another screen while this one was
    // paused.
    updateLockIcon();
  }

  @Override
  protected void onStop() {
    WeatherUtils.setLockScreenActive(this, false);
    super.onStop();
  }

  /**
   * Registered for ACTION_LOCALE_CHANGED; it only raises the static flag that
   * onRestoreInstanceState acts on.
   */
  class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      shouldRestart = true;
    }
  }

  @Override
  public synchronized void finishOnce() {
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      handleNavigationBack();
      return;
    }
    handleBackPress();
  }

  public void handleBackPress() {
    try {
      // Offline with an empty saved list, back only shows a toast and never exits.
      if (!WeatherUtils.isNetworkAvailable(MainActivity.this)
          && WeatherListStore.loadWeatherList(getContext()) != null
          && WeatherListStore.loadWeatherList(getContext()).size() == 0) {
        Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
        return;
      }
      // Exit needs two presses less than 2000 ms apart. With a first press at 10,000 ms and a
      // second at 11,500 ms, 12,000 > 11,500 and the exit screen opens. A second press at 12,500 ms
      // only shows the toast again and starts a new window. The time is static, so it outlives a
      // recreated activity in the same process.
      if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
        startActivity(new Intent(this, AdActivityLast.class));
      } else {
        Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
      }
      lastBackPressTime = System.currentTimeMillis();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void handleNavigationBack() {
    try {
      // The same offline, empty-list guard as handleBackPress blocks navigation here too.
      if (!WeatherUtils.isNetworkAvailable(MainActivity.this)
          && WeatherListStore.loadWeatherList(getContext()) != null
          && WeatherListStore.loadWeatherList(getContext()).size() == 0) {
        Toast.makeText(getContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
        return;
      }
      int count = getSupportFragmentManager().getBackStackEntryCount();
      if (count > 0) {
        // Each pending flag is cleared only when openCount is 1 or 5 or a larger value of the form
        // 4n + 1, so 1, 5, 9 and 13 clear it while 2, 3, 4 and 6 leave it set.
        if (WeatherConstants.pendingPrimary
            && (WeatherConstants.openCount > 4 && WeatherConstants.openCount % 4 == 1
            || WeatherConstants.openCount == 1 || WeatherConstants.openCount == 5)) {
          WeatherConstants.pendingPrimary = false;
        }
        if (WeatherConstants.pendingSecondary
            && (WeatherConstants.openCount > 4 && WeatherConstants.openCount % 4 == 1
            || WeatherConstants.openCount == 1 || WeatherConstants.openCount == 5)) {
          WeatherConstants.pendingSecondary = false;
        }
        // popBackStack is asynchronous, so the count read below still includes the entry being
        // popped.
        getSupportFragmentManager().popBackStack();
        viewPager.setVisibility(View.VISIBLE);
        pageIndicator.setVisibility(View.VISIBLE);
        optionHomeLayout.setVisibility(View.VISIBLE);
        homeImage.setBackgroundResource(backgroundRes);
        WeatherUtils.setLockScreenActive(this, false);
        // A count above 1 means at least one fragment remains after the pop, so the back arrow
        // stays; a count of 1 means the root screen returns, so the drawer is unlocked and the
        // menu icon, background, location button and title are restored.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
          // Back Button
          this.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        } else {
          // Show Menu Button
          NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
          MainActivity.this.setBackground(false);
          MainActivity.this.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
          updateLocationButton();
          MainActivity.this.setToolbarTitle(currentTitle);
          // Makes the location views clickable again.
          setLocationDisabled(false);
          optionHomeLayout.setVisibility(View.VISIBLE);
        }
        return;
      } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
        NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
      } else {
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the picker like drawer position 0 but without checking the network first, and locks the
   * drawer closed while it is open.
   */
  public void openLocationPicker() {
    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
    startActivityForResult(intent, REQUEST_MY_LOCATION);
    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }
}
