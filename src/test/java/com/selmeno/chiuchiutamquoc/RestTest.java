/*
 * Exercises the SDK's REST layer against TestSupport.SERVER. It covers the headers and the install
 * referrer, cookie storage and logout, the info, item and notice tasks decoding their answers, and
 * the post, upload, login, receipt and event requests. listener() builds a proxy for any callback
 * interface that records each call into heard, and hear() clears heard, runs a task, waits for the
 * first call and returns the list. hear can temporarily answer a path of the server's HttpServer
 * with a fixed body, removing that handler afterwards. request() returns the latest recorded
 * request for a path, and form() URL-decodes its body.
 */
package com.selmeno.chiuchiutamquoc;

import static com.selmeno.chiuchiutamquoc.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.CookieManager;

import com.appsflyer.AppsFlyerLib;
import com.belrito.zsdk.api.*;
import com.belrito.zsdk.component.*;
import com.belrito.zsdk.model.*;
import com.belrito.zsdk.utils.*;
import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.logging.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

    /**
     * A synchronized list, because proxy calls can arrive on background threads while the test
     * thread reads it.
     */
    private final List<Object[]> heard = new Vector<>();

    /** Records calls: {method, on main thread, args...}. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Entry 1 is whether the callback ran on the main looper. For example, PostTask
            // reports true, while UploadBitmapTask reports false.
            List<Object> call = new ArrayList<>(Arrays.asList(method.getName(), Looper.myLooper() == Looper.getMainLooper()));
            call.addAll(Arrays.asList(args));
            heard.add(call.toArray());
            return null;
        }));
    }

    /** What the task's listener heard; the stand-in answers body on path if given. */
    private List<Object[]> hear(String path, String body, Runnable task) {
        // Reads GameServer's private "server" field so that handlers can be mounted on it
        // directly.
        HttpServer http = (HttpServer) field(GameServer.class, SERVER, "server");
        if (body != null) {
            // While mounted, every request to this path gets 200 and the fixed body instead of the
            // server's usual answer.
            http.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes());
                exchange.close();
            });
        }
        try {
            heard.clear();
            task.run();
            // Waits for the first call, then settles briefly so that further calls also arrive.
            // This lets callers check counts such as a single call.
            waitUntil(path, () -> !heard.isEmpty());
            settle(100);
            return heard;
        } finally {
            // The handler is removed in finally, so a failed wait does not leave the fixed answer
            // in place for later tests.
            if (body != null) {
                http.removeContext(path);
            }
        }
    }

    /**
     * Builds an answer in the server's shape, {"data": Base64 of the Blowfish-encrypted JSON keyed
     * by the app key}, so that tests can feed chosen JSON through the SDK's decoding.
     */
    private static String encode(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_APP_KEY".getBytes(), "Blowfish"));
        return "{\"data\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes())) + "\"}";
    }

    private static GameServer.Recorded request(String path) {
        waitUntil(path, () -> SERVER.requests().stream().anyMatch(r -> r.path.equals(path)));
        // Takes the last match, so a path requested again returns its newest request.
        return SERVER.requests().stream().filter(r -> r.path.equals(path)).reduce((a, b) -> b).get();
    }

    private static String form(GameServer.Recorded r) throws Exception {
        return URLDecoder.decode(r.body, "UTF-8");
    }

    private static boolean referrer(MainActivity game, Intent intent) {
        // Sends the install-referrer broadcast and reports whether the preference is stored once
        // the receiver has run.
        game.sendBroadcast(intent.setAction("com.android.vending.INSTALL_REFERRER"));
        settle(50);
        return game.getSharedPreferences("zsdk_preferences", 0).contains("shared_pref_referrer");
    }

    @Test
    public void headersAreNormalisedAndCarryTheReferrer() throws Exception {
        var game = startGame();
        // Before any login, the startup request carries no role-id header.
        assertNull(request("/kiemma/bfAu.json").header("pzae-role-id"));
        referrer(game, new Intent().putExtra("referrer", "a=é&b"));
        GameConfigManager.getInstance().setAccessToken("tok-h");
        // The arguments after loginWithServerId are split on "_": role id, area id, role name and
        // area name. The form body keeps them as given.
        engine(game).callFromGame("getNativeFun", "loginWithServerId_r1_a1_Tướng\t_Khu đa");
        var r = request("/kiemma/peNa.json");
        assertEquals("roleid=r1&areaid=a1&rolename=Tướng\t&areaname=Khu đa", form(r));
        List<String> headers = new ArrayList<>();
        for (String name : ("distributor role-id area-id role-name area-name token appkey sdk-version appsflyer-id device os locale "
                + "resolution app-version app-version-code network orientation hash advertising-id").split(" ")) {
            headers.add(r.header("pzae-" + name));
        }
        // Header values are normalised: "a=é&b" becomes "a=&b", "Tướng\t" becomes "Tuong", and
        // "Khu đa" becomes "Khu a". Only the first nine headers have fixed expected values, and
        // the rest must simply be present.
        assertEquals(Arrays.asList("a=&b", "r1", "a1", "Tuong", "Khu a", "tok-h", "YOUR_APP_KEY", "1.0.6",
                AppsFlyerLib.getInstance().getAppsFlyerUID(game)), headers.subList(0, 9));
        assertFalse(headers.contains(null));

        // An empty referrer is still stored and reads back as "".
        assertTrue(referrer(game, new Intent().putExtra("referrer", "")));
        assertEquals("", Utils.getReferrer(game));
        // An intent without the extra leaves no stored referrer, even though the previous
        // broadcast stored one.
        assertFalse(referrer(game, new Intent()));
    }

    @Test
    public void cookiesAreMergedSentMaskedAndDroppedOnLogout() throws Exception {
        var game = startGame();
        // Waits for the startup event request and its cookie handling to finish before the test
        // sets its own cookies.
        request("/kiemma/saCl.json");
        settle(200);
        var config = GameConfigManager.getInstance();
        config.setAccessToken("tok-c");
        Preference.save(game, "shared_pref_cookies", new HashSet<>(Arrays.asList("a=1", "b=2")));
        ((AtomicBoolean) field(GameServer.class, SERVER, "cookieSent")).set(false);
        var logs = new ByteArrayOutputStream();
        // Captures OkHttp's log output, to check that the session cookie and the token are masked
        // in it.
        var log = new StreamHandler(logs, new SimpleFormatter());
        var okhttp = Logger.getLogger("okhttp3.OkHttpClient");
        okhttp.addHandler(log);
        new RegisterTokenAndTask("reg-1").execute();
        var r = request("/kiemma/saFC.json");
        assertEquals("regid=reg-1", r.body);
        // Each stored cookie is sent as its own Cookie header.
        assertEquals(new HashSet<>(Arrays.asList("a=1", "b=2")), new HashSet<>(r.headers.get("cookie")));
        // The two preset cookies plus the session cookie gives three.
        waitUntil("new cookie", () -> Preference.getStringSet(game, "shared_pref_cookies", null).size() == 3);
        var cookies = Preference.getStringSet(game, "shared_pref_cookies", null);
        assertTrue(cookies.containsAll(Arrays.asList("a=1", "b=2")));
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("zsdk_session=")));
        // A cookie of a name already stored replaces it.
        ((AtomicBoolean) field(GameServer.class, SERVER, "cookieSent")).set(false);
        SERVER.clearRequests();
        new RegisterTokenAndTask("reg-2").execute();
        // The second request sends all three stored cookies. Afterwards the count stays at 3, but
        // the set changes because the new session cookie replaced the old one.
        assertEquals(cookies, new HashSet<>(request("/kiemma/saFC.json").headers.get("cookie")));
        waitUntil("replaced cookie", () -> !Preference.getStringSet(game, "shared_pref_cookies", null).equals(cookies));
        assertEquals(3, Preference.getStringSet(game, "shared_pref_cookies", null).size());
        okhttp.removeHandler(log);
        log.flush();
        assertTrue(logs.toString().contains("Set-cookie: "));
        // The log shows that a Set-cookie header was received but not its value, and never the
        // token.
        assertFalse(logs.toString().contains("zsdk_session") || logs.toString().contains("tok-c"));

        CookieManager.getInstance().setCookie(SERVER.url(), "w=1");
        config.setUserInfo(UserInfo.parse("{user:{account_id:'9'}}"));
        // Logout is detected by the Facebook token being cleared, which is why one is set first.
        AccessToken.setCurrentAccessToken(new AccessToken("fb", "1234567890", "u", null, null, null, null, null, null, null));
        engine(game).callFromGame("getNativeFun", "toLogOut");
        waitUntil("logout", () -> AccessToken.getCurrentAccessToken() == null);
        // Logout removes the stored cookies and the WebView cookie, sets the token to "" rather
        // than null, and clears the user info.
        assertNull(Preference.getStringSet(game, "shared_pref_cookies", null));
        assertNull(CookieManager.getInstance().getCookie(SERVER.url()));
        assertEquals("", config.getAccessToken());
        assertNull(config.getUserInfo());
    }

    @Test
    public void infoTasksDecodeTheAnswersAndApplyThem() throws Exception {
        var game = startGame();
        var config = GameConfigManager.getInstance();
        // Index 2 is the first argument of the first call, here the parsed Game.
        Game game1 = (Game) hear("/kiemma/bfAu.json", null,
                () -> new GetInfoBeforeAuthenTask(listener(GetInfoBeforeAuthenTask.Listener.class)).execute()).get(0)[2];
        assertEquals("1234567890", game1.getFacebookId());
        game1.setLang("EN");
        config.setGameConfig(game1);
        // Once the config holds the game, its language "EN" reads as "eng".
        assertEquals("eng", game1.getLang());

        config.setAccessToken("tok-a");
        Runnable after = () -> new GetInfoAfterAuthenTask(listener(GetInfoAfterAuthenTask.Listener.class)).execute();
        var calls = hear("/kiemma/afAu.json", null, after);
        assertEquals(1, calls.size());
        assertTrue(((UserInfo) calls.get(0)[2]).getUser().getAccountId().matches("\\d{6}"));
        // The default answer turns notification 1 on and 2 off, sets unread true, popup false, and
        // pay button, ads and dashboard true. It also sets the news URL and a pay-button URL
        // without a scheme.
        assertEquals(Arrays.asList(true, false, true, false, true, true, true, SERVER.url() + "/kiemma/even",
                "127.0.0.1:" + SERVER.port() + "/kiemma/chager_ios"), Arrays.asList(NotificationUtils.hasNtf(game, 1),
                NotificationUtils.hasNtf(game, 2), config.isHasUnreadNotifications(), config.getShowPopup(), config.getShowPayButton(),
                config.getShowAd(), Utils.isDashboardEnabled(game), config.getNewsEventUrl(), Preference.getString(game, "url_pay_button")));
        // An answer holding only saveLogin and show_qc leaves unread false and the dashboard off,
        // while show_qc turns the ads on.
        hear("/kiemma/afAu.json", encode("{saveLogin:1,show_qc:true}"), after);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(config.isHasUnreadNotifications(), config.getShowAd(), Utils.isDashboardEnabled(game)));
        calls = hear("/kiemma/afAu.json", encode("not json"), after);
        // Valid encryption around text that is not JSON yields a single onFailure.
        assertEquals(Collections.singletonList("onFailure"), calls.stream().map(c -> c[0]).collect(Collectors.toList()));

        List<MItemPayment> items = (List<MItemPayment>) hear("/kiemma/ella.json", null,
                () -> new GetPayItemTask("s1", game, listener(GetPayItemTask.Listener.class)).execute()).get(0)[2];
        // The item request carries the task's state. The first item is gems_60 with its image on
        // the server, and the third item is of category xx02.
        assertEquals("state=s1 gems_60 " + SERVER.url() + "/img/gems_60.png xx02", request("/kiemma/ella.json").query + " "
                + items.get(0).getProductId() + " " + items.get(0).getUrlPng() + " " + items.get(2).getCategoryItem());
        // An answer without data, or with data that cannot be decoded, hands the listener an
        // Exception as its first argument.
        for (String bad : new String[] {"{}", "{\"data\":\"A\"}"}) {
            assertTrue(hear("/kiemma/ella.json", bad, () -> new GetPayItemTask("", game, listener(GetPayItemTask.Listener.class)).execute())
                    .get(0)[2] instanceof Exception);
        }
        var notice = ((List<IngameNoti>) hear("/games/push_ms.json", null,
                () -> new GetIngameNotificationTask(game, listener(GetIngameNotificationTask.Listener.class)).execute()).get(0)[2]).get(0);
        assertEquals("Remember to rest 1", notice.getText() + " " + notice.getTime());
    }

    @Test
    public void postUploadZaloReceiptAndEventReachTheServer() throws Exception {
        var game = startGame();
        GameConfigManager.getInstance().setAccessToken("tok-u");
        var url = SERVER.url();
        var params = new HashMap<String, String>(Collections.singletonMap("k", "v w"));
        // Without the extra flags the post sends no appkey header, and the callback runs on the
        // main thread with the page's HTML.
        var call = hear("/p1", null, () -> new PostTask(game, url + "/p1", params, false, listener(PostTask.Callback.class)).execute()).get(0);
        assertTrue(Arrays.toString(call).startsWith("[onSuccess, true, <html>"));
        var r = request("/p1");
        assertEquals("k=v w null", form(r) + " " + r.header("pzae-appkey"));
        hear("/p2", null, () -> new PostTask(game, url + "/p2", params, true, true, "42", listener(PostTask.Callback.class)).execute());
        r = request("/p2");
        // With the extra arguments, a sign parameter is added, equal to the SHA checksum of "42"
        // followed by the app key, and the token header is sent.
        assertEquals("k=v w&sign=" + Utils.getSHACheckSum("42YOUR_APP_KEY") + " tok-u", form(r) + " " + r.header("pzae-token"));

        call = hear("/kiemma/recc.json", null, () -> new UploadBitmapTask(url + "/kiemma/recc.json?id=5",
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), listener(UploadBitmapTask.Callback.class)).execute()).get(0);
        r = request("/kiemma/recc.json");
        // The upload's callback runs off the main thread with status 200. The server's reply
        // echoes the number of bytes it received.
        assertEquals(Arrays.asList("onSuccess", false, 200, "{\"status\":\"0\",\"received\":" + r.bodyLength + "}"), Arrays.asList(call));
        // The bitmap is sent as a PNG in a multipart body with boundary "*****", and the query
        // id=5 is kept.
        assertTrue(r.body.contains("\u0089PNG") && r.header("content-type").startsWith("multipart/form-data;boundary=*****"));
        assertEquals("id=5 tok-u YOUR_APP_KEY", r.query + " " + r.header("pzae-token") + " " + r.header("pzae-appkey"));

        // A code of "c1" succeeds on the main thread with "zalo-c1", while an empty code fails.
        assertEquals(Arrays.asList("onSuccess", true, "zalo-c1"), Arrays.asList(hear("/kiemma/valiLong.json", null,
                () -> new LoginZaloTask(listener(LoginZaloTask.Listener.class)).execute("c1")).get(0)));
        assertEquals("onFailure", hear("/kiemma/valiLong.json", null,
                () -> new LoginZaloTask(listener(LoginZaloTask.Listener.class)).execute("")).get(0)[0]);

        var purchase = new JSONObject().put("productId", "gems_60").put("orderId", "o-1").toString();
        assertEquals("onResponse", hear("/kiemma/ggCarge_ios.json", null,
                () -> new ProcessIABReceiptTask("st", "inapp", "sig", purchase, listener(retrofit2.Callback.class)).execute()).get(0)[0]);
        // The receipt posted is a JSON object of the item type, the signature and the purchase
        // JSON.
        assertEquals("transaction_receipt=" + new JSONObject().put("itemType", "inapp").put("signature", "sig").put("originalJson", purchase),
                form(request("/kiemma/ggCarge_ios.json")));

        var events = EventClientManager.getInstance(game);
        events.setAccessToken("tok-e");
        // The event is saved on another thread and joined, so the request carries "tok-e" before
        // the token is reset.
        var event = new Thread(() -> events.saveEventClient("normal", "ev1", Collections.singletonMap("x", 1)));
        event.start();
        event.join();
        events.setAccessToken("");
        // The event payload holds the type, the name, the extra map and the token.
        assertEquals("data={\"type\":\"normal\",\"event\":\"ev1\",\"extra\":{\"x\":1},\"token\":\"tok-e\"}", form(request("/kiemma/saCl.json")));
    }
}
