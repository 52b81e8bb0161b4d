/*
 * Stores the app's settings in the private SharedPreferences file "airshow_preference" and builds
 * the device identity from them. initIdentity must run before displayName, uuid or macAddress are
 * read, because these static fields stay null until then. It loads the display name and a random
 * integer id that is saved on first use, and formats that id into the uuid and MAC strings. Each
 * other method reads or writes a single key, and every write is saved with a synchronous commit.
 */
package com.gartalin.airshow;

import android.content.Context;
import android.content.SharedPreferences;

public final class AirShowPrefs {

    /**
     * Shared static identity, filled by initIdentity; setDisplayName also replaces displayName,
     * but uuid and macAddress change only when initIdentity runs again.
     */
    static String displayName;
    static String macAddress;
    static boolean ready = true;
    static String uuid;

    static void initIdentity(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        displayName = sharedpreferences.getString("key_display_name", "Air Show");
        // If the stored value is not an int, the ClassCastException leaves id at 0, so a new id is
        // generated and overwrites the stored value.
        int id = 0;
        try {
            id = sharedpreferences.getInt("key_uuid", 0);
        } catch (ClassCastException e) {
        }
        // generate and persist a non-zero device id on first use
        while(0 == id) {
            // The result lies in 0..Integer.MAX_VALUE, so it is never negative and always fits in
            // eight hex digits; the loop retries only when it rounds to 0.
            id = (int)Math.round(Math.random() * Integer.MAX_VALUE);
            sharedpreferences.edit().putInt("key_uuid", id).commit();
        }
        // Example: id 0x1A2B3C4D gives a uuid ending in "1a2b3c4d" and a MAC of
        // "46:00:1A:2B:3C:4D"; the padding to exactly eight digits is what makes the substring
        // calls below safe.
        uuid = "uuid:bb66ac6e-4e59-58dc-bafa-ce6a" + String.format("%08x", id);
        String hex = String.format("%08X", id);
        StringBuffer stringbuffer = new StringBuffer(32);
        stringbuffer.append("46:00");
        stringbuffer.append(":").append(hex.substring(0, 2));
        stringbuffer.append(":").append(hex.substring(2, 4));
        stringbuffer.append(":").append(hex.substring(4, 6));
        stringbuffer.append(":").append(hex.substring(6, 8));
        macAddress = stringbuffer.toString();
    }

    /**
     * Updates the in-memory name before saving it, so readers of displayName see the new value
     * even before the commit finishes.
     */
    static void setDisplayName(Context context, String name)
    {
        displayName = name;
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("key_display_name", name);
        editor.commit();
    }

    static void setConfigChanged(Context context, boolean changed)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("config_changed", changed);
        editor.commit();
    }

    static boolean isConfigChanged(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("config_changed", false);
    }

    static void setAutoStart(Context context, boolean autoStart)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("auto_start", autoStart);
        editor.commit();
    }

    /**
     * Defaults to true, so AutoBootReceiver starts the service at boot unless this is explicitly
     * set to false.
     */
    static boolean isAutoStart(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("auto_start", true);
    }

    /**
     * Generic boolean flags under caller-chosen keys in the same file; showTips reads the key
     * "tips_dialog" here.
     */
    static void setFlag(Context context, String key, boolean value)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A key that was never written reads as false.
     */
    static boolean getFlag(Context context, String key) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(key, false);
    }
}
