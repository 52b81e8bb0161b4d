/*
 * A long-lived background service that owns three shared servers (mediaBridge, clientManager,
 * serverManager). initClients starts them once, using the identity from AirShowPrefs. onCreate
 * posts an ongoing notification and arms a wake-up alarm that re-delivers "action_start" every 15
 * seconds. It also listens for connectivity broadcasts and network callbacks and attaches one
 * shared listener to all three servers. Most state is static, so activities can attach or detach
 * an audio view, or replay queued events through dispatchPending, without holding the service.
 * onDestroy shuts the servers down, unregisters what onCreate registered and dismisses the tips
 * dialog, which shows a local URL and a QR code while playback is active.
 */
package com.gartalin.airshow;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartalin.airshare.AirShareServer;
import com.gartalin.airshare.EventAdapter;
import com.gartalin.airshare.NetworkDetector;
import com.gartalin.airshare.NetworkStateListener;
import com.gartalin.airplay.AirPlayBonjour;
import com.gartalin.dmr.DmrServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class AirShowService extends Service {

    /**
     * Set by launchActivity so the activity is started at most once; attachAudioView clears it
     * again.
     */
    static boolean activityLaunched;
    public static AppListManager controller;
    static Dialog tipsDialog;
    private View tipsView;
    private TextView tipsText;
    private View tipsImageContainer;
    private NotificationManager notificationManager;

    static AirShowService instance;
    static AudioManager audioManager;
    static ASAudioView audioView;
    /**
     * Singletons taken when the class loads, so they outlive any single service instance and are
     * shared with releaseClients and onDestroy.
     */
    public static DmrServer mediaBridge = DmrServer.getInstance();
    public static AirPlayBonjour clientManager = AirPlayBonjour.getInstance();
    public static AirShareServer serverManager = AirShareServer.getInstance();
    /**
     * Raw list; dispatchPending casts every element to PendingCommand, so any other element type
     * would throw ClassCastException there.
     */
    public static ArrayList pendingCommands = new ArrayList();
    private static AirShowEventAdapter listener = new AirShowEventAdapter();
    public static boolean initialized = false;
    static String connectionAction = "com.gartalin.aircontrol.connection";

    private AlarmManager alarmManager;
    private BroadcastReceiver mReceiver = new ConnectivityReceiver(this);
    private NetworkStateListener connectionCallback = new ServiceConnectivityListener(this);
    /**
     * playbackActive is true between attachAudioView and detachAudioView and gates showTips;
     * tipsRequested, set by start, makes onCreate skip the tips dialog when true.
     */
    private static boolean playbackActive = false;
    private static boolean tipsRequested = false;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        // controller and instance must be set before attachAudioView below, which uses instance to
        // call initClients.
        controller = new AppListManager(this);
        instance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        showNotification();

        alarmManager = ((AlarmManager)this.getSystemService(Context.ALARM_SERVICE));
        // The first alarm fires 15 seconds after creation; each delivery goes through
        // onStartCommand, which arms the next one.
        this.scheduleAlarm(R.drawable.as_2_dlg_icon, this.alarmManager);

        IntentFilter intentfilter = new IntentFilter("android.net.conn.ETHERNET_STATE_CHANGED");
        intentfilter.addAction("android.net.conn.ETHERNET_DONGLE_IN");
        intentfilter.addAction("android.net.conn.ETHERNET_DONGLE_OUT");
        intentfilter.addAction(connectionAction);
        // Registered here and unregistered in onDestroy; unregistering a receiver that was never
        // registered would throw.
        registerReceiver(mReceiver, intentfilter);
        NetworkDetector.registerCallback(getApplicationContext(), connectionCallback);

        // Because instance is already set, this starts the servers through initClients and sets
        // playbackActive, so the showTips call below can actually show the dialog.
        attachAudioView(null);
        if (!tipsRequested) {
            showTips(getApplicationContext());
        }
        if(audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A START_STICKY restart can deliver a null intent; the NullPointerException is
            // caught, so the service then just returns without rearming the alarm.
            String action = intent.getAction();
            // Re-arming on every "action_start" makes the alarm repeat every 15 seconds for as
            // long as the service runs; cancelAlarm breaks the cycle.
            if("action_start".equals(action))
                scheduleAlarm(R.drawable.as_2_dlg_icon, alarmManager);
        }
        catch(NullPointerException e) { }
        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        cancelNotification();

        // The same teardown as releaseClients, done inline, followed by the controller, the photo
        // decoder and the registrations made in onCreate.
        clientManager.destroy();
        mediaBridge.stopDmr();
        serverManager.shutdown();
        initialized = false;
        controller.onDestroy();
        if(ASPhotoView.decoderStarted) {
            ASPhotoView.decoder.exit();
        }
        unregisterReceiver(mReceiver);
        NetworkDetector.unregisterCallback(getApplicationContext(), connectionCallback);
        dismissTips(true);
    }

    final void showTips(Context context) {
        // While the "tips_dialog" flag is true, nothing is shown and any open dialog is left as it
        // is.
        if(AirShowPrefs.getFlag(context, "tips_dialog")) {
            return;
        }
        if(!playbackActive) {
            dismissTips(true);
            return;
        }
        String ipAddress = AirShowActivity.getLocalIpAddress(context);
        context.getResources().getString(R.string.tips_info, ipAddress);
        boolean showQrCode;
        String text;
        Bitmap bitmap;
        // No local address means there is no URL to show, so only the plain text is used and the
        // QR image is hidden.
        if(ipAddress == null)
        {
            text = context.getResources().getString(R.string.tips_media_sdcard);
            showQrCode = false;
            bitmap = null;
        } else
        {
            String url = "http://" + ipAddress;
            text = context.getResources().getString(R.string.tips_info, url);
            // QR code pointing at the downloadable AirShare APK
            bitmap = QrCodeGenerator.encodeDefault(url + "/" + Objects.toString(AirShowActivity.findAirShareApkName(), ""));
            // A null bitmap from the encoder hides the image container instead of showing an empty
            // image.
            showQrCode = bitmap != null;
        }
        // A dialog left by an earlier instance of the service has no views here, so it is built anew.
        if(tipsDialog == null || tipsView == null)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.as_2_info, null);
            tipsText = (TextView)view.findViewById(R.id.as_2_info_text);
            tipsImageContainer = view.findViewById(R.id.as_2_image_container);
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.as_2_cb_cannot_remind);
            tipsDialog = (new AlertDialog.Builder(context)).setTitle(context.getResources().getString(R.string.app_name)).setIcon(R.drawable.as_2_dlg_icon).setPositiveButton(android.R.string.ok, new TipsDialogClickListener(this, checkbox, context)).setCancelable(false).setView(view).create();
            // The system-dialog window type lets the dialog appear from this service's context
            // without an activity window.
            tipsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            tipsView = view;
        }
        if(tipsImageContainer == null)
            tipsImageContainer = tipsView.findViewById(R.id.as_2_image_container);
        if(tipsText == null)
            tipsText = (TextView)tipsView.findViewById(R.id.as_2_info_text);
        if(showQrCode)
        {
            tipsImageContainer.setVisibility(View.VISIBLE);
            ImageView imageview = (ImageView)tipsImageContainer.findViewById(R.id.as_2_image);
            imageview.setImageBitmap(bitmap);
        } else
        {
            tipsImageContainer.setVisibility(View.GONE);
        }
        tipsText.setText(text);
        tipsDialog.show();
    }

    /**
     * Only dismisses; the static dialog is kept so a later showTips can show it again without
     * rebuilding it, as long as tipsView is still set on this instance.
     */
    public static void dismissTips(boolean flag) {
        if(tipsDialog != null) {
            tipsDialog.dismiss();
        }
    }

    /**
     * The flag is read only in onCreate, so it matters only when this call creates the service; if
     * the service already runs, only onStartCommand sees the intent.
     */
    public static void start(Context context, boolean flag) {
        tipsRequested = flag;
        Intent intent = new Intent();
        intent.setClass(context, AirShowService.class);
        intent.setAction("action_start");
        context.startService(intent);
    }

    /**
     * Replays queued commands in insertion order: type 1 server state, 2 play, 3 seek, 4 pause, 5
     * stop, 6 volume, 7 transfer progress. Other types are skipped, but the whole list is cleared
     * afterwards, so they are dropped as well.
     */
    public static void dispatchPending(EventAdapter eventadapter) {
        Iterator iterator = pendingCommands.iterator();
        while(iterator.hasNext()) {
            PendingCommand command = (PendingCommand)iterator.next();
            switch(command.type) {
            case 1:
                eventadapter.onServerState(command.deviceId, command.state);
                break;

            case 2:
                eventadapter.onPlay(command.deviceId, command.mediaType, command.track);
                break;

            case 3:
                eventadapter.onSeek(command.deviceId, command.mediaType, command.position);
                break;

            case 4:
                eventadapter.onPause(command.deviceId, command.mediaType, command.pause);
                break;

            case 5:
                eventadapter.onStopPlayback(command.deviceId, command.mediaType);
                break;

            case 6:
                eventadapter.onSetVolume(command.deviceId, command.volume);
                break;

            case 7:
                eventadapter.onTransferProgress(command.deviceId, command.mediaType, command.percent, command.open);
                break;
            }
        }
        pendingCommands.clear();
    }

    static void launchActivity() {
        if(instance != null && !activityLaunched) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(instance, AirShowActivity.class);
            intent.putExtra("start_from_service", true);
            instance.startActivity(intent);
            activityLaunched = true;
        }
    }

    public static AirShowService getInstance() {
        return instance;
    }

    /**
     * The initialized guard makes repeated calls harmless. The identity is loaded first because
     * every server start below reads displayName, uuid or macAddress.
     */
    public static void initClients(Context context) {
        if(!initialized) {
            AirShowPrefs.initIdentity(context);
            mediaBridge.startDmr(AirShowPrefs.displayName, AirShowPrefs.uuid);
            clientManager.setContext(context);
            clientManager.start(AirShowPrefs.displayName, AirShowPrefs.macAddress);
            serverManager.start(AirShowPrefs.displayName, AirShowPrefs.macAddress, context);
            initialized = true;
        }
    }

    /**
     * Clearing initialized lets a later initClients start the servers again; the listeners
     * attached by attachAudioView are not removed here.
     */
    public static void releaseClients() {
        clientManager.destroy();
        mediaBridge.stopDmr();
        serverManager.shutdown();
        initialized = false;
    }

    /**
     * The servers are started only when a service instance exists. The view may be null, as
     * onCreate passes, and activityLaunched is reset so launchActivity can open the activity
     * again.
     */
    public static void attachAudioView(ASAudioView asaudioview) {
        if(instance != null) {
            initClients(instance);
        }
        audioView = asaudioview;
        clientManager.addListener(listener);
        mediaBridge.addListener(listener);
        serverManager.addListener(listener);
        activityLaunched = false;
        playbackActive = true;
    }

    /**
     * Clearing playbackActive makes the next showTips dismiss the dialog instead of showing it.
     */
    public static void detachAudioView() {
        playbackActive = false;
        audioView = null;
        clientManager.removeListener(listener);
        mediaBridge.removeListener(listener);
        serverManager.removeListener(listener);
    }

    private void scheduleAlarm(long l, AlarmManager alarmmanager)
    {
        PendingIntent pendingintent = createAlarmIntent(l);
        // A one-shot alarm on the elapsed-realtime clock that wakes the device; because
        // createAlarmIntent always yields an equal PendingIntent, each call replaces the pending
        // alarm instead of adding one.
        alarmmanager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000L, pendingintent);
    }

    /**
     * Builds a PendingIntent equal to the scheduled one so AlarmManager can match and cancel it,
     * then stops the service, which leads to onDestroy.
     */
    public void cancelAlarm(long l, AlarmManager alarmmanager)
    {
        PendingIntent pendingintent = createAlarmIntent(l);
        alarmmanager.cancel(pendingintent);
        stopSelf();
    }

    private PendingIntent createAlarmIntent(long l)
    {
        Intent intent = new Intent();
        intent.setClass(this, AirShowService.class);
        intent.setAction("action_start");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showNotification() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, AirShowActivity.class);
            PendingIntent pendingintent = PendingIntent.getActivity(this, 0, intent, 0);
            Resources resources = getResources();
            // Ongoing and not auto-cancelled, so the user cannot swipe it away; tapping it opens
            // AirShowActivity.
            Notification.Builder builder = (new android.app.Notification.Builder(this)).setContentTitle(resources.getString(R.string.app_name)).setContentIntent(pendingintent).setSmallIcon(R.drawable.as_2_dlg_icon).setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(false);
            Notification notification = builder.getNotification();
            // The icon resource id doubles as the notification id, and cancelNotification relies
            // on the same id to remove it.
            notificationManager.notify(R.drawable.as_2_dlg_icon, notification);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void cancelNotification() {
        notificationManager.cancel(R.drawable.as_2_dlg_icon);
    }

}
