/*
 * Shows playback time, duration and progress for a MediaProgress source in an inflated layout. The
 * child views are looked up in onFinishInflate, so setBufferPercent and updateProgress need
 * inflation to be done first. updateProgress polls the source given to setPlaybackSource, writes
 * both time labels and scales the position onto the seek bar's range. The bar is disabled at
 * inflation, so it only displays progress.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MediaSeekbar extends RelativeLayout {
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private MediaProgress playbackSource;

    public MediaSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MediaSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaSeekbar(Context context) {
        this(context, null);
    }

    private void init(Context ctx) {
    }

    public void setPlaybackSource(MediaProgress s) {
        playbackSource = s;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        currentTimeView = (TextView) findViewById(R.id.aspl_text_cur);
        durationView = (TextView) findViewById(R.id.aspl_text_duration);
        seekBar = (SeekBar) findViewById(R.id.aspl_seek);

        seekBar.setEnabled(false);
    }

    public void setBufferPercent(int percent) {
        // Scales a percentage onto the bar's maximum: with max 1000 and 40 percent, secondary
        // progress is 400.
        final int secondary = seekBar.getMax() * percent / 100;
        seekBar.setSecondaryProgress(secondary);
    }

    // returns current position
    public long updateProgress() {
        // Returns 0 when no source is set or when any source call throws.
        long pos = 0;

        if (playbackSource != null) {
            try {
                long duration = playbackSource.getDuration();
                long position = playbackSource.getCurrentPosition();
                currentTimeView.setText(formatTime(position));
                durationView.setText(formatTime(duration));
                long progress = 0;
                if (duration > 0) {
                    // 1L forces long arithmetic for max times position; e.g. max 1000, position
                    // 30000, duration 120000 gives 250. A zero duration leaves progress at 0
                    // instead of dividing by zero.
                    progress = 1L * seekBar.getMax() * position / duration;
                }
                seekBar.setProgress((int) progress);
                pos = position;
            } catch (Exception ignored) {
            }
        }

        return pos;
    }

    private String formatTime(long position) {
        // Example: 3725000 ms gives 3725 s, hours 1, minutes 2, secs 5, printed "1:02:05"; under
        // an hour, 65000 ms prints "01:05".
        int secs = (int) position / 1000;
        int minutes = (secs / 60) % 60;
        int hours = secs / (60 * 60);
        secs %= 60;
        StringBuilder sb;

        if (hours > 0) {
            sb = new StringBuilder(String.format("%d:%02d:%02d", hours, minutes, secs));
        } else {
            sb = new StringBuilder(String.format("%02d:%02d", minutes, secs));
        }
        return sb.toString();
    }
}
