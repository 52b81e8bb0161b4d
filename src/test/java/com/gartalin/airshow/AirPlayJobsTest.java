/*
 * Drives the running activity end to end as an AirPlay phone would: the test opens sockets to port
 * 7000, writes hand-built HTTP/1.1 requests, parses the replies and then checks the registered NSD
 * service, the flipper, photo and video views and the events sent back over a reverse connection.
 * Socket work goes through asPhone from AppTestBase, and view checks wait through pumpUntil, idle
 * or idleFor so that work the app posts to the main looper has run first.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * AirPlay jobs, as a phone drives them over HTTP on port 7000.
 */
public class AirPlayJobsTest extends AppTestBase {

    /**
     * A parsed reply: status code, headers by name, body as UTF-8 text.
     */
    static final class Response {
        int code;
        Map<String, String> headers = new HashMap<>();
        String body;
    }

    /**
     * Callers pass whole header lines ending in \r\n; Content-Length is always added from the
     * body, 0 for an empty one.
     */
    static void send(Socket s, String method, String path, String headers, byte[] body) throws IOException {
        String head = method + " " + path + " HTTP/1.1\r\n" + headers
                + "Content-Length: " + body.length + "\r\n\r\n";
        s.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
        s.getOutputStream().write(body);
        s.getOutputStream().flush();
    }

