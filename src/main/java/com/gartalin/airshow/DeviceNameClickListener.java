/*
 * Checks the device display name typed into the settings dialog and saves it if it is acceptable.
 * The click handler reads the text field through SettingsActivity's shared fields. It rejects
 * empty or over-long input by setting an error on that field. Otherwise it commits and dismisses
 * the dialog, then refreshes the summary and the stored name only when the name changed.
 */
package com.gartalin.airshow;

import android.app.AlertDialog;
import android.view.View;

class DeviceNameClickListener implements View.OnClickListener {
    DeviceNameClickListener(SettingsActivity ctx) {
        activity = ctx;
    }

    @Override
    public void onClick(View v) {
        final String name = activity.displayNameEdit.getText().toString();

        // Empty input shows an error and leaves the dialog open.
        if (name == null || name.isEmpty()) {
            activity.displayNameEdit.setError(activity.getString(R.string.devname_illegal_empty));
        } else {
            // do not allow too long name
            final int maxLength = 16;
            // A 16-character name passes; 17 characters show an error and keep the dialog open.
            if (name.length() > maxLength) {
                activity.displayNameEdit.setError(activity.getString(R.string.devname_too_long));
            } else {
                // close dialog
                activity.displayNamePref.onClick(activity.preferenceDialog, AlertDialog.BUTTON_POSITIVE);
                activity.displayNamePref.onDismiss(activity.preferenceDialog);
                activity.preferenceDialog.dismiss();

                // When the name equals the stored one, both the summary refresh and the save are
                // skipped.
                if (!name.equals(AirShowPrefs.displayName)) {
                    final String title = activity.getString(R.string.device_label, name);
                    activity.displayNamePref.setSummary(title);
                    AirShowPrefs.setDisplayName(activity, name);
                }
            }
        }
    }

    final SettingsActivity activity;
}
