/*
 * Drives the AirShare side of the app as a phone would. A Phone holds one TCP connection to port
 * 8850, writes text messages built by action or photo, and reads back reply blocks, skipping any
 * unasked REQ:Event blocks that arrive first. Each test sends actions through ask, which wraps the
 * send and the read in asPhone. It then uses pumpUntil to run the app until the screen, player,
 * audio or intent state shows the effect. The discovery test reads the UDP advertiser's private
 * fields by reflection instead of using a connection. Body lines that follow a reply block are
 * read separately with lines.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.gartalin.airshare.AirShareServer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * AirShare jobs, as the phone drives them on 127.0.0.1:8850.
 */
public class AirShareJobsTest extends AppTestBase {

    /** The phone's side of the session. */
    static final class Phone implements Closeable {
        /**
         * The one connection this phone keeps; once the server accepts a newer phone, reads on
         * this side reach end of stream.
         */
        final Socket socket;
        /**
         * Buffered over the socket's input so that readBlock, reply and lines share one read
         * position; reading the raw socket stream anywhere else would miss bytes already held in
         * this buffer.
         */
        final InputStream in;

        Phone() throws IOException {
            socket = connect(8850);
            in = new BufferedInputStream(socket.getInputStream());
        }

        /**
         * Sends a whole text message, such as one built by action, in one write.
         */
        void send(String message) throws IOException {
            write(socket.getOutputStream(), message);
        }

        /**
         * Writes the header block and then the raw body on the same stream before flushing, so the
         * body starts right after the blank line that ends the headers; photo builds those headers
         * with ContLen equal to body.length.
         */
        void send(String headers, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }

        /** The next reply; the events that come before it are passed over. */
        String reply() throws IOException {
            String block;
            // Reads block after block and drops each one that starts with REQ:Event, for example a
            // PlayPlaying event the player sent just before the server answered, so callers get
            // the REPLY block.
            do {
                block = readBlock(in);
            } while (block.startsWith("REQ:Event"));
            return block;
        }

        /**
         * Reads count newline-ended lines byte by byte from the shared buffer, keeping each
         * newline, for the body that follows a reply: count 5 after GetPlayingInfo takes Type,
         * ExtraAction, Duration, Position and Playing. Each byte is cast to one char, so only
         * ASCII comes through unchanged.
         */
        String lines(int count) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                for (int b; (b = in.read()) != '\n';) {
                    sb.append((char) b);
                }
                sb.append('\n');
            }
            return sb.toString();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Sends one message and returns the next block that is not an event, both inside asPhone.
     */
    String ask(Phone phone, String message) throws Exception {
        return asPhone(() -> {
            phone.send(message);
            return phone.reply();
        });
    }

    /**
     * Builds a REQ:ACTION message from the Type and Action header lines, each extra line as given,
     * and a blank line that ends the block. For example action("Video", "Stop") gives
     * "REQ:ACTION\nType:Video\nAction:Stop\n\n"; an empty type, as in the LastReply check, still
     * sends a bare "Type:" line.
     */
    static String action(String type, String action, String... lines) {
        StringBuilder sb = new StringBuilder("REQ:ACTION\nType:" + type + "\nAction:" + action + "\n");
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.append('\n').toString();
    }

    /**
     * The tests read its displayed child as the app's current screen: 0 when idle or after Stop, 1
     * for a photo, 2 for video and 3 for music.
     */
    ViewFlipper flipper() {
        return activity.findViewById(R.id.main_view_flipper);
    }

    /**
     * Robolectric's shadow of the video view, which records the path, state and listeners the app
     * set on it.
     */
    ShadowVideoView video() {
        return shadowOf((VideoView) activity.findViewById(R.id.video_view));
    }

    AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void discoveryAnnouncesOnLoopbackAndAnswersDiscover() throws Exception {
        Object advertiser = ReflectionHelpers.getField(AirShareServer.getInstance(), "advertiser");
        HashMap body = ReflectionHelpers.getField(advertiser, "body");
        assertEquals("8850", body.get("Port"));
        assertEquals(AirShowPrefs.displayName, body.get("Name"));
        // Id must be 46:00 followed by four colon-separated uppercase hex pairs, e.g.
        // 46:00:1A:2B:3C:4D.
        assertTrue(((String) body.get("Id")).matches("46:00(:[0-9A-F]{2}){4}"));
        assertEquals("Online", body.get("State"));
        assertEquals(InetAddress.getByName("127.0.0.1"), ReflectionHelpers.getField(advertiser, "broadcastAddress"));
        // Five announcements, 1.5 s apart; a phone's Discover asks for five more.
        pumpUntil(() -> (int) ReflectionHelpers.getField(advertiser, "pendingCount") <= 3);

        // The Discover datagram carries only Type and Action lines and goes to UDP port 8850, the
        // same number as the TCP server.
        byte[] discover = "Type:com.gartalin.airshare\nAction:Discover\n".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket phone = new DatagramSocket()) {
            phone.send(new DatagramPacket(discover, discover.length, InetAddress.getByName("127.0.0.1"), 8850));
        }
        // The earlier wait for pendingCount to fall to 3 or less means the first countdown has
        // run; this wait for 4 or more can then only pass if the Discover datagram raised the
        // count again.
        pumpUntil(() -> (int) ReflectionHelpers.getField(advertiser, "pendingCount") >= 4);

