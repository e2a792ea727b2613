/*
 * Serializable daily entry: a title readable only through its getter, and a public list of
 * DailyItem that callers change directly.
 */
package dailyweather.forecast.weatherlive.data.daily;

import java.io.Serializable;
import java.util.ArrayList;

public class DailyResponse implements Serializable {

    // summary string
    private String title;

    // list of items
    public ArrayList<DailyItem> items;

    public String getTitle() {
        return title;
    }
}
