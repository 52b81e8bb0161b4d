/*
 * Robolectric tests of the AirPlay rules: parsing of requests, responses and text-body headers,
 * the stop type AirPlayServer.onSessionStop reports to listeners, and how TaskScheduler replaces
 * and stops servers. The scheduler and port tests use the real local port 7000.
 */
package com.gartalin.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartalin.airshare.EventAdapter;
import com.gartalin.airshare.HttpMessage;
import com.gartalin.airshare.TaskScheduler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirPlayRulesTest {

    static ByteArrayInputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestParsingReadsLineHeadersAndLength() throws IOException {
        // The value loses its spaces to give "abc", the colon-less "Flag" line still counts with
        // an empty value, and the lower-case content-length header still sets contentLength to 12.
        HttpMessage m = HttpMessage.parse(in("POST /play?x=1 HTTP/1.1\r\nX-Apple-Session-ID:  abc \r\n"
                + "content-length: 12\r\nFlag\r\n\r\nbody"), new byte[256]);
        assertEquals("POST", m.method);
        assertEquals("/play?x=1", m.path);
        assertEquals("HTTP/1.1", m.version);
        assertEquals("abc", m.getHeader("X-Apple-Session-ID"));
        assertEquals("", m.getHeader("Flag"));
        assertEquals(12, m.contentLength);

        // A head that is only a blank line gives null, and a request without a length header has
        // contentLength -1.
        assertNull(HttpMessage.parse(in("\r\n"), new byte[16]));
        assertEquals(-1, HttpMessage.parse(in("GET / HTTP/1.1\r\n\r\n"), new byte[64]).contentLength);
    }

    @Test
    public void responseParsingNeedsAFullStatusLine() throws IOException {
        HttpResponse r = HttpResponse.parse(in("HTTP/1.1 404 Not Found\r\nContent-Length: 3\r\n\r\n"), new byte[128]);
        assertEquals(404, r.code);
        assertEquals("Not Found", r.reasonPhrase);
        assertEquals(3, r.contentLength);
        // An empty stream gives null, but a status line without a reason phrase must throw
        // IOException.
        assertNull(HttpResponse.parse(in(""), new byte[16]));
        try {
            HttpResponse.parse(in("HTTP/1.1 200\r\n\r\n"), new byte[64]);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void textBodyHeadersAreTrimmedUpToTheEnd() {
        // Both \r\n and \n end a line and the last line needs no line end; unlike
        // FileUtils.parseHeaders, text with no colon gives an empty map, not null.
        Map headers = HttpMessage.parseHeaders("Content-Location: http://a/b.mp4\r\nStart-Position:0.5\nLast: x");
        assertEquals("http://a/b.mp4", headers.get("Content-Location"));
        assertEquals("0.5", headers.get("Start-Position"));
        assertEquals("x", headers.get("Last"));
        assertTrue(HttpMessage.parseHeaders("no colon here").isEmpty());
    }

    static final class Stops extends EventAdapter {
        final List<Integer> types = new ArrayList<>();

        @Override
        public void onStopPlayback(int source, int type) {
            types.add(type);
        }
    }

    @Test
    public void sessionStopPicksPhotoOrVideoByModeThenSession() {
        AirPlayBonjour host = AirPlayBonjour.getInstance();
        Stops stops = new Stops();
        host.addListener(stops);
        AirPlayServer server = new AirPlayServer(host);
        // Seven stops give six recorded types, so at least one of these calls reports no stop; the
        // first two pick by mode alone, the later "event" ones by comparing the session ID with
        // photoSession and videoSession.
        server.onSessionStop("t", "photo", null, true);
        server.onSessionStop("t", "video", "v", true);
        server.onSessionStop("t", "unknown", null, false);
        server.photoSession = "p";
        server.videoSession = "v";
        server.onSessionStop("t", "event", "p", false);
        server.onSessionStop("t", "event", "v", false);
        server.onSessionStop("t", "event", "other", false);
        server.photoSession = null;
        server.onSessionStop("t", "event", "other", false);
        // Stops reach the listener through posted work, so the main looper is drained before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        host.removeListener(stops);
        assertEquals(List.of(0, 3, 0, 3, 0, 3), stops.types);
    }

    @Test
    public void schedulerRestartsTheServerOnItsPort() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        AirPlayServer first = new AirPlayServer(AirPlayBonjour.getInstance());
        scheduler.execute(first);
        answers();
        AirPlayServer second = new AirPlayServer(AirPlayBonjour.getInstance());
        // Executing a second server makes the scheduler end the first, after which port 7000
        // answers again for the second.
        scheduler.execute(second);
        first.join(5000);
        assertTrue(!first.isAlive());
        answers();
        assertSame(second, scheduler.getRunning());
        // stop ends the running server and leaves getRunning null.
        scheduler.stop();
        second.join(5000);
        assertNull(scheduler.getRunning());
    }

    @Test
    public void serverWhosePortIsTakenEnds() throws Exception {
        // With port 7000 held here the server can't bind it, and its thread has to end within five
        // seconds.
        try (ServerSocket taken = new ServerSocket(7000)) {
            AirPlayServer server = new AirPlayServer(AirPlayBonjour.getInstance());
            new TaskScheduler().execute(server);
            server.join(5000);
            assertFalse(server.isAlive());
        }
    }

    /**
     * Tries to connect up to 100 times, 50 ms apart, so the port gets about five seconds to open.
     */
    static void answers() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 7000)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        fail("port 7000 does not answer");
    }
}
