/*
 * Drives the app's side navigation drawer. It inflates the drawer layout and wires its rows to
 * navigation callbacks, store pages and other activities. It also binds settings toggles to stored
 * preferences, to repeating AlarmManager alarms for NotificationService or AlarmService, and to
 * the LockScreen service. The host must implement NavigationDrawerCallbacks and be a MainActivity.
 * The static drawerLayout, drawerView and drawerToggle stay null until setUp runs, and
 * closeDrawer, selectItem and onOptionsItemSelected read them. Two interstitial ads, one per ad
 * network, are created in onCreate, shown on many taps when ready, and reloaded after each close.
 */
package dailyweather.forecast.weatherlive.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.MainActivity;
import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.activities.Activity_PrivacyPolicy;
import dailyweather.forecast.weatherlive.activities.AdConfig;
import dailyweather.forecast.weatherlive.activities.NewsActivity;
import dailyweather.forecast.weatherlive.data.Settings2;
import dailyweather.forecast.weatherlive.service.AlarmService;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.service.LockScreen;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.utils.LocationHelper;
import dailyweather.forecast.weatherlive.utils.LockScreenManager;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.LockScreenListener;
import dailyweather.forecast.weatherlive.weather.WeatherConstants;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.util.Calendar;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockScreenListener {

    /**
     * Static, so it is shared by every instance of this fragment. It stays null until setUp, which
     * is why closeDrawer and selectItem check it before use.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Created in setUp and read by onOptionsItemSelected and DrawerSyncRunnable, so both depend on
     * setUp having run first.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private View rootView;
    private InterstitialAd interstitialAd;
    /**
     * Fully qualified to keep it apart from the com.facebook.ads InterstitialAd imported above.
     * Both ads are created in onCreate even when ads are disabled, so the isLoaded checks
     * elsewhere always have an object to call.
     */
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    /**
     * Only its isNotificationEnabled result is used here; it decides whether the notification
     * toggles may schedule anything.
     */
    private LocationHelper notificationChecker;
    /**
     * Mirrors the navigation_drawer_learned flag in default shared preferences. It is read in
     * onCreate and set once, on the first drawer open.
     */
    private boolean userLearnedDrawer;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton secondNotificationToggle;
    /**
     * Told about lock-screen changes made from this drawer by LockScreenToggleListener and
     * LockScreenConfirmListener; set from outside through setLockScreenListener.
     */
    private LockScreenListener lockScreenListener;
    private String lockSource;
    /**
     * Kept from onCreate so that onDestroy unregisters the receiver on the same activity it was
     * registered with.
     */
    private MainActivity hostActivity;
    /**
     * Registered in onCreate and unregistered in onDestroy; those two calls must stay paired or
     * the activity leaks the receiver.
     */
    private BroadcastReceiver receiver = new UnlockReceiver();
    /**
     * Defaults to 1, the Home row's position. It is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private int selectedPosition = 1;

    /**
     * Schedules one AlarmService alarm that repeats daily at the given time of day. weatherAlarmId
     * becomes the PendingIntent request code, so different ids give separate alarms. Calling again
     * with the same id reuses that PendingIntent under FLAG_UPDATE_CURRENT, and setRepeating then
     * replaces its earlier alarm.
     */
    private void scheduleDailyAlarm(final int weatherAlarmId, final int hourOfDay, final int minuteOfDay, final int secondOfDay) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getService(getActivity(), weatherAlarmId,
                new Intent(getActivity(), AlarmService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfDay);
        calendar.set(Calendar.SECOND, secondOfDay);
        // Only the time of day is replaced; an hour already past today starts tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // For example, a call at 14:30 with hour 12 finds today's 12:00:00 already past, so
            // the first trigger moves to 12:00 tomorrow. With hour 18 it stays at 18:00 today.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        long startupTime = calendar.getTimeInMillis();
        // RTC_WAKEUP wakes the device at wall-clock time, and INTERVAL_DAY repeats the alarm every
        // 24 hours from that first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startupTime, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Called from onCreate and again from AdMobListener after every close, so a fresh ad is
     * loading whenever the previous one has been shown.
     */
    private void loadAdMobAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Starts the LockScreen service, and enables LockScreenManager only if it is not enabled
     * already. The caller saves KEY_LOCK_SCREEN before calling; this method writes no preference.
     */
    private void enableLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_SHORT).show();
        getActivity().startService(new Intent(getActivity(), LockScreen.class));
        if (!LockScreenManager.getInstance().isEnabled(getContext())) {
            LockScreenManager.getInstance().enable(getContext());
        }
    }

    /**
     * Asks before turning the lock screen off. Because the dialog is not cancelable, it can only
     * end through one of its two buttons, and each button's listener leaves the toggle matching
     * the choice.
     */
    private void showLockScreenDisableDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(R.string.txt_off_lock_screen);
        dialogBuilder.setPositiveButton(getString(R.string.txt_turn_off), new LockScreenConfirmListener());
        dialogBuilder.setNegativeButton(getString(R.string.txt_keep), new LockScreenCancelListener());
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Does nothing until setUp has stored a drawer layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Tells every placed WidgetsProvider widget that the data behind its adapter_view_flipper
     * collection changed, so the widget reloads that data. If no widgets are placed, an empty id
     * array is passed.
     */
    private void refreshWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(getContext(), WidgetsProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);
    }

    /**
     * Opens the store listing through the market scheme. If no app handles that scheme, the
     * ActivityNotFoundException is caught and the same listing opens as a web page. The next three
     * methods follow this pattern for other listings.
     */
    private void openForecastProStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.forecastpro")));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.forecastpro")));
        }
    }

    private void openWeatherLiveStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather.live")));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather.live")));
        }
    }

    private void openWeatherStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dailyforecast.weather")));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dailyforecast.weather")));
        }
    }

    private void openDeveloperStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=example+developer")));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example+developer")));
        }
    }

    /**
     * Sets a repeating alarm for NotificationService that fires now and then every half hour. It
     * also starts the service directly, so a notification is produced at once. Request code 0 with
     * FLAG_UPDATE_CURRENT means repeated calls replace the single alarm rather than stacking new
     * ones.
     */
    private void startNotificationAlarm() {
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).
                setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR,
                        PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), NotificationService.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Cancels the half-hourly alarm by matching the same service intent and request code 0 that
     * startNotificationAlarm uses. It also removes notification 1122.
     */
    private void cancelNotificationAlarm() {
        ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).cancel(
                PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), NotificationService.class), PendingIntent.FLAG_CANCEL_CURRENT));
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Sets alarms at 6:00, 12:00 and 18:00. Request codes 111 to 113 must stay in step with those
     * in cancelDailyAlarms.
     */
    private void scheduleDailyAlarms() {
        scheduleDailyAlarm(111, 6, 0, 0);
        scheduleDailyAlarm(112, 12, 0, 0);
        scheduleDailyAlarm(113, 18, 0, 0);
    }

    /**
     * Cancels each daily alarm by rebuilding a PendingIntent from the same AlarmService intent and
     * request code that scheduleDailyAlarms used.
     */
    private void cancelDailyAlarms() {
        Intent serviceIntent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Finds the drawer views, hides four rows, restores the toggle states and then attaches
     * listeners. It needs rootView inflated and notificationChecker created; onCreate and
     * onCreateView provide these before this call.
     */
    public void setupViews() {
        try {
            // Any exception here, such as a missing package info, is swallowed and leaves the
            // version text as laid out.
            TextView versionView = (TextView) rootView.findViewById(R.id.tv_version);
            String version = getResources().getString(R.string.app_version) + " " + getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0).versionName;
            versionView.setText(version);
        } catch (Exception ignored) {

        }
        LinearLayout layoutNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout layoutTabHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout layoutTabShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout layoutTabRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout layoutTabMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout layoutTabNews = (LinearLayout) rootView.findViewById(R.id.llNews);
        // The Rate, More Apps, Remove Ads and Weather Live rows are hidden, but they still get
        // click listeners below. Making one visible again is therefore enough for its onClick case
        // to work.
        layoutTabRate.setVisibility(View.GONE);
        layoutTabMoreApp.setVisibility(View.GONE);
        LinearLayout layoutTabLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout layoutTabRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherLive = (LinearLayout) rootView.findViewById(R.id.llWeatherLive);
        layoutTabRemoveAds.setVisibility(View.GONE);
        llWeatherLive.setVisibility(View.GONE);
        final ToggleButton temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        final ToggleButton distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        final ToggleButton timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        secondNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_second);
        layoutTabLocation.setOnClickListener(this);
        layoutNavigation.setOnClickListener(this);
        layoutTabHome.setOnClickListener(this);
        layoutTabShare.setOnClickListener(this);
        layoutTabRate.setOnClickListener(this);
        layoutTabMoreApp.setOnClickListener(this);
        layoutTabRemoveAds.setOnClickListener(this);
        llWeatherLive.setOnClickListener(this);
        layoutTabNews.setOnClickListener(this);
        rootView.findViewById(R.id.llPrivacyPolicy).setOnClickListener(this);
        // Gson needs this TypeToken subclass to recover the Settings2 type when it reads the
        // stored object.
        final Settings2 settings = (Settings2) Preferences.getObject("KEY_SETTINGS", new SettingsTypeToken().getType(), getContext());
        // parseBoolean returns false for null or any text other than "true", so an unset
        // KEY_REMEMBER selects the Settings2 values. The result is captured once, and the
        // listeners below persist changes only if it was true at setup.
        final boolean isPreferenceInAppStored = Boolean.parseBoolean(Preferences.getString("KEY_REMEMBER", getActivity()));
        // When notifications are reported off, the daily-alarm toggle is made unclickable and the
        // half-hourly one unchecked. The preference branch below may still check either of them.
        if (notificationChecker.isNotificationEnabled()) {
            alarmToggle.setClickable(true);
            secondNotificationToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            secondNotificationToggle.setChecked(false);
        }
        // States are restored before any listener is attached, so these setChecked calls schedule
        // no alarms and show no ads.
        if (isPreferenceInAppStored) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_TIME_FORMAT", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_DISTANCE", getActivity())));
            alarmToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_NOTIFICATION", getActivity())));
            secondNotificationToggle.setChecked(Preferences.getBoolean("KEY_NOTIFICATION_SECOND", getActivity()));
            lockScreenToggle.setChecked(Preferences.getBoolean("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.metric);
            temperatureToggle.setChecked(settings.darkMode);
            distanceToggle.setChecked(settings.enabled);
            alarmToggle.setChecked(settings.vibrate);
            secondNotificationToggle.setChecked(settings.sound);
            lockScreenToggle.setChecked(settings.notify);
        }
        // Each settings listener saves its value only when preferences are in use, then notifies
        // the matching WeatherConstants observer so its listeners can refresh.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isPreferenceInAppStored) {
                    Preferences.putString(
                            "KEY_TEMPERATURE",
                            isChecked ? "true" : "false",
                            getActivity());
                    // Restarting the half-hourly alarm also starts NotificationService at once, so
                    // the notification can update without waiting for the next interval.
                    if (secondNotificationToggle.isChecked()) {
                        cancelNotificationAlarm();
                        startNotificationAlarm();
                    }
                    WeatherConstants.temperatureObserver.notifyListeners();
                }
                // The ad is shown whenever one is ready, whichever branch ran above.
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
            }
        });
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isPreferenceInAppStored) {
                    Preferences.putString(
                            "KEY_DISTANCE",
                            isChecked ? "true" : "false",
                            getActivity());
                    WeatherConstants.distanceObserver.notifyListeners();
                }
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isPreferenceInAppStored) {
                    Preferences.putString(
                            "KEY_TIME_FORMAT",
                            isChecked ? "true" : "false",
                            getActivity());
                    // Observers, widgets and, when it is on, the half-hourly notification are all
                    // refreshed. startNotificationAlarm alone is enough here because it replaces
                    // the existing alarm with the same request code.
                    WeatherConstants.timeFormatObserver.notifyListeners();
                    refreshWidgets();
                    if (secondNotificationToggle.isChecked()) {
                        startNotificationAlarm();
                    }
                }
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
            }
        });
        // The touch listener fires before the check changes and sets the flag that
        // LockScreenToggleListener requires. Programmatic setChecked calls never set that flag, so
        // that listener ignores them.
        lockScreenToggle.setOnTouchListener(new LockScreenTouchListener());
        lockScreenToggle.setOnCheckedChangeListener(new LockScreenToggleListener());
        alarmToggle.setOnCheckedChangeListener(new NotificationToggleListener());
        secondNotificationToggle.setOnCheckedChangeListener(new SecondNotificationToggleListener());
    }

    /**
     * Stores the drawer pieces in static fields and builds the toggle that reacts to the drawer
     * opening and closing. fragmentId must already exist in the activity's layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(), NavigationDrawerFragment.drawerLayout,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer callbacks can arrive after the fragment has left its activity, when
                // getActivity would return null.
                if (!isAdded()) {
                    return;
                }
                // The preference is written only on the first open; later opens skip the write.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                // Invalidating the options menu makes the activity rebuild it after each open and
                // close.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posting defers the indicator setup until the drawer layout has run its queued work.
        drawerLayout.post(new DrawerSyncRunnable());
    }

    /**
     * Records the position so it survives state saving, optionally closes the drawer, and forwards
     * the position to the host. After onDetach, callbacks is null and the host is not told.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);

        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Besides storing the listener used by the lock-screen listeners, this shows the
     * com.facebook.ads interstitial if one is loaded.
     */
    public void setLockScreenListener(LockScreenListener listener) {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
        lockScreenListener = listener;
    }

    @Override
    public void onLockScreenStateChanged(boolean enabled, String source) {
        lockScreenToggle.setChecked(enabled);
        lockSource = source;
    }

    @Override
    public void onAttach(Activity activity) {
        // Rethrows with a message that names the required interface when the activity does not
        // implement it.
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onClick(View v) {
        // Home selects position 1 and Location selects position 0. The other rows close the drawer
        // and open another screen, a store page or the share flow.
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
                break;
            case R.id.llLocation:
                closeDrawer();
                // Stops the drawer from being swiped open; no method here sets another lock mode
                // afterwards.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
                break;
            case R.id.llMoreApp:
                closeDrawer();
                openDeveloperStore();
                break;
            case R.id.llWeatherLive:
                closeDrawer();
                openWeatherLiveStore();
                break;
            case R.id.llNews:
                closeDrawer();
                startActivity(new Intent(getContext(), NewsActivity.class));
                if (adMobInterstitial.isLoaded()) {
                    adMobInterstitial.show();
                }
                break;
            case R.id.llRate:
                closeDrawer();
                openWeatherStore();
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                openForecastProStore();
                break;
            case R.id.llShare:
                closeDrawer();
                WeatherUtils.shareApp(getActivity());
                break;
            case R.id.llPrivacyPolicy:
                closeDrawer();
                startActivity(new Intent(getContext(), Activity_PrivacyPolicy.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created whether or not AdConfig.adsEnabled is set. With ads off no load starts, so
        // isLoaded stays false and this ad is never shown.
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(getContext());
        if (AdConfig.adsEnabled) {
            // Any exception during ad setup is swallowed, which leaves the ad unloaded.
            try {
                adMobInterstitial.setAdUnitId(getString(R.string.admob_interstitial));
                adMobInterstitial.setAdListener(new AdMobListener());
                loadAdMobAd();
            } catch (Exception ignore) {
            }
        }
        interstitialAd = new InterstitialAd(getContext(), AdConfig.adInterstitialId);
        if (AdConfig.adsEnabled) {
            try {
                interstitialAd.setAdListener(new InterstitialDismissListener());
                interstitialAd.loadAd();
            } catch (Exception ignore) {
            }
        }
        notificationChecker = new LocationHelper(getContext());
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        // bundle is null on first creation; otherwise the position saved by onSaveInstanceState
        // replaces the default.
        if (bundle != null) {
            selectedPosition = bundle.getInt("selected_navigation_drawer_position");
        }
        // The cast fails unless the host is a MainActivity. The field is used again in
        // onCreateView and onDestroy.
        hostActivity = (MainActivity) getActivity();
        // UnlockReceiver resyncs the toggles whenever this action is broadcast.
        hostActivity.registerReceiver(receiver, new IntentFilter("com.dailyforecast.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle snapshot) {
        // Inflated without attaching to the container. setupViews reads rootView, so it must run
        // after this line.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Registers this fragment with the host so that onLockScreenStateChanged hears lock-screen
        // changes made elsewhere.
        hostActivity.setLockScreenListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        hostActivity.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops calling into an activity that has gone.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the item first and falls back to default handling
        // otherwise.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Re-reads the toggles because preferences may change while the fragment is away, for
        // example on the overlay permission screen. setChecked fires listeners when the value
        // changes. The lock toggle ignores this because no touch set the flag, but the two
        // notification listeners act on it.
        super.onResume();
        lockScreenToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_NOTIFICATION", getActivity())));
        alarmToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_NOTIFICATION", getActivity())));
        secondNotificationToggle.setChecked(Preferences.getBoolean("KEY_NOTIFICATION_SECOND", getActivity()));
        lockScreenToggle.setChecked(Preferences.getBoolean("KEY_LOCK_SCREEN", getActivity()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);

    }

    /**
     * Acts only after a touch. Unchecking asks for confirmation. Checking enables the lock screen
     * if the app may draw overlays; otherwise it requests that permission and leaves
     * KEY_LOCK_SCREEN unchanged, and onResume later resets the toggle from that preference.
     */
    class LockScreenToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
            // Only react to changes the user started by touching the toggle
            if (!WeatherConstants.lockToggleTouched) {
                return;
            }
            // The flag is cleared at once, so a following programmatic change is not taken for a
            // touch.
            WeatherConstants.lockToggleTouched = false;
            if (!isChecked) {
                showLockScreenDisableDialog();
            } else if (WeatherUtils.hasOverlayPermission(getActivity())) {
                Preferences.putBoolean("KEY_LOCK_SCREEN", true, getActivity());
                lockScreenListener.onLockScreenStateChanged(true, "LOCK_SETTINGS");
                enableLockScreen();
            } else {
                WeatherUtils.requestOverlayPermission(getActivity());
            }

        }

    }

    /**
     * Turns the three daily AlarmService alarms on or off and stores KEY_NOTIFICATION as the text
     * "true" or "false". When notifications are reported off, it only shows a hint, and the
     * toggle's new state is not saved.
     */
    class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            }
            if (!notificationChecker.isNotificationEnabled()) {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                return;
            }
            if (isChecked) {
                scheduleDailyAlarms();
                Preferences.putString("KEY_NOTIFICATION", "true", getActivity());
            } else {
                cancelDailyAlarms();
                Preferences.putString("KEY_NOTIFICATION", "false", getActivity());
            }
        }
    }

    /**
     * Starts or cancels the half-hourly NotificationService alarm and stores
     * KEY_NOTIFICATION_SECOND as a boolean. It skips both when notifications are reported off.
     */
    class SecondNotificationToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            }
            if (!notificationChecker.isNotificationEnabled()) {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                return;
            }
            if (isChecked) {
                startNotificationAlarm();
                Preferences.putBoolean("KEY_NOTIFICATION_SECOND", true, getActivity());
            } else {
                cancelNotificationAlarm();
                Preferences.putBoolean("KEY_NOTIFICATION_SECOND", false, getActivity());
            }
        }
    }

    /**
     * Hides the drawer indicator and syncs the toggle with the drawer's current open or closed
     * state.
     */
    class DrawerSyncRunnable implements Runnable {

        @Override
        public void run() {
            NavigationDrawerFragment.drawerToggle.setDrawerIndicatorEnabled(false);
            NavigationDrawerFragment.drawerToggle.syncState();
        }

    }

    /**
     * Loads the next AdMob ad after each close, so the isLoaded checks can show another one.
     */
    class AdMobListener extends AdListener {

        @Override
        public void onAdClosed() {
            loadAdMobAd();
        }
    }

    /**
     * Only dismissal is handled: it reloads the ad so a later isAdLoaded check can succeed. Load
     * errors and the other events are not acted on.
     */
    class InterstitialDismissListener implements InterstitialAdListener {

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            interstitialAd.loadAd();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    }

    /**
     * Keep puts the toggle back to checked. No touch set the flag, so LockScreenToggleListener
     * returns early and the dialog does not reappear.
     */
    class LockScreenCancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            lockScreenToggle.setChecked(true);
        }

    }

    /**
     * Turn off stops the service, saves false and tells the listener. The toggle is already
     * unchecked from the user's tap, so setChecked(false) fires no change.
     */
    class LockScreenConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            getActivity().stopService(new Intent(getActivity(), LockScreen.class));
            Preferences.putBoolean("KEY_LOCK_SCREEN", false, getActivity());
            lockScreenListener.onLockScreenStateChanged(false, "LOCK_SETTINGS");
            lockScreenToggle.setChecked(false);
        }
    }

    /**
     * Sets the shared flag on every touch event before the toggle handles it. Returning false lets
     * the toggle still process the touch and flip its state.
     */
    class LockScreenTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            }
            WeatherConstants.lockToggleTouched = true;
            return false;
        }
    }

    /**
     * The subclass records Settings2 as TypeToken's type argument, so Gson can read that type at
     * runtime.
     */
    class SettingsTypeToken extends TypeToken<Settings2> {
    }

    /**
     * Resyncs the lock-screen and daily-alarm toggles from preferences. If the stored daily-alarm
     * value differs from the toggle, NotificationToggleListener runs and reschedules or cancels
     * the alarms.
     */
    class UnlockReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Preferences.getBoolean("KEY_LOCK_SCREEN", context);
            lockScreenToggle.setChecked(Preferences.getBoolean("KEY_LOCK_SCREEN", getActivity()));
            alarmToggle.setChecked(Boolean.parseBoolean(Preferences.getString("KEY_NOTIFICATION", getActivity())));
        }
    }

}
