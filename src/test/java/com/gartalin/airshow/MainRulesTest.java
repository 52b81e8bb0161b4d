/*
 * Covers three app-wide rules without starting the activity: the device identity that AirShowPrefs
 * derives from one stored int, NetworkDetector sharing a single registered broadcast receiver
 * among its listeners, and AirShowService replaying commands that AirShowEventAdapter queued. Each
 * test first resets statics through AppTestBase.newProcess, because NetworkDetector's receiver and
 * callback list and the pending command queue would otherwise carry over from earlier tests.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.NetworkInfo;

import com.gartalin.airshare.EventAdapter;
import com.gartalin.airshare.NetworkDetector;
import com.gartalin.airshare.NetworkStateListener;
import com.gartalin.airshare.TrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void newProcess() {
        AppTestBase.newProcess();
    }

    /**
     * Counts only receivers whose class is named NetworkChangeReceiver, so other registered
     * receivers do not affect the count.
     */
    long networkReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getSimpleName().equals("NetworkChangeReceiver")).count();
    }

    @Test
    public void identityComesFromOneStoredNumber() {
        // The stored number supplies the last digits of both identities: 0x12AB34CD ends the uuid
        // as 12ab34cd and the MAC address as 12:AB:34:CD.
        app.getSharedPreferences("airshow_preference", 0).edit().putInt("key_uuid", 0x12AB34CD).commit();
        AirShowPrefs.initIdentity(app);
        assertEquals("uuid:bb66ac6e-4e59-58dc-bafa-ce6a12ab34cd", AirShowPrefs.uuid);
        assertEquals("46:00:12:AB:34:CD", AirShowPrefs.macAddress);
        assertEquals("Air Show", AirShowPrefs.displayName);

        // With nothing stored, initIdentity stores a nonzero number, and a second call reuses it,
        // giving the same uuid.
        app.getSharedPreferences("airshow_preference", 0).edit().clear().commit();
        AirShowPrefs.initIdentity(app);
        int made = app.getSharedPreferences("airshow_preference", 0).getInt("key_uuid", 0);
        assertTrue(made != 0);
        String uuid = AirShowPrefs.uuid;
        AirShowPrefs.initIdentity(app);
        assertEquals(uuid, AirShowPrefs.uuid);
    }

    @Test
    public void oneReceiverServesAllNetworkListeners() {
        List<Boolean> heard = new ArrayList<>();
        NetworkStateListener first = heard::add;
        NetworkStateListener second = heard::add;
        // Registering first twice still delivers once to it: the broadcast with wifi_state 13
        // leaves exactly two entries, true from each listener.
        NetworkDetector.registerCallback(app, first);
        NetworkDetector.registerCallback(app, first);
        NetworkDetector.registerCallback(app, second);
        assertEquals(1, networkReceivers());
        app.sendBroadcast(new android.content.Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true), heard);

        // The receiver stays while a listener remains; unregistering first a second time changes
        // nothing, and removing second unregisters the receiver.
        NetworkDetector.unregisterCallback(app, first);
        NetworkDetector.unregisterCallback(app, first);
        assertEquals(1, networkReceivers());
        NetworkDetector.unregisterCallback(app, second);
        assertEquals(0, networkReceivers());
    }

    @Test
    public void connectedWifiDirectCountsAsNetwork() {
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network the detector reports disconnected, yet a connected Wi-Fi Direct
        // network info in the P2P broadcast still makes the listener hear true.
        assertFalse(NetworkDetector.isNetworkConnected(app));
        NetworkInfo p2p = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true,
                NetworkInfo.State.CONNECTED);
        List<Boolean> heard = new ArrayList<>();
        NetworkStateListener listener = heard::add;
        NetworkDetector.registerCallback(app, listener);
        app.sendBroadcast(new android.content.Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO, p2p));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NetworkDetector.unregisterCallback(app, listener);
        assertEquals(List.of(true), heard);
    }

    @Test
    public void pendingCommandsReplayAsTheyCame() {
        AirShowEventAdapter away = new AirShowEventAdapter();
        TrackInfo track = new TrackInfo();
        // Both calls only queue commands in pendingCommands; dispatchPending hands them to the
        // given adapter in arrival order, with the same TrackInfo object, and leaves the queue
        // empty.
        away.onPlay(1, 3, track);
        away.onTransferProgress(2, 6, 40, true);
        List<String> replayed = new ArrayList<>();
        AirShowService.dispatchPending(new EventAdapter() {
            @Override
            public void onPlay(int source, int type, TrackInfo ti) {
                replayed.add("track " + source + " " + type + " " + (ti == track));
            }

            @Override
            public void onTransferProgress(int source, int type, int progress, boolean open) {
                replayed.add("state " + source + " " + type + " " + progress + " " + open);
            }
        });
        assertEquals(List.of("track 1 3 true", "state 2 6 40 true"), replayed);
        assertTrue(AirShowService.pendingCommands.isEmpty());
    }
}
