/*
 * Handles the login commands coming from the web login screen: it reports registration or login to
 * analytics, stores the session token, signs in a guest by device ID, and logs in or upgrades an
 * account through Facebook. Each request path shows a loading indicator and hides it once the
 * request finishes. Results and failures reach the rest of the SDK as local broadcasts with action
 * "com.belrito.zsdk.broadcast" and category "login"; failures also show a toast through
 * handleException. The Preference flags "register_play_now" and "register_facebook" make each
 * register event fire only while the flag still reads 0.
 */
package com.belrito.zsdk.js;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.belrito.zsdk.R;
import com.belrito.zsdk.api.PostTask;
import com.belrito.zsdk.component.EventClientManager;
import com.belrito.zsdk.component.FacebookManager;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileHaveBackButtonFragment;
import com.belrito.zsdk.gui.MobileWebFragment;
import com.belrito.zsdk.model.MAccessToken;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.Preference;
import com.belrito.zsdk.utils.Res;
import com.belrito.zsdk.utils.Utils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton: the first getInstance call builds the object and later calls return
 * that same instance.
 */
final class CmdLogin {

    private static final String TAG = CmdLogin.class.getSimpleName();
    private static CmdLogin INSTANCE;

    private CmdLogin() {
    }

    public static CmdLogin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdLogin();
        }
        return INSTANCE;
    }

    /**
     * Expects a JSON object whose "User" value is parsed again as its own JSON object. For
     * example, {"User":"{\"is_register\":1,\"register_name\":\"x\"}"} tracks a registration named
     * "x"; any other is_register value, including the default -1 when the key is absent, tracks a
     * login instead.
     */
    void pzaeSuccess(final Activity activity, final MobileWebFragment webFragment, String jsonString) {
        try {
            try {
                JSONObject json = new JSONObject(jsonString);
                String User = json.getString("User");
                JSONObject jsonObject = new JSONObject(User);
                int is_register = -1;
                String register_name = "";
                if (jsonObject.has("is_register")) {
                    is_register = jsonObject.getInt("is_register");
                }
                if (jsonObject.has("register_name")) {
                    register_name = jsonObject.getString("register_name");
                }
                Log.i(TAG, "mobLoginSuccess :" + is_register + " , " + register_name);
                if (is_register == 1) {
                    LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, register_name);

                } else {
                    LibraryAppsFlyerUtil.getInstance().trackLoginSuccessFromWeb(activity, register_name);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "pzaeSuccess: is_register,register_name null");
            }
            Utils.hideLoading();
            // The token is parsed from the whole response string, not from the nested "User"
            // object.
            final MAccessToken accessToken = MAccessToken.parse(jsonString);
            GameConfigManager.getInstance().setAccessToken(accessToken.getToken());
            // EventClientManager receives the token on a separate thread, so this method returns
            // without waiting for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    EventClientManager.getInstance(activity).setAccessToken(accessToken.getToken());
                }
            });
            thread.start();

            // This success broadcast carries no "status" extra, unlike the failure broadcast in
            // handleException, which sets it to false.
            Intent intent = new Intent("com.belrito.zsdk.broadcast");
            intent.putExtra("category", "login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guest login: posts the device ID with a checksum key derived from it, then tracks a one-time
     * registration once the post succeeds. The jsonString argument is not read.
     */
    void pzaeGuest(final Activity activity, MobileWebFragment webFragment, String jsonString) {
        Log.i(TAG, "pzaeGuest");
        try {
            Utils.showLoading(activity, Res.string(activity, R.string.logging_in));
            HashMap<String, Object> params = new HashMap<>();
            params.put("TYPE_LOGIN", "Login PlayNow");
            LibraryAppsFlyerUtil.getInstance().trackLoginClick(activity, "ft_login_clicked", params);
            final String macId = DeviceUtils.getUniqueDeviceID(activity);
            // The key is the SHA checksum of the device ID followed by a fixed suffix, so the same
            // device always sends the same key.
            String appKey = macId + "abc";
            String appKeyHash = Utils.getSHACheckSum(appKey);

            HashMap<String, String> bodyParams = new HashMap<>();
            bodyParams.put("mac_address", macId);
            bodyParams.put("key", appKeyHash);
            webFragment.postUrlWithLibraryHeaders(Constants.URL_RECEIVE_MAC_ADDRESS,
                    bodyParams,
                    new PostTask.Callback() {
                        @Override
                        public void onSuccess(String result) {
                            Utils.hideLoading();
                            // The flag is saved after the first success, so later guest logins on
                            // this device skip the register event.
                            if (Preference.getInt(activity, "register_play_now", 0) == 0) {
                                LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, "play_now");
                                Preference.save(activity, "register_play_now", 1);
                            }

                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            handleException(activity, Res.string(activity, R.string.something_went_wrong));
        }
    }

    /**
     * Facebook login: after the Facebook SDK returns a token, posts it to the library server under
     * "access_token". Cancelling only hides the loader and sends no broadcast.
     */
    void libraryLoginFacebook(final Activity activity, final MobileWebFragment webFragment, String jsonString) {
        Log.i(TAG, "pzaeStartFb:" + jsonString);
        Log.e(TAG, "pzaeStartFbHash:" + FacebookManager.getInstance().getHashkey(activity));

        Utils.showLoading(activity, "", Res.string(activity, R.string.connecting_facebook), false);
        HashMap<String, Object> params = new HashMap<>();
        params.put("TYPE_LOGIN", "Login FB");
        LibraryAppsFlyerUtil.getInstance().trackLoginClick(activity, "ft_login_clicked", params);
        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken loginResult, Set<String> declinedPermissions, Set<String> acceptedPermissions) {
                try {
                    HashMap<String, String> bodyParams = new HashMap<>();
                    // The login flow sends the key "access_token", while libraryUpgradeFacebook
                    // sends the same token under "token".
                    bodyParams.put("access_token", loginResult.getToken());
                    webFragment.postUrlWithLibraryHeaders(Constants.URL_RECEIVE_ACCESS_TOKEN, bodyParams, new PostTask.Callback() {
                        @Override
                        public void onSuccess(String result) {
                            Utils.hideLoading();
                            // Same once-only register tracking as the guest flow, but with its own
                            // flag.
                            if (Preference.getInt(activity, "register_facebook", 0) == 0) {
                                LibraryAppsFlyerUtil.getInstance().trackRegisterSuccess(activity, "by_facebook");
                                Preference.save(activity, "register_facebook", 1);
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                            handleException(activity, Res.string(activity, R.string.something_went_wrong));
                        }
                    });

                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                    Utils.hideLoading();
                }

            }

            @Override
            public void onCancel() {
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable tr) {
                Utils.hideLoading();
                handleException(activity, Res.string(activity, R.string.something_went_wrong));
            }
        });
    }

    /**
     * Links a Facebook token to the current account through URL_UPDATE_FROM_FACEBOOK. The loader
     * is hidden as soon as Facebook returns, before the server post starts.
     */
    void libraryUpgradeFacebook(final Activity activity, final MobileWebFragment webFragment, final MobileHaveBackButtonFragment facebookFragment, String jsonString) {
        Log.i(TAG, "pzaeSuccess:" + jsonString);
        Utils.showLoading(activity, Res.string(activity, R.string.connecting_facebook));

        FacebookManager.getInstance().login(activity, new FacebookManager.LoginCallback() {
            @Override
            public void onSuccess(AccessToken loginResult, Set<String> declinedPermissions, Set<String> acceptedPermissions) {
                Utils.hideLoading();

                try {
                    Utils.hideLoading();
                    HashMap<String, String> bodyParams = new HashMap<>();
                    bodyParams.put("token", loginResult.getToken());


                    // A non-null facebookFragment is preferred; it posts with a null callback and
                    // is then dismissed. If both fragments are null, nothing is posted.
                    if (facebookFragment != null) {
                        facebookFragment.postUrlWithLibraryHeaders(Constants.URL_UPDATE_FROM_FACEBOOK, bodyParams, null);
                        facebookFragment.dismiss();
                    } else if (webFragment != null) {
                        webFragment.postUrlWithLibraryHeaders(Constants.URL_UPDATE_FROM_FACEBOOK, bodyParams);
                    }

                } catch (Exception e) {
                    handleException(activity, Res.string(activity, R.string.something_went_wrong));
                }

            }

            @Override
            public void onCancel() {
                Utils.hideLoading();
            }

            @Override
            public void onError(Throwable tr) {
                Utils.hideLoading();
                handleException(activity, Res.string(activity, R.string.something_went_wrong));
            }
        });
    }

    void libraryLoginGooglePlay(final Activity activity, final MobileWebFragment webFragment, String jsonString) {
        Log.i(TAG, "libraryLoginGooglePlay");
    }

    void libraryLoginGoogleAccount(final Activity activity, final MobileWebFragment webFragment, String jsonString) {
        Log.i(TAG, "libraryLoginGoogleAccount");
    }

    /**
     * Shared failure path. The toast is posted through runOnUiThread because callers include
     * network and Facebook callbacks that may run off the main thread. The broadcast lets
     * listeners react to the failure with status false and the same message.
     */
    private void handleException(final Activity activity, final String message) {
        Utils.hideLoading();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });

        Intent intent = new Intent("com.belrito.zsdk.broadcast");
        intent.putExtra("category", "login");
        intent.putExtra("status", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    void loginzz(final Activity activity, final MobileWebFragment webFragment, String userJson) {
        Log.i(TAG, "loginzz: removed" + userJson);
    }

}
