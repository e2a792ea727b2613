/*
 * Lists the saved city locations from WeatherListStore in a RecyclerView. The user can toggle
 * current-location use, switch to edit mode, add a city through Activity_SearchLocation, or pick a
 * city to return to the caller. addressListChanged records any change to the list or the toggle
 * and goes back as the KEY_ADDRESS_LIST_BE_CHANGED extra. Each change also broadcasts a widget
 * update and starts NotificationService when KEY_NOTIFICATION_SECOND is set. Leaving is refused
 * with a toast while no city is stored and current location is off.
 */
package dailyweather.forecast.weatherlive.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.lockscreen.LocationAdapter;
import dailyweather.forecast.weatherlive.service.NotificationService;
import dailyweather.forecast.weatherlive.storage.Preferences;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.weather.LocationClickListener;
import dailyweather.forecast.weatherlive.widgets.WidgetsProvider;

import java.util.ArrayList;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.LocationChangeListener, LocationClickListener {

    Toolbar toolbar;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editButton;
    private RecyclerView recyclerView;
    private LocationAdapter adapter;
    /**
     * Set by any list or toggle change and copied into the result extras when leaving.
     */
    private boolean addressListChanged = false;
    /**
     * Handed to every new LocationAdapter. After an add it is replaced by a freshly loaded list,
     * and a new adapter is built around it.
     */
    private ArrayList<CityLocation> addresses = new ArrayList<CityLocation>();
    private CityLocation selectedAddress;
    private boolean currentLocationEnabled = false;
    private boolean editMode = false;

    /**
     * init view
     */
    private void setupViews() {
        // loadWeatherList is called up to three times here. A null or empty result becomes a new
        // empty list, so addresses is never null.
        addresses = WeatherListStore.loadWeatherList(this) == null || WeatherListStore.loadWeatherList(this).size() == 0 ? new ArrayList<CityLocation>() : WeatherListStore.loadWeatherList(this);
        if (addresses.size() > 0) {
            selectedAddress = addresses.get(0);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar_edit);
        addLocationLayout = (LinearLayout) findViewById(R.id.ll_add_location);
        currentLocationToggle = (ToggleButton) findViewById(R.id.tg_current_location);
        editButton = (ImageView) findViewById(R.id.iv_edit_location);

        recyclerView = (RecyclerView) findViewById(R.id.rv_my_location);
        // The adapter receives this activity twice, as LocationChangeListener and as
        // LocationClickListener, along with the current editMode.
        adapter = new LocationAdapter(this, addresses, editMode, this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        toolbar.setNavigationIcon(R.drawable.ic_back);

        currentLocationEnabled = Preferences.getBoolean("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        currentLocationToggle.setOnCheckedChangeListener(new LocationCheckedListener());
        toolbar.setNavigationOnClickListener(new BackClickListener());
        editButton.setOnClickListener(new EditClickListener());
        addLocationLayout.setOnClickListener(new AddLocationListener());
        // The edit button is hidden when the store holds no location.
        editButton.setVisibility(WeatherListStore.loadWeatherList(this) == null || WeatherListStore.loadWeatherList(this).size() == 0 ? View.GONE : View.VISIBLE);

    }

    /**
     * Shows a toast and stays open when the store is empty and KEY_CURRENT_LOCATION is false.
     * Otherwise it returns RESULT_OK, with the change extra only if something changed.
     */
    private void finishWithResult() {
        boolean currentLocationEnabled = Preferences
                .getBoolean("KEY_CURRENT_LOCATION", getContext());
        if ((WeatherListStore.loadWeatherList(getContext()) == null || WeatherListStore
                .loadWeatherList(getContext()).size() == 0) && !currentLocationEnabled) {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back),
                    Toast.LENGTH_LONG).show();

        } else {
            Intent result = new Intent();
            setResult(Activity.RESULT_OK, result);
            if (addressListChanged) {
                result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED",
                        "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();

        }
    }

    /**
     * Starts NotificationService once, and only when KEY_NOTIFICATION_SECOND is true.
     */
    private void startNotificationService() {
        boolean isNotification = Preferences.getBoolean("KEY_NOTIFICATION_SECOND", this);
        if (isNotification) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            startService(notificationIntent);
        }
    }

    private void updateWidgets() {
        Intent updateIntent = new Intent(this, WidgetsProvider.class);
        // Explicit broadcast to WidgetsProvider carrying this action string.
        updateIntent.setAction("example.widgetsexample.intent.action.ACTION_UPDATE");
        sendBroadcast(updateIntent);
    }

    /**
     * switch the list between normal and edit mode
     */
    private void toggleEditMode() {

        if (this.editMode) {
            editMode = false;
            editButton.setImageResource(R.drawable.ic_edit);
        } else {
            editMode = true;
            editButton.setImageResource(R.drawable.ic_check);
        }
        // A new adapter is built on each switch because editMode is passed at construction; the
        // same addresses list is reused.
        adapter = new LocationAdapter(this, addresses, editMode, this, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationClick(View view, int position, boolean isLongClick) {

        // Only taps on ll_my_location are handled, and isLongClick is ignored. The chosen address
        // text goes back as KEY_FORMATTED_ADDRESS.
        switch (view.getId()) {
            case R.id.ll_my_location:
                Intent result = new Intent();
                if (addressListChanged) {
                    result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED",
                            "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                result.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getText());
                setResult(Activity.RESULT_OK, result);
                finish();
                break;
        }
    }

    @Override
    public void onLocationsChanged() {
        addressListChanged = true;
        // Uses the in-memory list rather than reloading the store.
        editButton.setVisibility(addresses.size() == 0 ? View.GONE : View.VISIBLE);
        updateWidgets();
        startNotificationService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 115 is the request code used by AddLocationListener. On success, the list is reloaded
        // from the store and the screen leaves edit mode.
        if (resultCode == Activity.RESULT_OK && requestCode == 115) {

            addressListChanged = true;

            addresses = WeatherListStore.loadWeatherList(this) == null || WeatherListStore.loadWeatherList(this).size() == 0 ? new ArrayList<CityLocation>() : WeatherListStore.loadWeatherList(this);

            editMode = false;
            adapter = new LocationAdapter(this, addresses, false, this, this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            editButton.setImageResource(R.drawable.ic_edit);
            editButton.setVisibility(WeatherListStore.loadWeatherList(this) == null || WeatherListStore.loadWeatherList(this).size() == 0 ? View.GONE : View.VISIBLE);
            updateWidgets();
            startNotificationService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public synchronized void finishOnce() {
        finishWithResult();
    }

    class LocationCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Flipping current location counts as a change for the caller. It is saved to
            // Preferences immediately, not when some later save step runs.
            addressListChanged = true;

            Preferences.putBoolean("KEY_CURRENT_LOCATION", isChecked,
                    getContext());
            currentLocationEnabled = isChecked;

            updateWidgets();
            startNotificationService();

        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finishWithResult();

        }
    }

    class EditClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            toggleEditMode();
        }
    }

    class AddLocationListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent activity_add_location = new Intent(MyLocationActivity.this, Activity_SearchLocation.class);
            startActivityForResult(activity_add_location, 115);
        }
    }
}
