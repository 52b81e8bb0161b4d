package com.gartalin.airshow;

import android.content.pm.IPackageInstallObserver;
import android.os.Message;

class PackageInstallObserver extends IPackageInstallObserver.Stub {
    final ApkInstaller owner;

    PackageInstallObserver(ApkInstaller paramApkInstaller) {
        this.owner = paramApkInstaller;
    }

    /**
     * Runs on a binder thread. Posting message 0 moves the result onto the handler's thread: arg1
     * holds the install result code and obj holds appInfo. Nothing is sent when mHandler is null.
     */
    public void packageInstalled(String paramString, int paramInt) {
        if (owner.mHandler != null) {
            Message localMessage = new Message();
            localMessage.what = 0;
            localMessage.arg1 = paramInt;
            localMessage.obj = owner.appInfo;
            owner.mHandler.sendMessage(localMessage);
        }
    }
}
