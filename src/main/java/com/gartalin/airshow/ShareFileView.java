/*
 * Base layout for file transfer screens that shows download progress and buttons to open the
 * received file or close the screen. Child views and click handlers are bound in onFinishInflate.
 * setProgress shows the progress panel below 100 percent and resets the downloading state on every
 * call. startLaunchActivity and the open button start launchIntent, which is not assigned in this
 * class, and openUri opens a link with ACTION_VIEW.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartalin.airshare.BaseServer;
import com.gartalin.airshare.TrackInfo;

public class ShareFileView extends RelativeLayout implements View.OnClickListener {
    /**
     * Server told about launch failures; when it is null, failures are only logged.
     */
    protected BaseServer callback;
    protected TextView statusText;
    protected TextView subtitleText;
    protected View buttonPanel;
    protected View idlePanel;
    protected View progressPanel;
    protected Button openButton;
    protected Button closeButton;
    protected ProgressBar progressBar;
    protected TextView messageText;
    protected ImageView mIcon;

    /**
     * Started by startLaunchActivity and the open button; it is protected and not assigned in this
     * class.
     */
    protected Intent launchIntent;

    public ShareFileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareFileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareFileView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    /**
     * Does nothing in this class.
     */
    public void onSessionChanged(TrackInfo trackInfo) {
    }

    /**
     * Both steps run on each call, so the buttons and icon stay hidden for the whole transfer,
     * including at 100 percent.
     */
    public void setProgress(int percent, boolean indeterminate) {
        updateProgressView(percent, indeterminate);
        showIdleState();
    }

    public void setCallback(BaseServer c) {
        callback = c;
    }

    /**
     * If the start throws, the error is logged and, when a callback is set, onMediaState(6, 8) is
     * sent to it.
     */
    public void startLaunchActivity() {
        try {
            mContext.startActivity(launchIntent);
        } catch (Exception e) {
            Log.w("ASShareFileComView", "start Activity error : " + e.getMessage());
            if (callback != null) {
                callback.onMediaState(6, 8);
            }
        }
    }

    public void openUri(String uri) {
        try {
            // CATEGORY_BROWSABLE with a cleared component lets the system choose any activity that
            // can view the link. Failures, such as no matching activity, are only logged.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.w("ASShareFileComView", "start Activity error : " + e.getMessage());
        }
    }

    private void updateProgressView(int percent, boolean indeterminate) {
        final int maxProgress = 100;
        int progress = percent;

        // At 100 or more the panel is hidden. Below that, e.g. 42 shows "42%", and the flag picks
        // bar0 for indeterminate or bar1 otherwise.
        if (progress < maxProgress) {
            progressPanel.setVisibility(View.VISIBLE);
            TextView progressText = (TextView) progressPanel
                    .findViewById(R.id.ascf_progress_text);
            progressText.setText(String.valueOf(progress) + "%");

            ProgressBar bar0 = (ProgressBar) progressPanel
                    .findViewById(R.id.ascf_progress_0);
            ProgressBar bar1 = (ProgressBar) progressPanel
                    .findViewById(R.id.ascf_progress_1);

            if (indeterminate) {
                bar0.setVisibility(View.VISIBLE);
                bar1.setVisibility(View.GONE);
            } else {
                bar0.setVisibility(View.GONE);
                bar1.setVisibility(View.VISIBLE);
            }
        } else {
            progressPanel.setVisibility(View.GONE);
        }
    }

    private void showIdleState() {
        // Buttons use INVISIBLE, so they keep their layout space, while the spinner below uses
        // GONE.
        buttonPanel.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        openButton.setVisibility(View.INVISIBLE);

        statusText.setText(R.string.ascf_downloading);
        idlePanel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Clears any compound drawables on the status text.
        statusText.setCompoundDrawables(null, null, null, null);
        messageText.setText(R.string.in_progress);

        mIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Goes back only when this view is visible, so a hidden view does not close the activity.
     */
    public void closeIfVisible() {
        final int vis = getVisibility();

        if (vis == View.VISIBLE) {
            MediaTopbar.goBack(getContext());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both close ids take the same path back through MediaTopbar.goBack.
        case R.id.ascf_close_ok:
        case R.id.ascf_close:
            MediaTopbar.goBack(getContext());
            break;
        case R.id.ascf_open:
            mContext.startActivity(launchIntent);
            break;
        }
    }

    private void initViews() {
        progressPanel = findViewById(R.id.ascf_progress);
        statusText = (TextView) findViewById(R.id.ascf_status);
        subtitleText = (TextView) findViewById(R.id.ascf_subtitle);
        progressBar = (ProgressBar) findViewById(R.id.ascf_progress_bar);
        buttonPanel = findViewById(R.id.ascf_buttons);
        closeButton = (Button) findViewById(R.id.ascf_close);
        openButton = (Button) findViewById(R.id.ascf_open);
        idlePanel = findViewById(R.id.ascf_panel_idle);
        messageText = (TextView) findViewById(R.id.ascf_message);
        mIcon = (ImageView) findViewById(R.id.ascf_icon);

        findViewById(R.id.ascf_close_ok).setOnClickListener(this);
        // The spinner is always indeterminate.
        progressBar.setIndeterminate(true);

        closeButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
    }
}
