/*
 * Clears any error shown on the settings display-name field after each edit, so a validation
 * message disappears once the user types.
 */
package com.gartalin.airshow;

import android.text.Editable;
import android.text.TextWatcher;

class SettingsTextWatcher implements TextWatcher {
    final SettingsActivity activity;

    SettingsTextWatcher(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for every change, including text set by code, such as the refill when the dialog
        // opens.
        activity.displayNameEdit.setError(null);
    }
}
