/*
 * Keeps the set of notification ids in the SDK preferences, storing each int id as its decimal
 * string. Every change reads a fresh copy of the stored set, edits that copy and saves the whole
 * set back.
 */
package com.belrito.zsdk.utils;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the dashboard entries that have an unread notification.
 */
public class NotificationUtils {

    public static boolean hasNtf(Context context, int id) {
        return getNtfs(context).contains(String.valueOf(id));
    }

    public static void addNtf(Context context, int id) {
        Set<String> ids = getNtfs(context);
        ids.add(String.valueOf(id));
        Preference.save(context, Constants.SHARED_PREF_NOTIFICATONS, ids);
    }

    public static void removeNtf(Context context, int id) {
        Set<String> ids = getNtfs(context);
        ids.remove(String.valueOf(id));
        Preference.save(context, Constants.SHARED_PREF_NOTIFICATONS, ids);
    }

    /**
     * An absent key gives an empty HashSet, so callers can add to or remove from the result
     * directly.
     */
    private static Set<String> getNtfs(Context context) {
        return Preference.getStringSet(context, Constants.SHARED_PREF_NOTIFICATONS, new HashSet<String>());
    }
}
