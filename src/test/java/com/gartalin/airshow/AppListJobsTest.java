/*
 * Checks what the phone is told about launchable apps. readApp reads the next REQ:Send block as
 * key-value fields, together with the icon bytes that follow it. addLauncherApp registers an
 * activity with a launcher filter in Robolectric's package manager, and packageBroadcast sends a
 * package-change broadcast and reads the message that results. Tests send GetAppInfos or Play
 * actions through an AirShareJobsTest.Phone, or broadcast adds, changes and removals, and check
 * the AppAdd and AppRemove messages.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The phone's app list: what is sent, launching, and package changes.
 */
public class AppListJobsTest extends AppTestBase {

    /** One REQ:Send message with the icon bytes that follow it. */
    static Map<String, String> readApp(AirShareJobsTest.Phone phone) throws IOException {
        // Every block before the first REQ:Send, such as a reply or an event, is dropped.
        String block;
        do {
            block = readBlock(phone.in);
        } while (!block.startsWith("REQ:Send"));
        // Each line is split at its first colon, so values may themselves hold colons. The
        // REQ:Send line becomes key REQ, and a repeated key keeps its last value.
        Map<String, String> fields = new HashMap<>();
        for (String line : block.split("\n")) {
            if (line.contains(":")) {
                fields.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        // The icon is FileLen raw bytes right after the block; reading them here leaves the stream
        // at the start of the next block. They are decoded only to record the width as IconWidth.
        byte[] icon = phone.in.readNBytes(Integer.parseInt(fields.get("FileLen")));
        fields.put("IconWidth", String.valueOf(BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth()));
        return fields;
    }

    /**
     * Registers the component with a MAIN/LAUNCHER filter so launcher queries on the package
     * manager return it; addActivityIfNotPresent leaves an existing entry as it is.
     */
    static void addLauncherApp(String pkg, String activityName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, activityName);
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Broadcasts a package change as the system would, and reads what the phone is sent. */
    Map<String, String> packageBroadcast(AirShareJobsTest.Phone phone, String action, String pkg) throws Exception {
        return asPhone(() -> {
            // The data Uri has the form package:<pkg>, e.g. package:org.example.other.
            activity.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
            return readApp(phone);
        });
    }

    @Test
    public void appListIsSentWithIcons() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            Map<String, String> app = asPhone(() -> {
                phone.send(AirShareJobsTest.action("Apps", "GetAppInfos"));
                return readApp(phone);
            });
            // The first AppAdd sent for GetAppInfos is this app's own launcher entry, with a
            // 48-pixel-wide icon.
            assertEquals("AppAdd", app.get("Send"));
            assertEquals("Apps", app.get("Type"));
            assertEquals("Air Show", app.get("AppName"));
            assertEquals(AirShowActivity.class.getName(), app.get("ActivityName"));
            assertEquals("com.gartalin.airshow", app.get("PackageName"));
            assertEquals("48", app.get("IconWidth"));
        }
    }

    @Test
    public void playStartsTheNamedActivityAndUnknownStartsNothing() throws Exception {
        // Makes Robolectric check that each started intent resolves, so the unknown org.none.Main
        // must leave no started intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            asPhone(() -> {
                phone.send(AirShareJobsTest.action("Apps", "Play", "ActivityName:org.none.Main", "PackageName:org.none"));
                return phone.reply();
            });
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            asPhone(() -> {
                phone.send(AirShareJobsTest.action("Apps", "Play", "ActivityName:" + SettingsActivity.class.getName(),
                        "PackageName:com.gartalin.airshow"));
                return phone.reply();
            });
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            // The known activity must be started with FLAG_ACTIVITY_NEW_TASK set.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void installedAndRemovedPackagesAreReported() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            // Broadcasts are sent only after AirShowService.serverManager is set.
            pumpUntil(() -> AirShowService.serverManager != null);
            // Adding SettingsActivity as a second launcher activity of this package makes
            // PACKAGE_CHANGED yield an AppAdd naming it.
            addLauncherApp("com.gartalin.airshow", "com.gartalin.airshow.SettingsActivity");
            Map<String, String> added = packageBroadcast(phone, Intent.ACTION_PACKAGE_CHANGED, "com.gartalin.airshow");
            assertEquals("AppAdd", added.get("Send"));
            assertEquals(SettingsActivity.class.getName(), added.get("ActivityName"));

            // PACKAGE_REMOVED yields AppRemove; only the Send field is checked.
            Map<String, String> removed = packageBroadcast(phone, Intent.ACTION_PACKAGE_REMOVED, "com.gartalin.airshow");
            assertEquals("AppRemove", removed.get("Send"));
        }
    }

    @Test
    public void anAddedAppWithTheDefaultIconIsSent() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            pumpUntil(() -> AirShowService.serverManager != null);
            // This app has a launcher activity but no icon of its own, so only a positive icon
            // width is required.
            addLauncherApp("org.example.other", "org.example.other.Main");
            Map<String, String> added = packageBroadcast(phone, Intent.ACTION_PACKAGE_ADDED, "org.example.other");
            assertEquals("AppAdd", added.get("Send"));
            assertEquals("org.example.other.Main", added.get("ActivityName"));
            assertTrue(Integer.parseInt(added.get("IconWidth")) > 0);

            // The app turns its launcher activity off: the phone is told that it is gone.
            RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                    new ComponentName("org.example.other", "org.example.other.Main"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            // With its launcher component disabled, PACKAGE_CHANGED yields AppRemove naming that
            // same activity.
            Map<String, String> removed = packageBroadcast(phone, Intent.ACTION_PACKAGE_CHANGED, "org.example.other");
            assertEquals("AppRemove", removed.get("Send"));
            assertEquals("org.example.other.Main", removed.get("ActivityName"));
        }
    }
}
