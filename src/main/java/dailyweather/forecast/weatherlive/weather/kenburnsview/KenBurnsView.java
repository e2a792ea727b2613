package dailyweather.forecast.weatherlive.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Background image of the lock screen. A stand-in for the KenBurnsView library's slowly panning
 * image: it shows the image still.
 */
public class KenBurnsView extends ImageView {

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
