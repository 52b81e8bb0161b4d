package com.gartalin.airshow;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.gartalin.airshare.ApkUtils;
import com.gartalin.airshare.AppInfo;

import java.io.File;

public class ApkInstaller {

    private final Context mContext;
    ApplicationInfo appInfo;
    Handler mHandler;
    private String mPath;
    private PackageManager packageManager;
    private Uri packageUri;
    private PackageParser.Package parsedPackage;

    public ApkInstaller(Context context, String s, Handler handler) {
        mContext = context;
        mPath = s;
        mHandler = handler;
        packageManager = mContext.getPackageManager();
        File file = new File(mPath);
        packageUri = Uri.fromFile(file);
        int i = 0;
        parsedPackage = ApkUtils.parseApk(packageUri);
        if(parsedPackage == null) {
            Message message = new Message();
            message.what = 0;
            message.arg1 = -2;
            mHandler.sendMessage(message);
            return;
        } else {
            updatePackageName();
            try {
                // 2 = replace the already installed package
                if(packageManager.getPackageInfo(appInfo.packageName, 8192) != null)
                    i = 2;
            } catch (PackageManager.NameNotFoundException _ex) {
            }
            PackageInstallObserver packageinstallobserver = new PackageInstallObserver(this);
            packageManager.installPackage(packageUri, packageinstallobserver, i, null);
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
         String s = parsedPackage.packageName;
         String as[] = packageManager.canonicalToCurrentPackageNames(new String[] {
             s
         });
         if(as != null && as.length > 0 && as[0] != null)
         {
             String s1 = as[0];
             parsedPackage.setPackageName(s1);
         }
         appInfo = parsedPackage.applicationInfo;
     }

}
