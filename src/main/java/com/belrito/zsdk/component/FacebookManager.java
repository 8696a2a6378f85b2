/*
 * Wraps the Facebook SDK for login, app invites, link sharing and game requests. Each call
 * registers a Relay on one lazily made CallbackManager and then opens the Facebook screen. The
 * result only arrives when the host forwards onActivityResult here. Relay then sends success to
 * the call's own callback, and cancel or error to its Outcome methods; exceptions while starting a
 * call also go to that callback's onError.
 */
package com.belrito.zsdk.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.zsdk.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.Set;

/**
 * Wraps the Facebook SDK: init, login/logout, app invite, link share and game requests. Results
 * come back through onActivityResult, which the host activity has to forward.
 */
public final class FacebookManager {

    private static FacebookManager INSTANCE = null;
    private final static String TAG = FacebookManager.class.getSimpleName();
    private CallbackManager callbackManager;

    private FacebookManager() {
    }

    /**
     * Lazy creation with no locking.
     */
    public static FacebookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookManager();
        }
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        try {
            Log.i(TAG, "init: " + appId);
            // An empty app id leaves whatever id the Facebook SDK already has. Initialisation
            // always uses the application context.
            if (!TextUtils.isEmpty(appId)) {
                FacebookSdk.setApplicationId(appId);
            }
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One CallbackManager serves login and every dialog, so a single onActivityResult reaches
     * whichever of them opened the Facebook screen.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public String getHashkey(Activity activity) {
        return Utils.getHash(activity);
    }

    public void login(Activity activity, final LoginCallback cb) {
        try {
            // The callback is registered before the login starts so the result has somewhere to
            // go. On success it passes on the token with the permission sets the player just
            // denied and just granted.
            LoginManager.getInstance().registerCallback(getCallbackManager(), new Relay<LoginResult>(cb) {
                @Override
                public void onSuccess(LoginResult result) {
                    cb.onSuccess(result.getAccessToken(), result.getRecentlyDeniedPermissions(), result.getRecentlyGrantedPermissions());
                }
            });
            // Only public_profile is requested.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while starting login goes to onError, just like a Facebook error.
            cb.onError(e);
        }
    }

    public void logout() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void invite(Activity activity, InviteContent inviteContent, final InviteCallback cb) {
        try {
            // When the invite dialog can't be shown, the callback hears onError at once and no
            // dialog opens.
            if (!AppInviteDialog.canShow()) {
                cb.onError(new Exception("App invite dialog can't be shown"));
                return;
            }
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(inviteContent.getApplinkUrl())
                    .setPreviewImageUrl(inviteContent.getPreviewImageUrl())
                    .build();
            AppInviteDialog dialog = new AppInviteDialog(activity);
            dialog.registerCallback(getCallbackManager(), new Relay<AppInviteDialog.Result>(cb) {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    // The dialog's result bundle is passed on as it is.
                    cb.onSuccess(result.getData());
                }
            });
            dialog.show(content);
        } catch (Exception e) {
            e.printStackTrace();
            cb.onError(e);
        }
    }

    /**
     * ShareDialog falls back to the web dialog on its own when the Facebook app is missing.
     */
    public void shareLink(Activity activity, ShareContent shareContent, final ShareCallback cb) {
        try {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareContent.getContentUrl()));
            // Title and description are set only when non-empty. The URL is always set, so a null
            // one fails in Uri.parse and ends in onError.
            if (!TextUtils.isEmpty(shareContent.getContentTitle())) {
                builder.setContentTitle(shareContent.getContentTitle());
            }
            if (!TextUtils.isEmpty(shareContent.getContentDescription())) {
                builder.setContentDescription(shareContent.getContentDescription());
            }
            ShareDialog dialog = new ShareDialog(activity);
            dialog.registerCallback(getCallbackManager(), new Relay<Sharer.Result>(cb) {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Passes on the id of the post the share created.
                    cb.onSuccess(result.getPostId());
                }
            });
            dialog.show(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            cb.onError(e);
        }
    }

    public void inviteGameRequest(Activity activity, InviteGameContent inviteGameContent, final InviteGameCallback cb) {
        try {
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(inviteGameContent.getTitle())
                    .setMessage(inviteGameContent.getMessage())
                    .build();
            GameRequestDialog dialog = new GameRequestDialog(activity);
            dialog.registerCallback(getCallbackManager(), new Relay<GameRequestDialog.Result>(cb) {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    // The whole request result is passed on, where the other flows pass on one
                    // part of theirs.
                    cb.onSuccess(result);
                }
            });
            dialog.show(content);
        } catch (Exception e) {
            e.printStackTrace();
            cb.onError(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any login or dialog has created the CallbackManager are
        // ignored.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * What the login and every dialog report besides their success.
     */
    public interface Outcome {
        void onCancel();

        void onError(Throwable throwable);
    }

    /**
     * Hands a Facebook result's cancel and error on to the SDK's callback.
     */
    private abstract static class Relay<R> implements FacebookCallback<R> {
        /**
         * Shared by all four flows; each flow's subclass only adds onSuccess.
         */
        private final Outcome outcome;

        Relay(Outcome outcome) {
            this.outcome = outcome;
        }

        @Override
        public void onCancel() {
            outcome.onCancel();
        }

        @Override
        public void onError(FacebookException e) {
            outcome.onError(e);
        }
    }

    /**
     * Each callback type adds its own onSuccess to Outcome's cancel and error, so one object
     * receives all three outcomes of its flow.
     */
    public interface LoginCallback extends Outcome {
        void onSuccess(AccessToken token, Set<String> declinedPermissions, Set<String> acceptedPermissions);
    }

    public interface InviteCallback extends Outcome {
        void onSuccess(Bundle bundle);
    }

    public interface ShareCallback extends Outcome {
        void onSuccess(String postId);
    }

    public interface InviteGameCallback extends Outcome {
        void onSuccess(GameRequestDialog.Result result);
    }

    /**
     * Plain holders the caller fills before invite, shareLink or inviteGameRequest. Their fields
     * start null and are read as they are.
     */
    public static class InviteContent {
        private String applinkUrl;
        private String previewImageUrl;

        public String getApplinkUrl() {
            return applinkUrl;
        }

        public void setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
        }

        public String getPreviewImageUrl() {
            return previewImageUrl;
        }

        public void setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
        }
    }

    /**
     * shareLink needs contentUrl; title and description may stay empty.
     */
    public static class ShareContent {
        private String contentUrl;
        private String contentTitle;
        private String contentDescription;

        public String getContentUrl() {
            return contentUrl;
        }

        public void setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public void setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
        }

        public String getContentDescription() {
            return contentDescription;
        }

        public void setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
        }
    }

    /**
     * Title and message go into the game request unchanged.
     */
    public static class InviteGameContent {
        private String title;
        private String message;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
