/*
 * Drives the SDK from the game's side. beforeInit stores the activity and app context in static
 * fields, hooks lifecycle tracking and a local broadcast receiver, and fetches the game config.
 * Login either reuses a stored access token or opens MobileActivity. The form's result comes back
 * as a "login" broadcast, and both paths run afterLogin to fetch user info, close the form, start
 * the overlays and tell the LibListener. Payment results arrive the same way, as "payment"
 * broadcasts. startOverlays builds the pay button, notice views and their timer, dismissOverlays
 * tears them down, and focus changes and the receiver hide and re-show them; beforeInit must run
 * before login, payment, logout or the overlays, which all read the static activity.
 */
package com.belrito.zsdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.zsdk.api.GetInfoAfterAuthenTask;
import com.belrito.zsdk.api.GetInfoBeforeAuthenTask;
import com.belrito.zsdk.api.GetIngameNotificationTask;
import com.belrito.zsdk.api.LogoutTask;
import com.belrito.zsdk.api.RestfulApi;
import com.belrito.zsdk.component.FacebookManager;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.DrawOverAppsFragment;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.gui.MobilePayDialogFragment;
import com.belrito.zsdk.gui.MobileNotiOverlayView;
import com.belrito.zsdk.gui.MobileTimerTask;
import com.belrito.zsdk.gui.floatbutton.FloatNotiOverlayView;
import com.belrito.zsdk.js.CmdDashboard;
import com.belrito.zsdk.js.CmdPayment;
import com.belrito.zsdk.model.CharacterInfo;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.model.IngameNoti;
import com.belrito.zsdk.model.UserInfo;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The SDK's entry point for the game: start-up, login, payment, logout and the overlays shown
 * after login. Answers reach the game through its LibListener.
 */
public class Library {

    private static final String TAG = Library.class.getSimpleName();
    /**
     * These are passed as stateCode to LibListener.onError. ERROR_LOGIN covers a failed login
     * broadcast or user-info fetch, and ERROR_PAYMENT covers a failed payment broadcast.
     */
    public static final int ERROR_LOGIN = 1;
    public static final int ERROR_PAYMENT = 2;

    /**
     * Only beforeInit sets activity, and forms, dialogs and overlays open from it. currentActivity
     * starts as the same activity, then follows each resumed activity through lifecycleCallbacks;
     * onActivityResult hands it to the payment and dashboard handlers.
     */
    public static Activity activity;
    public static Activity currentActivity;
    public static Context applicationContext;

    private static Library INSTANCE;

    public interface OnFirstCheck {
        void onGetFirstCheck(boolean shouldInit);
    }

    private OnFirstCheck onFirstCheck;
    private LibListener libListener;

    private FloatNotiOverlayView payButton;
    /**
     * Holds the notice views built from the server's list, each one re-shown by notiTimer;
     * dismissOverlays empties it.
     */
    private ArrayList<MobileNotiOverlayView> notiViews = new ArrayList<>();
    /**
     * Holds overlays this class hid that must come back when the game regains focus. It only ever
     * receives FloatNotiOverlayView and MobileNotiOverlayView objects, which the cast in
     * onWindowFocusChanged relies on.
     */
    private ArrayList<Object> overlaysHiddenByFocus = new ArrayList<>();
    /**
     * One timer runs every notice task, so a single cancel stops them all; it is null while no
     * notices run.
     */
    private Timer notiTimer;

    private Library() {
    }

