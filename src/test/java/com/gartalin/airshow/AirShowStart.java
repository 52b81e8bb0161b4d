package com.gartalin.airshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): Robolectric is the app's Android host. This launches AirShowActivity as the
 * launcher would, starts the AirShowService that the activity asks for, and runs the main looper
 * for -Dseconds (60 by default), printing the app's log. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AirShowStart {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // As a device's media engine would, it knows what any URL holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<AirShowActivity> activity = Robolectric.buildActivity(AirShowActivity.class, launch).create();
        if (activity.get().isFinishing()) {
            // As Android does with an activity that finishes in onCreate.
            activity.destroy();
        } else {
            activity.start().resume().visible();
        }
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AirShowService.class, request).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
