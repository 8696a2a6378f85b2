/*
 * Bridges script running in a web page to native SDK actions. The page calls executeFunctionP with
 * a command name and a raw params string. The name is matched against a private enum, and the
 * matching case forwards the call to the login, payment or dashboard command singletons, or acts
 * on a held fragment directly. Each constructor pairs the activity with at most one fragment kind
 * and leaves the other fragment fields null, so which commands can reach a fragment depends on how
 * the handler was built. Any exception during dispatch is printed and dropped, so the page never
 * gets an error back.
 */
package com.belrito.zsdk.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.belrito.zsdk.gui.DialogRequestIpFragment;
import com.belrito.zsdk.gui.DialogSocialFragment;
import com.belrito.zsdk.gui.MobileHaveBackButtonFragment;
import com.belrito.zsdk.gui.MobileWebFragment;

public class JsHandler {

    /**
     * Log tag taken from the class's simple name, "JsHandler".
     */
    private static String TAG = JsHandler.class.getSimpleName();
    /**
     * Every command receives this activity, and every constructor requires it.
     */
    private Activity activity;
    /**
     * Set only by the MobileWebFragment constructor. The login, upload, issue and back-button
     * commands read it, and they receive null when another constructor was used.
     */
    private MobileWebFragment webFragment;
    /**
     * Set only by the MobileHaveBackButtonFragment constructor and read only by the Facebook
     * upgrade command, which also gets webFragment.
     */
    private MobileHaveBackButtonFragment webDialogHaveBackButton;
    /**
     * Set only by the DialogSocialFragment constructor; the close-window command dismisses it.
     */
    private DialogSocialFragment webDialogFragment;
    /**
     * Set only by the DialogRequestIpFragment constructor. The block-IP command delivers params to
     * this fragment's listener only when the field is non-null.
     */
    private DialogRequestIpFragment dialogRequestFragment;

    /**
     * Activity-only handler: every fragment field stays null, so commands that touch a fragment
     * either skip or are given null.
     */
    public JsHandler(Activity activity) {
        this.activity = activity;
    }

    public JsHandler(Activity activity, MobileWebFragment webFragment) {
        this.activity = activity;
        this.webFragment = webFragment;
    }

    public JsHandler(Activity activity, DialogSocialFragment webFragment) {
        this.activity = activity;
        this.webDialogFragment = webFragment;
    }

    public JsHandler(Activity activity, DialogRequestIpFragment webFragment) {
        this.activity = activity;
        this.dialogRequestFragment = webFragment;
    }

    public JsHandler(Activity activity, MobileHaveBackButtonFragment tempFragment) {
        this.activity = activity;
        this.webDialogHaveBackButton = tempFragment;
    }

