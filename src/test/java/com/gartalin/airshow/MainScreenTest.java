/*
 * Drives the main AirShow screen and its background service under Robolectric, starting from the
 * activity, controller and service that AppTestBase has already set up. Tests check what a start
 * leaves behind (service intent, ongoing notification, alarm, stored id, listening sockets), how
 * the home page reacts to network broadcasts, the buttons and back key, commands that arrive while
 * the screen is paused, the tips dialog, the boot receiver and the exit and restart flags read on
 * resume. Sender-side steps go through an AirShareJobsTest.Phone inside asPhone, and pumpUntil
 * then waits until the view flipper reaches the player page. The last test records, with its own
 * status listener, when the previous sender is told of a stop.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.FileUtils;
import com.gartalin.airshare.NetworkDetector;
import com.gartalin.dmr.DmrServer;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTestBase {

    /**
     * The Robolectric application, used here for system services, shared preferences and
     * started-intent queues.
     */
    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The main page flipper: child 0 is the home page, and a PlayURL video brings up child 2.
     */
    ViewFlipper flipper() {
        return activity.findViewById(R.id.main_view_flipper);
    }

    @Test
    public void startRunsTheServiceAndItsServers() throws Exception {
        // The start intent was queued before the test body ran; getNextStartedService removes it
        // from the queue, so it can be read only once.
        Intent asked = shadowOf((android.app.Application) app()).getNextStartedService();
        assertEquals(AirShowService.class.getName(), asked.getComponent().getClassName());
        assertEquals("action_start", asked.getAction());

        // The notification is looked up by the id it is posted under, and its flags must carry the
        // ongoing bit.
        Notification ongoing = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0x7f020006);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(alarms()).peekNextScheduledAlarm().getType());

        // An int of 0 is the default for a missing key, so a nonzero value shows an id was
        // generated and stored.
        int stored = app().getSharedPreferences("airshow_preference", 0).getInt("key_uuid", 0);
        assertTrue(stored != 0);
        // The uuid must end in the stored int as eight lowercase hex digits, e.g. a stored 6699
        // gives the suffix "00001a2b".
        assertTrue(AirShowPrefs.uuid.endsWith(String.format("%08x", stored)));
        assertEquals(AirShowPrefs.displayName, DmrServer.getInstance().getDmr().friendlyName);
        // A refused connection throws, so opening and closing each socket proves both local ports
        // are listening.
        new Socket("127.0.0.1", 8850).close();
        new Socket("127.0.0.1", 7000).close();
    }

    @Test
    public void homeShowsTheAddressAndQrCodeOnceNetworkAllows() {
        TextView ip = activity.findViewById(R.id.main_info_ip);
        TextView network = activity.findViewById(R.id.main_info_network);
        ImageView qr = activity.findViewById(R.id.imageview_qr_ip);
        // A null result means no address; otherwise [0] is the IPv4 address and [1] its interface,
        // as the casts below rely on.
        Object[] local = FileUtils.getLocalInetAddress();
        boolean dhcpEth = local != null && ((NetworkInterface) local[1]).getName().contains("eth");
        if (local == null || dhcpEth) {
            // No address, or an eth interface whose DHCP result is not "ok".
            assertEquals("Network not connected", network.getText().toString());
            assertEquals(0xFFFF0000, network.getCurrentTextColor());
            assertEquals(View.GONE, qr.getVisibility());
        }
        // With an address, switching to a static ip and sending a connectivity change must bring
        // up the address text and the QR code.
        if (local != null) {
            Settings.System.putString(activity.getContentResolver(), "eth_use_static_ip", "1");
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            String address = ((Inet4Address) local[0]).getHostAddress();
            assertEquals("Address: http://" + address, ip.getText().toString());
            assertEquals("Network connected", network.getText().toString());
            assertEquals(View.VISIBLE, qr.getVisibility());
        }
        // Back to DHCP with a failed result: only the ethernet state broadcast is sent, so an
        // address on a non-eth interface keeps the screen connected while an eth one drops it.
        Settings.System.putString(activity.getContentResolver(), "eth_use_static_ip", "0");
        org.robolectric.shadows.ShadowSystemProperties.override("dhcp.eth0.result", "failed");
        activity.sendBroadcast(new Intent("android.net.conn.ETHERNET_STATE_CHANGED"));
        idle();
        // E.g. an address on wlan0 still reads "Network connected", one on eth0 reads "Network not
        // connected".
        assertEquals(dhcpEth || local == null ? "Network not connected" : "Network connected",
                network.getText().toString());
    }

    @Test
    public void settingsAndExitButtons() {
        // The settings button must start SettingsActivity, and exit must finish this activity.
        activity.findViewById(R.id.main_setting).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnAPlayerStopsItAndGoesHomeOrLeaves() throws Exception {
        // First session: the activity was opened normally, so back on the player returns to the
        // home page.
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            asPhone(() -> {
                phone.send(AirShareJobsTest.action("Video", "PlayURL", "FileName:http://10.2.2.2/x.mp4"));
                return phone.reply();
            });
            // The play request is handled off the test thread, so the main looper is pumped until
            // the flipper shows the video page.
            pumpUntil(() -> flipper().getDisplayedChild() == 2);
            activity.onBackPressed();
            assertEquals(0, flipper().getDisplayedChild());
            // Back ends the sender's session.
            asPhone(() -> {
                // read returns -1 only at end of stream, so this loop ends only once the server
                // has closed the phone's connection.
                while (phone.in.read() != -1) {
                    continue;
                }
                return null;
            });
        }
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            // The start_from_service extra marks the screen as opened by the service; back on a
            // player then finishes the activity instead of going home.
            activity.onNewIntent(new Intent().putExtra("start_from_service", true));
            asPhone(() -> {
                phone.send(AirShareJobsTest.action("Video", "PlayURL", "FileName:http://10.2.2.2/y.mp4"));
                return phone.reply();
            });
            pumpUntil(() -> flipper().getDisplayedChild() == 2);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void mediaForTheAwayActivityWaitsAndLaunchesIt() throws Exception {
        // With the activity paused, a play request cannot be shown, so it must wait in
        // pendingCommands while the service launches the activity with the start_from_service
        // extra.
        controller.pause();
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            asPhone(() -> {
                phone.send(AirShareJobsTest.action("Video", "PlayURL", "FileName:http://10.2.2.2/later.mp4"));
                return phone.reply();
            });
            pumpUntil(() -> !AirShowService.pendingCommands.isEmpty());
            Intent launch = shadowOf((android.app.Application) app()).getNextStartedActivity();
            assertTrue(launch.getBooleanExtra("start_from_service", false));
            // Resuming must drain the queue and hand the waiting URL to the video view.
            controller.resume();
            idle();
            assertTrue(AirShowService.pendingCommands.isEmpty());
            assertEquals("http://10.2.2.2/later.mp4",
                    shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view)).getVideoPath());
        }
    }

    @Test
    public void tipsShowTheBoxThatIsStoredAndCloseOnDismiss() {
        // The tips dialog is up after start, since its do-not-remind flag is not set yet.
        assertTrue(AirShowService.tipsDialog.isShowing());
        android.app.Dialog tips = AirShowService.tipsDialog;
        TextView text = tips.findViewById(R.id.as_2_info_text);
        String address = AirShowActivity.getLocalIpAddress(app());
        assertEquals(address == null ? app().getString(R.string.tips_media_sdcard)
                : app().getString(R.string.tips_info, "http://" + address), text.getText().toString());
        ((CheckBox) tips.findViewById(R.id.as_2_cb_cannot_remind)).setChecked(true);
        ((android.app.AlertDialog) AirShowService.tipsDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After ticking do-not-remind and pressing the positive button, the tips_dialog flag must
        // be stored.
        idle();
        assertTrue(AirShowPrefs.getFlag(app(), "tips_dialog"));

        // A connection broadcast must close an open tips dialog.
        AirShowService.tipsDialog.show();
        app().sendBroadcast(new Intent(AirShowService.connectionAction));
        idle();
        assertFalse(AirShowService.tipsDialog.isShowing());
    }

    @Test
    public void recreatedServiceRunsTheServersAndShowsItsTips() throws Exception {
        // Clearing the static tipsRequested flag lets the recreated service behave as on a first
        // start and show its tips again.
        service.destroy();
        ReflectionHelpers.setStaticField(AirShowService.class, "tipsRequested", false);
        service = Robolectric.buildService(AirShowService.class).create();
        assertTrue(AirShowService.tipsDialog.isShowing());
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            // A ServState request answered with "REPLY:200" and a newline proves the recreated
            // service's server is reachable.
            String state = asPhone(() -> {
                phone.send(AirShareJobsTest.action("Other", "ServState"));
                return phone.reply();
            });
            assertTrue(state.startsWith("REPLY:200\n"));
        }
    }

    @Test
    public void closedScreenNoLongerHearsNetworkChanges() {
        // After exit and a full pause, stop and destroy, the activity's connectionListener must be
        // gone from NetworkDetector's static callback list.
        activity.findViewById(R.id.main_exit).performClick();
        controller.pause().stop().destroy();
        List<?> listeners = ReflectionHelpers.getStaticField(NetworkDetector.class, "mCallbacks");
        assertFalse(listeners.contains(ReflectionHelpers.getField(activity, "connectionListener")));
        // A fresh activity replaces the destroyed one so the controller no longer points at it.
        controller = Robolectric.buildActivity(AirShowActivity.class).setup();
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStart() {
        AutoBootReceiver boot = new AutoBootReceiver();
        // Clearing the queue first makes the later checks see only what the receiver started.
        shadowOf((android.app.Application) app()).clearStartedServices();
        AirShowPrefs.setAutoStart(app(), false);
        boot.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf((android.app.Application) app()).getNextStartedService());
        AirShowPrefs.setAutoStart(app(), true);
        boot.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf((android.app.Application) app()).getNextStartedService());
    }

    @Test
    public void exitFlagEndsEverythingOnResume() {
        // On resume the exit flag must be consumed: a toast, the flag cleared, the service marked
        // uninitialized and every alarm cancelled.
        AirShowPrefs.setFlag(activity, "exit_completely", true);
        controller.pause().resume();
        assertEquals("Exiting Air Show…", ShadowToast.getTextOfLatestToast());
        assertFalse(AirShowPrefs.getFlag(activity, "exit_completely"));
        assertFalse(AirShowService.initialized);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // The process kill is delayed, so the main looper clock is moved 2500 ms ahead before
        // checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void changedNameRestartsTheApp() {
        // Kills recorded by an earlier test are cleared so wasKilled reflects only this restart.
        ShadowProcess.clearKilledProcesses();
        AirShowPrefs.setConfigChanged(activity, true);
        controller.pause().resume();
        assertEquals("Restarting Air Show…", ShadowToast.getTextOfLatestToast());
        // A restart leaves an RTC alarm scheduled before the process is killed 2000 ms later, and
        // the config flag is cleared.
        assertTrue(shadowOf(alarms()).getScheduledAlarms().stream().anyMatch(a -> a.getType() == AlarmManager.RTC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(AirShowPrefs.isConfigChanged(activity));
    }

    @Test
    public void launcherStartIsStoppedByTheNativeCheck() {
        // Created from a plain launch intent without the service extra, the activity must finish
        // during create.
        AirShowActivity launched = Robolectric.buildActivity(AirShowActivity.class).create().get();
        assertTrue(launched.isFinishing());
    }

    /**
     * Builds a descriptor with only its media type, source and view type set.
     */
    static MediaDescriptor media(int type, int source, int view) {
        MediaDescriptor d = new MediaDescriptor();
        d.mediaType = type;
        d.source = source;
        d.viewType = view;
        return d;
    }

    @Test
    public void newMediaStopsThePreviousPlayerByTheSendersRules() {
        List<Integer> told = new ArrayList<>();
        // A status listener that records each state it is told; state 3 in the list means the
        // previous sender was told of a stop.
        activity.videoView.statusListener = new BaseServer(9) {
            @Override
            public void onMediaState(int type, int state) {
                told.add(state);
            }
        };
        // [previous source, next source, next type]: AirPlay and AirShare tell their player's
        // sender of a stop when the sender or the media changes, DLNA only when the sender does.
        int[][] cases = { { 2, 2, 3 }, { 2, 2, 1 }, { 1, 2, 3 }, { 0, 0, 1 }, { 0, 1, 3 } };
        // Traced: {2,2,3} same sender and media, no stop; {2,2,1} media changes, stop; {1,2,3}
        // sender changes, stop; {0,0,1} source 0 with only the media changing, no stop; {0,1,3}
        // sender changes, stop.
        boolean[] stopTold = { false, true, true, false, true };
        for (int i = 0; i < cases.length; i++) {
            told.clear();
            // Each case starts from a previous play state of type 3 shown in view 2, then applies
            // the next descriptor with view 0.
            activity.playState.copyFrom(media(3, cases[i][0], 2));
            activity.applyMediaState(media(cases[i][2], cases[i][1], 0), true);
            assertEquals("case " + i, stopTold[i], told.contains(3));
        }
    }
}
