/*
 * Covers login rules around the game's login message and the MobileActivity form, against the
 * recorded GameServer: reuse of a stored token, errors when the guest or after-auth posts fail, a
 * Facebook login that is cancelled or whose post fails, and a character set through
 * loginWithServerId being stored and sent with later requests. Network failure is simulated by
 * swapping the default ProxySelector for one aimed at a closed local port, and each test puts the
 * old selector back in a finally block so later connections go direct again. Errors are detected
 * through the log tag the SDK's error path writes to, and messages to the game through
 * TestSupport.received.
 */
package com.selmeno.chiuchiutamquoc;

import static com.selmeno.chiuchiutamquoc.TestSupport.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;

import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.js.JsHandler;
import com.belrito.zsdk.model.CharacterInfo;
import com.belrito.zsdk.utils.Res;
import com.facebook.AccessToken;

import gameserver.GameServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void aStoredTokenAndASecondGameLoginSendTheTokensWithoutTheForm() {
        MainActivity game = TestSupport.startGame();
        // A stored access token lets login skip the form: the after-auth info is fetched and the
        // tokens go to the game.
        GameConfigManager.getInstance().setAccessToken("tok-stored");
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        TestSupport.waitUntil("the tokens", () -> count(game, "javaNativeFun:login_") == 1);
        // The expected message ends with the account id stored in GameConfigManager from the
        // after-auth answer.
        String tokens = "javaNativeFun:sendTokens_" + GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
        assertEquals(1, count(game, tokens));

        // A second login reuses the stored user info: tokens and login are sent again, no form
        // opens, and the after-auth path is requested only once.
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        assertEquals(2, count(game, tokens));
        assertEquals(2, count(game, "javaNativeFun:login_"));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(1, SERVER.requests().stream().filter(r -> r.path.equals("/kiemma/afAu.json")).count());
    }

    @Test
    public void aFailedGuestPostOrAfterAuthReachesOnError() throws Exception {
        MainActivity game = TestSupport.startGame();
        JsHandler page = TestSupport.pageHandler(openForm(game));
        // This text is expected both as the logged error and as the toast.
        String wrong = Res.string(game, R.string.something_went_wrong);
        ProxySelector direct = ProxySelector.getDefault();
        // With the dead proxy in place the guest post cannot connect, so the page's guest call
        // must end in the error path.
        ProxySelector.setDefault(deadProxy());
        try {
            page.executeFunctionP("pzaeGuest", "{}");
            TestSupport.waitUntil("onError", () -> !ShadowLog.getLogsForTag("登录失败:").isEmpty());
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals(wrong, ShadowLog.getLogsForTag("登录失败:").get(0).msg);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        // On error the loading dialog is hidden and nothing reaches the game.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.received(game).isEmpty());

        // The page reports success without a token: the server refuses the after-auth info.
        page.executeFunctionP("pzaeSuccess", "{\"User\":\"{}\",\"maccess_token\":\"\"}");
        // A second entry under the error tag shows that the after-auth failure reached the error
        // path too.
        TestSupport.waitUntil("onError", () -> ShadowLog.getLogsForTag("登录失败:").size() == 2);
        assertTrue(TestSupport.received(game).isEmpty());
    }

    @Test
    public void facebookLoginCancelledHidesTheLoadingAndAFailedTokenPostReachesOnError() throws Exception {
        MainActivity game = TestSupport.startGame();
        MobileActivity form = openForm(game);
        TestSupport.pageHandler(form).executeFunctionP("pzaeStartFb", "{}");
        // Starting the Facebook login shows a loading dialog and launches FacebookActivity for a
        // result.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

        // A cancelled result must hide the loading dialog without logging an error; settle lets
        // the posted work run first.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestSupport.settle(200);
        assertFalse(loading.isShowing());
        assertTrue(ShadowLog.getLogsForTag("登录失败:").isEmpty());

        // Facebook logs in (an expired token, so the SDK fetches no profile), but its post fails.
        TestSupport.pageHandler(form).executeFunctionP("pzaeStartFb", "{}");
        started = shadowOf(form).getNextStartedActivityForResult();
        // The login request the Facebook SDK put in the intent is needed to build a matching token
        // result.
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is called by reflection with access checks off, to build the result
        // FacebookActivity would return.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Parcelable result = (Parcelable) tokenResult.invoke(null, request,
                new AccessToken("fb", "1234567890", "u", Collections.singleton("public_profile"), null, null, null, new Date(0), null, null));
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(deadProxy());
        try {
            // The OK result arrives while the proxy is dead, so the token post fails and the error
            // path logs.
            shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
            TestSupport.waitUntil("onError", () -> !ShadowLog.getLogsForTag("登录失败:").isEmpty());
        } finally {
            ProxySelector.setDefault(direct);
        }
        // After that failure the latest dialog, the loading one, must be hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginWithServerIdStoresTheCharacterAndLaterRequestsCarryIt() throws Exception {
        MainActivity game = TestSupport.startGame();
        // The earliest recorded request carries no role header, as no character is set yet.
        assertNull(SERVER.requests().get(0).header("pzae-role-id"));
        // The fields after loginWithServerId_ are split on underscores into role id 77, area id 3,
        // role name Tướng and area name S3.
        TestSupport.engine(game).callFromGame("getNativeFun", "loginWithServerId_77_3_Tướng_S3");
        CharacterInfo info = GameConfigManager.getInstance().getCharacterInfo();
        assertEquals("77 3 Tướng S3", info.getRoleId() + " " + info.getAreaId() + " " + info.getRoleName() + " " + info.getAreaName());
        GameServer.Recorded saved = waitFor("/kiemma/peNa.json");
        // The character is also posted form-encoded to this path; decoding gives the four fields
        // by name.
        assertEquals("roleid=77&areaid=3&rolename=Tướng&areaname=S3", URLDecoder.decode(saved.body, "UTF-8"));

        TestSupport.engine(game).callFromGame("getNativeFun", "pay");
        GameServer.Recorded later = waitFor("/kiemma/ella.json");
        // Later requests carry the character in the pzae-role-* and pzae-area-* headers, with the
        // role name's diacritics dropped: Tướng arrives as Tuong.
        assertEquals("77 3 Tuong S3", later.header("pzae-role-id") + " " + later.header("pzae-area-id") + " "
                + later.header("pzae-role-name") + " " + later.header("pzae-area-name"));
    }

    /**
     * Sends the game's login message and returns the MobileActivity it starts, which with no
     * stored token is the login form.
     */
    private static MobileActivity openForm(MainActivity game) {
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        return TestSupport.startNext(game, MobileActivity.class);
    }

    /**
     * Polls until a request to the path is recorded, then returns the first such request, so any
     * repeats are ignored.
     */
    private static GameServer.Recorded waitFor(String path) {
        TestSupport.waitUntil(path, () -> SERVER.requests().stream().anyMatch(r -> r.path.equals(path)));
        return SERVER.requests().stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    /**
     * Counts the messages to the game that start with the prefix, so login_ matches whatever
     * follows it.
     */
    private static long count(MainActivity game, String message) {
        return TestSupport.received(game).stream().filter(m -> m.startsWith(message)).count();
    }

    /** Routes new connections through a proxy that nothing listens on, as when the network is down. */
    private static ProxySelector deadProxy() throws IOException {
        int port;
        // Binding port 0 gets a free port from the system; closing the socket at once leaves
        // nothing listening there, so every connection through the proxy fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI gets the same proxy, so each new connection that consults the default
                // selector goes through it until the old selector is restored.
                return Collections.singletonList(proxy);
            }

            // Failures are ignored, so the selector keeps handing out the dead proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }
}