    /**
     * The annotation exposes the method to page script through the WebView; apps targeting API 17
     * or later cannot call unannotated methods from JavaScript. Calls arrive on a thread other
     * than the main UI thread.
     */
    @JavascriptInterface
    public void executeFunctionP(String command, String params) {
        try {
            Log.i(TAG, "executeFunctionP: command = " + command + "; params = " + params);
            // valueOf needs the exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException and a null name throws NullPointerException, and the catch
            // below absorbs both, so "pzaestartfb" only prints a stack trace. Enum constants with
            // no case here, such as mobOpenOfferWall and mobPaymentStartPayPal, reach default and
            // do nothing.
            switch (switchCommandJS.valueOf(command)){
                case pzaeStartFb:
                    CmdLogin.getInstance().libraryLoginFacebook(activity,
                            webFragment, params);
                    break;
                case pzaeFacebookForUpdate:
                    // Both fragments are passed, but any single constructor sets at most one of
                    // them, so at least one argument is null.
                    CmdLogin.getInstance().libraryUpgradeFacebook(activity, webFragment,
                            webDialogHaveBackButton, params);
                    break;
                case loginMthGG:
                    CmdLogin.getInstance().libraryLoginGoogleAccount(activity, webFragment, params);
                    break;
                case mobLoginGooglePlay:
                    CmdLogin.getInstance().libraryLoginGooglePlay(activity, webFragment, params);
                    break;
                case pzaeGuest:
                    CmdLogin.getInstance().pzaeGuest(activity, webFragment, params);
                    break;
                case pzaeSuccess:
                    CmdLogin.getInstance().pzaeSuccess(activity, webFragment, params);
                    break;
                case loginzz:
                    CmdLogin.getInstance().loginzz(activity, webFragment, params);
                    break;
                case pzaePaymentStartIAP:
                    // Payment and most dashboard commands use only the activity and params, so
                    // they behave the same whichever constructor built this handler.
                    CmdPayment.getInstance().pzaePaymentStartIAP(activity, params);
                    break;
                case pzaePaymentSuccess:
                    CmdPayment.getInstance().pzaePaymentSuccess(activity, params);
                    break;
                case pzaeOpenContact:
                    CmdDashboard.getInstance().pzaeOpenContact(activity, params);
                    break;
                case pzaeAppInvite:
                    CmdDashboard.getInstance().pzaeAppInvite(activity, params);
                    break;
                case pzaeActionShareFB:
                    CmdDashboard.getInstance().libraryAppShare(activity, params);
                    break;
                case pzaeSendEmail:
                    CmdDashboard.getInstance().pzaeSendEmail(activity, params);
                    break;
                case pzaeSendSMS:
                    CmdDashboard.getInstance().pzaeSendSMS(activity, params);
                    break;
                case pzaeOpenBrowser:
                    CmdDashboard.getInstance().pzaeOpenBrowser(activity, params);
                    break;
                case hideButtonBack:
                    // The null check lets the back-button commands reach a handler built without a
                    // MobileWebFragment without throwing.
                    if (webFragment != null)
                        webFragment.hideButtonBack();
                    break;
                case showButtonBack:
                    if (webFragment != null)
                        webFragment.showButtonBack();
                    break;
                case pzaeOpenGroup:
                    CmdDashboard.getInstance().librarypzaeOpenGroup(activity, params);
                    break;
                case pzaeOpenModal:
                    CmdDashboard.getInstance().pzaeOpenModal(activity, params);
                    break;
                case pzaeMakePhoneCall:
                    CmdDashboard.getInstance().pzaeMakePhoneCall(activity, params);
                    break;
                case pzaeCopyToClipboard:
                    CmdDashboard.getInstance().pzaeCopyToClipboard(activity, params);
                    break;
                case pzaeUpload:
                    CmdDashboard.getInstance().mSelectImage(activity, webFragment, params);
                    break;
                case pzaeGetIssue:
                    CmdDashboard.getInstance().pzaeGetIssue(activity, webFragment, params);
                    break;
                case deleteImageData:
                    CmdDashboard.getInstance().deleteImageData(activity, webFragment, params);
                    break;
                case pzaeGetError:
                    // Unlike its neighbours, this case ignores params and passes only the
                    // activity.
                    CmdDashboard.getInstance().clearImageData(activity);
                    break;
                case pzaeCloseWindow:
                    webDialogFragment.dismiss();
                    break;
                case pzaeOpenFanPage:
                    CmdDashboard.getInstance().libraryOpenFBFanpage(activity, params);
                    break;
                case pzaeChooseFriend:
                    CmdDashboard.getInstance().pzaeChooseFriend(activity, params);
                    break;
                case pzaeBlockIp:
                    // Logs the raw params at error level under the tag "js" before forwarding
                    // them.
                    Log.e("js",params);
                    if (dialogRequestFragment != null)
                    dialogRequestFragment.getOnRequestIp().OnGetResquestIp(params);
                    break;
                case pzaeTrack:
                    CmdDashboard.getInstance().trackingFromWeb(activity,params);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Command strings map to these constants by exact name, so renaming a constant stops the page
     * command of the old name from matching and sends it to the catch block.
     */
    private enum switchCommandJS {
        pzaeSuccess, pzaeStartFb,
        pzaeFacebookForUpdate, pzaeGuest,
        mobLoginGooglePlay, loginMthGG,
        pzaePaymentStartIAP, loginzz,
        pzaePaymentSuccess, pzaeOpenContact, pzaeAppInvite, pzaeActionShareFB, pzaeSendEmail,
        pzaeSendSMS, pzaeOpenBrowser, pzaeOpenGroup, pzaeOpenModal, pzaeMakePhoneCall,
        mobOpenOfferWall, pzaeCopyToClipboard, pzaeUpload, pzaeGetIssue, deleteImageData,
        pzaeCloseWindow, pzaeOpenFanPage,
        pzaeChooseFriend, mobPaymentStartPayPal, pzaeGetError, pzaeBlockIp,
        pzaeTrack,hideButtonBack,showButtonBack
    }
}
