/*
 * Wraps one private SharedPreferences file with typed getters and savers. Every save goes through
 * apply(), so later reads in the process see the change at once while the write to disk happens
 * asynchronously.
 */
package com.belrito.zsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's one SharedPreferences file.
 */
public class Preference {

    private static final String PREFERENCE_NAME = "zsdk_preferences";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: an absent key gives "".
     */
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> value = get(context).getStringSet(key, defaultValue);
        // The set is copied because the set SharedPreferences returns must not be modified;
        // callers such as NotificationUtils edit the copy and then save it. With a null default
        // and an absent key the result is null.
        return value == null ? null : new HashSet<>(value);
    }

    public static void save(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    /**
     * Saving a set replaces the stored set as a whole, so callers must pass the complete set, not
     * just the added ids.
     */
    public static void save(Context context, String key, Set<String> value) {
        get(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
