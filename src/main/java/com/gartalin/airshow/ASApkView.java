/*
 * Shows the progress and outcome of installing a received APK inside the shared file view.
 * onSessionChanged makes an ApkInstaller for the track's path, passing it the view's handler. It
 * then shows the preparing state, with the app's icon and label when the installer returns an app.
 * showResult switches to the installed or failed layout, and errorMessageId turns install result
 * codes into message strings.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.gartalin.airshare.AppInfo;
import com.gartalin.airshare.TrackInfo;

public class ASApkView extends ShareFileView {

    private Handler handler = new ApkViewHandler(this);

    private ApkInstaller installer;

    public ASApkView(Context context) {
        this(context,null);
    }

    public ASApkView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ASApkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSessionChanged(TrackInfo info) {
        super.onSessionChanged(info);
        progressBar.setVisibility(View.VISIBLE);
        // A new installer replaces any earlier one on every session change; it must exist before
        // showPreparing reads its app.
        installer = new ApkInstaller(getContext(), info.path, handler);
        showPreparing();
    }

    private void showPreparing() {
        mIcon.setVisibility(View.VISIBLE);
        idlePanel.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.as_apk_status_install);

        showAppInfo(installer.getApp());
    }

    private void showAppInfo(AppInfo app) {
        if (app != null) {
            mIcon.setImageDrawable(app.icon);
            messageText.setText(app.label);
        }
    }

    /**
     * Hides the progress bar and shows the close button and button panel; success shows the open
     * button and status level 0, failure shows the subtitle and level 1.
     */
    final void showResult(boolean result) {
        progressBar.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        LevelListDrawable levelDrawable = (LevelListDrawable) getResources().getDrawable(R.drawable.status_icon);
        if (result) {
            openButton.setVisibility(View.VISIBLE);
            subtitleText.setVisibility(View.GONE);
            levelDrawable.setLevel(0);
            statusText.setText(R.string.as_apk_installed);
        } else {
            openButton.setVisibility(View.INVISIBLE);
            subtitleText.setVisibility(View.VISIBLE);
            levelDrawable.setLevel(1);
            statusText.setText(R.string.as_apk_failed);
        }

        if (levelDrawable != null) {
            // setBounds is needed because setCompoundDrawables draws with the drawable's current
            // bounds.
            levelDrawable.setBounds(0, 0, levelDrawable.getIntrinsicWidth(), levelDrawable.getIntrinsicHeight());
            statusText.setCompoundDrawables(levelDrawable, null, null, null);
        }

        buttonPanel.setVisibility(View.VISIBLE);
    }

    // Maps an install result code to its message string, or -1 if none
    final int errorMessageId(int returnCode) {
        switch (returnCode) {
        case -104:
            return R.string.as_apk_non_match_apk;
        case -16:
            return R.string.as_apk_cpu_abi;
        case -12:
            return R.string.as_apk_older_sdk;
        case -4:
            return R.string.as_apk_no_space;
        case -2:
            return R.string.as_apk_invalid_apk;
        // Any code not listed gives -1, meaning there is no specific message.
        default:
            return -1;
        }
    }

}
