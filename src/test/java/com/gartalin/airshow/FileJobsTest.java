/*
 * Sends apps and documents to the app as a phone over AirShare, using the Phone client from
 * AirShareJobsTest, then checks the screens that show them, the PackageInstaller sessions, the
 * started intents and the event blocks sent back. A transfer is a REQ:DATA header block built by
 * data, followed by the file body. The phone side runs through asPhone so the main looper keeps
 * turning while the phone waits. Events arrive on the same socket as replies, so event skips
 * blocks until it meets one starting with REQ:Event. The last two tests call ApkViewHandler and
 * FileUtils directly to pin the failure messages and the extension rule.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Files that the phone sends over AirShare: apps to install and documents to open.
 */
public class FileJobsTest extends AppTestBase {

    ViewFlipper flipper() {
        return activity.findViewById(R.id.main_view_flipper);
    }

    /**
     * Each header line ends in one newline and the block ends in an empty line; FileLen and
     * ContLen both carry the body length, e.g. data("APK", "/sdcard/a.apk", 3) ends with
     * "FileLen:3\nContLen:3\n\n".
     */
    static String data(String type, String name, int length) {
        return "REQ:DATA\nType:" + type + "\nFileName:" + name + "\nFileLen:" + length + "\nContLen:" + length + "\n\n";
    }

    /**
     * Sends header and body as one phone step and returns the next reply block.
     */
    String sendFile(AirShareJobsTest.Phone phone, String type, String name, byte[] body) throws Exception {
        return asPhone(() -> {
            phone.send(data(type, name, body.length), body);
            return phone.reply();
        });
    }

    /**
     * Blocks before the event, such as replies, are read and dropped, so each call consumes
     * exactly one event block.
     */
    String event(AirShareJobsTest.Phone phone) throws Exception {
        return asPhone(() -> {
            String block;
            do {
                block = readBlock(phone.in);
            } while (!block.startsWith("REQ:Event"));
            return block;
        });
    }

    /**
     * The app's own APK, found through the airshow.resource.apk system property, so the install
     * shows the label "Air Show" and opening it starts AirShowActivity.
     */
    static byte[] ownPackage() throws Exception {
        return Files.readAllBytes(new File(System.getProperty("airshow.resource.apk")).toPath());
    }

    TextView text(ShareFileView view, int id) {
        return view.findViewById(id);
    }

    PackageInstaller installer() {
        return activity.getPackageManager().getPackageInstaller();
    }

    @Test
    public void receivedAppIsInstalledAndOpens() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            byte[] apk = ownPackage();
            phone.send(data("APK", "/sdcard/AirShow.apk", apk.length), apk);
            // One task at a time: Robolectric's installer answers as soon as the session commits.
            ASApkView view = activity.findViewById(R.id.apk_view);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + 10000;
            // The status is checked between single tasks and the loop sleeps only on an empty
            // queue, so when "Installing…" shows, the single session counted below has not yet
            // been answered.
            while (!"Installing…".equals(text(view, R.id.ascf_status).getText().toString())) {
                assertTrue(System.currentTimeMillis() < end);
                if (!looper.isIdle()) {
                    looper.runOneTask();
                } else {
                    sleep(5);
                }
            }
            // Child 4 shows received packages; documents use child 5.
            assertEquals(4, flipper().getDisplayedChild());
            assertEquals("Air Show", text(view, R.id.ascf_message).getText().toString());
            assertEquals(1, installer().getAllSessions().size());

            pumpUntil(() -> "Installed".equals(text(view, R.id.ascf_status).getText().toString()));
            // A successful install sends FileRecvedCanOpen; the failure test below gets
            // FileRecvedCanNotOpen.
            assertEquals("REQ:Event\nType:APK\nEvent:FileRecvedCanOpen\n\n", event(phone));

            // Open starts the installed package's launch intent, here AirShowActivity; close
            // returns to screen 0.
            view.findViewById(R.id.ascf_open).performClick();
            Intent launched = shadowOf(activity).getNextStartedActivity();
            assertEquals(AirShowActivity.class.getName(), launched.getComponent().getClassName());

