/*
 * Installs an APK file from a path as soon as it is constructed. The constructor parses the file,
 * resolves the current package name and streams the file into a PackageInstaller session. The
 * result is delivered as a broadcast to a PackageInstallObserver that is registered for this
 * purpose. If parsing fails, the handler receives a message with what 0 and arg1 -2, and no
 * install is attempted. getApp later turns the parsed ApplicationInfo into an AppInfo, or returns
 * null when parsing failed.
 */
package com.gartalin.airshow;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.gartalin.airshare.ApkUtils;
import com.gartalin.airshare.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {

    private final Context mContext;
    ApplicationInfo appInfo;
    Handler mHandler;
    private String mPath;
    private PackageManager packageManager;
    private Uri packageUri;
    private PackageParser.Package parsedPackage;

    public ApkInstaller(Context context, String path, Handler handler) {
        mContext = context;
        mPath = path;
        mHandler = handler;
        packageManager = mContext.getPackageManager();
        File file = new File(mPath);
        packageUri = Uri.fromFile(file);
        int installFlags = 0;
        parsedPackage = ApkUtils.parseApk(packageUri);
        if(parsedPackage == null) {
            Message message = new Message();
            message.what = 0;
            message.arg1 = -2;
            // ApkViewHandler treats any arg1 other than 1 as a failure and maps it to an error
            // text.
            mHandler.sendMessage(message);
            return;
        } else {
            // Must come before the lookup below, because it sets appInfo.
            updatePackageName();
            try {
                // 2 = replace the already installed package
                if(packageManager.getPackageInfo(appInfo.packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES) != null)
                    installFlags = 2;
            } catch (PackageManager.NameNotFoundException e) {
            }
            PackageInstallObserver observer = new PackageInstallObserver(this);
            installPackage(observer);
        }
    }

    /**
     * Installs through a PackageInstaller session; the result reaches the observer's receiver.
     */
    private void installPackage(PackageInstallObserver observer) {
        // Registered before the session is committed so the result broadcast cannot arrive before
        // the receiver exists.
        mContext.registerReceiver(observer, new IntentFilter(PackageInstallObserver.ACTION));
        try {
            PackageInstaller installer = packageManager.getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(sessionId);
            // A length of -1 tells the session that the size is unknown; the copy loop ends when
            // read returns -1 at end of file.
            try (OutputStream out = session.openWrite("package", 0, -1);
                    InputStream in = new FileInputStream(mPath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                // Flushes the written bytes to storage before commit hands the session to the
                // installer.
                session.fsync(out);
            }
            // setPackage limits the result broadcast to this app, and using sessionId as the
            // request code keeps the PendingIntents of concurrent sessions separate.
            Intent intent = new Intent(PackageInstallObserver.ACTION).setPackage(mContext.getPackageName());
            session.commit(PendingIntent.getBroadcast(mContext, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            session.close();
        } catch (IOException e) {
            // An I/O failure is reported straight to the observer as an internal install error, so
            // the failure reaches the same result path a broadcast would.
            observer.packageInstalled(appInfo.packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
        }
    }

    public AppInfo getApp() {
        if(appInfo != null) {
            return ApkUtils.loadAppEntry(mContext, appInfo, packageUri);
        } else {
            return null;
        }
    }

    private void updatePackageName() {
         String packageName = parsedPackage.packageName;
         // Maps a package's canonical name to the name it is currently installed under, when it
         // was renamed, so the install and later lookups target the installed app.
         String names[] = packageManager.canonicalToCurrentPackageNames(new String[] {
             packageName
         });
         if(names != null && names.length > 0 && names[0] != null)
         {
             parsedPackage.setPackageName(names[0]);
         }
         appInfo = parsedPackage.applicationInfo;
     }

}
