/*
 * Gives static, typed access to the app's default SharedPreferences and returns the caller's
 * default when a key is absent. init must run before any get or put. Each put opens its own editor
 * and commits synchronously, so the value is on disk when the method returns and the calling
 * thread waits during the write.
 */
package com.torrotia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrotia.C;

/**
 * LocalStorage provides a wrapper around DefaultSharedPreferences allowing for easy
 * get/put operations with default fallbacks
 */
public class LocalStorage {
    private static SharedPreferences pref;

    public static void init(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        Log.v(C.TAG, "LocalStorage inited: " + pref);
    }

    public static String getString(String key, String def) {
        // Reading a key that was stored under a different type throws ClassCastException from
        // SharedPreferences instead of returning the default.
        return pref.getString(key, def);
    }
    public static float getFloat(String key, float def) {
        return pref.getFloat(key, def);
    }

    public static int getInt(String key, int def) {
        return pref.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return pref.getBoolean(key, def);
    }

    public static void putString(String key, String val) {
        // A separate editor and commit per value means storing several keys takes one disk write
        // each.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public static void putFloat(String key, float val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, val);
        editor.commit();
    }

    public static void putInt(String key, int val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.commit();
    }

    public static void putBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }
}
