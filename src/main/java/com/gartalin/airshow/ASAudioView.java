/*
 * Plays one audio track in a view that shows its album, artist and title, a seek bar, a top bar
 * and a buffering panel. initViews runs once inflation finishes. It creates the AudioPlayer and
 * registers this view for all of the player's MediaPlayer callbacks. Control therefore comes in
 * through the PlaybackControl calls (loadTrack, play, pause, stop, seek) and returns through those
 * callbacks. Each transition except loadTrack updates paused, mCurrentState and the progress flag
 * together, and reports a state code to reporter when one is set. Progress refresh runs on message
 * 200 of AudioLevelHandler, which setCurrentItem starts or cancels and which detaching or hiding
 * the view cancels.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.TrackInfo;

public class ASAudioView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, PlaybackControl, MediaProgress {
    /**
     * Created in initViews, so it is null until the layout has been inflated; every playback
     * method assumes inflation has finished.
     */
    private AudioPlayer player;
    MediaSeekbar seekBar;
    MediaTopbar topBar;
    private View bufferingView;
    private TextView artistView;
    private TextView albumView;
    private TextView titleView;
    private ImageView playStateIcon;
    LevelListDrawable playStateDrawable;
    private Context mContext;

    private TrackInfo currentItem;

    /**
     * Optional sink for state reports; every call site checks it for null first.
     */
    BaseServer reporter;

    private ErrorListener errorListener;
    /**
     * True while message 200 should keep being scheduled; setCurrentItem writes it and the handler
     * may read it.
     */
    boolean progressUpdating = false;

    /**
     * Set only by pause(); playIfSameTrack uses it to tell a paused track, which it resumes, from
     * a stopped or finished one, which it reloads.
     */
    private boolean paused = false;
    // 0 idle, 1 playing, 2 paused, 3 stopped, 4 prepared, 5 completed, 6 error
    private int mCurrentState = 0;

    /**
     * Receives message 200; it is scheduled 200 ms ahead and removed whenever progress updates
     * stop.
     */
    Handler mHandler = new AudioLevelHandler(this);

    /**
     * Looks up every child by id, so the inflated layout must contain all of them, and the
     * play-state icon's drawable must be a LevelListDrawable or the cast throws.
     */
    private void initViews() {
        topBar = (MediaTopbar) findViewById(R.id.topbar);
        seekBar = (MediaSeekbar) findViewById(R.id.seekbox);
        bufferingView = findViewById(R.id.buffering_view);

        artistView = (TextView) findViewById(R.id.txt_artist);
        albumView = (TextView) findViewById(R.id.txt_album);
        titleView = (TextView) findViewById(R.id.txt_song);
        playStateIcon = (ImageView) findViewById(R.id.img_play_state);
        playStateDrawable = (LevelListDrawable) playStateIcon.getDrawable();

        seekBar.setPlaybackSource(this);
        player = new AudioPlayer(mContext);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        topBar.setMediaPlayer(player.getMediaPlayer());
        // Layout margins are in pixels, so this raises the seek bar by 66 px, not 66 dp.
        if(AirShowActivity.isDismissAllowed(mContext)) {
            ((RelativeLayout.LayoutParams)seekBar.getLayoutParams()).bottomMargin = 66;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending progress message so the handler does not keep running for a view that
        // is no longer attached.
        mHandler.removeMessages(200);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reacts only when this view itself becomes GONE; INVISIBLE, or a change on an ancestor,
        // leaves progress messages running.
        if (changedView == this && visibility == View.GONE) {
            mHandler.removeMessages(200);
        }
    }

    public ASAudioView(Context context) {
        this(context, null);
    }

    public ASAudioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ASAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Posting TitleUpdater runs the title work on the UI thread, so this may be called from player
     * callbacks. Removing message 200 before sending it keeps at most one pending, so repeated
     * play calls do not stack refreshes.
     */
    private void setCurrentItem(TrackInfo item, boolean updating) {
        post(new TitleUpdater(this, item));
        progressUpdating = updating;
        currentItem = item;
        // The removeMessages call on both branches means updating=false always cancels refresh,
        // and updating=true restarts the 200 ms countdown.
        if (progressUpdating) {
            mHandler.removeMessages(200);
            mHandler.sendEmptyMessageDelayed(200, 200L);
        } else {
            mHandler.removeMessages(200);
        }
    }

    /**
     * Each text view gets the localized label followed by the value, or an empty string when that
     * field is null. Nothing changes when no item is loaded.
     */
    final void updateInfoText() {
        if (currentItem != null) {
            String text = "";
            if (currentItem.album != null) {
                text = getResources().getString(R.string.album)
                        + currentItem.album;
            }
            albumView.setText(text);
            text = "";
            if (currentItem.artist != null) {
                text = getResources().getString(R.string.artist)
                        + currentItem.artist;
            }
            artistView.setText(text);
            text = "";
            if (currentItem.title != null) {
                text = getResources().getString(R.string.title)
                        + currentItem.title;
            }
            titleView.setText(text);
        }
    }

    /**
     * Shows or hides the buffering panel and pauses progress refresh while it is visible. onInfo
     * passes the player's extra value as the percent.
     */
    private void showBuffering(boolean show, int percent) {
        if (show) {
            bufferingView.setVisibility(View.VISIBLE);
            // A percent outside 0..100, such as -1, shows a plain "0" with no percent sign; 42
            // shows "42%".
            if (percent >= 0 && percent <= 100) {
                ((TextView) bufferingView.findViewById(R.id.buffing_percent))
                        .setText(percent + "%");
            } else {
                ((TextView) bufferingView.findViewById(R.id.buffing_percent))
                        .setText("0");
            }
            // Refresh stops while buffering and resumes on the else branch when buffering ends,
            // even if playback was paused before.
            setCurrentItem(currentItem, false);
        } else {
            bufferingView.setVisibility(View.GONE);
            setCurrentItem(currentItem, true);
        }
    }

    /**
     * Leaves mCurrentState and reporter untouched; the prepared callback is what later moves the
     * state to 4 and reports it.
     */
    @Override
    public void loadTrack(TrackInfo item) {
        currentItem = item;
        player.setDataSource(item.path);
        player.start();
        topBar.setTitle(item.title, false);
        topBar.setMediaPlayer(player.getMediaPlayer());
        paused = false;
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seek(int msec) {
        player.seekTo(msec);
    }

    /**
     * Resumes or starts the player and restarts progress refresh, then reports code 1.
     */
    @Override
    public void play() {
        player.start();
        setCurrentItem(currentItem, true);
        paused = false;
        if (reporter != null) {
            reporter.onMediaState(1, 1);
        }
        mCurrentState = 1;
    }

    @Override
    public void pause() {
        player.pause();
        setCurrentItem(currentItem, false);
        paused = true;
        if (reporter != null) {
            reporter.onMediaState(1, 2);
        }
        mCurrentState = 2;
    }

    /**
     * isCalled=false suppresses the report of code 3; onError uses this so that only the error
     * code 6 is reported. Hiding the buffering panel also calls setCurrentItem with true, so
     * progress messages resume after the stop.
     */
    public void stop(boolean isCalled) {
        player.stopPlayback();
        setCurrentItem(currentItem, false);
        paused = false;
        showBuffering(false, 0);
        if (isCalled && reporter != null) {
            reporter.onMediaState(1, 3);
        }
        mCurrentState = 3;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Returns true only when both items have a non-null path and the paths are equal. A finished
     * or stopped track is reloaded through loadTrack, while a paused or still playing one goes
     * through play().
     */
    @Override
    public boolean playIfSameTrack(TrackInfo item) {
        boolean result = false;
        if (item != null && currentItem != null && item.path != null && currentItem.path != null
                && item.path.equals(currentItem.path)) {
            result = true;
            // Example: after onCompletion paused is false and isPlaying() is false, so the track
            // is loaded again instead of resumed.
            if (!paused && !isPlaying()) {
                loadTrack(item);
            } else {
                play();
            }
        }
        return result;
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    @Override
    public String getPath() {
        return currentItem != null ? currentItem.path : null;
    }

    /**
     * Restarts progress refresh and clears paused once the player is ready.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setCurrentItem(currentItem, true);
        paused = false;
        if (reporter != null) {
            // Only the service's mediaBridge receives the track duration as the first argument;
            // any other reporter receives 1.
            if (reporter.equals(AirShowService.mediaBridge)) {
                reporter.onMediaState(getDuration(), 4);
            } else {
                reporter.onMediaState(1, 4);
            }
        }
        mCurrentState = 4;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Runs before the error is reported, so mCurrentState briefly becomes 3 and then ends at
        // 6.
        stop(false);
        if (errorListener != null) {
            errorListener.onError();
        }
        if (reporter != null) {
            reporter.onMediaState(1, 6);
        }
        mCurrentState = 6;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setCurrentItem(currentItem, false);
        paused = false;
        showBuffering(false, 0);
        if (reporter != null) {
            reporter.onMediaState(1, 5);
        }
        mCurrentState = 5;
    }

    /**
     * Forwards the download percentage to the seek bar's secondary progress only; playback state
     * is not changed.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        seekBar.setBufferPercent(percent);
    }

    /**
     * Handles only buffering start and end, returning true for them. Every other info code returns
     * false and is ignored.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                this.showBuffering(true, extra);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                this.showBuffering(false, extra);
                return true;
            default:
                break;
        }
        return false;
    }
}
