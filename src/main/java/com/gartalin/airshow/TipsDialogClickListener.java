/*
 * Handles a button in the tips dialog by saving the "do not show" checkbox as the tips_dialog
 * flag.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

class TipsDialogClickListener implements DialogInterface.OnClickListener {
	final AirShowService service;
	final CheckBox checkBox;
	final Context context;

    TipsDialogClickListener(AirShowService service, CheckBox checkBox, Context context) {
        this.service = service;
        this.checkBox = checkBox;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean checked = this.checkBox.isChecked();
        // Only a checked box is saved; an unchecked box writes nothing, so a flag set earlier
        // stays set.
        if (checked) {
            AirShowPrefs.setFlag(context, "tips_dialog",
                    checked);
        }
    }
}
