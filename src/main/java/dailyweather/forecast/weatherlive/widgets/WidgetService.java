/*
 * Creates a WidgetRemoteViewsFactory for each adapter binding, passing it the application context
 * and the intent that carries the widget id.
 */
package dailyweather.forecast.weatherlive.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new WidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
