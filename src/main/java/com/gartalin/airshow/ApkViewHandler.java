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
                apkView.showResult(true);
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
                apkView.showResult(false);
                int i = apkView.errorMessageId(message.arg1);
                (apkView.subtitleText).setText(i == -1 ? "" : apkView.getResources().getText(i));
                flag = false;
            }
            if(apkView.callback != null)
            {
                if(flag)
                {
                    apkView.callback.onMediaState(4, 7);
                    break;
                }
                apkView.callback.onMediaState(4, 8);
            }
            break;
        }
    }

    final ASApkView apkView;

}
