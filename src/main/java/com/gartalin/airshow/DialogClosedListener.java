/*
 * Callback for a dialog closing, told whether the user confirmed.
 */
package com.gartalin.airshow;

public interface DialogClosedListener {
    void onDialogClosed(boolean hasEdited);
}
