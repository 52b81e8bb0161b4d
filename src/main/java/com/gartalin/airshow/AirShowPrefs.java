package com.gartalin.airshow;

import android.content.Context;
import android.content.SharedPreferences;

public final class AirShowPrefs {

    static String displayName;
    static String macAddress;
    static boolean ready = true;
    static String uuid;

    static void initIdentity(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        displayName = sharedpreferences.getString("key_display_name", "Air Show");
        int i = 0;
        try {
            i = sharedpreferences.getInt("key_uuid", 0);
        } catch (ClassCastException classcastexception) {
        }
        // generate and persist a non-zero device id on first use
        while(0 == i) {
            i = (int)Math.round(Math.random() * 2147483647D);
            sharedpreferences.edit().putInt("key_uuid", i).commit();
        }
        uuid = (new StringBuilder("uuid:bb66ac6e-4e59-58dc-bafa-ce6a")).append(String.format("%08x", new Object[] {
            Integer.valueOf(i)
        })).toString();
        String s1 = String.format("%08X", new Object[] {
            Integer.valueOf(i)
        });
        StringBuffer stringbuffer = new StringBuffer(32);
        stringbuffer.append("46:00");
        StringBuffer stringbuffer1 = stringbuffer.append(":");
        String s2 = s1.substring(0, 2);
        stringbuffer1.append(s2);
        StringBuffer stringbuffer2 = stringbuffer.append(":");
        String s3 = s1.substring(2, 4);
        stringbuffer2.append(s3);
        StringBuffer stringbuffer3 = stringbuffer.append(":");
        String s4 = s1.substring(4, 6);
        stringbuffer3.append(s4);
        StringBuffer stringbuffer4 = stringbuffer.append(":");
        String s5 = s1.substring(6, 8);
        stringbuffer4.append(s5);
        macAddress = stringbuffer.toString();
        return;
    }

    static void setDisplayName(Context context, String s)
    {
        displayName = s;
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("key_display_name", s);
        editor.commit();
    }

    static void setConfigChanged(Context context, boolean flag)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("config_changed", flag);
        editor.commit();
    }

    static boolean isConfigChanged(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("config_changed", false);
    }

    static void setAutoStart(Context context, boolean flag)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("auto_start", flag);
        editor.commit();
    }

    static boolean isAutoStart(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("auto_start", true);
    }

    static void setFlag(Context context, String s, boolean flag)
    {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(s, flag);
        editor.commit();
    }

    static boolean getFlag(Context context, String s) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("airshow_preference", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(s, false);
    }
}
