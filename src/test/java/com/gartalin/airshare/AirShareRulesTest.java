/*
 * Robolectric tests of the AirShare side: header and message parsing, TypedMessage discovery,
 * DataWriter progress and file handling, the three-entry photo cache, and the live server on port
 * 8850 driven through a loopback socket as a phone would. Each test that starts the singleton
 * AirShareServer relies on @After to shut it down again.
 */
package com.gartalin.airshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AirShareRulesTest {

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shuts the shared singleton down after every test, whether or not the test started it.
     */
    @After
    public void stop() {
        AirShareServer.getInstance().shutdown();
    }

    @Test
    public void requestHeadersParseLinesAndContentLength() throws IOException {
        // Only the first colon splits a line, so FileName keeps "/a/b:c.jpg"; the spaces around
        // ContLen's value are trimmed to give contentLength 12.
        RequestHeaders h = RequestHeaders.parseHeaders(in("REQ:DATA\nFileName:/a/b:c.jpg\nContLen: 12 \nScaleX:1.5\n\n"),
                new byte[128]);
        assertEquals("DATA", h.getString("REQ"));
        assertEquals("/a/b:c.jpg", h.getString("FileName"));
        assertEquals(12, h.contentLength);
        assertEquals(1.5f, h.getFloat("ScaleX", 0), 0);
        // Missing keys give back the default passed in.
        assertEquals(7, h.getInt("Missing", 7));
        assertTrue(h.getBoolean("Missing", true));
        // A lone blank line gives null, while a line without a colon throws; MessageBundle instead
        // answers null.
        assertNull(RequestHeaders.parseHeaders(in("\n"), new byte[16]));
        try {
            RequestHeaders.parseHeaders(in("no colon\n\n"), new byte[32]);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void messageBundleNeedsKeyValueLines() {
        // Both \r\n and \n end a line; one line that isn't Key:Value, or empty text, makes the
        // whole parse null.
        MessageBundle m = MessageBundle.parseMessage("Type:com.gartalin.airshare\r\nAction:Discover\n");
        assertEquals("com.gartalin.airshare", m.getString("Type"));
        assertEquals("Discover", m.getString("Action"));
        assertNull(MessageBundle.parseMessage("Type:x\ngarbage\n"));
        assertNull(MessageBundle.parseMessage(""));
    }

    @Test
    public void discoverOfTheSameTypeRearmsTheAnnouncement() {
        TypedMessage message = new TypedMessage("com.gartalin.airshare");
        // A Discover of another type and an Event of this type both leave pendingCount at 0; only
        // a Discover of the own type sets it to 5.
        message.onMessage(MessageBundle.parseMessage("Type:other\nAction:Discover\n"), null);
        message.onMessage(MessageBundle.parseMessage("Type:com.gartalin.airshare\nAction:Event\n"), null);
        assertEquals(0, (int) ReflectionHelpers.getField(message, "pendingCount"));
        message.onMessage(MessageBundle.parseMessage("Type:com.gartalin.airshare\nAction:Discover\n"), null);
        assertEquals(5, (int) ReflectionHelpers.getField(message, "pendingCount"));
    }

    @Test
    public void interruptEndsTheReceiveLoop() throws InterruptedException {
        TypedMessage message = new TypedMessage("com.gartalin.airshare");
        // receiveLoop runs on its own thread; interrupt must make it return, which the five-second
        // join checks.
        Thread loop = new Thread(message::receiveLoop);
        loop.start();
        message.interrupt();
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    static final class Progress extends EventAdapter {
        final List<Integer> percents = new ArrayList<>();
        final List<Integer> stops = new ArrayList<>();
        final List<Integer> opens = new ArrayList<>();

        @Override
        public void onTransferProgress(int source, int type, int percent, boolean open) {
            percents.add(percent);
        }

        @Override
        public void onStopPlayback(int source, int type) {
            stops.add(type);
        }

        @Override
        public void onOpenFile(int type) {
            opens.add(type);
        }
    }

    @Test
    public void dataWriterReportsProgressAndCompletesOnlyWhenWhole() throws IOException {
        File dir = Files.createTempDirectory("recv").toFile();
        // old.bin shows that begin empties the receive directory before a new file.
        new File(dir, "old.bin").createNewFile();
        Progress progress = new Progress();
        AirShareServer.getInstance().addListener(progress);
        DataWriter writer = new DataWriter(new ShareServer(AirShareServer.getInstance(), dir));

        // Only the last name of the phone's path is kept, so the file lands at dir/report.pdf.
        assertTrue(writer.begin("/phone/report.pdf", 10, 6));
        assertFalse(new File(dir, "old.bin").exists());
        // readBody returns true once all ten declared bytes are in, and only then is the writer
        // complete.
        assertTrue(writer.readBody(in("0123456789"), new byte[4], 10, true));
        assertTrue(writer.isComplete());
        File file = writer.takeFile();
        assertEquals(new File(dir, "report.pdf"), file);
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(file.canRead());
        // Progress events are posted, so the main looper is drained before the last percent, 100,
        // is read.
        idle();
        assertEquals(100, (int) progress.percents.get(progress.percents.size() - 1));

        // A transfer past 2^31 / 100 bytes still reports 0 to 100.
        int big = 30 << 20;
        // 30 << 20 is 31,457,280 bytes; times 100 that is 3,145,728,000, above the int maximum of
        // 2,147,483,647, yet each percent must stay within 0 to 100.
        assertTrue(writer.begin("/phone/big.pdf", big, 6));
        assertTrue(writer.readBody(new ByteArrayInputStream(new byte[big]), new byte[1 << 16], big, true));
        idle();
        assertTrue(progress.percents.stream().allMatch(p -> p >= 0 && p <= 100));
        assertEquals(100, (int) progress.percents.get(progress.percents.size() - 1));

        assertTrue(writer.begin("/phone/short.pdf", 10, 6));
        // The stream ends after four of ten bytes, so readBody returns false, the writer stays
        // incomplete and cancel deletes short.pdf.
        assertFalse(writer.readBody(in("0123"), new byte[4], 10, true));
        assertFalse(writer.isComplete());
        writer.cancel();
        assertFalse(new File(dir, "short.pdf").exists());
        AirShareServer.getInstance().removeListener(progress);
    }

    @Test
    public void photoCacheKeepsThreeAndReplacesTheSameKey() {
        // Keys a, b, c fill the cache; b again replaces the old b and moves to the end (a, c, b);
        // d then pushes out the oldest, a, leaving c, b, d.
        ShareServer server = new ShareServer(AirShareServer.getInstance(), new File("."));
        for (String key : new String[] { "a", "b", "c", "b", "d" }) {
            server.cacheFile(key, new ByteArrayInputStream(key.getBytes()), true);
        }
        List<String> keys = new ArrayList<>();
        for (Object e : server.fileCache) {
            keys.add(((CacheEntry) e).key);
        }
        assertEquals(List.of("c", "b", "d"), keys);
        assertFalse(server.showCachedFile("a"));
    }

    /**
     * Writes the head and body, then reads the reply until two \n in a row or the end of the
     * stream.
     */
    static String send(Socket phone, String message, byte[] body) throws IOException {
        OutputStream out = phone.getOutputStream();
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
        StringBuilder sb = new StringBuilder();
        InputStream in = phone.getInputStream();
        for (int b, last = 0; (b = in.read()) != -1; last = b) {
            sb.append((char) b);
            if (b == '\n' && last == '\n') {
                break;
            }
        }
        return sb.toString();
    }

    static Socket phone() throws Exception {
        for (int i = 0;; i++) {
            try {
                return new Socket(InetAddress.getByName("127.0.0.1"), 8850);
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * A one-byte Photo DATA request; each extra line such as "Cache1:a" names an earlier photo to
     * keep, and the trailing blank line ends the head.
     */
    static String photo(String name, String... keep) {
        StringBuilder sb = new StringBuilder("REQ:DATA\nType:Photo\nFileName:" + name + "\nFileLen:1\nContLen:1\n");
        for (String k : keep) {
            sb.append(k).append('\n');
        }
        return sb.append('\n').toString();
    }

    @Test
    public void uploadKeepsOnlyItselfAndTheNamedCaches() throws Exception {
        AirShareServer server = AirShareServer.getInstance();
        server.start("Test", "id", RuntimeEnvironment.getApplication());
        try (Socket phone = phone()) {
            send(phone, photo("a"), new byte[] { 1 });
            send(phone, photo("b"), new byte[] { 1 });
            send(phone, photo("c", "Cache1:a"), new byte[] { 1 });
            // d names c and the already dropped b, so a goes too and only c and d stay.
            send(phone, photo("d", "Cache1:c", "Cache2:b"), new byte[] { 1 });
            ShareServer share = ReflectionHelpers.getField(server, "server");
            List<String> keys = new ArrayList<>();
            for (Object e : share.fileCache) {
                keys.add(((CacheEntry) e).key);
            }
            // b went when c came without naming it.
            assertEquals(List.of("c", "d"), keys);
            // A nine-byte photo whose body stops after four bytes must be refused with REPLY:500.
            phone.getOutputStream().write("REQ:DATA\nType:Photo\nFileName:e\nFileLen:9\nContLen:9\n\n".getBytes());
            assertEquals("REPLY:500\n\n", sendShort(phone));
        }
    }

    static String sendShort(Socket phone) throws IOException {
        // The phone gives up after four of nine bytes.
        phone.getOutputStream().write(new byte[] { 1, 2, 3, 4 });
        // Half-closing the output lets the server see the end of the stream; the reply is then
        // read until the server closes the socket.
        phone.shutdownOutput();
        StringBuilder sb = new StringBuilder();
        for (int b; (b = phone.getInputStream().read()) != -1;) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    @Test
    public void actionTypeSelectsTheMediaOfStopAndOpen() throws Exception {
        AirShareServer server = AirShareServer.getInstance();
        server.start("Test", "id", RuntimeEnvironment.getApplication());
        Progress listener = new Progress();
        server.addListener(listener);
        try (Socket phone = phone()) {
            for (String type : new String[] { "Video", "Music", "APK", "Apps", "DOCUMENT", "Photo", "Other" }) {
                send(phone, "REQ:ACTION\nType:" + type + "\nAction:Stop\n\n", new byte[0]);
            }
            send(phone, "REQ:ACTION\nType:APK\nAction:OpenFile\n\n", new byte[0]);
            send(phone, "REQ:ACTION\nType:DOCUMENT\nAction:OpenFile\n\n", new byte[0]);
        }
        // Listener calls are posted, so the looper is drained before the lists are compared.
        idle();
        // Stop maps Video to 3, Music 1, APK 4, Apps 5, DOCUMENT 6, Photo -1 and Other 0; one more
        // stop of -1 follows, and OpenFile reports 4 for APK and 6 for DOCUMENT.
        assertArrayEquals(new Object[] { 3, 1, 4, 5, 6, -1, 0, -1 }, listener.stops.toArray());
        assertEquals(List.of(4, 6), listener.opens);
    }
}