            view.findViewById(R.id.ascf_close).performClick();
            assertEquals(0, flipper().getDisplayedChild());
        }
    }

    @Test
    public void failedInstallShowsTheReasonAndTellsThePhone() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            sendFile(phone, "APK", "/sdcard/AirShow.apk", ownPackage());
            ASApkView view = activity.findViewById(R.id.apk_view);
            pumpUntil(() -> "Installed".equals(text(view, R.id.ascf_status).getText().toString()));
            event(phone);
            // Installed again, the system answers that the device has no room.
            PackageInstallObserver observer = new PackageInstallObserver(
                    ReflectionHelpers.getField(view, "installer"));
            activity.registerReceiver(observer, new IntentFilter(PackageInstallObserver.ACTION));
            // The observer wraps the view's private installer field and listens on
            // PackageInstallObserver.ACTION, so this broadcast reaches the view as an install
            // result; legacy code -4 picks the storage message, as installResultPicksItsMessage
            // also shows.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PackageInstallObserver.ACTION)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                    .putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, -4));
            pumpUntil(() -> "Failed".equals(text(view, R.id.ascf_status).getText().toString()));
            assertEquals("Not enough storage space.", text(view, R.id.ascf_subtitle).getText().toString());
            assertEquals("REQ:Event\nType:APK\nEvent:FileRecvedCanNotOpen\n\n", event(phone));
        }
    }

    @Test
    public void unreadablePackageShowsInvalidPackage() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            // Bytes that are not a package fail before any installer session opens.
            sendFile(phone, "APK", "/sdcard/broken.apk", "not a package".getBytes());
            ASApkView view = activity.findViewById(R.id.apk_view);
            pumpUntil(() -> "Failed".equals(text(view, R.id.ascf_status).getText().toString()));
            assertEquals("The package is invalid.", text(view, R.id.ascf_subtitle).getText().toString());
            assertTrue(installer().getAllSessions().isEmpty());
        }
    }

    @Test
    public void documentIsShownAndOpensWhereAViewerExists() throws Exception {
        // Registers a viewer activity for application/pdf so the document resolves to an app;
        // without one, as in the next test, Open stays disabled.
        IntentFilter pdfViewer = new IntentFilter(Intent.ACTION_VIEW);
        pdfViewer.addDataType("application/pdf");
        android.content.ComponentName viewer = new android.content.ComponentName("org.viewer", "org.viewer.Pdf");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdfViewer);
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            // The name ends in upper-case ".PDF"; the type still resolves because the extension is
            // lower-cased, as the last test shows.
            sendFile(phone, "DOCUMENT", "/sdcard/Report.PDF", "%PDF-1.4".getBytes());
            ASDocumentView view = activity.findViewById(R.id.document_view);
            pumpUntil(() -> "Report.PDF".equals(text(view, R.id.ascf_message).getText().toString()));
            assertEquals(5, flipper().getDisplayedChild());
            assertTrue(view.findViewById(R.id.ascf_open).isEnabled());
            assertEquals("REQ:Event\nType:DOCUMENT\nEvent:FileRecvedCanOpen\n\n", event(phone));

            // The phone's OpenFile action gets REPLY:200 and starts the viewer with type
            // application/pdf and the received file's path.
            assertEquals("REPLY:200\n\n", asPhone(() -> {
                phone.send("REQ:ACTION\nType:DOCUMENT\nAction:OpenFile\n\n");
                return phone.reply();
            }));
            pumpUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/pdf", open.getType());
            assertTrue(open.getData().getPath().endsWith("/Report.PDF"));

            // Back leaves the document screen for screen 0.
            activity.onBackPressed();
            assertEquals(0, flipper().getDisplayedChild());
        }
    }

    @Test
    public void documentWithoutViewerCanNotOpen() throws Exception {
        // With activity checks on, only intents that resolve can start, and nothing is registered
        // for a .xyz file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            sendFile(phone, "DOCUMENT", "/sdcard/notes.xyz", "text".getBytes());
            ASDocumentView view = activity.findViewById(R.id.document_view);
            pumpUntil(() -> "notes.xyz".equals(text(view, R.id.ascf_message).getText().toString()));
            assertFalse(view.findViewById(R.id.ascf_open).isEnabled());
            assertEquals("REQ:Event\nType:DOCUMENT\nEvent:FileRecvedCanNotOpen\n\n", event(phone));
            // The reply is not checked here; what matters is that the request is followed by
            // another FileRecvedCanNotOpen event.
            asPhone(() -> {
                phone.send("REQ:ACTION\nType:DOCUMENT\nAction:OpenFile\n\n");
                return phone.reply();
            });
            assertEquals("REQ:Event\nType:DOCUMENT\nEvent:FileRecvedCanNotOpen\n\n", event(phone));
        }
    }

    @Test
    public void shortTransferIsRefusedAndShowsNoFile() throws Exception {
        try (AirShareJobsTest.Phone phone = new AirShareJobsTest.Phone()) {
            String reply = asPhone(() -> {
                // The header promises 100 bytes but only nine arrive before output shuts, so the
                // server answers REPLY:500 and shows no file: the message never names it and the
                // buttons stay invisible.
                phone.send(data("DOCUMENT", "/sdcard/cut.pdf", 100), "only part".getBytes());
                phone.socket.shutdownOutput();
                return phone.reply();
            });
            assertEquals("REPLY:500\n\n", reply);
            ASDocumentView view = activity.findViewById(R.id.document_view);
            // Runs pending main-looper work, so any screen update from the transfer has happened
            // before the checks.
            idle();
            assertNotEquals("cut.pdf", text(view, R.id.ascf_message).getText().toString());
            assertEquals(View.INVISIBLE, view.findViewById(R.id.ascf_buttons).getVisibility());
        }
    }

    @Test
    public void installResultPicksItsMessage() {
        ASApkView view = activity.findViewById(R.id.apk_view);
        ApkViewHandler handler = new ApkViewHandler(view);
        // codes[i] goes in arg1 and must set the status to "Failed" with texts[i] as subtitle;
        // -110 has no message and leaves the subtitle empty.
        int[] codes = { -104, -16, -12, -4, -2, -110 };
        String[] texts = { "The package does not match the installed app.",
                "The package does not support this device's processor.",
                "The package needs a newer Android version.", "Not enough storage space.",
                "The package is invalid.", "" };
        for (int i = 0; i < codes.length; i++) {
            Message m = Message.obtain(handler, 0, codes[i], 0);
            handler.handleMessage(m);
            assertEquals("Failed", text(view, R.id.ascf_status).getText().toString());
            assertEquals(texts[i], text(view, R.id.ascf_subtitle).getText().toString());
        }
        android.content.pm.ApplicationInfo app = new android.content.pm.ApplicationInfo();
        app.packageName = "org.none";
        // arg1 1 with an ApplicationInfo in obj reads as installed; org.none yields no launch
        // intent, so Open stays disabled and launchIntent null.
        handler.handleMessage(Message.obtain(handler, 0, 1, 0, app));
        assertEquals("Installed", text(view, R.id.ascf_status).getText().toString());
        assertFalse(((Button) view.findViewById(R.id.ascf_open)).isEnabled());
        assertNull(view.launchIntent);
    }

    @Test
    public void mimeTypeComesFromTheLowerCaseExtension() {
        // The extension is what follows the last dot, lower-cased, so "A.Report.PDF" gives "pdf";
        // a name without a dot gives "".
        assertEquals("pdf", com.gartalin.airshare.FileUtils.getExtension("A.Report.PDF"));
        assertEquals("", com.gartalin.airshare.FileUtils.getExtension("README"));
        assertEquals("application/pdf", android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(com.gartalin.airshare.FileUtils.getExtension("x.PDF")));
    }
}
