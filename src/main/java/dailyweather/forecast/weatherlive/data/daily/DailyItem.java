package dailyweather.forecast.weatherlive.data.daily;

import java.util.ArrayList;

/**
 * All fields start non-null: empty strings and an empty tag list.
 */
public class DailyItem {

    // date of item
    public String date = "";

    // summary of item
    public String summary = "";

    // tags of item
    public ArrayList<String> tags = new ArrayList<>();
}
