/*
 * Wraps the AppsFlyer SDK and also forwards most tracking calls to FirebaseAnalyticsManager,
 * through one shared instance reached by getInstance. init must run first. It configures and
 * starts AppsFlyer and registers a conversion listener. On success, that listener stores the
 * conversion data, turns sending on, fires the launch events and replays any event names queued
 * before that point. trackEvent merges the stored conversion data with the per-call values before
 * each AppsFlyer event, and until conversion succeeds it only queues the name. The other public
 * methods build small parameter maps, and the resource and level methods use Preference entries to
 * limit repeats.
 */
package com.belrito.zsdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.EventClientManager;
import com.belrito.zsdk.component.FirebaseAnalyticsManager;
import com.belrito.zsdk.component.GameConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All state lives in the single instance, and the fields are written by AppsFlyer callbacks and
 * read by callers with no locking beyond getInstance.
 */
public class LibraryAppsFlyerUtil {

    // singleton
    private static LibraryAppsFlyerUtil instance;
    /**
     * Read only when init calls AppsFlyerLib.init, so setAppsflyerDevkey changes nothing unless it
     * is called before init.
     */
    private String appsflyerDevkey = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Passed to enableUninstallTracking inside init, so setFcmSenderId must also be called before
     * init to take effect.
     */
    private String fcmSenderId = "YOUR_FCM_SENDER_ID";
    /**
     * Base map for every event trackEvent sends. It is null until the first successful conversion
     * callback, and trackEvent reads it only while initted is true, which is set after this field
     * is assigned.
     */
    private Map<String, Object> conversionDataLoaded;
    /**
     * Switched on by a successful conversion callback and switched off again by a
     * conversion failure. While it is false, trackEvent queues the event name instead of sending
     * it.
     */
    private boolean initted;
    /**
     * Set once the launch events have been sent; a conversion failure leaves it set.
     */
    private boolean launchTracked;

    /**
     * Holds event names only, not their values. On replay each name is sent with the conversion
     * data plus a "Resend" entry, and duplicates are kept, so a name queued twice is sent twice.
     */
    private ArrayList<String> listTrackEventQueue;


    public static final String TRACK_FORM_LOGIN_OPENED = "ft_form_login_opened";
    private static final String TRACK_REGISTER_SUCCESS = "ft_register_success";
    private static final String TRACK_REGISTER__BUILD_FULL_SUCCESS = "ft_register_full_success";
    public static final String TRACK_LOGIN_SUCCESS = "ft_login_success";
    public static final String TRACK_LOGIN_SUCCESS_AFTER_AUTH = "ft_login_success_after_auth";
    public static final String TRACK_LOGIN_CLICKED = "ft_login_clicked";
    public static final String TRACK_LOGIN_CLOSED = "ft_login_closed";
    public static final String TRACK_PAYMENT_OPEN = "ft_payment_opened";
    public static final String TRACK_PAYMENT_CLOSE = "ft_payment_closed";
    public static final String TRACK_PAYMENT_CLICK = "ft_payment_clicked";
    public static final String TRACK_FT_SESSION = "ft_session";
    public static final String TRACK_FT_LOADTIME = "ft_loadtime";
    public static final String TRACK_EVENT_LOGOUT = "ft_logout";
    public static final String TRACK_FT_PAYMENT_SUCCESS = "ft_purchase";
    public static final String SESSION_VALUE = "session_value";

    private static final String TRACK_CHARACTOR_CREATED = "ft_character_created";
    private static final String TRACK_REACH_A_LEVEL = "af_level_achieved";
    private static final String TRACK_FIRST_LAUNCH = "ft_first_launch";
    public static final String TRACK_APP_LAUNCH = "ft_app_launch";
    // prefix for the per-launch loyalty events, followed by the launch count
    private static final String TRACK_APP_LAUNCH_XX = "ft_app_launch_";

    private static final String TRACK_LEVEL_PLATFORM = "ft_level_platform";
    private static final String TRACK_LEVEL_ACHIEVED_A = "ft_level_achieved_A";
    private static final String TRACK_LEVEL_ACHIEVED_B = "ft_level_achieved_B";
    private static final String TRACK_LEVEL_ACHIEVED_C = "ft_level_achieved_C";

