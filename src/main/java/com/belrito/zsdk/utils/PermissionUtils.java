/*
 * Checks and requests single runtime permissions. Checks use the application context, while
 * requests need an activity and always use one fixed request code.
 */
package com.belrito.zsdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrito.zsdk.Library;

public class PermissionUtils {

    /**
     * Results of every request made here come back to the activity's permission callback under
     * this code.
     */
    public static final int REQUEST_CODE_PERMISSION = 20003;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(Library.getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
    }
}
