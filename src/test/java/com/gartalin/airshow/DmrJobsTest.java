/*
 * Drives the renderer through the nativedmrlib object held by DmrServer, as a control point would:
 * a test writes its fields (media type, path, title, state, seek position, volume), pumps the main
 * looper until the activity reacts, then checks the views and what came back through the object's
 * notification list and its advertisement and finished-action counters. Building on AppTestBase,
 * the service and activity are already running and have started the renderer. The state field acts
 * as the command; several steps wait for it to return to 5 before writing the next one.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.gartalin.dmr.DmrServer;
import com.gartalin.smartstream.nativedmrlib;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * DLNA jobs: the test plays the control point on the native renderer's stand-in.
 */
public class DmrJobsTest extends AppTestBase {
    /**
     * One renderer object for the whole process; AppTestBase.newProcess sets its state back to 0
     * before each test.
     */
    final nativedmrlib dmr = DmrServer.getInstance().getDmr();

    ViewFlipper flipper() {
        return activity.findViewById(R.id.main_view_flipper);
    }

    ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    /**
     * Reads under the list's own lock, so counting does not overlap code that adds to it under
     * that lock; each record's type is its first element.
     */
    int notifications(int type) {
        int n = 0;
        synchronized (dmr.notifications) {
            for (int[] each : dmr.notifications) {
                n += each[0] == type ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Media type 3 with state 3 starts a video; the helper returns once the VideoView holds the
     * given path.
     */
    void playVideo(String path) {
        dmr.mediaType = 3;
        dmr.mediaPath = path;
        dmr.title = "Film";
        dmr.state = 3;
        pumpUntil(() -> path.equals(video().getVideoPath()));
    }

    @Test
    public void startNamesInitialisesAndAdvertisesTheRenderer() {
        // Each start waits until the renderer's last user has let it go.
        pumpUntil(() -> AirShowPrefs.uuid.equals(dmr.uuid));
        assertEquals(AirShowPrefs.displayName, dmr.friendlyName);
        assertTrue(dmr.running);
        // Waits until the newest renderer thread has no advertisements left to send, so the
        // refresh click below is the only source of the ten new ones.
        pumpUntil(() -> (int) ReflectionHelpers.getField(lastThread(), "advertiseCount") == 0);
        int before = dmr.advertisements;
        activity.findViewById(R.id.main_refresh).performClick();
        pumpUntil(() -> dmr.advertisements == before + 10);

        // A network change forces the renderer to start again.
        dmr.running = false;
        // The assert follows with no pumping, so refresh restarts the stopped renderer before it
        // returns.
        AirShowService.mediaBridge.refresh();
        assertTrue(dmr.running);
    }

    /**
     * Reads DmrServer's private thread list by reflection; its last element is the thread of the
     * most recent start.
     */
    Object lastThread() {
        java.util.ArrayList threads = ReflectionHelpers.getField(DmrServer.getInstance(), "threads");
        return threads.get(threads.size() - 1);
    }

    @Test
    public void playedVideoReportsItsStatesToTheRenderer() {
        playVideo("http://10.0.0.5/dlna/film.mp4");
        // Child 2 is the video screen; the other tests show 3 for music, 1 for media type 0, and 0
        // after stop.
        assertEquals(2, flipper().getDisplayedChild());
        assertEquals("Film", ((android.widget.TextView) activity.findViewById(R.id.amt_text_title)).getText().toString());

        // Sets the shadow's duration directly, so onPrepared has 95000 to pass on to dmr.duration.
        ReflectionHelpers.setField(video(), "duration", 95000);
        video().getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(95000, dmr.duration);
        int stops = notifications(0);
        // Completion sets state 4 and adds one type-0 notification; an error then adds one type-2
        // notification.
        video().getOnCompletionListener().onCompletion(null);
        assertEquals(4, dmr.state);
        assertEquals(stops + 1, notifications(0));
        int errors = notifications(2);
        video().getOnErrorListener().onError(null, 1, 0);
        assertEquals(errors + 1, notifications(2));
    }

    @Test
    public void musicAndPhotoGoToTheirScreens() {
        dmr.mediaType = 1;
        dmr.mediaPath = "http://10.0.0.5/dlna/song.mp3";
        dmr.title = "Song";
        dmr.creator = "Singer";
        dmr.album = "Record";
        dmr.state = 3;
        // Music is media type 1 and plays in audioView; the 60000 duration comes from the
        // media-info provider AppTestBase installs for every URL.
        pumpUntil(() -> activity.audioView.isPlaying());
        assertEquals(3, flipper().getDisplayedChild());
        pumpUntil(() -> dmr.duration == 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Artist: Singer", ((android.widget.TextView) activity.findViewById(R.id.txt_artist)).getText().toString());
        assertEquals("Album: Record", ((android.widget.TextView) activity.findViewById(R.id.txt_album)).getText().toString());

        int finished = dmr.finishedActions;
        dmr.mediaType = 0;
        // The test needs only the switch to screen 1 and a rise in finishedActions, not a loaded
        // image.
        dmr.mediaPath = "http://127.0.0.1:1/none.jpg";
        dmr.state = 11;
        pumpUntil(() -> flipper().getDisplayedChild() == 1);
        assertTrue(dmr.finishedActions > finished);
    }

    @Test
    public void controlPointStopPauseSeekMuteAndVolumeReachThePlayer() {
        playVideo("http://10.0.0.5/dlna/ctl.mp4");
        // State 5 pauses the video; 6 seeks to seekPosition in seconds, so 42 becomes 42000 ms,
        // and the state then returns to 5.
        dmr.state = 5;
        pumpUntil(() -> video().getCurrentVideoState() == ShadowVideoView.PAUSE);
        dmr.seekPosition = 42;
        dmr.state = 6;
        pumpUntil(() -> activity.videoView.getCurrentPosition() == 42000);
        pumpUntil(() -> dmr.state == 5);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // State 7 mutes the music stream; 8 applies dmr.volume, where 100 reaches the stream
        // maximum and also ends the mute.
        dmr.state = 7;
        pumpUntil(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
        pumpUntil(() -> dmr.state == 5);
        dmr.volume = 100;
        dmr.state = 8;
        pumpUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));

        pumpUntil(() -> dmr.state == 5);
        dmr.state = 4;
        pumpUntil(() -> video().getCurrentVideoState() == ShadowVideoView.STOP);
        // Screen 0 is checked only after 2500 ms of looper time have passed since the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, flipper().getDisplayedChild());
    }

    @Test
    public void positionIsReportedAtMostEvery500Ms() {
        playVideo("http://10.0.0.5/dlna/pos.mp4");
        int before = notifications(1);
        // Twenty rounds give 2 s of looper time and 2.4 s of real sleep; bounds of 2 to 5 type-1
        // reports allow for either clock pacing reports at 500 ms.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(120);
        }
        int reports = notifications(1) - before;
        assertTrue("reports: " + reports, reports >= 2 && reports <= 5);
    }

    @Test
    public void secondStartHandsTheRendererOverAndStopEndsIt() throws Exception {
        Thread first = (Thread) lastThread();
        // A second start while the first thread runs: the first thread ends within the join, the
        // renderer takes the new uuid, and the second thread lives until stopDmr.
        DmrServer.getInstance().startDmr("Other", "uuid:second");
        Thread second = (Thread) lastThread();
        first.join(5000);
        pumpUntil(() -> "uuid:second".equals(dmr.uuid));
        assertTrue(second.isAlive());
        DmrServer.getInstance().stopDmr();
        second.join(5000);
        assertTrue(!second.isAlive());
        assertTrue(!dmr.running);
    }
}
