/*
 * Reverse-geocodes one Location passed in the intent, using the platform Geocoder, and sends the
 * address text back through the ResultReceiver that comes in the same intent. Result code 0
 * carries an address and code 1 carries an error message. A successful lookup is stored through
 * AddressStorage, keyed by coordinates rounded to four decimals. A later failed lookup for the
 * same rounded coordinates is answered from that store.
 */
package dailyweather.forecast.weatherlive.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import dailyweather.forecast.weatherlive.data.CityInfo;
import dailyweather.forecast.weatherlive.utils.AddressStorage;
import dailyweather.forecast.weatherlive.utils.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.dailyforecast.weather.RESULT_DATA_KEY", message);
        this.resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String errorMessage = "";
        Location location = intent.getParcelableExtra("com.dailyforecast.weather.LOCATION_DATA_EXTRA");
        this.resultReceiver = intent.getParcelableExtra("com.dailyforecast.weather.RECEIVER");
        List<Address> addresses = null;

        try {
            // Only the first match is requested. An I/O failure or out-of-range coordinates leave
            // addresses null and record a message for the fallback path.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            errorMessage = "Service not available";
        } catch (IllegalArgumentException e) {
            errorMessage = "Invalid latitude longitude";
        }

        // Rounds to at most four decimals, e.g. 48.856614 becomes "48.8566", so nearby fixes share
        // one cache key.
        DecimalFormat df = new DecimalFormat("#.####");
        if (addresses != null && addresses.size() != 0) {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            ArrayList<String> shortFragments = new ArrayList<>();

            int i = 0;
            // the index only advances when the line was read successfully
            while (i <= address.getMaxAddressLineIndex()) {
                try {
                    addressFragments.add(address.getAddressLine(i));
                    ++i;
                } catch (Exception ex) {

                }
            }
            // The short form keeps the last two lines only when there are more than two. For
            // example, [street, city, country] gives "city, country", while two or fewer lines
            // give an empty string.
            if (addressFragments.size() > 2) {
                shortFragments.add(addressFragments.get(addressFragments.size() - 2));
                shortFragments.add(addressFragments.get(addressFragments.size() - 1));
            }
            String fullAddress = TextUtils.join(", ", addressFragments);
            String shortAddress = TextUtils.join(", ", shortFragments);

            // The preference decides only which form is sent; both forms are cached either way.
            if (WeatherUtils.useFullAddress(this)) {
                this.sendResult(0, fullAddress);
            } else {
                this.sendResult(0, shortAddress);
            }

            // Fields are filled this way: temp and rain hold the rounded latitude and longitude,
            // name holds the full address and icon holds the short one.
            CityInfo cityInfo = new CityInfo();
            cityInfo.temp = df.format(location.getLatitude());
            cityInfo.rain = df.format(location.getLongitude());
            cityInfo.name = fullAddress;
            cityInfo.icon = shortAddress;
            AddressStorage.saveAddress(this, cityInfo);
        } else {
            // Looks up the same rounded key that a successful lookup writes.
            CityInfo cachedInfo = AddressStorage.findAddress(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
            if (cachedInfo == null) {
                // A message recorded from an exception takes precedence; the generic text is used
                // only when the geocoder returned no match without failing.
                if (errorMessage.isEmpty()) {
                    errorMessage = "No address found";
                }

                this.sendResult(1, errorMessage);
            } else if (WeatherUtils.useFullAddress(this)) {
                this.sendResult(0, cachedInfo.name);
            } else {
                this.sendResult(0, cachedInfo.icon);
            }
        }

    }
}
