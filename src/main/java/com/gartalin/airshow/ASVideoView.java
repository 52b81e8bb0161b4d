/*
 * Plays one track at a time in a VideoView inside a FrameLayout, with a title bar, a seek bar, a
 * pause marker and a buffering indicator laid over it. Callers drive it through loadTrack, play,
 * pause, seek and stop. The player's prepared, info, error and completion callbacks feed back into
 * the same paused and buffering flags and into mCurrentState, and most transitions are also
 * reported to statusListener through onMediaState. Control visibility is timed through mHandler:
 * showing the controls queues a progress update and a hide message, and onReady pushes the hide
 * message back on every key event. The view fields are set in onFinishInflate, and the other
 * methods use them without null checks.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.TrackInfo;

public class ASVideoView extends FrameLayout implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        OnVideoSizeChangedListener, PlaybackControl, VideoSizeListener, MediaProgress {

    /**
     * Message codes for mHandler; resetPlayerUi removes both whenever the view is hidden or
     * detached.
     */
    static final int MSG_HIDE_CONTROLS = 100;
    static final int MSG_UPDATE_PROGRESS = 101;

	private TrackInfo mediaItem;
	private View bufferingView;
	private VideoView videoView;
	private View pauseView;
	private MediaTopbar topbar;
	MediaSeekbar seekbar;
	boolean controlsVisible = false;
	/**
	 * Fraction of the track to seek to once the player is prepared; 0.0 means no seek is pending,
	 * and onPrepared puts it back to 0.0 after seeking.
	 */
	private double seekRatio;
	private boolean paused = false;
    private boolean buffering = false;
    /**
     * Starts at 0. play sets it to 1, pause to 2, stop to 3, onPrepared to 4, onCompletion to 5
     * and onError to 6, matching the second code each of them passes to onMediaState.
     */
    private int mCurrentState = 0;

	/**
	 * One handler per view instance, created with a reference to this view; only the two message
	 * codes above are posted to it or removed from it here.
	 */
	private Handler mHandler = new VideoHandler(this);

    private ErrorCallback errorListener;

	@Override
	public int getCurrentState() {
		return mCurrentState;
	}

	@Override
	public String getPath() {
		return mediaItem != null ? mediaItem.path : null;
	}

	/**
	 * Returns true only when both tracks and both paths are non-null and the paths are equal. A
	 * paused or playing track is resumed with play, while a stopped or completed one, whose URI
	 * has been cleared, is reloaded through loadTrack with the new info. Every other case returns
	 * false and leaves playback untouched.
	 */
	@Override
	public boolean playIfSameTrack(TrackInfo info) {
		boolean ok = false;
		if (info != null && mediaItem != null) {
			if (info.path != null && mediaItem.path != null &&
			    info.path.equals(mediaItem.path)) {
				if (paused || isPlaying()) {
					play();
				} else {
					loadTrack(info);
				}
				ok = true;
			}
		}
		return ok;
	}

	public ASVideoView(Context context) {
		this(context, null);
	}

	public ASVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ASVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Removes pending delayed messages so that no MSG_HIDE_CONTROLS or MSG_UPDATE_PROGRESS arrives after the
	 * video has been hidden.
	 */
	private void resetPlayerUi() {
		controlsVisible = false;
		mHandler.removeMessages(MSG_HIDE_CONTROLS);
		mHandler.removeMessages(MSG_UPDATE_PROGRESS);
		videoView.setVisibility(View.GONE);
		setPauseViewVisible(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override 
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		resetPlayerUi();
		// Besides cancelling the timers and hiding the surface, this drops both flags, so a later
		// attach does not show a stale pause or buffering marker.
		paused = false;
		buffering = false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only this view's own visibility is handled; changes reported for an ancestor are
		// ignored. Going GONE cancels the timers and restores the system bars; becoming VISIBLE
		// shows the surface with the controls and the bars hidden.
		if (changedView == this) {
			if (visibility == View.GONE) {
				resetPlayerUi();
				setSystemBarsVisible(true);
                setControlsVisible(false);
			} else if (visibility == View.VISIBLE) {
				videoView.setVisibility(View.VISIBLE);
                setControlsVisible(false);
				setSystemBarsVisible(false);
			}
		}
	}

    public void setErrorListener(ErrorCallback errorListener) {
        this.errorListener = errorListener;
    }

	private void initViews() {
		pauseView = findViewById(R.id.media_pause);
		topbar = (MediaTopbar) findViewById(R.id.media_topbar);
        topbar.setListener(this);
		seekbar = (MediaSeekbar) findViewById(R.id.media_seekbar);
        bufferingView  = findViewById(R.id.dlg_notice_progress);
		View touchPanel = findViewById(R.id.image_wrapper);
		touchPanel.setOnClickListener(new VideoClickListener(this));
		videoView = (VideoView)findViewById(R.id.video_view);
        // VideoView itself offers no buffering or size-change listener, so onPrepared attaches
        // those two directly to the MediaPlayer.
        videoView.setOnPreparedListener(this);
        videoView.setOnInfoListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        videoView.setFocusable(false);
		seekbar.setPlaybackSource(this);

		if (AirShowActivity.isDismissAllowed(mContext)) {	// move the seekbar up
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)seekbar.getLayoutParams();
			lp.bottomMargin = 60;
		}

		setControlsVisible(false);	// don't show controls when loading
	}

    /**
     * Receives onMediaState from play, pause, stop, onPrepared, onCompletion and onError; every
     * one of these call sites checks it for null, so it may be left unset.
     */
    BaseServer statusListener;

	final void setSystemBarsVisible(boolean visible) {
		int vis = visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
		boolean hideSystemBar = SystemProperties.getBoolean("ro.wmt.hide_systembar", false);
        final int dismissAllowed = Settings.System.getInt(mContext.getContentResolver(), "dismiss_allow", 0);
		// With the hide_systembar property off, or dismiss_allow at 0 or absent, the layout flags
		// lay content out as if the bars were hidden, and hiding adds the flags that actually
		// remove them. In every other case only the plain VISIBLE or LOW_PROFILE flag picked on
		// the first line is applied.
		if (!hideSystemBar || dismissAllowed == 0) {
			vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (!visible) {
				vis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
		}

		videoView.setSystemUiVisibility(vis);
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event restarts the MSG_HIDE_CONTROLS timer before the event is dispatched.
        onReady();
        return super.dispatchKeyEvent(event);
    }

	/**
	 * Showing the controls makes image_wrapper unfocusable, queues an immediate progress update
	 * and arms the hide timer. Hiding only restores focusability and hides both bars; it does not
	 * remove messages that are already queued.
	 */
	final void setControlsVisible(boolean visible) {
		controlsVisible = visible;
		if (visible) {
            findViewById(R.id.image_wrapper).setFocusable(false);
			topbar.setVisibility(View.VISIBLE);
			seekbar.setVisibility(View.VISIBLE);
            // Removing first keeps at most one MSG_UPDATE_PROGRESS in the queue.
            mHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
            onReady();
		} else {
            findViewById(R.id.image_wrapper).setFocusable(true);
			seekbar.setVisibility(View.GONE);
            topbar.setVisibility(View.GONE);
		}
	}

    @Override
    public void setVideoSize(int width, int height, int ratio) {
        // The video surface takes the size through its layout, centred in this view.
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        videoView.setLayoutParams(lp);
    }

    /**
     * 5000 ms. Each onReady call restarts the countdown, so MSG_HIDE_CONTROLS fires 5 s after the last
     * call.
     */
    private static final int HIDE_SYSTEM_UI_INTERVAL = 5000;
    @Override
    public void onReady() {
        mHandler.removeMessages(MSG_HIDE_CONTROLS);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_SYSTEM_UI_INTERVAL);
    }

    private void setPauseViewVisible(boolean visible) {
        // The pause marker is never shown while buffering; setBufferingVisible(false) brings it
        // back if playback is still paused.
        if (visible && !buffering) {
            pauseView.setVisibility(View.VISIBLE);
        } else {
            pauseView.setVisibility(View.GONE);
        }
    }

    public void setScaleMode(int mode) {
        topbar.applyScaleMode(true, mode);
    }

	private void setBufferingVisible(boolean visible, int progress) {
		if (visible) {
			bufferingView.setVisibility(View.VISIBLE);
			// Progress outside 0 to 100 shows "0" instead of a percentage: an extra of 45 displays
			// "45%", and an extra of -1 displays "0".
			if (progress >= 0 && progress <= 100) {
				((TextView) bufferingView.findViewById(R.id.progress_text)).setText(progress + "%");
			} else {
				((TextView) bufferingView.findViewById(R.id.progress_text)).setText("0");
			}
            buffering = true;
            setPauseViewVisible(false);
		} else {
            buffering = false;
			bufferingView.setVisibility(View.GONE);
            if (paused) {
                setPauseViewVisible(true);
            }
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        // stop(false) skips stop's own onMediaState(3, 3) report, so the listener sees only the
        // error code. Returning true marks the error as handled, which keeps the MediaPlayer from
        // going on to call onCompletion.
        stop(false);
        if (errorListener != null) errorListener.onError();
        if (statusListener != null) statusListener.onMediaState(3, 6);
        mCurrentState = 6;
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
        // Clears the URI, so a later start needs loadTrack to load a path again.
        videoView.setVideoURI(null);
        paused = false;
        setPauseViewVisible(false);
        setBufferingVisible(false, 0);
        if (statusListener != null) statusListener.onMediaState(3, 5);
        mCurrentState = 5;
	}

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        seekbar.setBufferPercent(percent);
    }

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		boolean ok = false;
		switch (what) {
		// For both buffering events the info extra is passed on as the percentage to display.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			setBufferingVisible(true, extra);
			ok = true;
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			setBufferingVisible(false, extra);
			ok = true;
			break;
		default:
			break;
		}
		return ok;
	}

	/**
	 * This implements OnVideoSizeChangedListener and is registered on the MediaPlayer in
	 * onPrepared; each size change hands the player to the topbar again and reapplies the scale
	 * mode there.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        topbar.setMediaPlayer(mp);
		topbar.applyScaleMode(false, 0);
	}

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setOnVideoSizeChangedListener(this);
        mp.setOnBufferingUpdateListener(this);
        topbar.setMediaPlayer(mp);
        if (statusListener != null) {
            // mediaBridge receives the duration in milliseconds as its first argument; every other
            // listener receives 3.
            if (statusListener.equals(AirShowService.mediaBridge)) {
                statusListener.onMediaState(getDuration(), 4);
            } else {
                statusListener.onMediaState(3, 4);
            }
        }
        // Example: a seekRatio of 0.25 with a duration of 200000 ms seeks to 50000 ms.
        if (seekRatio != 0.0) {
            int duration = videoView.getDuration();
            int toSeek = (int)(seekRatio*duration);
            videoView.seekTo(toSeek);
            Log.d("ASVideoView", "seekTo:" + toSeek  + ",duration=" + duration +
                    ",ratio=" + seekRatio);
            seekRatio = 0.0;
        }
        mCurrentState = 4;
    }

    @Override
    public void loadTrack(TrackInfo item) {
        mediaItem = item;
		videoView.setVideoPath(mediaItem.path);
        // start right after setVideoPath only records the target state; VideoView begins playback
        // once preparation finishes, and onPrepared then gives the topbar the new player.
        videoView.start();
		topbar.setTitle(item.title, true);
		topbar.setMediaPlayer(null);
        paused = false;
        setPauseViewVisible(false);
        // item.duration is stored as the pending seek fraction, which onPrepared multiplies by the
        // player's duration.
        seekRatio = item.duration;
	}

	@Override
	public void play() {
        setPauseViewVisible(false);
		videoView.start();
        paused = false;
        if (statusListener != null) statusListener.onMediaState(3, 1);
        mCurrentState = 1;
	}

	@Override
	public void pause() {
        setPauseViewVisible(true);
		videoView.pause();
        paused = true;
        if (statusListener != null) statusListener.onMediaState(3, 2);
        mCurrentState = 2;
	}

    @Override
    public void seek(int time) {
		videoView.seekTo(time);
	}

    public void stop(boolean hasNext) {
        // hasNext only decides whether the listener hears about the stop; the state becomes 3
        // either way.
        if (hasNext) {
            if (statusListener != null) statusListener.onMediaState(3, 3);
        }
        videoView.stopPlayback();
        topbar.setMediaPlayer(null);
		videoView.setVideoURI(null);
        paused = false;
        buffering = false;
        setPauseViewVisible(false);
		// buffering is already false and paused is false, so this hides the indicator and leaves
		// the pause marker hidden.
		setBufferingVisible(false, 0);
        mCurrentState = 3;
    }

	@Override
	public int getDuration() {
		return videoView.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}
}
