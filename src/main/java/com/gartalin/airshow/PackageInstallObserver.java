package com.gartalin.airshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Message;

class PackageInstallObserver extends BroadcastReceiver {
    static final String ACTION = "com.gartalin.airshow.INSTALL_RESULT";

    final ApkInstaller owner;

    PackageInstallObserver(ApkInstaller installer) {
        this.owner = installer;
    }

    /**
     * The session's status: success is code 1, a failure its legacy code, as packageInstalled
     * takes them. A confirmation that the system asks for is shown first.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        context.unregisterReceiver(this);
        packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), status == PackageInstaller.STATUS_SUCCESS
                ? 1 : intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, status));
    }

    /**
     * Posting message 0 moves the result onto the handler's thread: arg1
     * holds the install result code and obj holds appInfo. Nothing is sent when mHandler is null.
     */
    public void packageInstalled(String packageName, int returnCode) {
        if (owner.mHandler != null) {
            Message message = new Message();
            message.what = 0;
            message.arg1 = returnCode;
            message.obj = owner.appInfo;
            owner.mHandler.sendMessage(message);
        }
    }
}
