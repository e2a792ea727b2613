/*
 * A SeekBar whose release position decides the outcome: init sets the range and the listener, and
 * setOnUnlockListener sets the callback. The range and listener are only in place after init has
 * been called.
 */
package dailyweather.forecast.weatherlive.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-unlock bar. Released at the end it tells its OnUnlockListener; released anywhere else
 * it springs back to the start.
 */
public class UnlockBar extends SeekBar {
    /**
     * May be null, in which case reaching the end does nothing.
     */
    private OnUnlockListener unlockListener;

    public interface OnUnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context) {
        super(context);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts the bar at 0 and watches where the thumb is let go.
     */
    public void init() {
        // A range of 100 makes the progress a percentage of the track.
        setMax(100);
        setProgress(0);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release at the very end counts; a release at 99 springs back.
                if (getProgress() >= getMax()) {
                    if (unlockListener != null) {
                        // The bar is left at the end after unlocking; it goes back to the start
                        // only when released short of the end.
                        unlockListener.onUnlock();
                    }
                } else {
                    // Resetting here means a partial slide never stays part-way along the track.
                    setProgress(0);
                }
            }
        });
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }
}
