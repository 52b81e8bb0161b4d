/*
 * Exercises the video, audio and photo players on the activity's own views. Play requests go
 * through activity.networkListener.onPlay; the test then fires the shadowed VideoView's prepared
 * callback, sends broadcasts or key events, and moves the main looper clock with later(ms) to
 * reach timed hides and animation steps. Helpers build TrackInfo objects and shadow MediaPlayers
 * with a chosen picture size. The static helpers for time text, photo sample size, photo fitting
 * and topbar scale modes are checked against tables of inputs and expected results.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.gartalin.airshare.TrackInfo;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The players' own controls on the real screens.
 */
public class PlayerControlsTest extends AppTestBase {

    ViewFlipper flipper() {
        return activity.findViewById(R.id.main_view_flipper);
    }

    /**
     * Advances the main looper clock by ms, running the tasks that fall due within that time.
     */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A track with only its path set.
     */
    static TrackInfo track(String path) {
        TrackInfo t = new TrackInfo();
        t.path = path;
        return t;
    }

    /**
     * The shadow's private size fields are set by reflection, so callers that read the player's
     * width and height see the chosen picture.
     */
    static MediaPlayer player(int width, int height) {
        MediaPlayer mp = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(mp), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(mp), "videoHeight", height);
        return mp;
    }

    /** A video from AirShare, prepared with a 400x100 picture. */
    ASVideoView playVideo() {
        // Source 2 with type 3 gives an AirShare video on the video page.
        activity.networkListener.onPlay(2, 3, track("http://10.3.3.3/v.mp4"));
        idle();
        // Firing the prepared listener with a 400x100 player gives the view its picture size, a
        // 4:1 ratio the fit checks rely on.
        shadowOf((VideoView) activity.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(player(400, 100));
        return activity.videoView;
    }

    @Test
    public void topbarFitsVolumeRingerAndClose() {
        ASVideoView video = playVideo();
        View fit = video.findViewById(R.id.amt_fit);
        View surface = video.findViewById(R.id.video_view);
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // The first tap stretches the surface to the screen height; the second fits it, keeping
        // 4:1, e.g. a 480 pixel wide screen gives 480x120.
        fit.performClick();
        assertEquals("Stretch to screen", ShadowToast.getTextOfLatestToast());
        assertEquals(h, surface.getLayoutParams().height);
        fit.performClick();
        assertEquals("Fit to screen", ShadowToast.getTextOfLatestToast());
        assertEquals(w, surface.getLayoutParams().width);
        assertEquals(w / 4, surface.getLayoutParams().height);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Volume moves in fifths of the maximum: from 0 one step up gives max/5.
        video.findViewById(R.id.amt_rating_inc).performClick();
        assertEquals(max / 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The rating bar follows volume changes in fifths: max*3/5 shows 3 stars, and one step
        // down from there leaves max*2/5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max * 3 / 5, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        RatingBar rating = video.findViewById(R.id.amt_ratingbar);
        assertEquals(3, rating.getRating(), 0);
        video.findViewById(R.id.amt_rating_dec).performClick();
        assertEquals(max * 2 / 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ImageView ringer = video.findViewById(R.id.amt_icon_ringer);
        // Tapping the ringer icon silences the ringer and swaps the icon; a ringer change
        // broadcast back to normal restores it.
        video.findViewById(R.id.amt_icon_ringer).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(R.drawable.ic_volume_off, shadowOf(ringer.getDrawable()).getCreatedFromResId());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        activity.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals(R.drawable.ic_volume_on, shadowOf(ringer.getDrawable()).getCreatedFromResId());

        // Close leaves the player and returns to the home page.
        video.findViewById(R.id.amt_icon_close).performClick();
        assertEquals(0, flipper().getDisplayedChild());
    }

    @Test
    public void tapShowsControlsThatHideAndOverlaysFollowThePlayer() {
        ASVideoView video = playVideo();
        View topbar = video.findViewById(R.id.media_topbar);
        VideoView surface = video.findViewById(R.id.video_view);
        // A tap shows the topbar and clears the hide-navigation flag on the surface.
        video.findViewById(R.id.image_wrapper).performClick();
        assertEquals(View.VISIBLE, topbar.getVisibility());
        assertEquals(0, surface.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The key press 4 s after the tap restarts the hide timer, so the bar is still up 4 s
        // later and gone 1 s after that, 5 s after the key.
        later(4000);
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        later(4000);
        assertEquals(View.VISIBLE, topbar.getVisibility());
        later(1000);
        assertEquals(View.GONE, topbar.getVisibility());
        // Two taps show the bar and hide it again, which also brings back hidden navigation.
        video.findViewById(R.id.image_wrapper).performClick();
        video.findViewById(R.id.image_wrapper).performClick();
        assertEquals(View.GONE, topbar.getVisibility());
        assertNotEquals(0, surface.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        View pause = video.findViewById(R.id.media_pause);
        View buffering = video.findViewById(R.id.dlg_notice_progress);
        // While paused, the pause overlay shows until buffering starts; buffering hides it, and
        // buffering end brings it back as the video is still paused.
        video.pause();
        assertEquals(View.VISIBLE, pause.getVisibility());
        // The extra is shown as a percentage: 150 leaves the text at "0", while 42 below gives
        // "42%".
        video.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 150);
        assertEquals(View.VISIBLE, buffering.getVisibility());
        assertEquals("0", text(video, R.id.progress_text));
        assertEquals(View.GONE, pause.getVisibility());
        video.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 42);
        assertEquals("42%", text(video, R.id.progress_text));
        video.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, buffering.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
    }

    @Test
    public void seekbarFollowsTheVideo() {
        ASVideoView video = playVideo();
        VideoView surface = video.findViewById(R.id.video_view);
        // Duration 3725000 ms is 1:02:05 and position 65000 ms is 01:05; the bar counts
        // thousandths, so 65000*1000/3725000 = 17.4 gives 17, and 40% buffered gives 400.
        ReflectionHelpers.setField(shadowOf(surface), "duration", 3725000);
        surface.seekTo(65000);
        video.onBufferingUpdate(null, 40);
        video.findViewById(R.id.image_wrapper).performClick();
        idle();
        assertEquals("01:05", text(video, R.id.aspl_text_cur));
        assertEquals("1:02:05", text(video, R.id.aspl_text_duration));
        SeekBar bar = video.findViewById(R.id.aspl_seek);
        assertEquals(17, bar.getProgress());
        assertEquals(400, bar.getSecondaryProgress());
        // The on-screen time refreshes on its own: one second after seeking to 130000 ms it reads
        // 02:10.
        surface.seekTo(130000);
        later(1000);
        assertEquals("02:10", text(video, R.id.aspl_text_cur));
    }

    @Test
    public void audioScreenShowsTheTrackAndItsState() {
        TrackInfo song = track("http://10.3.3.3/s.mp3");
        song.title = "Tune";
        song.artist = "Band";
        // Type 1 from source 2 opens the audio page, flipper child 3.
        activity.networkListener.onPlay(2, 1, song);
        idle();
        ASAudioView audio = activity.audioView;
        assertEquals(3, flipper().getDisplayedChild());
        // Track text appears after 200 ms; a field the track lacks, like the album here, is left
        // empty.
        later(200);
        assertEquals("Title: Tune", text(audio, R.id.txt_song));
        assertEquals("Artist: Band", text(audio, R.id.txt_artist));
        assertEquals("", text(audio, R.id.txt_album));
        // The play-state drawable steps one level every 200 ms and wraps after 4, e.g. level 4
        // becomes 0.
        int level = audio.playStateDrawable.getLevel();
        later(200);
        assertEquals((level + 1) % 5, audio.playStateDrawable.getLevel());

        // Buffering freezes the animation, so 600 ms later the level is unchanged.
        audio.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 30);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.buffering_view).getVisibility());
        assertEquals("30%", text(audio, R.id.buffing_percent));
        level = audio.playStateDrawable.getLevel();
        later(600);
        assertEquals(level, audio.playStateDrawable.getLevel());
        audio.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, audio.findViewById(R.id.buffering_view).getVisibility());
    }

    /**
     * A photo track whose data is a PNG stream of the given size.
     */
    static TrackInfo photo(int width, int height) throws Exception {
        TrackInfo t = new TrackInfo();
        t.data = new ByteArrayInputStream(AirPlayJobsTest.png(width, height));
        return t;
    }

    @Test
    public void photoControlsAndFlipsBetweenImages() throws Exception {
        ASPhotoView view = activity.photoView;
        // Successive photos alternate between the front and back images: the first lands in front
        // with child 0 shown, the second in back with child 1 shown.
        activity.networkListener.onPlay(2, 0, photo(20, 10));
        ImageView front = view.findViewById(R.id.photo_front);
        pumpUntil(() -> AirPlayJobsTest.bitmapOf(front) != null);
        ViewFlipper images = view.findViewById(R.id.vf_photo_nav);
        assertEquals(0, images.getDisplayedChild());
        activity.networkListener.onPlay(2, 0, photo(30, 10));
        ImageView back = view.findViewById(R.id.photo_back);
        pumpUntil(() -> AirPlayJobsTest.bitmapOf(back) != null);
        assertEquals(1, images.getDisplayedChild());
        // The back image's matrix must equal what fitBitmap computes for its bitmap.
        Matrix fitted = new Matrix();
        ASPhotoView.fitBitmap(view, AirPlayJobsTest.bitmapOf(back), fitted);
        assertEquals(fitted, back.getImageMatrix());

        View bar = view.findViewById(R.id.control_bar);
        // A touch shows the control bar, which turns INVISIBLE after 5 s; touching again and
        // clicking the bar closes the photo page.
        view.findViewById(R.id.btn_back_touch).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        later(5000);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        view.findViewById(R.id.btn_back_touch).performClick();
        bar.performClick();
        assertEquals(0, flipper().getDisplayedChild());
    }

    @Test
    public void timesAreMinutesOrHours() {
        MediaSeekbar bar = (MediaSeekbar) android.view.LayoutInflater.from(activity).inflate(R.layout.media_seekbar, null);
        // Each case is position and duration in ms: below an hour times read mm:ss, from an hour
        // h:mm:ss with unpadded hours, and ms are cut to whole seconds, e.g. 59999 gives 00:59 and
        // 3600000 gives 1:00:00.
        long[][] cases = { { 0, 0 }, { 59999, 1000 }, { 3599000, 3600000 }, { 36000000, 0 } };
        String[][] shown = { { "00:00", "00:00" }, { "00:59", "00:01" }, { "59:59", "1:00:00" }, { "10:00:00", "00:00" } };
        for (int i = 0; i < cases.length; i++) {
            long[] c = cases[i];
            // A fixed playback source feeds the bar one case's position and duration.
            bar.setPlaybackSource(new MediaProgress() {
                public int getCurrentPosition() {
                    return (int) c[0];
                }

                public int getDuration() {
                    return (int) c[1];
                }
            });
            bar.updateProgress();
            assertEquals(shown[i][0], text(bar, R.id.aspl_text_cur));
            assertEquals(shown[i][1], text(bar, R.id.aspl_text_duration));
        }
    }

    @Test
    public void sampleSizeShrinksLargePhotosByPowersOfTwo() {
        // Each case is width, height and the expected inSampleSize for a 1280x720 screen;
        // computeSampleSize is private, so it is called by reflection and writes its result into
        // the options it is given.
        ASPhotoView.screenWidth = 1280;
        ASPhotoView.screenHeight = 720;
        int[][] cases = { { 4000, 3000, 2 }, { 1000, 700, 1 }, { 1000, 3600, 4 }, { 7000, 100, 4 }, { 12000, 100, 8 },
                { 100, 720 * 4, 4 }, { 100, 720 * 9, 8 } };
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            ReflectionHelpers.callStaticMethod(PhotoDecodeTask.class, "computeSampleSize",
                    ReflectionHelpers.ClassParameter.from(BitmapFactory.Options.class, options));
            assertEquals(c[0] + "x" + c[1], c[2], options.inSampleSize);
        }
    }

    @Test
    public void photoIsFittedAndCentredAtMostTwiceItsSize() {
        ASPhotoView view = activity.photoView;
        // The view is laid out at 800x600 so fitBitmap has a known area to fill.
        view.layout(0, 0, 800, 600);
        // Scale is the smaller of 800/w and 600/h, capped at 2, and the picture is centred:
        // 200x100 gives min(4,6) capped to 2, 400x200 placed at (200,200); 1600x600 gives 0.5,
        // 800x300 at (0,150); 400x600 gives 1 at (200,0).
        float[][] cases = { { 200, 100, 2, 200, 200 }, { 1600, 600, 0.5f, 0, 150 }, { 400, 600, 1, 200, 0 } };
        for (float[] c : cases) {
            Matrix m = new Matrix();
            ASPhotoView.fitBitmap(view, Bitmap.createBitmap((int) c[0], (int) c[1], Bitmap.Config.RGB_565), m);
            float[] v = new float[9];
            m.getValues(v);
            assertEquals(c[2], v[Matrix.MSCALE_X], 0.001);
            assertEquals(c[3], v[Matrix.MTRANS_X], 0.001);
            assertEquals(c[4], v[Matrix.MTRANS_Y], 0.001);
        }
    }

    @Test
    public void topbarSizesFitStretchAndOwnSize() {
        MediaTopbar topbar = activity.videoView.findViewById(R.id.media_topbar);
        List<String> sizes = new ArrayList<>();
        // The listener records each reported size as "WxH/mode".
        topbar.setListener(new VideoSizeListener() {
            public void onReady() {
            }

            public void setVideoSize(int width, int height, int mode) {
                sizes.add(width + "x" + height + "/" + mode);
            }
        });
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Mode 0 fits keeping the ratio, mode 1 stretches to the screen, mode 2 keeps the
        // picture's own size; the 400x100 player gives width w and height w/4.
        topbar.setMediaPlayer(player(400, 100));
        topbar.applyScaleMode(false, 0);
        topbar.applyScaleMode(false, 1);
        topbar.applyScaleMode(false, 2);
        // A tall 100x4000 picture fits by height instead, giving width 100*h/4000.
        topbar.setMediaPlayer(player(100, 4000));
        topbar.applyScaleMode(false, 0);
        // A player with zero width reports no size, so five calls leave only four entries.
        topbar.setMediaPlayer(player(0, 100));
        topbar.applyScaleMode(false, 0);
        assertEquals(List.of(w + "x" + (100 * w / 400) + "/0", w + "x" + h + "/1", "400x100/2",
                (100 * h / 4000) + "x" + h + "/0"), sizes);
    }
}
