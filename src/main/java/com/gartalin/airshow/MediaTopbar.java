/*
 * Drives a top bar over media playback. It shows a title, maps the music stream volume to a star
 * rating, toggles silent ringer mode, cycles the video between fit and stretch scaling, and closes
 * the player. Child views and click handlers are wired in onFinishInflate, and a VolumeReceiver
 * reacts to ringer and volume broadcasts while the bar is attached to a window. Scaling needs a
 * MediaPlayer from setMediaPlayer and reports the computed size to the VideoSizeListener. Every
 * click first calls the listener's onReady.
 */
package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MediaTopbar extends RelativeLayout implements View.OnClickListener {
    private TextView titleText;
    private RatingBar ratingBar;

    /**
     * Current scale mode: 0 fits the whole video inside the screen, 1 stretches it to the full
     * screen; onClick cycles between them.
     */
    private int scaleMode = 0;
    private MediaPlayer mediaPlayer;
    private Toast mToast;
    private Context mContext;
    ImageView ringerIcon;
    private ImageView fitIcon;
    /**
     * Static, so one value is shared by all instances; setVolumeFromRating sets it to whether the
     * change came from the bar's buttons.
     */
    static boolean ignoreRatingChange;
    AudioManager mAudioManager;
    VideoSizeListener listener;
    private BroadcastReceiver ringerReceiver;

    public MediaTopbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MediaTopbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaTopbar(Context context) {
        this(context, null);
    }

    private void init(Context ctx) {
        mContext = ctx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The receiver is created once here, then registered and unregistered as the view attaches
        // to and detaches from a window.
        ringerReceiver = new VolumeReceiver(this);
    }

    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
    }

    public void setListener(VideoSizeListener sizeListener) {
        listener = sizeListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleText = (TextView) findViewById(R.id.amt_text_title);
        ratingBar = (RatingBar) findViewById(R.id.amt_ratingbar);
        ringerIcon = (ImageView) findViewById(R.id.amt_icon_ringer);
        fitIcon = (ImageView) findViewById(R.id.amt_fit);
        fitIcon.setOnClickListener(this);
        fitIcon.setVisibility(View.GONE);

        ringerIcon.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
        findViewById(R.id.amt_icon_close).setOnClickListener(this);
        findViewById(R.id.amt_rating_inc).setOnClickListener(this);
        findViewById(R.id.amt_rating_dec).setOnClickListener(this);
        ratingBar.setFocusable(false);
    }

    final void setVolumeFromRating(RatingBar rb, float rating, boolean fromUi) {
        ignoreRatingChange = fromUi;

        final int max = rb.getNumStars();
        final int totalVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Converts stars into a stream volume: with 5 stars, max volume 15 and rating 3, the
        // volume is 15*3/5 = 9.
        final int volume = (int) (totalVolume * rating / max);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                0);
    }

    final void updateRating() {
        final int totalVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Reverse mapping: volume 9 of 15 on a 5-star bar gives 9*5/15 = 3 stars. The int cast
        // drops fractions, so 10 of 15 also shows 3.
        final int vol = (int) (mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC) * (1.0f * ratingBar.getNumStars()) / totalVolume);

        ratingBar.setRating(vol);
    }

    public void setTitle(String title, boolean enableFit) {
        titleText.setText(title);
        if (enableFit) {
            fitIcon.setVisibility(View.VISIBLE);
        } else {
            fitIcon.setVisibility(View.GONE);
        }
    }

    private void toggleRinger() {
        // The icon follows the new mode: leaving silent mode shows volume on, and entering it
        // shows volume off.
        if (mAudioManager.isSilentMode()) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringerIcon.setImageResource(R.drawable.ic_volume_on);
        } else {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringerIcon.setImageResource(R.drawable.ic_volume_off);
        }
    }

    public void showToast(Context context, int stringId, int x, int y) {
        // One Toast is created lazily and reused, so repeated taps replace its text instead of
        // stacking new toasts.
        if (mToast == null) {
            mToast = Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
        }

        mToast.setText(stringId);

        // Anchors the toast at the fit icon's x position and just below the bar's height.
        mToast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        mToast.show();
    }

    public void applyScaleMode(boolean displayToast, int mode) {
        int pos[] = new int[2];
        // The icon position and bar height are read before the early returns and are used only to
        // place the toast.
        fitIcon.getLocationOnScreen(pos);
        final int topbarHeight = getHeight();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = metrics.heightPixels;

        int width, height;

        if (mediaPlayer == null) {
            return;
        }
        final int videoWidth = mediaPlayer.getVideoWidth();
        final int videoHeight = mediaPlayer.getVideoHeight();
        // With no player or a zero video dimension, the method returns without calling the
        // listener.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        width = screenWidth;
        height = screenHeight;

        switch (mode) {
        case 0:
            scaleMode = 0;
            fitIcon.setImageResource(R.drawable.ic_fullscreen);

            if (displayToast) {
                showToast(mContext, R.string.amt_fullscreen_fit, pos[0],
                        topbarHeight);
            }

            // Compares aspect ratios in fixed point scaled by 65536 to stay in integer math.
            // Example: a 1920x1080 video on a 1280x800 screen gives 98304 against 88473, so width
            // is 1280 and height is 1080*1280/1920 = 720.
            if (videoWidth * 65536 / screenWidth >= videoHeight * 65536
                    / screenHeight) {
                width = screenWidth;
                height = videoHeight * width / videoWidth;
            } else {
                height = screenHeight;
                width = videoWidth * height / videoHeight;
            }
            break;
        // Stretch keeps width and height at the full screen size set above.
        case 1:
            scaleMode = 1;
            if (displayToast) {
                showToast(mContext, R.string.amt_fullscreen_stretch, pos[0],
                        topbarHeight);
            }
            fitIcon.setImageResource(R.drawable.ic_fit);
            break;
        default:
            // Any other mode passes the video's native size unchanged.
            width = videoWidth;
            height = videoHeight;
            break;
        }
        if (listener != null) {
            // The listener gets the computed size together with the mode that was asked for.
            listener.setVideoSize(width, height, mode);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, whatever its view, notifies the listener before the view-specific action.
        if (listener != null) {
            listener.onReady();
        }

        switch (v.getId()) {
        case R.id.amt_icon_ringer:
            toggleRinger();
            break;
        case R.id.amt_icon_close:
            goBack(getContext());
            break;
        case R.id.amt_fit:
            // Cycles 0 to 1 and back to 0, then reapplies the mode with a toast.
            if (scaleMode < 1) {
                ++scaleMode;
            } else {
                scaleMode = 0;
            }
            applyScaleMode(true, scaleMode);
            break;
        case R.id.amt_rating_inc: {
            // Each tap moves the rating by one star, and setVolumeFromRating turns that into the
            // matching volume step.
            final float newRating = ratingBar.getRating() + 1;
            setVolumeFromRating(ratingBar, newRating, true);
        }
            break;
        case R.id.amt_rating_dec: {
            final float newRating = ratingBar.getRating() - 1;
            setVolumeFromRating(ratingBar, newRating, true);
        }
            break;
        }
    }

    /**
     * Works only when the context is an AirShowActivity; otherwise the cast throws, the trace is
     * printed and nothing else happens.
     */
    public static void goBack(Context context) {
        try {
            ((AirShowActivity) context).onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Volume changes are matched by this action string in addition to ringer mode changes.
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // This registration pairs with the unregister in onDetachedFromWindow, so each attach must
        // be followed by a detach before the next attach.
        mContext.registerReceiver(ringerReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mContext.unregisterReceiver(ringerReceiver);
    }
}
