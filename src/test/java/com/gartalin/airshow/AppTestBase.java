package com.gartalin.airshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartalin.airshare.AirShareServer;
import com.gartalin.airshare.NetworkDetector;
import com.gartalin.dmr.DmrServer;
import com.gartalin.lib.PhotoDecoder;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android would: the service from the activity's start request, the activity
 * behind NativeWrapper's check, which finishes it in onCreate; the tests drive it on from there.
 * Phones are plain sockets on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServiceController<AirShowService> service;
    protected ActivityController<AirShowActivity> controller;
    protected AirShowActivity activity;
    private final ExecutorService phone = Executors.newCachedThreadPool();

    /** Statics as a new process has them, whatever the tests before left. */
    static void newProcess() {
        ASPhotoView.decoder = new PhotoDecoder("PhotoDecode");
        ASPhotoView.decoderStarted = false;
        AirShowService.tipsDialog = null;
        AirShowService.activityLaunched = false;
        AirShowService.pendingCommands.clear();
        ReflectionHelpers.setStaticField(AirShowService.class, "tipsRequested", false);
        ReflectionHelpers.setStaticField(AirShowService.class, "playbackActive", false);
        ReflectionHelpers.setStaticField(NetworkDetector.class, "receiver", null);
        ((java.util.List) ReflectionHelpers.getStaticField(NetworkDetector.class, "mCallbacks")).clear();
        DmrServer.getInstance().getDmr().state = 0;
        ReflectionHelpers.setField(AirShareServer.getInstance(), "dataDir", null);
    }

    @Before
    public void startApp() {
        newProcess();
        ShadowLog.stream = System.out;
        // The media engine knows every URL: one minute of media, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AirShowService.class).create();
        controller = Robolectric.buildActivity(AirShowActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        service.destroy();
        AirShowService.releaseClients();
        phone.shutdownNow();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    protected static void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            sleep(10);
        }
    }

    /** Runs a phone's part on its own thread while the main looper goes on. */
    protected <T> T asPhone(Callable<T> part) throws Exception {
        Future<T> future = phone.submit(part);
        pumpUntil(future::isDone);
        return future.get(0, TimeUnit.SECONDS);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Connects to a server of the app, trying while it binds. */
    protected static Socket connect(int port) throws IOException {
        for (int i = 0;; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                sleep(50);
            }
        }
    }

    /** Reads up to and including an empty line. */
    protected static String readBlock(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int last = -1;
        for (int b; (b = in.read()) != -1;) {
            if (b == '\r') {
                continue;
            }
            out.write(b);
            if (b == '\n' && last == '\n') {
                break;
            }
            last = b;
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    protected static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
