/*
 * Shows a received document file and offers to open it in another app. When the session changes,
 * it builds an ACTION_VIEW intent for the file, typed by the MIME type of its extension, and
 * stores it in the inherited launchIntent. It then enables or disables the open button depending
 * on whether any installed activity can handle that intent, and reports the result to the
 * callback. Last, it switches the inherited panels from the idle view to the file name, the
 * document icon and the open and close buttons.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.gartalin.airshare.FileUtils;
import com.gartalin.airshare.TrackInfo;

import java.io.File;
import java.util.List;

public class ASDocumentView extends ShareFileView {
    private File documentFile;

    public ASDocumentView(Context context) {
        this(context, null);
    }

    public ASDocumentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ASDocumentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * item.path must be non-null, because new File throws NullPointerException on a null path.
     */
    @Override
    public void onSessionChanged(TrackInfo item) {
        super.onSessionChanged(item);

        Log.d("ASDocumentView", "on Download Finish");
        documentFile = new File(item.path);
        MimeTypeMap md = MimeTypeMap.getSingleton();
        String extension = FileUtils.getExtension(documentFile.getName());
        // Returns null for an extension the MimeTypeMap does not know, and the intent then carries
        // no type.
        String type = md.getMimeTypeFromExtension(extension);
        launchIntent = new Intent();
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setAction(android.content.Intent.ACTION_VIEW);
        launchIntent.setDataAndType(Uri.fromFile(documentFile), type);
        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Must run after launchIntent is built, since it queries the package manager with that
        // intent.
        updateOpenButton();
        showDocumentInfo(item);
    }

    /**
     * Any matching activity enables the button and reports (6, 7); no match disables it and
     * reports (6, 8). With no callback set the button's enabled state is left as it was.
     */
    private void updateOpenButton() {
        boolean found = false;
        List<ResolveInfo> list;
        list = mContext.getPackageManager().queryIntentActivities(launchIntent, 0);
        if (list != null && list.size() > 0) {
            found = true;
        }
        if (callback != null) {
            if (found) {
                openButton.setEnabled(true);
                callback.onMediaState(6, 7);
            } else {
                openButton.setEnabled(false);
                callback.onMediaState(6, 8);
            }
        }
    }

    private void showDocumentInfo(TrackInfo item) {
        String fileName = documentFile.getName();
        messageText.setText(fileName);

        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.as_bg_document));

        idlePanel.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        // setLevel picks the first frame of the loading drawable, and setCompoundDrawables only
        // draws a drawable whose bounds are already set, hence the setBounds call with its
        // intrinsic size.
        LevelListDrawable icon = (LevelListDrawable) getResources().getDrawable(R.drawable.as_loading);
        openButton.setVisibility(View.VISIBLE);

        icon.setLevel(0);
        statusText.setText(R.string.open);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            statusText.setCompoundDrawables(icon, null, null, null);
        }

        buttonPanel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);
    }
}
