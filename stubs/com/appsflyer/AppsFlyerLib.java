// Stand-in for the AppsFlyer SDK's entry point, which is not served by any registry: settings are
// only logged, conversion data is computed locally from a launch counter in this class's own
// SharedPreferences file, and tracked events are logged and remembered in memory for tests.
// It has no anonymous or inner classes, because the class name AppsFlyerLib$1 belongs to the
// project's own callback class.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String TAG = AppsFlyerLib.class.getSimpleName();

    private static final String PREFS_NAME = "appsflyer-data";
    private static final String KEY_LAUNCH_COUNTER = "launchCounter";
    private static final String KEY_INSTALL_TIME = "installTime";
    private static final String KEY_UID = "appsFlyerUID";

    private static AppsFlyerLib instance;

    /**
     * Set by init; receives the conversion data handed on through access$6000.
     */
    static AppsFlyerConversionListener attributionListener;

    // Parallel lists: the name and the values of each tracked event, in call order.
    private final List<String> trackedEventNames = new ArrayList<>();
    private final List<Map<String, Object>> trackedEventValues = new ArrayList<>();

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void enableUninstallTracking(String senderId) {
        Log.d(TAG, "enableUninstallTracking: " + senderId);
    }

    public void setCollectIMEI(boolean collect) {
        Log.d(TAG, "setCollectIMEI: " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        Log.d(TAG, "setCollectAndroidID: " + collect);
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog: " + debug);
    }

    public void init(String key, AppsFlyerConversionListener listener, Context context) {
        attributionListener = listener;
        Log.d(TAG, "init: devKey=" + key + " listener=" + (listener != null));
    }

    /**
     * Counts this launch in the preferences file and reports organic conversion data, with
     * is_first_launch "true" only when no launch was counted before, through AppsFlyerLib$1.
     */
    public void startTracking(Context context) {
        try {
            Map<String, String> data = new HashMap<>();
            synchronized (AppsFlyerLib.class) {
                SharedPreferences prefs = getPrefs(context);
                int counter = prefs.getInt(KEY_LAUNCH_COUNTER, 0);
                long installTime = prefs.getLong(KEY_INSTALL_TIME, 0L);
                SharedPreferences.Editor editor = prefs.edit();
                if (counter == 0 || installTime == 0L) {
                    installTime = System.currentTimeMillis();
                    editor.putLong(KEY_INSTALL_TIME, installTime);
                }
                editor.putInt(KEY_LAUNCH_COUNTER, counter + 1);
                editor.commit();

                data.put("af_status", "Organic");
                data.put("is_first_launch", counter == 0 ? "true" : "false");
                data.put("install_time", String.valueOf(installTime));
            }
            Log.d(TAG, "startTracking: conversion data " + data);
            // Delivered at once on the calling thread and always Organic, unlike the AppsFlyer
            // SDK, which gets conversion data from its servers and reports it later.
            new AppsFlyerLib$1(this, new HashMap<String, String>(), new WeakReference<Context>(context)).onConversionDataSuccess(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves value under key in this class's preferences file.
     */
    static void access$4400(Context context, String key, String value) {
        try {
            getPrefs(context).edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the conversion data to the listener set by init, when there is one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void access$6000(Map map) {
        AppsFlyerConversionListener listener = attributionListener;
        if (listener != null) {
            listener.onInstallConversionDataLoaded((Map<String, String>) map);
        } else {
            Log.d(TAG, "conversion data loaded but no listener is set: " + map);
        }
    }

    /**
     * Logs the event and remembers its name and a copy of its values (an empty map for null).
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues != null ? new HashMap<>(eventValues) : new HashMap<String, Object>();
        Log.d(TAG, "trackEvent: " + eventName + " values: " + values);
        synchronized (trackedEventNames) {
            trackedEventNames.add(eventName);
            trackedEventValues.add(values);
        }
    }

    /**
     * Names of the events tracked in this process, in call order.
     */
    public List<String> getTrackedEvents() {
        // Not in the AppsFlyer SDK; this, getLastEventValues and clearTrackedEvents exist only for
        // tests.
        synchronized (trackedEventNames) {
            return new ArrayList<>(trackedEventNames);
        }
    }

    /**
     * A copy of the values of the last event tracked under this name, or null when there is none.
     */
    public Map<String, Object> getLastEventValues(String name) {
        synchronized (trackedEventNames) {
            for (int i = trackedEventNames.size() - 1; i >= 0; i--) {
                String tracked = trackedEventNames.get(i);
                if (tracked == null ? name == null : tracked.equals(name)) {
                    return new HashMap<>(trackedEventValues.get(i));
                }
            }
        }
        return null;
    }

    public void clearTrackedEvents() {
        synchronized (trackedEventNames) {
            trackedEventNames.clear();
            trackedEventValues.clear();
        }
    }

    /**
     * An id made on first use and kept in this class's preferences file.
     */
    public String getAppsFlyerUID(Context context) {
        try {
            synchronized (AppsFlyerLib.class) {
                SharedPreferences prefs = getPrefs(context);
                String uid = prefs.getString(KEY_UID, null);
                if (uid == null) {
                    uid = System.currentTimeMillis() + "-" + (new Random().nextLong() & Long.MAX_VALUE);
                    prefs.edit().putString(KEY_UID, uid).commit();
                }
                return uid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
