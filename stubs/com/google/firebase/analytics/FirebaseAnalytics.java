// Stand-in for Firebase Analytics, which is not served by the registries this build uses:
// events are only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Unlike Firebase, getInstance ignores its Context, and logEvent neither sends events nor checks
 * their names or parameters; it only formats them for the log.
 */
public final class FirebaseAnalytics {

    private static final String TAG = FirebaseAnalytics.class.getSimpleName();

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent: " + name + " params: " + describe(params));
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle params) {
        if (params == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        try {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(key).append('=').append(params.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.append('}').toString();
    }
}
