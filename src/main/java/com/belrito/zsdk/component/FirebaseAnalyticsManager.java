/*
 * Turns a map of event parameters into an Android Bundle and logs it as a Firebase Analytics event
 * through one shared instance. The instance holds no state of its own. Each call builds a fresh
 * Bundle and fetches the FirebaseAnalytics instance for the given context, so calls need no order.
 * An exception during conversion or logging is printed and swallowed, so it never reaches the
 * caller.
 */
package com.belrito.zsdk.component;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events to Firebase Analytics. Failures are caught and printed.
 */
public final class FirebaseAnalyticsManager {

    private static FirebaseAnalyticsManager INSTANCE = null;
    private final static String TAG = FirebaseAnalyticsManager.class.getSimpleName();

    private FirebaseAnalyticsManager() {
    }

    /**
     * Lazy creation with no locking.
     */
    public static FirebaseAnalyticsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FirebaseAnalyticsManager();
        }
        return INSTANCE;
    }

    /**
     * Params may be null. Values other than String, Integer, Long, Double and Boolean are sent as
     * their String.valueOf text.
     */
    public void firebaseEventTrack(Context context, String eventName, HashMap<String, Object> params) {
        try {
            Bundle bundle = new Bundle();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Each supported type keeps its Bundle type, so Firebase receives numbers and
                    // booleans as such; for example 5 as an Integer goes in with putInt, and 5L
                    // goes in with putLong.
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        bundle.putLong(key, (Long) value);
                    } else if (value instanceof Double) {
                        bundle.putDouble(key, (Double) value);
                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);
                    } else {
                        // Null values also land here, and String.valueOf on a null Object gives
                        // the text "null".
                        bundle.putString(key, String.valueOf(value));
                    }
                }
            }
            // Logs the source map rather than the Bundle, so values appear in their original form.
            Log.d(TAG, "firebaseEventTrack: " + eventName + " " + params);
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
