/*
 * Settings screen built from R.xml.settings, covering the about summary, display name, auto start,
 * the tips dialog flag and an exit preference. Checkbox changes are written straight to
 * AirShowPrefs. A click on the display name prepares its edit field and attaches a custom OK
 * handler to the dialog. On back, the activity records whether the display name differs from the
 * one it started with. The exit preference, once confirmed, sets an exit flag and leaves like a
 * back press.
 */
package com.gartalin.airshow;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogClosedListener {
	
    private CheckBoxPreference autoStartPref;
    private CheckBoxPreference tipDialogPref;
    private ASExitPreference exitPref;
    EditTextPreference displayNamePref;
    EditText displayNameEdit;
    /**
     * Copy of the display name taken in init, compared on back to decide the config-changed flag.
     */
    private String originalName;
    Dialog preferenceDialog;
    private TextWatcher textWatcher = new SettingsTextWatcher(this);

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        init();
    }
	
	@Override
	public boolean isMultiPane() {
		return false;
	}
	
	/**
	 * Must run after addPreferencesFromResource, since every findPreference key comes from that
	 * XML.
	 */
	private void init() {
		Preference aboutPref = findPreference("settings_about");
		aboutPref.setSummary(getString(R.string.summary_about, getVersionName()));
		
		displayNamePref = (EditTextPreference) findPreference("settings_display_name");
		displayNamePref.setOnPreferenceClickListener(this);
		displayNamePref.setSummary(getString(R.string.summary_display_name,
				AirShowPrefs.displayName));
		displayNameEdit = displayNamePref.getEditText();
		displayNameEdit.addTextChangedListener(textWatcher);
		// A separate copy, so later changes to AirShowPrefs.displayName do not change this
		// baseline.
		originalName = new String(AirShowPrefs.displayName);
		
		autoStartPref = (CheckBoxPreference) findPreference("settings_auto_start");
		autoStartPref.setChecked(AirShowPrefs.isAutoStart(this));
		autoStartPref.setOnPreferenceChangeListener(this);
		
		tipDialogPref = (CheckBoxPreference) findPreference("settings_tipdialog");
		tipDialogPref.setChecked(AirShowPrefs.getFlag(this, "tips_dialog"));
		tipDialogPref.setOnPreferenceChangeListener(this);

        exitPref = (ASExitPreference) findPreference("settings_exit");
        exitPref.setOnPreferenceClickListener(this);
        exitPref.setCloseListener(this);
	}
	
	/**
	 * Returns "1.0" when the package is not found or has no info.
	 */
	private String getVersionName() {
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo("com.gartalin.airshow", 0);
			if (info != null) {
				return info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("SettingsActivity", e.getMessage());
		}
		return "1.0";
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key != null) {
			if (key.equals("settings_auto_start")) {
				AirShowPrefs.setAutoStart(this, (Boolean) newValue);
			} else if (key.equals("settings_tipdialog")) {
				AirShowPrefs.setFlag(this, "tips_dialog", (Boolean) newValue);
			}
		}
		// Returning true lets the checkbox store and show the new value.
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key != null && key.equals("settings_display_name")) {
			// Refills the field from the saved name on every open, dropping any earlier unsaved
			// text and error.
			displayNameEdit.setError(null);
			displayNameEdit.setText(AirShowPrefs.displayName);
			displayNameEdit.setSelectAllOnFocus(true);
			displayNameEdit.setSingleLine();
			EditTextPreference etp = (EditTextPreference) preference;
			preferenceDialog = etp.getDialog();
	        // The dialog's positive button gets a custom click handler in place of the default
	        // one.
	        View mOkButton = preferenceDialog.findViewById(android.R.id.button1);
	        mOkButton.setOnClickListener(new DeviceNameClickListener(this));
		}
		// Returning false leaves the preference's default click handling in place.
		return false;
	}

    @Override
    public void onBackPressed() {
        // Marks the config changed only when the display name differs from its value at init.
        if (originalName.equals(AirShowPrefs.displayName)) {
            AirShowPrefs.setConfigChanged(this, false);
        } else {
            AirShowPrefs.setConfigChanged(this, true);
        }
        super.onBackPressed();
    }

    @Override
    public void onDialogClosed(boolean exit) {
        // Only a confirmed close sets exit_completely and leaves; a dismissal does nothing.
        if (exit) {
            AirShowPrefs.setFlag(this, "exit_completely", true);
            onBackPressed();
        }
    }
}
