/*
 * Opens SettingsActivity from the intent the main screen's settings button starts, then clicks
 * each preference through the preference screen. Tests cover the about summary, the device name's
 * checks and storage, the two checkboxes and the exit confirmation, reading results back through
 * AirShowPrefs and shared preferences.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The settings screen, opened by the main screen's settings button.
 */
public class SettingsJobsTest extends AppTestBase {
    /**
     * Built fresh before each test from the main screen's started intent.
     */
    SettingsActivity settings;

    @Before
    public void openSettings() {
        activity.findViewById(R.id.main_setting).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
    }

    Preference pref(String key) {
        return settings.findPreference(key);
    }

    void click(Preference preference) {
        // A preference click needs the screen it belongs to; idle() follows so the dialog or
        // stored change is in place before the checks.
        preference.performClick(settings.getPreferenceScreen());
        idle();
    }

    @Test
    public void aboutShowsTheVersion() {
        assertEquals("Version 1.0", pref("settings_about").getSummary().toString());
    }

    @Test
    public void deviceNameIsCheckedStoredAndRestartsTheApp() {
        EditTextPreference name = (EditTextPreference) pref("settings_display_name");
        click(name);
        EditText edit = name.getEditText();
        assertEquals("Air Show", edit.getText().toString());
        Dialog dialog = name.getDialog();

        // An empty name is refused with an error on OK, and typing new text clears that error.
        edit.setText("");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("The name cannot be empty.", edit.getError().toString());
        // This name has 27 characters, over the 16 allowed, so OK sets an error and the dialog
        // stays open.
        edit.setText("A name that is far too long");
        assertNull(edit.getError());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("The name can have at most 16 characters.", edit.getError().toString());
        assertTrue(dialog.isShowing());

        // An 11-character name is accepted: the dialog closes, and the name reaches AirShowPrefs,
        // the summary and the key_display_name preference.
        edit.setText("Living Room");
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Living Room", AirShowPrefs.displayName);
        assertEquals("Current name: Living Room", name.getSummary().toString());
        assertEquals("Living Room", settings.getSharedPreferences("airshow_preference", 0)
                .getString("key_display_name", null));

        // Leaving after a name change sets the config-changed flag, which the main screen reads on
        // resume to restart the app.
        settings.onBackPressed();
        assertTrue(AirShowPrefs.isConfigChanged(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sameNameLeavesTheAppAsItIs() {
        // A flag set without a name change is cleared on back.
        AirShowPrefs.setConfigChanged(settings, true);
        settings.onBackPressed();
        assertFalse(AirShowPrefs.isConfigChanged(settings));
    }

    @Test
    public void checkBoxesShowAndStoreTheirSettings() {
        CheckBoxPreference autoStart = (CheckBoxPreference) pref("settings_auto_start");
        CheckBoxPreference tips = (CheckBoxPreference) pref("settings_tipdialog");
        // Auto-start starts on and the tips flag off; one click on each flips and stores it.
        assertTrue(autoStart.isChecked());
        assertFalse(tips.isChecked());
        click(autoStart);
        click(tips);
        assertFalse(AirShowPrefs.isAutoStart(settings));
        assertTrue(AirShowPrefs.getFlag(settings, "tips_dialog"));
    }

    @Test
    public void exitAsksWithItsIconAndOkExitsCompletely() {
        // The exit dialog carries an icon in its custom view; the negative button leaves the flag
        // unset and the screen open.
        ASExitPreference exit = (ASExitPreference) pref("settings_exit");
        click(exit);
        AlertDialog dialog = (AlertDialog) exit.getDialog();
        ImageView icon = dialog.findViewById(android.R.id.custom).findViewById(android.R.id.icon);
        assertNotNull(icon.getDrawable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(AirShowPrefs.getFlag(settings, "exit_completely"));
        assertFalse(settings.isFinishing());

        // OK sets exit_completely, which the main screen reads on resume to exit, and finishes the
        // settings screen.
        click(exit);
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(AirShowPrefs.getFlag(settings, "exit_completely"));
        assertTrue(settings.isFinishing());
    }
}
