/*
 * Lets the user search for a city by name and add the chosen result to the stored weather list.
 * Each text change that leaves the field non-empty sends a geocode request through
 * NetworkRequester. The reply comes back through onRequestSuccess, is parsed with Gson into a
 * LocationList, and replaces the list in the ListView. Tapping a result saves it unless a stored
 * location already has the same text, sets RESULT_OK with the location as an extra only when it
 * was added, and then closes the screen.
 */
package dailyweather.forecast.weatherlive.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dailyweather.forecast.weatherlive.R;
import dailyweather.forecast.weatherlive.data.location.CityLocation;
import dailyweather.forecast.weatherlive.data.location.LocationList;
import dailyweather.forecast.weatherlive.lockscreen.LocationSearchAdapter;
import dailyweather.forecast.weatherlive.network.NetworkRequester;
import dailyweather.forecast.weatherlive.network.RequestType;
import dailyweather.forecast.weatherlive.network.UrlBuilder;
import dailyweather.forecast.weatherlive.storage.WeatherListStore;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;
import dailyweather.forecast.weatherlive.weather.LocationClickListener;

import java.util.ArrayList;

public class Activity_SearchLocation extends BaseActivity implements LocationClickListener {

  /**
   * The anonymous-style subclass fixes LocationList as the generic type, so Gson can get the full
   * target type at runtime through getType.
   */
  class LocationListTypeToken extends TypeToken<LocationList> {
  }

  /**
   * A click on a non-empty field only clears it. Only a click when the field is already empty
   * finishes the activity, so it takes two taps to leave after typing.
   */
  class ClearClickListener implements View.OnClickListener {

    public void onClick(View v) {
      if (Activity_SearchLocation.this.searchInput.getText().toString().isEmpty()) {
        Activity_SearchLocation.this.finish();
      } else {
        Activity_SearchLocation.this.searchInput.setText("");
      }
    }
  }

  private LocationSearchAdapter adapter;
  private ArrayList<CityLocation> locations = new ArrayList<>();
  private ImageView closeButton;
  private EditText searchInput;
  private ListView resultList;

  private void searchLocation(String search) {
    if (WeatherUtils.isNetworkAvailable(this)) {
      // The request is tagged RequestType.LOCATION_REQUEST, which onRequestSuccess checks before
      // treating the reply as search results.
      new NetworkRequester().sendRequest(UrlBuilder.buildGeocodeUrl(search), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST);
    } else {
      Toast.makeText(getContext(), getString(R.string.network), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Parses the reply into a JsonObject tree first and then maps that tree to LocationList. Any
   * exception is printed and turned into null, and onRequestSuccess then keeps the previous
   * results.
   */
  private LocationList parseSearchResponse(String response) {
    try {
      Gson gson = new Gson();
      return gson.fromJson(gson.fromJson(response, JsonObject.class), new LocationListTypeToken().getType());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private void initViews(){
    this.closeButton = (ImageView) findViewById(R.id.iv_close);
    this.searchInput = (EditText) findViewById(R.id.et_search_location);
    this.resultList = (ListView) findViewById(R.id.lv_search_location);
    // The adapter starts on the empty list, so the ListView is bound before any reply arrives.
    this.adapter = new LocationSearchAdapter(this, this.locations, this);
    this.resultList.setAdapter(this.adapter);
    this.adapter.notifyDataSetChanged();

    this.closeButton.setOnClickListener(new ClearClickListener());
    this.searchInput.addTextChangedListener(new SearchTextWatcher());
  }

  private void closeScreen(){
    finish();
  }

  @Override
  public void onLocationClick(View view, int position, boolean isLongClick) {
    // Only clicks on the result row's own view act; any other view id returns without finishing.
    switch (view.getId()) {
      case R.id.ll_item_search:
        int check = 0;
        Intent resultIntent;
        // The stored list is loaded again on each pass of the loop below. The picked location's
        // text is compared with each saved entry ignoring case, so "Paris" against a saved "paris"
        // counts as a match. In that case nothing is saved and no result is set, but the screen
        // still finishes.
        if (WeatherListStore.loadWeatherList(this) != null) {
          for (int i = 0; i < WeatherListStore.loadWeatherList(this).size(); i++) {
            CityLocation saved = WeatherListStore.loadWeatherList(this).get(i);
            String shortTitle = this.locations.get(position).getText();
            if (shortTitle.equalsIgnoreCase(saved.getText()) && saved.getText() != null) {
              check = 1;
            }
          }
          if (check == 0) {
            WeatherListStore.addWeather(this, this.locations.get(position));
            resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            resultIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", this.locations.get(position));
          }
        } else {
          // With no stored list at all, the pick is saved without a duplicate check.
          WeatherListStore.addWeather(this, this.locations.get(position));
          resultIntent = new Intent();
          setResult(RESULT_OK, resultIntent);
          resultIntent.putExtra("KEY_ADD_ADDRESS_SEARCH", this.locations.get(position));
        }
        finish();
        return;
      default:
        return;
    }
  }

  @Override
  public void onRequestSuccess(RequestType requestType, String result) {
    super.onRequestSuccess(requestType, result);

    if (requestType.equals(RequestType.LOCATION_REQUEST)) {
      LocationList data = parseSearchResponse(result);
      if (data != null) {
        // The list and the adapter are replaced together, so the positions in onLocationClick index
        // the same list the user sees.
        this.locations = data.getLocations();
        this.adapter = new LocationSearchAdapter(this, this.locations, this);
        this.resultList.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Null is passed to the base onCreate in place of savedInstanceState.
    super.onCreate(null);
    setContentView(R.layout.activity_search_location);
    initViews();
  }

  @Override
  public synchronized void finishOnce() {
    closeScreen();
  }

  class SearchTextWatcher implements TextWatcher {

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /**
     * Each keystroke that leaves text sends a new request. Emptying the field sends none, so the
     * last results stay on screen.
     */
    public void onTextChanged(CharSequence text, int start, int before, int count) {
      if (!text.toString().isEmpty()) {
        searchLocation(text.toString());
      }
    }

    public void afterTextChanged(Editable editable) {
    }
  }

}
