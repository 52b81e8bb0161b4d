/*
 * A confirmation dialog preference with OK and Cancel buttons. It shows its dialog icon inside its
 * own dialog layout rather than in the dialog title, and passes the close result to an optional
 * listener.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ASExitPreference extends DialogPreference {
    private Drawable dialogIcon;
    private DialogClosedListener closeListener;

    /**
     * The icon is read from the attributes and then cleared, so the dialog builder does not also
     * show it in the title; onBindDialogView places it in the layout instead.
     */
    public ASExitPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createActionButtons();
        dialogIcon = getDialogIcon();
        setDialogIcon(null);
    }

    public ASExitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        createActionButtons();
        dialogIcon = getDialogIcon();
        setDialogIcon(null);
    }

    private void createActionButtons() {
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setCloseListener(DialogClosedListener listener) {
        closeListener = listener;
    }

    /**
     * The dialog layout must contain a view with android.R.id.icon. When no icon was configured,
     * that view is hidden instead of left empty.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
        if (dialogIcon != null) {
            imageView.setImageDrawable(dialogIcon);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * positiveResult is true only when OK was pressed; the listener gets the same value after the
     * base class has handled it.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (closeListener != null) {
            closeListener.onDialogClosed(positiveResult);
        }
    }
}
