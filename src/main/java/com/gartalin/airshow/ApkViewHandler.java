/*
 * Turns an install result into UI changes on an ASApkView. A message with what 0 carries the
 * result code in arg1, where 1 means success, and on success an ApplicationInfo in obj. On success
 * the open button is enabled only when a launch intent exists and resolves to at least one
 * activity; on failure the subtitle shows the mapped error text. The callback then gets
 * onMediaState(4, 7) when the app can be opened and onMediaState(4, 8) in every other case.
 */
package com.gartalin.airshow;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import java.util.List;

class ApkViewHandler extends Handler {

    ApkViewHandler(ASApkView view) {
        apkView = view;
    }

    public void handleMessage(Message message) {
        switch(message.what) {
        default:
            super.handleMessage(message);
            break;
        case 0:
            // obj is read only on the success path; failure messages, such as the parse failure
            // from ApkInstaller, may carry no object.
            ApplicationInfo appInfo = (ApplicationInfo)message.obj;
            boolean canOpen;
            if(message.arg1 == 1)
            {
                apkView.showResult(true);
                apkView.launchIntent = apkView.getContext().getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                canOpen = false;
                if(apkView.launchIntent != null)
                {
                    List<ResolveInfo> list = apkView.getContext().getPackageManager().queryIntentActivities(apkView.launchIntent, 0);
                    if(list != null && list.size() > 0)
                        canOpen = true;
                }
                if(canOpen)
                    apkView.openButton.setOnClickListener(apkView);
                else
                    apkView.openButton.setEnabled(false);
            } else
            {
                apkView.showResult(false);
                int messageId = apkView.errorMessageId(message.arg1);
                // errorMessageId returns -1 for codes without a message, which leaves the subtitle
                // empty.
                apkView.subtitleText.setText(messageId == -1 ? "" : apkView.getResources().getText(messageId));
                canOpen = false;
            }
            if(apkView.callback != null)
            {
                if(canOpen)
                {
                    apkView.callback.onMediaState(4, 7);
                    break;
                }
                // Reached both on failure and on a successful install that has no launchable
                // activity.
                apkView.callback.onMediaState(4, 8);
            }
            break;
        }
    }

    final ASApkView apkView;

}
