/*
 * Checks timing and reporting rules of DmrServer and DmrThread under Robolectric against the
 * singleton server's renderer object, whose public fields the tests set directly. A listener
 * records each reported server state and seek target. Callbacks are posted to the main looper, so
 * each step idles that looper before asserting. The last test checks that a WatchDog told it has
 * finished exits with its normal log line.
 */
package com.gartalin.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.gartalin.airshare.EventAdapter;
import com.gartalin.smartstream.nativedmrlib;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DmrRulesTest {
    /**
     * The server is one shared instance, so listeners and field values left by one test carry into
     * the next unless reset undoes them.
     */
    final DmrServer server = DmrServer.getInstance();
    final nativedmrlib dmr = server.getDmr();
    final List<Integer> states = new ArrayList<>();
    final List<Integer> seeks = new ArrayList<>();
    final EventAdapter listener = new EventAdapter() {
        @Override
        public void onServerState(int source, int state) {
            states.add(state);
        }

        @Override
        public void onSeek(int source, int type, int to) {
            seeks.add(to);
        }
    };

    @After
    public void reset() {
        // Removing the listener and zeroing state and mediaType lets each test start from the
        // values its first assertions expect.
        server.removeListener(listener);
        dmr.state = 0;
        dmr.mediaType = 0;
    }

    void poll(DmrThread thread) {
        // pollState is private, so it is called by reflection; idling the main looper afterwards
        // delivers whatever the pass posted.
        ReflectionHelpers.callInstanceMethod(thread, "pollState");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateChangesAreReportedOnceAndSeekRestoresTheState() {
        server.addListener(listener);
        DmrThread thread = new DmrThread(server, "n", "u", 1);
        dmr.state = 9;
        poll(thread);
        // A second pass with the state unchanged must report nothing, leaving the single entry 9.
        poll(thread);
        assertEquals(List.of(9), states);

        dmr.state = 5;
        poll(thread);
        // Seek position 3 arrives as 3000 (3 × 1000); after state 6 the thread writes 5 back into
        // dmr.state and reports 5 again, giving 9, 5, 5.
        dmr.seekPosition = 3;
        dmr.state = 6;
        poll(thread);
        assertEquals(List.of(3000), seeks);
        assertEquals(5, dmr.state);
        assertEquals(List.of(9, 5, 5), states);
        poll(thread);
        assertEquals(3, states.size());
    }

    boolean updateOffMain() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<Boolean> result = worker.submit(server::updateDuration);
            // The main looper keeps running while the worker waits, so anything updateDuration
            // posts there is executed and the future can complete.
            while (!result.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return result.get();
        } finally {
            worker.shutdown();
        }
    }

    @Test
    public void positionReportsWaitHalfASecondWhilePlaying() throws Exception {
        assertFalse(updateOffMain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        dmr.state = 3;
        dmr.mediaType = 2;
        assertTrue(updateOffMain());
        // A repeat call at the same instant is refused; 499 ms later it is still refused, and at
        // exactly 500 ms it passes.
        assertFalse(updateOffMain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(updateOffMain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(updateOffMain());
        // With media type 2, state 5 is refused and state 11 accepted; media type 0 is refused.
        dmr.state = 5;
        assertFalse(updateOffMain());
        dmr.state = 11;
        assertTrue(updateOffMain());
        dmr.mediaType = 0;
        assertFalse(updateOffMain());
    }

    @Test
    public void watchDogFinishedInTimeExitsQuietly() throws Exception {
        ShadowLog.clear();
        WatchDog dog = new WatchDog();
        dog.start();
        dog.setReason("test");
        dog.finished();
        dog.join(5000);
        assertFalse(dog.isAlive());
        // The first WatchDog log entry must be the normal exit message, showing finished() ended
        // the thread before any timeout.
        assertEquals("Exit as normal.", ShadowLog.getLogsForTag("WatchDog").get(0).msg);
        assertTrue(SystemClock.uptimeMillis() >= 0);
    }
}