    private static final String TRACK_DOWNLOAD_RES_STARTED = "ft_resource_started";
    private static final String TRACK_DOWNLOAD_RES_FINISHED = "ft_resource_finished";
    private static final String TRACK_DOWNLOAD_RES_FAILED = "ft_resource_failed";

    // Tutorial
    private static final String TRACK_START_TUTORIAL = "af_tutorial_started";
    private static final String TRACK_FINISH_TUTORIAL = "af_tutorial_completion";

    private String TAG = LibraryAppsFlyerUtil.class.getSimpleName();

    private LibraryAppsFlyerUtil() {
        // Created here rather than in init so that trackEvent can queue names even if it is called
        // before init.
        listTrackEventQueue = new ArrayList<>();
    }

    // singleton
    public synchronized static LibraryAppsFlyerUtil getInstance() {
        // getInstance is synchronized, so concurrent first calls still create exactly one
        // instance.
        if (instance == null) {
            instance = new LibraryAppsFlyerUtil();
        }
        return instance;
    }

    // Init appsflyer
    public void init(final Application context) {
        try {
            Log.i(TAG, "initAppsFlyer");
            // Uses whatever fcmSenderId holds at this moment.
            AppsFlyerLib.getInstance().enableUninstallTracking(fcmSenderId);
            // Publishes the Application through Library's static field before the SDK is
            // configured.
            Library.applicationContext = context;
            // IMEI and Android ID collection are switched off, and SDK debug logging is switched
            // on.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                @Override
                public void onInstallConversionDataLoaded(Map<String, String> data) {
                    try {
                        // Copies the SDK's String map into an Object-valued map that this class
                        // can extend later, for example with the Resend entry.
                        Map<String, Object> eventValue = new HashMap<>(data);
                        conversionDataLoaded = eventValue;
                        // Set after conversionDataLoaded is assigned, so the trackEvent calls
                        // below send directly instead of queueing again.
                        initted = true;
                        // Only the first successful callback sends the launch events. Later
                        // conversion callbacks in the same process, also those after a failure,
                        // skip this block.
                        if (!launchTracked) {
                            launchTracked = true;
                            trackEvent(context, TRACK_APP_LAUNCH, eventValue);
                            // call to firebase
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_APP_LAUNCH, null);

                            // Launch counter stored in preferences, defaulting to 0. Example: a
                            // stored 4 becomes 5 and sends "ft_app_launch_5". A stored 29 becomes
                            // 30 and sends "ft_app_launch_30". At 30 nothing is saved or sent, so
                            // only ft_app_launch_1 through ft_app_launch_30 ever fire.
                            int countAppLauncher = Preference.getInt(context, "count_launcher", 0);
                            if (countAppLauncher < 30) {
                                Preference.save(context, "count_launcher", ++countAppLauncher);
                                trackLoyalUser(context, TRACK_APP_LAUNCH_XX + countAppLauncher);
                            }
                        }
                        // Every attribute is logged. The first-launch event goes to both AppsFlyer
                        // and Firebase only when is_first_launch is exactly "true".
                        for (String attrName : data.keySet()) {
                            Log.d(TAG, "onInstallConversionDataLoaded attribute: " + attrName + " = " + data.get(attrName));
                            if (attrName.equals("is_first_launch") && data.get(attrName).equals("true")) {
                                trackEvent(context, TRACK_FIRST_LAUNCH, eventValue);
                                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FIRST_LAUNCH, null);
                            }
                        }
                        if (listTrackEventQueue != null) {
                            // eventValue is the same map object as conversionDataLoaded, so this
                            // Resend entry also stays in the base map for every later trackEvent
                            // call.
                            eventValue.put("Resend", "when inited");
                            // initted is already true here, so trackEvent sends each name and does
                            // not add to the list while it is being iterated.
                            for (String evenName : listTrackEventQueue) {
                                trackEvent(context, evenName, eventValue);
                            }
                            // Cleared after the replay, so each queued name is sent once per
                            // successful callback.
                            listTrackEventQueue.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onInstallConversionFailure(String error) {
                    // Later trackEvent calls queue again until another successful callback.
                    // conversionDataLoaded keeps its previous value.
                    initted = false;
                    Log.d(TAG, " onInstallConversionFailure error getting conversion data: " + error);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> data) {
                    // Deep-link attribution data is only logged and is not stored or tracked.
                    for (String attrName : data.keySet()) {
                        Log.d(TAG, "onAppOpenAttribution attribute: " + attrName + " = " + data.get(attrName));
                    }

                }

                @Override
                public void onAttributionFailure(String error) {
                    Log.d(TAG, " onAttributionFailure error onAttributionFailure : " + error);
                }
            };
            // Registers the listener and starts tracking. The conversion callback arrives some
            // time after this, so events tracked in between are queued.
            AppsFlyerLib.getInstance().init(appsflyerDevkey, conversionListener, context);
            AppsFlyerLib.getInstance().startTracking(context);
            // Records the launch with EventClientManager on a background thread, tagged "start"
            // when Library reports a logged-in user and "normal" otherwise. This runs
            // independently of the AppsFlyer callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Library.getInstance().isLoggedIn()) {
                        EventClientManager.getInstance(context).saveEventClient("start", TRACK_APP_LAUNCH, null);
                    } else {
                        EventClientManager.getInstance(context).saveEventClient("normal", TRACK_APP_LAUNCH, null);
                    }
                }
            }).start();
        } catch (Exception e) {
            // Any setup exception is printed and swallowed. initted then stays false, so
            // trackEvent keeps queueing names.
            e.printStackTrace();
        }


    }

    /**
     * Firebase only; AppsFlyer and the queue are not involved.
     */
    public void trackEventFB(Context context, String eventName, HashMap<String, Object> eventValues) {
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName, eventValues);
    }

    /**
     * Example: conversion data {media_source=a} and eventValues {VALUE=b} send {media_source=a,
     * VALUE=b}, and for a key present in both, eventValues wins because putAll runs second. When
     * not initted, only the name is queued and eventValues is dropped.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        try {
            if (initted) {
                Map<String, Object> map = new HashMap<>(conversionDataLoaded);
                if (eventValues != null) map.putAll(eventValues);
                AppsFlyerLib.getInstance().trackEvent(context, eventName, map);
                Log.d(TAG, "trackEvent: " + eventName + " eventValue: " + map);
            } else {
                Log.d(TAG, "trackEvent " + eventName + " fail cause of AppsflyerLib is not inited successful");
                listTrackEventQueue.add(eventName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Goes straight to AppsFlyer and Firebase with no parameters, bypassing the initted check, the
     * conversion data and the queue.
     */
    private void trackLoyalUser(Context context, String eventName) {
        try {
            Log.d(TAG, "event name : " + eventName);
            AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AppsFlyer through trackEvent, which may queue, and Firebase directly, both without
     * parameters.
     */
    public void trackOpenFormLogin(Activity context) {
        try {
            trackEvent(context, TRACK_FORM_LOGIN_OPENED, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FORM_LOGIN_OPENED, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as trackOpenFormLogin, for the payment form.
     */
    public void trackOpenFormPayment(Activity context) {
        try {
            trackEvent(context, TRACK_PAYMENT_OPEN, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_PAYMENT_OPEN, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends TRACK_LOGIN_SUCCESS_AFTER_AUTH, while trackLoginSuccessFromWeb sends
     * TRACK_LOGIN_SUCCESS.
     */
    public void trackLoginSuccess(Activity context) {
        try {
            trackEvent(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH, null);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is wrapped under "VALUE" and sent to Firebase first. trackEvent copies the map, so
     * this map is not altered by the merge.
     */
    public void trackRegisterSuccess(Activity context, String value) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REGISTER_SUCCESS, map);
            trackEvent(context, TRACK_REGISTER_SUCCESS, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as trackRegisterSuccess, with the full-build event name.
     */
    public void trackRegisterBuildFullSuccess(Activity context, String value) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REGISTER__BUILD_FULL_SUCCESS, map);
            trackEvent(context, TRACK_REGISTER__BUILD_FULL_SUCCESS, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as trackRegisterSuccess, using the plain login-success event.
     */
    public void trackLoginSuccessFromWeb(Activity context, String value) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LOGIN_SUCCESS, map);
            trackEvent(context, TRACK_LOGIN_SUCCESS, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller chooses the event name. extra may be null, in which case trackEvent sends the
     * conversion data alone.
     */
    public void trackLoginClick(Activity context, String eventName, HashMap<String, Object> extra) {
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName, extra);
            trackEvent(context, eventName, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AppsFlyer receives no parameters, while Firebase receives the value under "VALUE".
     */
    public void trackPayment_RegisterClick(Activity context, String eventName, String value) {
        try {
            trackEvent(context, eventName, null);
            HashMap<String, Object> map = new HashMap<>();
            map.put("VALUE", value);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AppsFlyer gets af_purchase only when productID is non-null, but Firebase always gets an
     * event whose name ends with the product id. Example: "gem_100" gives "ft_purchase_gem_100",
     * and a null productID gives "ft_purchase_null".
     */
    public void trackPaymentSuccess(Activity context, HashMap<String, Object> paramValue, String productID) {
        try {
            if (productID != null) {
                trackEvent(context, "af_purchase", paramValue);
            }
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_PAYMENT_SUCCESS + "_" + productID, paramValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Firebase only. The length is sent as a string under SESSION_VALUE.
     */
    public void trackSession(Activity context, long sessionLength) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put(SESSION_VALUE, String.valueOf(sessionLength));
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_SESSION, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the load time is sent, the "start_session" preference written by startSession is
     * removed.
     */
    public void trackLoadTime(Activity context, long loadTime) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("TIME_VALUE", String.valueOf(loadTime));
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_LOADTIME, map);
            Preference.remove(context, "start_session");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Firebase only.
     */
    public void trackingLogout(Activity context) {
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_EVENT_LOGOUT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only when the stored GAME_VERSION differs from the current version code. This method
     * never saves the code, so repeated starts before a finish each send.
     */
    public void trackDownloadResourceStarted(Activity context) {
        try {
            String version = Utils.getGameVersion(context);
            String versionCode = Utils.getGameVersionCode(context);
            String locallyVersionCodeSaved = Preference.getString(context, "GAME_VERSION");
            if (!locallyVersionCodeSaved.equals(versionCode)) {
                HashMap<String, Object> mapParam = new HashMap<>();
                mapParam.put("version name", version);
                mapParam.put("version code", versionCode);
                trackEvent(context, TRACK_DOWNLOAD_RES_STARTED, mapParam);
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_STARTED, mapParam);
            } else {
                Log.d(TAG, "trackDownloadResourceStarted dont call because it is same version");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the started and failed variants, this method has no try/catch. It saves the current
     * code whether or not events were sent. Example: stored "12", current "13" sends both events
     * and then stores "13", after which start, finish and failed calls for 13 are skipped.
     */
    public void trackDownloadResourceFinished(Activity context) {
        String version = Utils.getGameVersion(context);
        String versionCode = Utils.getGameVersionCode(context);
        String locallyVersionCodeSaved = Preference.getString(context, "GAME_VERSION");
        if (!locallyVersionCodeSaved.equals(versionCode)) {
            HashMap<String, Object> mapParam = new HashMap<>();
            mapParam.put("version name", version);
            mapParam.put("version code", versionCode);
            trackEvent(context, TRACK_DOWNLOAD_RES_FINISHED, mapParam);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_FINISHED, mapParam);
        } else {
            Log.d(TAG, "trackDownloadResourceFinished dont call because it is same version");
        }
        Preference.save(context, "GAME_VERSION", versionCode);
    }

    // exception when download resource
    public void trackDownloadResourceFailed(Context context) {
        String version = Utils.getGameVersion(context);
        String versionCode = Utils.getGameVersionCode(context);
        String locallyVersionCodeSaved = Preference.getString(context, "GAME_VERSION");
        if (!locallyVersionCodeSaved.equals(versionCode)) {
            HashMap<String, Object> mapParam = new HashMap<>();
            mapParam.put("version name", version);
            mapParam.put("version code", versionCode);
            trackEvent(context, TRACK_DOWNLOAD_RES_FAILED, mapParam);
        } else {
            Log.d(TAG, "trackDownloadResourceFailed dont call because it is same version");
        }
    }

    /**
     * AppsFlyer only, while trackFinishTutorial also sends to Firebase.
     */
    public void trackStartTutorial(Activity context) {
        trackEvent(context, TRACK_START_TUTORIAL, null);
    }

    public void trackFinishTutorial(Activity context) {
        trackEvent(context, TRACK_FINISH_TUTORIAL, null);
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FINISH_TUTORIAL, null);
    }

    /**
     * Role and server ids are sent under "roleID" and "serverID" to both trackers.
     */
    public void trackCreateCharactor(Activity fragmentActivity, String roleId, String serverId) {
        try {
            HashMap<String, Object> extraMap = new HashMap<>();
            extraMap.put("roleID", roleId);
            extraMap.put("serverID", serverId);
            trackEvent(fragmentActivity, TRACK_CHARACTOR_CREATED, extraMap);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(fragmentActivity, TRACK_CHARACTOR_CREATED, extraMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first block sends af_level_achieved on every call. The second reports each configured
     * level threshold once, when the level first reaches it.
     */
    public void trackReachALevel(Activity fragmentActivity, String roleId, String serverId, String level) {
        Log.d(TAG, "trackReachALevel: ");
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("roleID", roleId);
            map.put("serverID", serverId);
            map.put("level", level);
            trackEvent(fragmentActivity, TRACK_REACH_A_LEVEL, map);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(fragmentActivity, TRACK_REACH_A_LEVEL, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String str = null;
        try {
            // Each link is null-checked, so a missing config or level string leaves str null and
            // skips the threshold reporting.
            if (GameConfigManager.getInstance() != null && GameConfigManager.getInstance().getGameConfig() != null && GameConfigManager.getInstance().getGameConfig().getLevel() != null) {
                str = GameConfigManager.getInstance().getGameConfig().getLevel();
            }
            Log.i(TAG, "trackLevelPlatform: " + str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (str != null) {
            // comma-separated level thresholds; the first three map to tiers A, B and C
            String[] arrayLevel = str.split(",");
            for (String s : arrayLevel) {
                try {
                    // A threshold is reported only if its ft_level_platform flag is unset and
                    // level is at least that threshold. A non-numeric level or threshold throws
                    // inside this try, so only that threshold is skipped. Example: config
                    // "10,20,30" and level "25" report 10 and 20 but not 30.
                    if (!Preference.getBoolean(fragmentActivity, TRACK_LEVEL_PLATFORM + s, false) && Integer.parseInt(level) >= Integer.parseInt(s)) {
                        HashMap<String, Object> mapParam = new HashMap<>();
                        mapParam.put("LEVEL", s + "");
                        trackEvent(fragmentActivity, TRACK_LEVEL_PLATFORM, mapParam);
                        // The Firebase tier is taken from the level against the third, then
                        // second, then first threshold, not from s. In the example, 25 gives tier
                        // B for both 10 and 20.
                        if (arrayLevel.length > 2 && Integer.parseInt(level) >= Integer.parseInt(arrayLevel[2])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(fragmentActivity, TRACK_LEVEL_ACHIEVED_C, mapParam);
                        } else if (arrayLevel.length > 1 && Integer.parseInt(level) >= Integer.parseInt(arrayLevel[1])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(fragmentActivity, TRACK_LEVEL_ACHIEVED_B, mapParam);
                        } else if (Integer.parseInt(level) >= Integer.parseInt(arrayLevel[0])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(fragmentActivity, TRACK_LEVEL_ACHIEVED_A, mapParam);
                        } else {
                            Log.i(TAG, "Do something");
                        }
                        mapParam.clear();
                        // The flag is saved after sending, so the same threshold is never reported
                        // again for this install's preferences.
                        Preference.save(fragmentActivity, TRACK_LEVEL_PLATFORM + s, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public String getAppsflyerDevkey() {
        return appsflyerDevkey;
    }

    /**
     * Takes effect only if called before init.
     */
    public void setAppsflyerDevkey(String appsflyerDevkey) {
        this.appsflyerDevkey = appsflyerDevkey;
    }

    public String getFcmSenderId() {
        return fcmSenderId;
    }

    /**
     * Takes effect only if called before init, where enableUninstallTracking reads it.
     */
    public void setFcmSenderId(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    /**
     * Returns the AppsFlyer UID from the SDK for the given context.
     */
    public String getAppsflyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    public void startSession(Application application) {
        // Stores the current time in milliseconds under "start_session", which trackLoadTime later
        // removes.
        Preference.save(application, "start_session", System.currentTimeMillis());
    }
}
