/*
 * Serializable city entry that combines a LocationWrapper, caption text, public title and subtitle
 * strings that default to empty, and a selected flag. The two-argument constructor sets the text
 * and the selection. Selection has no setter, so once an instance is built it can be read but not
 * changed through its methods.
 */
package dailyweather.forecast.weatherlive.data.location;

import java.io.Serializable;

public class CityLocation implements Serializable {

    // location coordinates
    private LocationWrapper location;

    // caption text
    private String text;

    public String title = "";
    public String subtitle = "";

    // selected state indicator
    private boolean selected = false;

    /**
     * Leaves location and text null and selected false.
     */
    public CityLocation() {
    }

    public CityLocation(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public void setLocation(LocationWrapper location) {
        this.location = location;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getText() {
        return text;
    }

    public LocationWrapper getLocation() {
        return location;
    }
}
