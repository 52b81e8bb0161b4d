package com.gartalin.airshow;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import java.util.List;

class ApkViewHandler extends Handler {

    ApkViewHandler(ASApkView asapkview) {
        apkView = asapkview;
    }

    public void handleMessage(Message message) {
        switch(message.what) {
        default:
            super.handleMessage(message);
            break;
        case 0:
            ApplicationInfo applicationinfo = (ApplicationInfo)message.obj;
            boolean flag;
            if(message.arg1 == 1)
            {
                apkView.showInstallResult(true);
                apkView.launchIntent = apkView.getContext().getPackageManager().getLaunchIntentForPackage(applicationinfo.packageName);
                flag = false;
                if(apkView.launchIntent != null)
                {
                    List<ResolveInfo> list = apkView.getContext().getPackageManager().queryIntentActivities(apkView.launchIntent, 0);
                    if(list != null && list.size() > 0)
                        flag = true;
                }
                if(flag)
                    apkView.openButton.setOnClickListener(apkView);
                else
                    apkView.openButton.setEnabled(false);
            } else
            {
                apkView.showInstallResult(false);
                int i = apkView.getErrorTextId(message.arg1);
                (apkView.subtitleText).setText(i);
                flag = false;
            }
            if(apkView.callback != null)
            {
                if(flag)
                {
                    apkView.callback.onStateChanged(4, 7);
                    break;
                }
                apkView.callback.onStateChanged(4, 8);
            }
            break;
        }
    }

    final ASApkView apkView;

}
