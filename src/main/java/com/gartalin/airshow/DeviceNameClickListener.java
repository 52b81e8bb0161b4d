package com.gartalin.airshow;

import android.app.AlertDialog;
import android.view.View;

class DeviceNameClickListener implements View.OnClickListener {
    DeviceNameClickListener(SettingsActivity ctx) {
        activity = ctx;
    }

    @Override
    public void onClick(View v) {
        final String name = activity.nameEdit.getText().toString();

        if (name == null || name.isEmpty()) {
            activity.nameEdit.setError(activity.getString(R.string.devname_illegal_empty));
        } else {
            // do not allow too long name
            final int maxLength = 16;
            if (name.length() > maxLength) {
                activity.nameEdit.setError(activity.getString(R.string.devname_too_long));
            } else {
                // close dialog
                activity.namePreference.onClick(activity.nameDialog, AlertDialog.BUTTON_POSITIVE);
                activity.namePreference.onDismiss(activity.nameDialog);
                activity.nameDialog.dismiss();

                if (!name.equals(AirShowPrefs.displayName)) {
                    final String title = activity.getString(R.string.device_label, name);
                    activity.namePreference.setSummary(title);
                    AirShowPrefs.setDisplayName(activity, name);
                }
            }
        }
    }

    final SettingsActivity activity;
}
