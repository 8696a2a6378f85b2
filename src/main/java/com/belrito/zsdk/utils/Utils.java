/*
 * Collects static helpers used across the SDK: app metadata (signing-key hash, version name and
 * code), a referrer and a dashboard flag kept through Preference, text normalization, URL checks
 * against Constants domains, connectivity and overlay-permission probes, SHA-1 hex hashing, JSON
 * validation and drawable-to-bitmap conversion. The shared state is the static progressDialog.
 * Every showLoading() overload ends in the four-argument one, which dismisses the previous dialog
 * before creating a new one, and hideLoading() dismisses whichever was created last. Many helpers
 * catch exceptions and return a neutral value ("", false, null or a placeholder bitmap) instead of
 * throwing.
 */
package com.belrito.zsdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;

import com.belrito.zsdk.model.MUrl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static String TAG = Utils.class.getSimpleName();

    /**
     * Reads what setReferrer() stored; both methods must use the same "shared_pref_referrer" key.
     */
    public static String getReferrer(Context context) {
        return Preference.getString(context, "shared_pref_referrer");
    }

    public static void setReferrer(Context context, String referrer) {
        Preference.save(context, "shared_pref_referrer", referrer);
    }

    /**
     * Hashes each signing certificate with SHA (SHA-1) and Base64-encodes the digest. The loop
     * overwrites keyHash on every pass, so with several signatures only the last one's hash is
     * returned. Flag 0 is Base64.DEFAULT, which ends the output with a newline, hence the trim().
     * Any failure yields "".
     */
    public static String getHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String keyHash = "";
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = new String(Base64.encode(md.digest(), 0));
            }

            return keyHash.trim();

        } catch (Exception e) {

        }
        return "";
    }

    public static String getSDKVersion(Context context) {
        return Constants.SDK_VERSION;
    }

    /**
     * Returns the manifest versionName, or null when the package manager is unavailable or the
     * package lookup fails, so callers must handle null.
     */
    public static String getGameVersion(Context context) {
        String gameVersion = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                gameVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return gameVersion;
    }

    /**
     * NFD first splits accented letters into a base letter plus combining marks; then every
     * non-ASCII character is dropped, and finally control characters 0x00–0x1F. Example: "Đà\n"
     * decomposes to "Đ", "a", U+0300, "\n". The ASCII filter leaves "a\n", because Đ has no
     * decomposition and goes whole, and the control filter leaves "a". Null input returns "".
     */
    public static String stringNormalize(String data) {
        try {

            if (data != null) {

                String temp = Normalizer.normalize(data, Normalizer.Form.NFD);
                temp = temp.replaceAll("[^\\x00-\\x7F]", "");
                return (temp + "").replaceAll("[\0-\u001f]", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Strips only combining diacritical marks after NFD, so, unlike stringNormalize(), other
     * non-ASCII letters survive: "Đà" becomes "Đa". Nothing here catches the exception Normalizer
     * throws for a null argument.
     */
    public static String removeAccent(String s) {
        String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(temp).replaceAll("");
    }

    /**
     * versionCode is an int turned into its decimal string, e.g. 42 becomes "42". Null comes back
     * under the same conditions as in getGameVersion().
     */
    public static String getGameVersionCode(Context context) {
        String gameVersionCode = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo info = packageManager.getPackageInfo(
                        context.getPackageName(), 0);
                gameVersionCode = info.versionCode + "";
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return gameVersionCode;
    }

    /**
     * Returns the active network's type name, or "" when there is no active network or the lookup
     * throws.
     */
    public static String getNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                return activeNetwork.getTypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A missing preference counts as disabled.
     */
    public static boolean isDashboardEnabled(Context context) {
        return Preference.getBoolean(context, "shared_pref_db_enabled", false);
    }

    /**
     * Passes on only the URL's path; a null mUrl throws here, before the String overload's try
     * block is entered.
     */
    public static boolean isPlfUrl(MUrl mUrl) {
        return isPlfUrl(mUrl.getPath());
    }

    /**
     * Tests for the domain as a substring anywhere in the URL, after lowercasing with the default
     * locale. A null url makes toLowerCase throw, which is caught and reported as false.
     */
    public static boolean hasDomain(String url) {
        try {
            if (url.toLowerCase().contains(Constants.BASE_URL_DOMAIN)) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts only URLs that begin with an http or https scheme followed directly by
     * Constants.DOMAIN_NAME. Locale.ENGLISH keeps lowercasing independent of the device locale, so
     * an upper-case scheme still matches. A null url returns false.
     */
    public static boolean isPlfUrl(String url) {
        try {
            url = url.toLowerCase(Locale.ENGLISH);
            if (url.startsWith("http://" + Constants.DOMAIN_NAME) || url.startsWith("https://" + Constants.DOMAIN_NAME)) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The single string becomes the dialog text, because it is passed as friendMessage to the next
     * overload.
     */
    public static void showLoading(final Activity activity, final String message) {
        showLoading(activity, null, message);
    }

    /**
     * Only friendMessage reaches the dialog: message is replaced with null and cancelable is fixed
     * to true.
     */
    public static void showLoading(final Activity activity, final String message, final String friendMessage) {
        showLoading(activity, null, friendMessage, true);
    }

    public static void showLoading(final Activity activity, final String message, final String friendMessage, boolean cancelable) {
        try {
            // Dismisses any earlier dialog first, so only the newest one is held in
            // progressDialog.
            hideLoading();

            progressDialog = new ProgressDialog(getContextThemeWrapper(activity));
            progressDialog.setMessage(friendMessage);
            progressDialog.setIndeterminateDrawable(null);
            progressDialog.show();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the first showLoading(). The field still holds the dialog after
     * dismissal, so a repeated call dismisses that same dialog again.
     */
    public static void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shared by all callers and activities: the dialog most recently created by showLoading(), and
     * the one hideLoading() dismisses.
     */
    private static ProgressDialog progressDialog;

    /**
     * Chooses the Holo light dialog theme without an action bar on API 11 (HONEYCOMB) and above,
     * and the older light no-title theme below that.
     */
    public static ContextThemeWrapper getContextThemeWrapper(final Context context) {
        ContextThemeWrapper contextThemeWrapper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        else
            contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);

        return contextThemeWrapper;
    }


    /**
     * Returns the SHA-1 digest of data's default-charset bytes as 40 lowercase hex digits. Adding
     * 0x100 to each unsigned byte forces a three-digit hex string whose leading 1 is then dropped,
     * which gives zero padding: byte 0x0A gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
     * Returns null only when the algorithm is unavailable; null data throws.
     */
    public static String getSHACheckSum(String data) {
        byte[] result = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            result = sha.digest(data.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                buffer.append(Integer.toString((result[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Instance field, unlike the rest of this class: its value lives on a particular Utils object.
     */
    private boolean isShowUpgrade;

    public boolean getShowUpgrade() {
        return isShowUpgrade;
    }

    public void setShowUpgrade(boolean showUpgrade) {
        this.isShowUpgrade = showUpgrade;
    }

    /**
     * Accepts only text that parses as a JSON object; an array such as "[1,2]", a bare value, null
     * or the empty string all return false.
     */
    public static boolean isJSONValid(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr))
            return false;
        try {
            new JSONObject(jsonStr);
            return true;
        } catch (JSONException ignored) {
        }
        return false;
    }


    /**
     * Below API 23 the method returns true without checking. From 23 on it calls
     * Settings.canDrawOverlays through reflection, and any reflection failure also yields true, so
     * false comes back only when the system reports the permission as not granted.
     */
    public static boolean canDrawOverApp(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Method canDrawOverlay = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                canDrawOverlay.setAccessible(true);
                return ((Boolean) canDrawOverlay.invoke(null, context)).booleanValue();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return true;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; other drawables are drawn into a new
     * ARGB_8888 bitmap at their intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        try {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                return bitmapDrawable.getBitmap();
            }
            int width = drawable.getIntrinsicWidth();
            // A drawable without an intrinsic size reports -1 and gets a 1x1 bitmap, since
            // createBitmap rejects a width or height of zero or less.
            if (width <= 0) {
                width = 1;
            }
            int height = drawable.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    /**
     * True when the active network is connected or still connecting; a null context, no active
     * network or any exception yields false.
     */
    public static boolean isOnline(Context context) {
        try {
            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    return activeNetworkInfo.isConnectedOrConnecting();
                }
            }
        } catch (Exception e) {

        }
        return false;
    }
}