    /**
     * Lazy creation with no locking, so call it from one thread.
     */
    public static Library getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Library();
        }
        return INSTANCE;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Keeps the game's activity, saves the app key, starts analytics and the SDK's broadcast
     * receiver, then asks the server for the game config; OnFirstCheck hears whether that worked.
     */
    public void beforeInit(Activity activity, String appKey) {
        try {
            Library.activity = activity;
            Library.currentActivity = activity;
            applicationContext = activity.getApplicationContext();
            GameConfigManager.getInstance().setAppKey(activity, appKey);

            Application application = activity.getApplication();
            // Unregistering first means a repeated beforeInit leaves one registration of the
            // lifecycle callbacks, and below of the receiver, instead of duplicates that would
            // handle each event twice.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            LibraryAppsFlyerUtil.getInstance().init(application);
            LibraryAppsFlyerUtil.getInstance().startSession(application);

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            broadcastManager.unregisterReceiver(receiver);
            broadcastManager.registerReceiver(receiver, new IntentFilter(Constants.INTENT_FILTER));

            // The config request is asynchronous. Call setOnFirstCheck before beforeInit, because
            // a listener that is null when the answer arrives drops the result.
            new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
                @Override
                public void onSuccess(Game response) {
                    GameConfigManager.getInstance().setGameConfig(response);
                    if (onFirstCheck != null) {
                        onFirstCheck.onGetFirstCheck(true);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(TAG, "game config failed: " + throwable);
                    if (onFirstCheck != null) {
                        onFirstCheck.onGetFirstCheck(false);
                    }
                }
            }).execute();
        } catch (Exception e) {
            // A failure during setup, such as a null activity, is only printed, and OnFirstCheck
            // is not called.
            e.printStackTrace();
        }
    }

    public void setOnFirstCheck(OnFirstCheck onFirstCheck) {
        this.onFirstCheck = onFirstCheck;
    }

    public void setLibListener(LibListener libListener) {
        this.libListener = libListener;
    }

    /**
     * True for any non-empty stored token. The token is not checked here; afterLogin's user-info
     * request is what tests it.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
    }

    /**
     * With a stored token the player is logged in again at once; otherwise the login form opens.
     */
    public void login() {
        try {
            // With a stored token the form is skipped, and afterLogin's request decides between
            // onLoginSuccessful and onError.
            if (isLoggedIn()) {
                afterLogin();
                return;
            }
            LibraryAppsFlyerUtil.getInstance().trackOpenFormLogin(activity);
            Intent intent = new Intent(activity, MobileActivity.class);
            // Opens the web form at the user URL. The form reports back with a "login" broadcast,
            // which receiver handles.
            intent.putExtra(MobileActivity.KEY_DATA, "[{'action':'" + Constants.URL_USER + "'}]");
            intent.putExtra(MobileActivity.KEY_IS_LOGIN_FORM, true);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUserConfig(String roleId, String areaId, String roleName, String areaName) {
        try {
            // The character is stored locally before the request. The server's answer is only
            // logged, so a failed save leaves the local copy in place.
            GameConfigManager.getInstance().setCharacterInfo(new CharacterInfo(roleId, areaId, roleName, areaName));
            RestfulApi.getInstance().saveCharacter(roleId, areaId, roleName, areaName).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "saveCharacter: " + response.code());
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "saveCharacter failed: " + t);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void payment() {
        try {
            LibraryAppsFlyerUtil.getInstance().trackOpenFormPayment(activity);
            // The dialog's outcome returns as a "payment" broadcast, not through this method.
            new MobilePayDialogFragment("").show(activity.getFragmentManager(), MobilePayDialogFragment.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            new LogoutTask().execute();
            LibraryAppsFlyerUtil.getInstance().trackingLogout(activity);
            // Overlays go away at once, while LogoutTask runs in the background.
            dismissOverlays();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the SDK's web form.
     */
    public void close() {
        // Every receiver on Constants.INTENT_FILTER gets this, including this class's own, which
        // ignores the dashboard_close category.
        Intent intent = new Intent(Constants.INTENT_FILTER);
        intent.putExtra("category", "dashboard_close");
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    public void endSession(long sessionLength) {
        LibraryAppsFlyerUtil.getInstance().trackSession(activity, sessionLength);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The game must forward its onActivityResult here. All three handlers get the same
            // result, and the Facebook one only acts once a Facebook login or dialog has been
            // started.
            CmdPayment.getInstance().handleResult(currentActivity, requestCode, resultCode, data);
            CmdDashboard.getInstance().handleResult(currentActivity, requestCode, resultCode, data);
            FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Losing focus hides the overlays; getting it back shows again those that were showing.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (!hasFocus) {
                // Only overlays that are actually showing are recorded, so regaining focus
                // re-shows nothing that was already hidden.
                if (payButton != null && payButton.isShowing()) {
                    payButton.hide();
                    overlaysHiddenByFocus.add(payButton);
                }
                for (MobileNotiOverlayView view : notiViews) {
                    if (view.isShowing()) {
                        view.hide();
                        overlaysHiddenByFocus.add(view);
                    }
                }
            } else {
                for (Object view : overlaysHiddenByFocus) {
                    // Anything that is not a FloatNotiOverlayView is cast to
                    // MobileNotiOverlayView, since only those two types are ever added.
                    if (view instanceof FloatNotiOverlayView) {
                        ((FloatNotiOverlayView) view).show();
                    } else {
                        ((MobileNotiOverlayView) view).show();
                    }
                }
                // Clearing the list stops a later focus gain from showing the same views again.
                overlaysHiddenByFocus.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void afterLogin() {
        // Uses the stored access token. On success the steps run in this order: store user info,
        // track, close the login form, start overlays, and only then tell the listener with the
        // account id and token.
        new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
            @Override
            public void onSuccess(UserInfo response) {
                try {
                    GameConfigManager.getInstance().setUserInfo(response);
                    LibraryAppsFlyerUtil.getInstance().trackLoginSuccess(activity);
                    close();
                    startOverlays();
                    if (libListener != null) {
                        libListener.onLoginSuccessful(response.getUser().getAccountId(),
                                GameConfigManager.getInstance().getAccessToken());
                    }
                } catch (Exception e) {
                    // An exception in any of those steps is only printed, and the listener then
                    // hears neither success nor error.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (libListener != null) {
                    // The throwable's string form becomes the message.
                    libListener.onError(ERROR_LOGIN, String.valueOf(throwable));
                }
            }
        }).execute();
    }

    /**
     * Runs on every successful login. The pay button depends on config and draw-over permission,
     * while the notices depend on the server's list.
     */
    private void startOverlays() {
        // Clearing first keeps a repeated login from stacking a second timer, pay button or set of
        // notice views.
        dismissOverlays();
        // A null flag counts as false, so the button only appears when config says TRUE.
        if (Boolean.TRUE.equals(GameConfigManager.getInstance().getShowPayButton())) {
            if (Utils.canDrawOverApp(activity)) {
                payButton = new FloatNotiOverlayView(activity, "", "");
                payButton.show();
            } else {
                // The login form covers the game here, so its state is saved: show() would throw.
                activity.getFragmentManager().beginTransaction()
                        .add(DrawOverAppsFragment.newInstance(), DrawOverAppsFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
        }
        new GetIngameNotificationTask(activity, new GetIngameNotificationTask.Listener() {
            @Override
            public void onSuccess(ArrayList<IngameNoti> response) {
                try {
                    notiTimer = new Timer();
                    for (IngameNoti noti : response) {
                        final MobileNotiOverlayView view = new MobileNotiOverlayView(activity, noti.getImage(), noti.getText());
                        // Listing the view lets focus changes and dismissOverlays reach it.
                        notiViews.add(view);
                        // Converts minutes to milliseconds: a time of 5 gives 5 * 60 * 1000 =
                        // 300000, so that notice shows at once (delay 0) and then every five
                        // minutes. A time of 0 gives a period of 0, which Timer.schedule rejects
                        // with IllegalArgumentException; the catch then ends the loop, and later
                        // notices are not scheduled.
                        long interval = noti.getTime() * 60 * 1000L;
                        notiTimer.schedule(new MobileTimerTask(activity, new Runnable() {
                            @Override
                            public void run() {
                                view.show();
                            }
                        }), 0, interval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "in-game notices failed: " + throwable);
            }
        }).execute();
    }

    private void dismissOverlays() {
        if (notiTimer != null) {
            // The timer is cancelled before the views are dismissed, so no later run shows a
            // dismissed view.
            notiTimer.cancel();
            notiTimer = null;
        }
        for (MobileNotiOverlayView view : notiViews) {
            view.dismiss();
        }
        notiViews.clear();
        if (payButton != null) {
            payButton.dismiss();
            payButton = null;
        }
        // The hidden list is cleared too, or a later focus gain would show dismissed views.
        overlaysHiddenByFocus.clear();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String category = intent.getStringExtra("category");
                // A missing status extra counts as success, so a sender must put status false to
                // report a failure.
                boolean status = intent.getBooleanExtra("status", true);
                String message = intent.getStringExtra("message");
                Log.d(TAG, "receiver category: " + category + ", status: " + status);
                // Categories are compared without case. Any other category is ignored, and so is
                // float_button while no pay button exists.
                if ("login".equalsIgnoreCase(category)) {
                    if (status) {
                        afterLogin();
                    } else if (libListener != null) {
                        libListener.onError(ERROR_LOGIN, message);
                    }
                } else if ("payment".equalsIgnoreCase(category)) {
                    if (!status) {
                        if (libListener != null) {
                            libListener.onError(ERROR_PAYMENT, message);
                        }
                    } else if (libListener != null) {
                        // Order and product ids are each used twice: order_id fills orderSerial
                        // and transactionId, and order_product fills productId and propsId. title
                        // goes to propsName, game_price to count, state to extra, platform_price
                        // to price, order_time to time, order_info to sign and user_id to
                        // accountId; the token comes from the stored config.
                        String orderId = intent.getStringExtra("order_id");
                        String product = intent.getStringExtra("order_product");
                        libListener.onPaySuccessful(orderId, product, product, intent.getStringExtra("title"),
                                intent.getStringExtra("game_price"), intent.getStringExtra("state"),
                                intent.getStringExtra("platform_price"), orderId, intent.getStringExtra("order_time"),
                                intent.getStringExtra("order_info"), GameConfigManager.getInstance().getAccessToken(),
                                intent.getStringExtra("user_id"));
                    }
                } else if ("float_button".equalsIgnoreCase(category) && payButton != null) {
                    if ("hide".equalsIgnoreCase(message)) {
                        // An SDK form covers the game: the button comes back with the game's focus.
                        if (payButton.isShowing()) {
                            overlaysHiddenByFocus.add(payButton);
                        }
                        payButton.hide();
                    } else if ("show".equalsIgnoreCase(message)) {
                        payButton.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity resumed) {
            // Only resume does any work, keeping currentActivity on the activity now in front; the
            // other callbacks are empty.
            currentActivity = resumed;
        }

        @Override
        public void onActivityCreated(Activity created, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity started) {
        }

        @Override
        public void onActivityPaused(Activity paused) {
        }

        @Override
        public void onActivityStopped(Activity stopped) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
        }
    };
}
