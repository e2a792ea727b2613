package dailyweather.forecast.weatherlive.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Background image of the lock screen: the KenBurnsView library's image, which slowly pans and
 * zooms.
 */
public class KenBurnsView extends com.flaviofaria.kenburnsview.KenBurnsView {

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