        AirShareServer.getInstance().shutdown();
        // The body field is fetched again after shutdown, so the check sees whatever map the
        // advertiser holds now, whether it was changed in place or replaced.
        body = ReflectionHelpers.getField(advertiser, "body");
        assertEquals("Offline", body.get("State"));
    }

    @Test
    public void newPhoneReplacesTheOldOneAndClosesTheTips() throws Exception {
        // The tips dialog is up before any phone connects and must close once the first one does.
        assertTrue(AirShowService.tipsDialog.isShowing());
        try (Phone first = new Phone()) {
            pumpUntil(() -> !AirShowService.tipsDialog.isShowing());
            assertEquals("REPLY:200\n\n", ask(first, action("", "LastReply")));
            try (Phone second = new Phone()) {
                // End of stream (-1) on the first phone's input shows the server closed the old
                // connection when the second phone arrived.
                assertEquals(-1, (int) asPhone(() -> first.in.read()));
                String state = ask(second, action("", "ServState"));
                // Only the start of the ServState reply is fixed; anything after Volume:0 is not
                // checked.
                assertTrue(state.startsWith("REPLY:200\nVersion:0\nAirshareApkVersion:0\nVolume:0\n"));
            }
        }
    }

    @Test
    public void videoActionsReachThePlayerOnScreen() throws Exception {
        try (Phone phone = new Phone()) {
            // The file URL reaches the video view as its path unchanged, and the flipper switches
            // to child 2.
            assertEquals("REPLY:200\n\n", ask(phone, action("Video", "Play", "FileName:http://10.0.0.9/m/film.mp4", "Value:0")));
            pumpUntil(() -> "http://10.0.0.9/m/film.mp4".equals(video().getVideoPath()));
            assertEquals(2, flipper().getDisplayedChild());
            // The shadow plays no real media, so the duration is set by reflection to 120000 ms;
            // GetPlayingInfo must report that value back.
            ReflectionHelpers.setField(video(), "duration", 120000);

            ask(phone, action("Video", "Pause", "Value:true"));
            pumpUntil(() -> video().getCurrentVideoState() == ShadowVideoView.PAUSE);
            ask(phone, action("Video", "Pause", "Value:false"));
            pumpUntil(() -> video().getCurrentVideoState() == ShadowVideoView.START);
            // Seek takes milliseconds: Value:7000 puts the view at 7000, reported back later as
            // Position:7000.
            ask(phone, action("Video", "Seek", "Value:7000"));
            pumpUntil(() -> activity.videoView.getCurrentPosition() == 7000);

            String info = asPhone(() -> {
                phone.send(action("Video", "GetPlayingInfo"));
                // The reply block is followed by five body lines, read with lines; Playing:1
                // reflects the earlier Pause with Value:false.
                return phone.reply() + phone.lines(5);
            });
            assertEquals("REPLY:200\n\nType:Video\nExtraAction:GetPlayingInfo\nDuration:120000\nPosition:7000\nPlaying:1\n", info);

            ask(phone, action("Video", "Stop"));
            pumpUntil(() -> video().getCurrentVideoState() == ShadowVideoView.STOP);
            // Stop both stops the view and returns the flipper to child 0; the two are waited for
            // in turn.
            pumpUntil(() -> flipper().getDisplayedChild() == 0);
        }
    }

    @Test
    public void scaleModeSizesTheVideo() throws Exception {
        try (Phone phone = new Phone()) {
            ask(phone, action("Video", "PlayURL", "FileName:http://10.0.0.9/wide.mp4"));
            pumpUntil(() -> flipper().getDisplayedChild() == 2);
            // A stand-alone MediaPlayer whose shadow reports a 400 by 100 video is passed to the
            // view's prepared listener by hand, standing in for a player that has loaded the file.
            MediaPlayer player = new MediaPlayer();
            ReflectionHelpers.setField(shadowOf(player), "videoWidth", 400);
            ReflectionHelpers.setField(shadowOf(player), "videoHeight", 100);
            video().getOnPreparedListener().onPrepared(player);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            // BestFit keeps the 4:1 ratio across the screen width, so the height is screenWidth /
            // 4 in integer division; a screen 320 pixels wide gives 80. Stretch instead takes the
            // full screen height.
            ask(phone, action("Video", "ScaleMode", "Value:BestFit"));
            pumpUntil(() -> activity.findViewById(R.id.video_view).getLayoutParams().height == screenWidth / 4);
            ask(phone, action("Video", "ScaleMode", "Value:Stretch"));
            pumpUntil(() -> activity.findViewById(R.id.video_view).getLayoutParams().height
                    == activity.getResources().getDisplayMetrics().heightPixels);
        }
    }

    @Test
    public void musicActionsReachTheServicePlayerWhenTheActivityIsAway() throws Exception {
        try (Phone phone = new Phone()) {
            ask(phone, action("Music", "Play", "FileName:http://10.0.0.9/a/song.mp3"));
            pumpUntil(() -> activity.audioView.isPlaying());
            assertEquals(3, flipper().getDisplayedChild());
            // controller.pause() moves the activity to paused; the music actions after it must
            // still reach activity.audioView.
            controller.pause();
            ask(phone, action("Music", "Pause", "Value:true"));
            pumpUntil(() -> !activity.audioView.isPlaying());
            ask(phone, action("Music", "Seek", "Value:30000"));
            // Music Seek also takes milliseconds, so Value:30000 is 30 s.
            pumpUntil(() -> activity.audioView.getCurrentPosition() == 30000);
            ask(phone, action("Music", "Pause", "Value:false"));
            pumpUntil(() -> activity.audioView.isPlaying());
            String info = asPhone(() -> {
                phone.send(action("Music", "GetPlayingInfo"));
                return phone.reply() + phone.lines(5);
            });
            // Position only has to be 30 followed by three digits, 30000 to 30999, because playing
            // resumes before GetPlayingInfo is answered.
            assertTrue(info, info.matches("(?s).*Duration:60000\nPosition:30\\d{3}\nPlaying:1\n"));
        }
    }

    @Test
    public void volumeIsSetAndReportedInPercent() throws Exception {
        // max is the music stream's top volume index; SetVolume takes a percent of it.
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        try (Phone phone = new Phone()) {
            ask(phone, action("Music", "SetVolume", "Value:50"));
            // 50 percent lands on max / 2 in integer division; with max 15 that is index 7.
            pumpUntil(() -> audio().getStreamVolume(AudioManager.STREAM_MUSIC) == max / 2);
            String reply = asPhone(() -> {
                phone.send(action("Music", "GetVolume"));
                return phone.reply() + phone.lines(3);
            });
            // GetVolume turns the index back into a percent with integer division, so with max 15
            // the reply is 100 * 7 / 15 = 46, not 50.
            assertEquals("REPLY:200\n\nType:Music\nExtraAction:GetVolume\nVolumeInfo:" + (100 * (max / 2) / max) + "\n", reply);

            // Value:-1 mutes the music stream instead of setting an index, and GetVolume then
            // reports -1.
            ask(phone, action("Music", "SetVolume", "Value:-1"));
            pumpUntil(() -> audio().isStreamMute(AudioManager.STREAM_MUSIC));
            reply = asPhone(() -> {
                phone.send(action("Music", "GetVolume"));
                return phone.reply() + phone.lines(3);
            });
            assertTrue(reply.endsWith("VolumeInfo:-1\n"));
        }
    }

    /**
     * Builds a REQ:DATA header for a photo whose bytes follow it. FileLen and ContLen both equal
     * length, so photo("/sd/one.png", 120) declares 120 for each. Extra lines such as Cache:1 go
     * before the closing blank line.
     */
    static String photo(String name, int length, String... extra) {
        StringBuilder sb = new StringBuilder("REQ:DATA\nType:Photo\nFileName:" + name + "\nFileLen:" + length
                + "\nContLen:" + length + "\n");
        for (String line : extra) {
            sb.append(line).append('\n');
        }
        return sb.append('\n').toString();
    }

    @Test
    public void photosAreShownCachedAndMoved() throws Exception {
        ImageView front = activity.findViewById(R.id.photo_front);
        ImageView back = activity.findViewById(R.id.photo_back);
        byte[] one = AirPlayJobsTest.png(30, 20);
        try (Phone phone = new Phone()) {
            // The first photo's reply is read with readBlock directly, so an event arriving first
            // would fail this check.
            assertEquals("REPLY:200\n\n", asPhone(() -> {
                phone.send(photo("/sd/one.png", one.length), one);
                return readBlock(phone.in);
            }));
            pumpUntil(() -> AirPlayJobsTest.bitmapOf(front) != null);
            // Child 1 is the photo screen.
            assertEquals(1, flipper().getDisplayedChild());

            // Copied so that a change made in place to the view's own matrix still shows as a
            // difference.
            Matrix before = new Matrix(front.getImageMatrix());
            ask(phone, action("Photo", "UpdateMatrix", "ScaleX:2", "ScaleY:2", "transXRatio:0.1", "transYRatio:0"));
            pumpUntil(() -> !front.getImageMatrix().equals(before));

            byte[] two = AirPlayJobsTest.png(10, 10);
            asPhone(() -> {
                // Cache:1 stores the second photo under its FileName; its reply is read but not
                // checked.
                phone.send(photo("/sd/two.png", two.length, "Cache:1"), two);
                return readBlock(phone.in);
            });
            // ShowCache looks the photo up by FileName and shows it on the back view, while a name
            // never sent gets REPLY:404.
            assertEquals("REPLY:200\n\n", ask(phone, action("Photo", "ShowCache", "FileName:/sd/two.png")));
            pumpUntil(() -> AirPlayJobsTest.bitmapOf(back) != null);
            assertEquals(10, AirPlayJobsTest.bitmapOf(back).getWidth());
            assertEquals("REPLY:404\n\n", ask(phone, action("Photo", "ShowCache", "FileName:/sd/none.png")));

            // Photo Stop returns the flipper to child 0.
            ask(phone, action("Photo", "Stop"));
            pumpUntil(() -> flipper().getDisplayedChild() == 0);
        }
    }

    @Test
    public void photoFromUrlIsFetchedAndShown() throws Exception {
        byte[] image = AirPlayJobsTest.png(50, 40);
        // Port 0 lets the system pick a free loopback port, which then goes into the PlayURL
        // address.
        try (ServerSocket web = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")); Phone phone = new Phone()) {
            // The thread answers up to two requests with the same PNG over HTTP/1.0. It ends on
            // the first IOException, such as when the server socket is closed at the end of the
            // test.
            Thread server = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = web.accept()) {
                        readBlock(s.getInputStream());
                        s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: "
                                + image.length + "\r\n\r\n").getBytes());
                        s.getOutputStream().write(image);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            server.start();
            ask(phone, action("Photo", "PlayURL", "FileName:http://127.0.0.1:" + web.getLocalPort() + "/p.png"));
            ImageView front = activity.findViewById(R.id.photo_front);
            pumpUntil(() -> AirPlayJobsTest.bitmapOf(front) != null);
            // Width 50 shows that the fetched PNG itself was decoded and shown.
            assertEquals(50, AirPlayJobsTest.bitmapOf(front).getWidth());
        }
    }

    @Test
    public void webPageOpensInABrowserIntent() throws Exception {
        try (Phone phone = new Phone()) {
            // The empty Value is sent first; the queue checks below show that only one activity
            // start is recorded, the ACTION_VIEW for the second URL.
            ask(phone, action("Other", "OpenWebPage", "Value:"));
            ask(phone, action("Other", "OpenWebPage", "Value:http://example.org/news"));
            pumpUntil(() -> {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            });
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Uri.parse("http://example.org/news"), intent.getData());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void webPageFromTheServiceOpensOnlyInABrowser() throws Exception {
        // A non-browser app that takes http ACTION_VIEW links is registered, and
        // checkActivities(true) makes Robolectric check that each started intent resolves.
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataScheme("http");
        ComponentName notBrowser = new ComponentName("org.viewer", "org.viewer.Links");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(notBrowser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(notBrowser, viewer);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With the activity paused, no activity start may be recorded, even though the registered
        // non-browser app could take the link.
        controller.pause();
        try (Phone phone = new Phone()) {
            ask(phone, action("Other", "OpenWebPage", "Value:http://example.org/news"));
            idle();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void playerStateGoesBackToThePhone() throws Exception {
        try (Phone phone = new Phone()) {
            ask(phone, action("Video", "Play", "FileName:http://10.0.0.9/e.mp4", "Value:0"));
            pumpUntil(() -> flipper().getDisplayedChild() == 2);
            activity.videoView.pause();
            // Player changes reach the phone unasked as REQ:Event blocks, one per change; they are
            // read with readBlock here because reply would skip them.
            assertEquals("REQ:Event\nType:Video\nEvent:PlayPause\n\n", asPhone(() -> readBlock(phone.in)));
            activity.videoView.play();
            assertEquals("REQ:Event\nType:Video\nEvent:PlayPlaying\n\n", asPhone(() -> readBlock(phone.in)));
            activity.videoView.onCompletion(null);
            assertEquals("REQ:Event\nType:Video\nEvent:PlayCompletion\n\n", asPhone(() -> readBlock(phone.in)));
            // The activity stops the player on an error, then the error itself follows.
            activity.videoView.onError(null, 1, 0);
            assertEquals("REQ:Event\nType:Video\nEvent:PlayStop\n\n", asPhone(() -> readBlock(phone.in)));
            assertEquals("REQ:Event\nType:Video\nEvent:PlayError\n\n", asPhone(() -> readBlock(phone.in)));
        }
        // The player error leaves the activity running.
        assertFalse(activity.isDestroyed());
        assertNotEquals(null, ShadowMediaPlayer.class);
    }
}
