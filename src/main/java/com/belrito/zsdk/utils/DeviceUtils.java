/*
 * Gathers device facts: screen metrics from the context's resources, make and model, OS release,
 * language, the advertising id from Google Play services, and a device id. The device id comes
 * from ANDROID_ID when present. Otherwise a random UUID is created once, stored in preferences and
 * reused on later calls.
 */
package com.belrito.zsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();
    /**
     * Preference key for the fallback device id; changing it makes existing installs generate a
     * new id.
     */
    private static final String SHARED_PREF_DEVICE_ID = "shared_pref_device_id";

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeightInPixels(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension does not exist, so 0 is returned instead of
        // failing.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 2340 screen gives "1080x2340"; the numbers follow the current
        // orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static int getScreenOrientation(Context context) {
        // Gives one of the Configuration.ORIENTATION_* values, such as ORIENTATION_PORTRAIT or
        // ORIENTATION_LANDSCAPE.
        return context.getResources().getConfiguration().orientation;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Blocks on Google Play services, so it must run off the main thread; "" when there is none.
     */
    public static String getAdvertisingID(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Log.d(TAG, "no advertising id: " + e);
        }
        return "";
    }

    /**
     * ANDROID_ID, or else an id made once and kept in preferences.
     */
    public static String getUniqueDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = Preference.getString(context, SHARED_PREF_DEVICE_ID);
            if (id.isEmpty()) {
                // Created only when both ANDROID_ID and the stored value are empty, and saved so
                // later calls return the same id.
                id = UUID.randomUUID().toString();
                Preference.save(context, SHARED_PREF_DEVICE_ID, id);
            }
        }
        return id;
    }
}
