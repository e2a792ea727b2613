/*
 * Draws a centred row of dots, one per page of the attached ViewPager, and fills the dot of the
 * current page. It listens for page changes to redraw and forwards every page event to an optional
 * second listener. With a WeatherPagerAdapter, the dot count comes from getLocationCount, and
 * pager positions are mapped back to real pages so the wrap-around copies show the dot of the page
 * they copy.
 */
package dailyweather.forecast.weatherlive.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import dailyweather.forecast.weatherlive.lockscreen.WeatherPagerAdapter;

/**
 * Row of dots under a ViewPager, one per real page, with the current page filled. The wrap-around
 * copies of a WeatherPagerAdapter get no dot of their own.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 3 dp; the gap between dots is one radius and the step from centre to centre is
     * three.
     */
    private float radius;
    private ViewPager viewPager;
    /**
     * Receives each page event after this view has handled it, so a screen can still hear the
     * pager through the indicator.
     */
    private ViewPager.OnPageChangeListener listener;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the old pager so it stops redrawing this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // Removing before adding keeps the listener from being added twice when the same pager is
        // set again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof WeatherPagerAdapter) {
            // Counts real places only, leaving out the wrap-around copies.
            return ((WeatherPagerAdapter) adapter).getLocationCount();
        }
        return adapter.getCount();
    }

    /**
     * Maps a pager position to its real page the way WeatherPagerAdapter does: position 0 is the
     * last page and position count + 1 the first.
     */
    private int getRealPosition(int position, int count) {
        if (!(viewPager.getAdapter() instanceof WeatherPagerAdapter) || count < 2) {
            return position;
        }
        // With 3 pages, position 0 gives 2, position 4 gives 0 and position 2 gives 1; below 2
        // pages there are no copies to map.
        return position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot takes 2r and each gap r, plus 1 px for rounding: 3 dots at r = 6 px give 36 +
        // 12 + 1 = 49 px before padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + 1);
        // The stroke width is added so the outlined dots are not cut at the top and bottom; at
        // density 2 that is 12 + 2 + 1 = 15 px before padding.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius
                + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The pager may sit on a copy page, so the real index is used to pick the filled dot.
        int current = getRealPosition(viewPager.getCurrentItem(), count);
        float step = 3 * radius;
        float rowWidth = count * 2 * radius + (count - 1) * radius;
        // Centres the row in the space inside the padding, then moves one radius right to reach
        // the first dot's centre.
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float centerX = left + i * step;
            if (i == current) {
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            } else {
                // The outline is drawn half a stroke inside the radius so its outer edge lines up
                // with a filled dot of the same radius.
                canvas.drawCircle(centerX, centerY, radius - strokePaint.getStrokeWidth() / 2, strokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws so the filled dot follows the new page.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