    /**
     * The code is the second space-separated word of the status line, header lines split at the
     * first colon with trimmed values, which drops a trailing \r, and exactly Content-Length body
     * bytes, 0 when absent, are read.
     */
    static Response read(InputStream in) throws IOException {
        Response r = new Response();
        String[] lines = readBlock(in).split("\n");
        r.code = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            String[] kv = lines[i].split(":", 2);
            r.headers.put(kv[0], kv[1].trim());
        }
        int length = Integer.parseInt(r.headers.getOrDefault("Content-Length", "0"));
        byte[] body = in.readNBytes(length);
        r.body = new String(body, StandardCharsets.UTF_8);
        return r;
    }

    Response exchange(Socket s, String method, String path, String headers, byte[] body) throws Exception {
        return asPhone(() -> {
            send(s, method, path, headers, body);
            return read(s.getInputStream());
        });
    }

    /**
     * Opens a new connection for one request and closes it after the reply.
     */
    Response exchange(String method, String path, String headers, String body) throws Exception {
        try (Socket s = connect(7000)) {
            return exchange(s, method, path, headers, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG, the body a phone sends to /photo.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Null when the view holds no bitmap drawable, such as before any photo arrives.
     */
    static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    ViewFlipper flipper() {
        // The tests below find the photo on child 1, the video on child 2, and child 0 again after
        // a stop or an empty play.
        return activity.findViewById(R.id.main_view_flipper);
    }

    VideoView video() {
        return activity.findViewById(R.id.video_view);
    }

    @Test
    public void discoveryRegistersAirPlayServiceAndRefreshRegistersItAgain() {
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(AirShowPrefs.displayName);
        key.setServiceType("_airplay._tcp.");
        // The service is looked up by display name and the _airplay._tcp. type, waiting until it
        // is registered.
        pumpUntil(() -> nsd.getRegistrationListener(key) != null);
        NsdServiceInfo info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key));
        assertEquals(7000, info.getPort());
        assertEquals(AirShowPrefs.macAddress,
                new String(info.getAttributes().get("deviceid"), StandardCharsets.UTF_8));
        // The TXT features value 0x2913 is 10515 in decimal, the same number /server-info reports.
        assertEquals("0x2913", new String(info.getAttributes().get("features"), StandardCharsets.UTF_8));
        assertEquals("TVDongle1,0", new String(info.getAttributes().get("model"), StandardCharsets.UTF_8));
        assertEquals("120.2", new String(info.getAttributes().get("srcvers"), StandardCharsets.UTF_8));

        // After reset forgets the registration, a click on the refresh view must register the
        // service again.
        ShadowNsdManager.reset();
        activity.findViewById(R.id.main_refresh).performClick();
        pumpUntil(() -> nsd.getRegistrationListener(key) != null);
    }

    @Test
    public void serverInfoAnswersThePlistOfTheDevice() throws Exception {
        Response r = exchange("GET", "/server-info", "", "");
        assertEquals(200, r.code);
        assertEquals("text/x-apple-plist+xml", r.headers.get("Content-Type"));
        NSDictionary plist = (NSDictionary) com.dd.plist.PropertyListParser.parse(
                r.body.getBytes(StandardCharsets.UTF_8));
        assertEquals(AirShowPrefs.macAddress, plist.objectForKey("deviceid").toString());
        assertEquals("10515", plist.objectForKey("features").toString());
        assertEquals("TVDongle1,0", plist.objectForKey("model").toString());
        assertEquals("120.2", plist.objectForKey("srcvers").toString());
    }

    @Test
    public void photoIsShownAndAssetsAreCachedByKey() throws Exception {
        ImageView front = activity.findViewById(R.id.photo_front);
        try (Socket s = connect(7000)) {
            // Asset A is shown at once: the flipper moves to child 1 and the front view holds the
            // 40-pixel-wide image.
            assertEquals(200, exchange(s, "POST", "/photo", "X-Apple-AssetKey: A\r\n", png(40, 30)).code);
            pumpUntil(() -> bitmapOf(front) != null);
            assertEquals(1, flipper().getDisplayedChild());
            assertEquals(40, bitmapOf(front).getWidth());

            // Cached only: the back image stays empty.
            ImageView back = activity.findViewById(R.id.photo_back);
            // cacheOnly stores B without showing it; the sleep and idle give any display a chance
            // to happen before the back view is checked empty.
            assertEquals(200, exchange(s, "POST", "/photo",
                    "X-Apple-AssetKey: B\r\nX-Apple-AssetAction: cacheOnly\r\n", png(20, 10)).code);
            sleep(300);
            idle();
            assertNull(bitmapOf(back));

            // displayCached with an empty body shows B from the cache on the back view, 20 pixels
            // wide.
            assertEquals(200, exchange(s, "POST", "/photo",
                    "X-Apple-AssetKey: B\r\nX-Apple-AssetAction: displayCached\r\n", new byte[0]).code);
            pumpUntil(() -> bitmapOf(back) != null);
            assertEquals(20, bitmapOf(back).getWidth());

            // A displayCached for a key never cached is answered 412.
            assertEquals(412, exchange(s, "POST", "/photo",
                    "X-Apple-AssetKey: C\r\nX-Apple-AssetAction: displayCached\r\n", new byte[0]).code);
        }
    }

    @Test
    public void playTextBodyPlaysUrlFromFractionWithSenderAddress() throws Exception {
        Response r = exchange("POST", "/play", "X-Apple-Session-ID: S1\r\n",
                "Content-Location: http://phone.local:7001/movie.mp4\r\nStart-Position: 0.25\r\n");
        assertEquals(200, r.code);
        pumpUntil(() -> flipper().getDisplayedChild() == 2);
        ShadowVideoView shadow = shadowOf(video());
        assertEquals("http://127.0.0.1:7001/movie.mp4", shadow.getVideoPath());

        // Once prepared with a 200000 ms duration, Start-Position 0.25 seeks to 0.25 × 200000 =
        // 50000 ms.
        ReflectionHelpers.setField(shadow, "duration", 200000);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(50000, video().getCurrentPosition());
    }

    @Test
    public void playBinaryPlistBodyPlaysItsUrl() throws Exception {
        NSDictionary dict = new NSDictionary();
        dict.put("Content-Location", "http://10.9.8.7/clip.mov");
        dict.put("Start-Position", 0.5);
        try (Socket s = connect(7000)) {
            Response r = exchange(s, "POST", "/play", "Content-Type: application/x-apple-binary-plist\r\n",
                    BinaryPropertyListWriter.writeToArray(dict));
            assertEquals(200, r.code);
        }
        pumpUntil(() -> "http://10.9.8.7/clip.mov".equals(shadowOf(video()).getVideoPath()));
    }

    @Test
    public void emptyContentLocationIsAnsweredAndPlaysNothing() throws Exception {
        // An empty Content-Location still gets 200, but no video path is set and the flipper stays
        // on child 0.
        assertEquals(200, exchange("POST", "/play", "", "Content-Location: \r\n").code);
        sleep(200);
        idle();
        assertNull(shadowOf(video()).getVideoPath());
        assertEquals(0, flipper().getDisplayedChild());
    }

    @Test
    public void scrubRateAndStopControlTheVideo() throws Exception {
        ShadowVideoView shadow = shadowOf(video());
        try (Socket s = connect(7000)) {
            exchange(s, "POST", "/play", "X-Apple-Session-ID: S\r\n", "Content-Location: http://10.1.1.1/v.mp4\r\n".getBytes());
            pumpUntil(() -> flipper().getDisplayedChild() == 2);
            ReflectionHelpers.setField(shadow, "duration", 90000);

            // The position is in seconds: 12.5 becomes 12500 ms on the view.
            assertEquals(200, exchange(s, "POST", "/scrub?position=12.5", "X-Apple-Session-ID: S\r\n", new byte[0]).code);
            pumpUntil(() -> video().getCurrentPosition() == 12500);

            Response scrub = exchange(s, "GET", "/scrub", "X-Apple-Session-ID: S\r\n", new byte[0]);
            // GET /scrub reports in seconds: the 90000 ms duration as 90.0 and the position as
            // 12.5.
            assertEquals("duration: 90.0\r\nposition: 12.5\r\n", scrub.body);
            Response info = exchange(s, "GET", "/playback-info", "X-Apple-Session-ID: S\r\n", new byte[0]);
            // While the video plays, playback-info reports rate 1.0.
            assertTrue(info.body.contains("<key>rate</key>\r\n    <real>1.0</real>"));

            // Rate 0 pauses the view and rate 1 starts it again.
            exchange(s, "POST", "/rate?value=0", "X-Apple-Session-ID: S\r\n", new byte[0]);
            pumpUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.PAUSE);
            exchange(s, "POST", "/rate?value=1", "X-Apple-Session-ID: S\r\n", new byte[0]);
            pumpUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.START);

            // A stop soon after a pause resumes the video instead.
            exchange(s, "POST", "/rate?value=0", "X-Apple-Session-ID: S\r\n", new byte[0]);
            exchange(s, "POST", "/stop", "X-Apple-Session-ID: S\r\n", new byte[0]);
            pumpUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.START);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        try (Socket s = connect(7000)) {
            exchange(s, "POST", "/play", "X-Apple-Session-ID: T\r\n", "Content-Location: http://10.1.1.1/w.mp4\r\n".getBytes());
            exchange(s, "POST", "/stop", "X-Apple-Session-ID: T\r\n", new byte[0]);
            // Here the stop follows a play with no pause before it, so the video really stops.
            pumpUntil(() -> shadow.getCurrentVideoState() == ShadowVideoView.STOP);
        }
        // The flipper still shows the video right after the stop and returns to child 0 only after
        // 2.5 more seconds of looper time.
        assertEquals(2, flipper().getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, flipper().getDisplayedChild());
    }

    /** Reads one event that the app POSTs and answers it as the phone does. */
    static String readEvent(Socket events) throws IOException {
        String head = readBlock(events.getInputStream());
        // The (?s) flag lets .* cross line ends, so the regex pulls the Content-Length digits from
        // anywhere in the head; the result is head and body joined.
        int length = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        String body = new String(events.getInputStream().readNBytes(length), StandardCharsets.US_ASCII);
        events.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
        return head + body;
    }

    @Test
    public void reverseConnectionCarriesVideoEventsToThePhone() throws Exception {
        try (Socket events = connect(7000); Socket control = connect(7000)) {
            // /reverse with Upgrade: PTTH/1.0 gets 101 and turns this socket around: the app then
            // POSTs its events on it, while requests for session E1 go over the other socket.
            Response r = exchange(events, "POST", "/reverse", "X-Apple-Session-ID: E1\r\nUpgrade: PTTH/1.0\r\n",
                    new byte[0]);
            assertEquals(101, r.code);
            exchange(control, "POST", "/play", "X-Apple-Session-ID: E1\r\n",
                    "Content-Location: http://10.1.1.1/v.mp4\r\n".getBytes());
            pumpUntil(() -> flipper().getDisplayedChild() == 2);

            // Pausing the view makes the app send a video event in state paused, tagged with
            // session E1.
            activity.videoView.pause();
            String event = asPhone(() -> readEvent(events));
            assertTrue(event.startsWith("POST /event HTTP/1.1"));
            assertTrue(event.contains("X-Apple-Session-ID: E1"));
            assertTrue(event.contains("<string>video</string>"));
            assertTrue(event.contains("<string>paused</string>"));

            // play sends a second event, in state playing.
            activity.videoView.play();
            String playing = asPhone(() -> readEvent(events));
            assertTrue(playing.contains("<string>playing</string>"));
        }
    }

    @Test
    public void newSessionStopsTheOldOneAndBackStopsTheSession() throws Exception {
        try (Socket first = connect(7000); Socket second = connect(7000)) {
            exchange(first, "POST", "/play", "X-Apple-Session-ID: A\r\n",
                    "Content-Location: http://10.1.1.1/a.mp4\r\n".getBytes());
            exchange(second, "POST", "/play", "X-Apple-Session-ID: B\r\n",
                    "Content-Location: http://10.1.1.1/b.mp4\r\n".getBytes());
            // A play for session B makes the server close the connection of session A, so reading
            // it gives end of stream, -1.
            assertEquals(-1, (int) asPhone(() -> first.getInputStream().read()));

            pumpUntil(() -> "http://10.1.1.1/b.mp4".equals(shadowOf(video()).getVideoPath()));
            idle();
            // Back ends session B the same way and returns the flipper to child 0.
            activity.onBackPressed();
            assertEquals(-1, (int) asPhone(() -> second.getInputStream().read()));
            assertEquals(0, flipper().getDisplayedChild());
        }
    }

    @Test
    public void otherPathsGetTheirAnswers() throws Exception {
        try (Socket s = connect(7000)) {
            // Each of these paths is answered 200; slideshows gets an empty dictionary and
            // setProperty an errorCode of 0.
            assertEquals(200, exchange(s, "GET", "/slideshow-features", "", new byte[0]).code);
            Response show = exchange(s, "PUT", "/slideshows/1", "", new byte[0]);
            assertTrue(show.body.contains("<dict>\r\n  </dict>"));
            Response set = exchange(s, "PUT", "/setProperty?forwardEndTime", "", new byte[0]);
            assertTrue(set.body.contains("<key>errorCode</key>\r\n    <integer>0</integer>"));
            assertEquals(200, exchange(s, "GET", "/getProperty?playbackAccessLog", "", new byte[0]).code);
            // An unknown path still gets 200, with an empty body.
            Response unknown = exchange(s, "GET", "/nothing-here", "", new byte[0]);
            assertEquals(200, unknown.code);
            assertEquals("0", unknown.headers.get("Content-Length"));
        }
        // None of these requests takes the activity down.
        assertFalse(activity.isDestroyed());
        assertNotNull(activity.videoView);
    }
}
