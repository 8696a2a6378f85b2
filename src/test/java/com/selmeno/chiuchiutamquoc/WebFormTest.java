/*
 * Robolectric tests that drive the SDK's web form (MobileActivity) and two dialog pages through
 * their JsHandler commands, local broadcasts and back and close buttons. They check the started
 * intents, toasts, tracked events and the requests that reach the test server. Each test begins
 * with startGame, which resets the SDK singletons, so no test depends on another. The helpers open
 * a form, find its ViewPager and web views, and imitate page loads and activity results, then let
 * the looper and the network settle before asserting.
 */
package com.selmeno.chiuchiutamquoc;

import static com.selmeno.chiuchiutamquoc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.*;
import com.belrito.zsdk.js.JsHandler;
import com.belrito.zsdk.model.UserInfo;
import com.belrito.zsdk.utils.*;
import com.facebook.internal.NativeProtocol;

import java.net.URLDecoder;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebFormTest {

    /**
     * Base page URL on the test server; tabs and the modal append to it, as in U + "1". Because U
     * ends in "/p", a callback URL of U + "cb2" is found by posted("/pcb2").
     */
    private static final String U = SERVER.url() + "/p";
    /**
     * The toast text the tests expect when a command gets unparsable JSON such as "{bad".
     */
    private static final String OOPS = "Oops! Something went wrong";

    /**
     * Builds and resumes a form with the tab JSON under KEY_DATA and a true boolean extra under
     * flag. An empty flag, as in the last check of the first test, only sets an extra with an
     * empty name.
     */
    private static MobileActivity open(Activity from, String data, String flag) {
        return Robolectric.buildActivity(MobileActivity.class, new Intent(from, MobileActivity.class)
                .putExtra(MobileActivity.KEY_DATA, data).putExtra(flag, true)).setup().get();
    }

    /**
     * Library.login starts the form from the game; startNext fails unless the next started
     * activity is a MobileActivity.
     */
    private static MobileActivity loginForm(MainActivity game) {
        Library.getInstance().login();
        return startNext(game, MobileActivity.class);
    }

    private static ViewPager pager(MobileActivity form) {
        return (ViewPager) form.getSupportFragmentManager().findFragmentByTag("fragment_web").getView();
    }

    /**
     * Index as in the adapter. In the first test the adapter's titles run in reverse data order,
     * so page 0 is "help" and page 2 is "news".
     */
    private static WebView web(MobileActivity form, int page) {
        return ((MobileWebFragment) ((FragmentPagerAdapter) pager(form).getAdapter()).getItem(page)).getWebView();
    }

    /**
     * Imitates a finished page load by calling the WebViewClient callbacks directly. It always
     * passes U, whatever URL the view holds.
     */
    private static void load(WebView view) {
        shadowOf(view).getWebViewClient().onPageStarted(view, U, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, U);
    }

    /**
     * settle gives the receivers on the main looper time to run. The "reload" case sends an extra
     * with an empty name and value.
     */
    private static void broadcast(String category, String name, String value) {
        LocalBroadcastManager.getInstance(Library.applicationContext).sendBroadcast(new Intent(Constants.INTENT_FILTER)
                .putExtra("category", category).putExtra(name, value));
        settle(50);
    }

    /**
     * Returns the next started intent, or null when the command started nothing, as with the
     * unknown "nope".
     */
    private static Intent run(JsHandler page, Activity form, String command, String json) {
        page.executeFunctionP(command, json);
        settle(50);
        return shadowOf(form).getNextStartedActivity();
    }

    /**
     * Answers the pending startActivityForResult call with RESULT_OK and a Facebook protocol
     * result intent that carries results.
     */
    private static void answer(Activity form, Bundle results) {
        Intent call = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(call, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(call, results, null));
    }

    /**
     * Picks one image. For a last call ending in ", 'k');" the substring runs from after ", '" to
     * before "');", so it returns k. The assert requires that call to be one line.
     */
    private static String pick(JsHandler page, MobileActivity form) {
        page.executeFunctionP("pzaeUpload", "{}");
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        String js = shadowOf(web(form, 0)).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("getImageData('") && !js.contains("\n"));
        settle(20);
        return js.substring(js.lastIndexOf(", '") + 3, js.length() - 3);
    }

    /**
     * The prefix covers the query too, so "/kiemma/recc.json?id=7" selects one issue. Bodies come
     * back in server order.
     */
    private static List<String> posted(String path) {
        return SERVER.requests().stream().filter(r -> (r.path + "?" + r.query).startsWith(path))
                .map(r -> r.body).collect(Collectors.toList());
    }

    @Test
    public void formTabsBackCloseAndBroadcasts() {
        var game = startGame();
        // Notifications 1 and 2 exist before the form opens. The form should open on the "gift"
        // tab (item 1) and clear notification 2, while "news" keeps its badge.
        NotificationUtils.addNtf(game, 1);
        NotificationUtils.addNtf(game, 2);
        var form = open(game, "[{id:1,title:'news',action:'" + U + "1'},{id:2,title:'gift',action:'" + U + "2'},"
                + "{id:3,title:'help',action:'" + U + "3'}]", MobileActivity.KEY_IS_LOGIN_FORM);
        var pager = pager(form);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(NotificationUtils.hasNtf(form, 2));
        assertEquals("HELP", pager.getAdapter().getPageTitle(0));
        var news = (Spanned) pager.getAdapter().getPageTitle(2);
        // Two spaces follow the title, and an ImageSpan at index 5 draws the badge for
        // notification 1.
        assertEquals("NEWS  ", news.toString());
        assertEquals(5, news.getSpanStart(news.getSpans(0, 6, ImageSpan.class)[0]));

        var tabs = (ViewGroup) pager.getChildAt(0);
        var page = shadowOf(web(form, 1));
        // Two history entries let back step within the web view. The load then hides the tab bar.
        page.pushEntryToHistory(U + "2");
        page.pushEntryToHistory(U + "2b");
        load(web(form, 1));
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(page.getLastEvaluatedJavascript().contains("onGetShareUrl"));
        assertSame(form, page.getJavascriptInterface("android"));
        form.onGetShareUrl("{url:'u',title:'t'}");
        // Invalid JSON for the share URL must not throw.
        form.onGetShareUrl("x");
        form.onBackPressed();
        load(web(form, 1));
        // Back went back in the web view once instead of closing, and the next load shows the tabs
        // again.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Only required not to throw; nothing is checked afterwards.
        broadcast("float_button", "message", "show");
        broadcast("reload", "", "");
        assertEquals(1, shadowOf(web(form, 0)).getReloadInvocations());
        NotificationUtils.addNtf(game, 3);
        var left = (TextView) tabs.getChildAt(0);
        broadcast("gcm", "", "");
        // A gcm broadcast without an id leaves the title alone. Id 3 then badges the left tab,
        // "help" (id 3).
        assertEquals("HELP", left.getText().toString());
        broadcast("gcm", "id", "3");
        assertEquals("HELP  ", left.getText().toString());

        var js = (JsHandler) page.getJavascriptInterface("JsHandler");
        var back = form.findViewById(R.id.btn_back);
        js.executeFunctionP("showButtonBack", "");
        assertEquals(View.VISIBLE, back.getVisibility());
        js.executeFunctionP("hideButtonBack", "");
        assertEquals(View.GONE, back.getVisibility());
        js.executeFunctionP("pzaeOpenModal", "{url:'" + U + "m'}");
        // The modal swaps the adapter for one page that loads U + "m". The load happens later, so
        // the test waits for it.
        waitUntil("modal", () -> web(form, 0) != null && (U + "m").equals(shadowOf(web(form, 0)).getLastLoadedUrl()));
        assertEquals(1, pager.getAdapter().getCount());
        load(web(form, 0));
        assertEquals(View.GONE, tabs.getVisibility());

        // Cleared so that the next check sees only the events from closing.
        AppsFlyerLib.getInstance().clearTrackedEvents();
        var close = form.findViewById(R.id.btn_close);
        close.performClick();
        close.performClick();
        // Two clicks still track only one ft_login_closed.
        assertEquals(Collections.singletonList("ft_login_closed"), AppsFlyerLib.getInstance().getTrackedEvents());
        // The same event is also posted to the server under /kiemma/saCl.
        waitUntil("event", () -> posted("/kiemma/saCl").stream().anyMatch(b -> b.contains("ft_login_closed")));
        assertTrue(form.isFinishing());

        var pay = open(game, "[{action:'" + U + "'}]", MobileActivity.KEY_IS_PAYMENT_FORM);
        pay.onBackPressed();
        // Back on a payment form finishes it. A later close click still tracks ft_payment_closed.
        waitUntil("closing", pay::isFinishing);
        pay.findViewById(R.id.btn_close).performClick();
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().contains("ft_payment_closed"));

        // Unparsable tab data leaves the pager without an adapter.
        assertNull(pager(open(game, "{bad", "")).getAdapter());
    }

    @Test
    public void deviceCommandsStartIntentsCopyAndTrack() {
        var form = loginForm(startGame());
        var page = pageHandler(form);
        assertEquals("mailto:a@b.c", run(page, form, "pzaeOpenContact", "{support_email:'a@b.c'}").getDataString());
        var sms = run(page, form, "pzaeSendSMS", "{body:'hi'}");
        assertEquals("vnd.android-dir/mms-sms hi", sms.getType() + " " + sms.getStringExtra("sms_body"));
        // The email intent is wrapped, so the ACTION_SEND intent is read from EXTRA_INTENT.
        Intent mail = run(page, form, "pzaeSendEmail", "{subject:'s',body:'<b>b</b>'}").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " s", mail.getAction() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://x.y/z", run(page, form, "pzaeOpenBrowser", "{url:'http://x.y/z'}").getDataString());
        var dial = run(page, form, "pzaeMakePhoneCall", "{number:'123'}");
        assertEquals(Intent.ACTION_DIAL + " tel:123", dial.getAction() + " " + dial.getDataString());
        assertNull(run(page, form, "nope", "{}"));

        run(page, form, "pzaeCopyToClipboard", "{data:' code1 '}");
        // The copied text is trimmed and confirmed by a "Copied!" toast.
        assertEquals("code1", form.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        for (String command : ("pzaeOpenContact pzaeSendSMS pzaeSendEmail pzaeOpenBrowser pzaeOpenModal pzaeMakePhoneCall "
                + "pzaeCopyToClipboard pzaeGetIssue pzaeOpenFanPage pzaeOpenGroup pzaeActionShareFB pzaeAppInvite").split(" ")) {
            // Reset before each command so a toast from an earlier command cannot satisfy the
            // check.
            ShadowToast.reset();
            page.executeFunctionP(command, "{bad");
            assertEquals(command, OOPS, ShadowToast.getTextOfLatestToast());
        }

        page.executeFunctionP("pzaeTrack", "{label:'ft_web',value:'{name:n1}'}");
        // The tracked label and the name from the value JSON appear in the FirebaseAnalytics log.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("ft_web") && l.msg.contains("n1")));
    }

    @Test
    public void pickedImagesGoUpWithTheIssue() {
        var game = startGame();
        var form = loginForm(game);
        var page = pageHandler(form);
        page.executeFunctionP("pzaeUpload", "{}");
        // Without the permission, the first upload only asks for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(form).getNextStartedActivity();
        page.executeFunctionP("pzaeGetError", "{}");
        String first = pick(page, form);
        pick(page, form);
        page.executeFunctionP("deleteImageData", "{index:'" + first + "'}");
        page.executeFunctionP("pzaeGetIssue", "{id:'7'}");
        waitUntil("upload", () -> posted("/kiemma/recc.json?id=7").size() > 0);
        pick(page, form);
        page.executeFunctionP("pzaeGetError", "{}");
        page.executeFunctionP("pzaeGetIssue", "{id:'8'}");
        settle(500);
        // The test expects exactly one upload for issue 7 and none for issue 8, where pzaeGetError
        // came after the fresh pick. settle(500) gives a late post time to arrive.
        assertEquals("1 0", posted("/kiemma/recc.json?id=7").size() + " " + posted("/kiemma/recc.json?id=8").size());
    }

    @Test
    public void facebookCommandsFallBackOrPostCallbacks() {
        var game = startGame();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Account id 42 goes into the friend callback and into its signature.
        GameConfigManager.getInstance().setUserInfo(UserInfo.parse("{user:{account_id:'42'}}"));
        var form = loginForm(game);
        var page = pageHandler(form);
        assertEquals("https://facebook.com/groups/g1", run(page, form, "pzaeOpenGroup", "{groupid:'g1'}").getDataString());
        assertEquals("https://m.facebook.com/profile.php?id=p1",
                run(page, form, "pzaeOpenFanPage", "{pageid:'p1',callbackUrl:'/cb1'}").getDataString());
        // The fan page callback is posted to /cb1, and page 0 reloads once it has been answered.
        waitUntil("reload", () -> shadowOf(web(form, 0)).getReloadInvocations() == 1);
        assertEquals(1, posted("/cb1").size());

        page.executeFunctionP("pzaeActionShareFB", "{url:'http://x.y/s',callbackUrl:'" + U + "cb2'}");
        // An empty result bundle counts as a successful share; its callback reaches U + "cb2" and
        // a second reload follows.
        answer(form, new Bundle());
        waitUntil("reload", () -> shadowOf(web(form, 0)).getReloadInvocations() == 2);
        assertEquals(1, posted("/pcb2").size());

        ShadowToast.reset();
        page.executeFunctionP("pzaeAppInvite", "{applinkurl:'http://x.y/a'}");
        // An app invite is expected to end in the error toast.
        assertEquals(OOPS, ShadowToast.getTextOfLatestToast());

        var to = new Bundle();
        to.putString("to[0]", "f1");
        to.putString("to[1]", "f2");
        page.executeFunctionP("pzaeChooseFriend", "{callbackUrl:'" + U + "cb3'}");
        answer(form, to);
        waitUntil("friends", () -> posted("/pcb3").size() == 1);
        // Compared as a set because field order is not fixed. The friend ids carry a trailing
        // comma, and sign is the checksum of the account id plus "YOUR_APP_KEY".
        assertEquals(new HashSet<>(Arrays.asList("account_id=42", "fbid_friends=f1,f2,", "sign=" + Utils.getSHACheckSum("42YOUR_APP_KEY"))),
                new HashSet<>(Arrays.asList(URLDecoder.decode(posted("/pcb3").get(0)).split("&"))));
    }

    @Test
    public void dialogPagesCloseAndReportTheIp() {
        var game = startGame();
        DialogSocialFragment social = new DialogSocialFragment();
        social.show(game.getFragmentManager(), "social");
        settle(50);
        handler(social).executeFunctionP("pzaeCloseWindow", "{}");
        settle(50);
        // pzaeCloseWindow removes the social dialog.
        assertFalse(social.isAdded());

        String[] got = new String[1];
        DialogRequestIpFragment ip = new DialogRequestIpFragment();
        ip.setOnRequestIp(params -> got[0] = params);
        ip.show(game.getFragmentManager(), "ip");
        settle(50);
        handler(ip).executeFunctionP("pzaeBlockIp", "{ip:'1.2.3.4'}");
        // The IP dialog hands the command's raw JSON string to its callback.
        assertEquals("{ip:'1.2.3.4'}", got[0]);
    }

    /**
     * For these dialogs the fragment's root view is the WebView itself.
     */
    private static JsHandler handler(DialogFragment dialog) {
        return (JsHandler) shadowOf((WebView) dialog.getView()).getJavascriptInterface("JsHandler");
    }
}
