/*
 * Drives the game's native bridge with getNativeFun messages in a Robolectric run and checks what
 * reaches AppsFlyer, Firebase, the preferences, the login form and localized resources. Each test
 * begins with start(), which clears the AppsFlyer tracked-event record and ShadowLog, so every
 * assertion sees only what that test caused. Firebase events are read back from log lines under
 * the FirebaseAnalytics tag, AppsFlyer events from the library's tracked-event list and its last
 * values per event. The tests share SDK singletons such as GameConfigManager, so each sets the
 * config or tokens it depends on itself.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.LibraryAppsFlyerUtil;
import com.belrito.zsdk.utils.Preference;
import com.belrito.zsdk.utils.Res;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameMessagesTest {

    /**
     * Set by start(); send() and the assertions on received messages and started activities all go
     * through this activity.
     */
    private MainActivity game;

    /** Starts the game with this run's config (startGame() alone may see an earlier test's), then clears the records. */
    private void start() {
        game = TestSupport.startGame();
        // Cleared after startGame(), so events tracked during startup are not in the lists the
        // tests compare.
        AppsFlyerLib.getInstance().clearTrackedEvents();
        ShadowLog.clear();
    }

    private void send(String... messages) {
        for (String message : messages) {
            // Each message is delivered under the getNativeFun name, one call per message, in the
            // order given.
            TestSupport.engine(game).callFromGame("getNativeFun", message);
        }
    }

    /** The params of each Firebase event of that name, as the stand-in logs them. */
    private static List<String> firebase(String event) {
        List<String> params = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Matching on the whole "logEvent: <name> params: " prefix keeps events whose names
            // only begin with the wanted name out; what follows the prefix is the params text, for
            // example {session_value=1234}.
            if (item.msg.startsWith("logEvent: " + event + " params: ")) {
                params.add(item.msg.substring(("logEvent: " + event + " params: ").length()));
            }
        }
        return params;
    }

    private static List<String> tracked() {
        return AppsFlyerLib.getInstance().getTrackedEvents();
    }

    private static Map<String, Object> values(String event) {
        return AppsFlyerLib.getInstance().getLastEventValues(event);
    }

    @Test
    public void analyticsMessagesReachAppsFlyerAndFirebaseWithTheirValues() {
        start();
        // Ten messages, among them loadStart three times and loadComplete twice, yet the expected
        // list holds two ft_resource_started and one ft_resource_finished, and customevent adds no
        // tracked event.
        send("createRole_r1_s1", "startGuide", "FinishTutorial", "achievedLevel_r1_s1_5", "customevent_a_b_c",
                "loadStart", "loadStart", "loadComplete", "loadStart", "loadComplete");
        // Ending the session with 1234 is what must produce the single ft_session Firebase event
        // checked below.
        Library.getInstance().endSession(1234);

        assertEquals(Arrays.asList("ft_character_created", "af_tutorial_started", "af_tutorial_completion", "af_level_achieved",
                "ft_resource_started", "ft_resource_started", "ft_resource_finished"), tracked());
        assertEquals("r1", values("ft_character_created").get("roleID"));
        assertEquals("s1", values("ft_character_created").get("serverID"));
        // The character event carries the attribution status alongside the role and server ids
        // parsed from createRole_r1_s1.
        assertEquals("Organic", values("ft_character_created").get("af_status"));
        assertEquals("5", values("af_level_achieved").get("level"));
        assertEquals("1", values("ft_resource_finished").get("version code"));
        assertEquals("1.0", values("ft_resource_finished").get("version name"));
        // GAME_VERSION is expected to hold "1", the same version code ft_resource_finished
        // carries.
        assertEquals("1", Preference.getString(game, "GAME_VERSION"));

        assertTrue(firebase("ft_character_created").get(0).contains("roleID=r1"));
        // af_tutorial_started is tracked in AppsFlyer but expected to have no Firebase event,
        // unlike the tutorial completion.
        assertEquals(0, firebase("af_tutorial_started").size());
        assertEquals(1, firebase("af_tutorial_completion").size());
        assertTrue(firebase("af_level_achieved").get(0).contains("level=5"));
        assertEquals(2, firebase("ft_resource_started").size());
        assertEquals(1, firebase("ft_resource_finished").size());
        assertEquals(Arrays.asList("{session_value=1234}"), firebase("ft_session"));
        // The custom event's payload, everything after customevent_ with its underscores kept, is
        // only written to the log under its own tag.
        assertEquals("a_b_c", ShadowLog.getLogsForTag("自定义事件::").get(0).msg);
    }

    @Test
    public void conversionDataIsSavedAndAFailureQueuesEventsUntilTheNextConversion() throws Exception {
        start();
        // Startup must already have stored conversion data with is_first_launch true in the
        // appsflyer-data preferences.
        assertTrue(game.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                .getString("deeplinkAttribution", "").contains("\"is_first_launch\":\"true\""));
        // The listener sits in a static field of AppsFlyerLib (no instance is passed), so the test
        // can call the failure callback itself.
        AppsFlyerConversionListener listener =
                (AppsFlyerConversionListener) TestSupport.field(AppsFlyerLib.class, null, "attributionListener");

        // After a conversion failure events are queued instead of tracked, so startGuide leaves
        // the tracked list empty.
        listener.onInstallConversionFailure("offline");
        send("startGuide");
        assertEquals(0, tracked().size());

        // The launch events went out with this process's first conversion: only the queue is resent.
        Preference.save(game, "count_launcher", 29);
        // The launch counter was set to 29 just before, so the next counted launch reaches 30, the
        // point at which ft_app_launch_30 is expected.
        AppsFlyerLib.getInstance().startTracking(game);
        assertEquals(Arrays.asList("af_tutorial_started"), tracked());
        // Events resent from the queue are expected to carry Resend = "when inited".
        assertEquals("when inited", values("af_tutorial_started").get("Resend"));
        assertTrue(game.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                .getString("deeplinkAttribution", "").contains("\"is_first_launch\":\"false\""));

        // Each new launch counts once, up to 30.
        newLaunch();
        AppsFlyerLib.getInstance().startTracking(game);
        // With launchTracked reset, this conversion tracks ft_app_launch and, as the counter goes
        // from 29 to 30, ft_app_launch_30 as well; its Firebase event has no params, so it logs
        // {}.
        assertEquals(Arrays.asList("af_tutorial_started", "ft_app_launch", "ft_app_launch_30"), tracked());
        assertEquals("false", values("ft_app_launch").get("is_first_launch"));
        assertEquals(Arrays.asList("{}"), firebase("ft_app_launch_30"));
        newLaunch();
        AppsFlyerLib.getInstance().startTracking(game);
        assertEquals("ft_app_launch", tracked().get(3));
        // A further launch adds only ft_app_launch: the counter stays at 30 and no second
        // ft_app_launch_30 appears.
        assertEquals(4, tracked().size());
        assertEquals(30, Preference.getInt(game, "count_launcher", 0));
    }

    /** As in a new process: the launch events have not been sent yet. */
    private static void newLaunch() throws ReflectiveOperationException {
        // The flag is private, so it is written by reflection on the singleton; the next
        // startTracking call then reports the launch again.
        Field launchTracked = LibraryAppsFlyerUtil.class.getDeclaredField("launchTracked");
        launchTracked.setAccessible(true);
        launchTracked.set(LibraryAppsFlyerUtil.getInstance(), false);
    }

    @Test
    public void levelThresholdsAreReportedOnceEachWithTheTierOfTheLevel() {
        start();
        // The thresholds come as a comma list; the entry x is expected to be skipped, and 5,
        // listed last, still counts.
        GameConfigManager.getInstance().setGameConfig(Game.parse("{\"level\":\"10,20,30,x,5\"}"));
        // Reaching 25 twice crosses 10, 20 and 5; the repeat must add nothing, so each threshold
        // is reported only once.
        send("achievedLevel_r1_s1_25", "achievedLevel_r1_s1_25");
        assertEquals(3, tracked().stream().filter("ft_level_platform"::equals).count());
        // At level 25 every threshold crossed goes to ft_level_achieved_B, and at 31 threshold 30
        // goes to ft_level_achieved_C, so the suffix follows the level reached and not the
        // threshold; the order follows the config list.
        assertEquals(Arrays.asList("{LEVEL=10}", "{LEVEL=20}", "{LEVEL=5}"), firebase("ft_level_achieved_B"));
        assertEquals(0, firebase("ft_level_achieved_A").size() + firebase("ft_level_achieved_C").size());

        // Level 31 crosses only 30, the one threshold not yet reported, which brings the platform
        // count to four.
        send("achievedLevel_r1_s1_31");
        assertEquals("30", values("ft_level_platform").get("LEVEL"));
        assertEquals(Arrays.asList("{LEVEL=30}"), firebase("ft_level_achieved_C"));
        assertEquals(4, tracked().stream().filter("ft_level_platform"::equals).count());
    }

    @Test
    public void logoutDropsBothTokensSoTheNextLoginOpensTheForm() {
        start();
        // Two tokens are set, the SDK access token and the game's own token field, and the logout
        // must clear both.
        GameConfigManager.getInstance().setAccessToken("tok-1");
        game.token = "42";
        send("toLogOut");
        // The logout completes asynchronously, so the test polls for the emptied access token
        // before checking the Firebase event.
        TestSupport.waitUntil("the logout", () -> GameConfigManager.getInstance().getAccessToken().isEmpty());
        assertEquals(1, firebase("ft_logout").size());

        // With no token left, login opens MobileActivity as a login form on the user URL and never
        // sends the old game token 42 to the game.
        send("login");
        Intent form = shadowOf(game).getNextStartedActivity();
        assertEquals(MobileActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("[{'action':'" + Constants.URL_USER + "'}]", form.getStringExtra(MobileActivity.KEY_DATA));
        assertTrue(form.getBooleanExtra(MobileActivity.KEY_IS_LOGIN_FORM, false));
        assertFalse(TestSupport.received(game).contains("javaNativeFun:sendTokens_42"));
    }

    @Test
    public void backWithoutTokenStartsLoginAndWithOneGoesToTheGame() {
        start();
        // Without a token, both the onBackPressed message and the back key start MobileActivity,
        // and nothing is passed on to the game.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        send("onBackPressed");
        assertEquals(MobileActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.dispatchKeyEvent(back));
        assertEquals(MobileActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TestSupport.received(game).contains("javaNativeFun:onBackPressed"));

        // With a token, both paths hand the back press to the game as javaNativeFun:onBackPressed,
        // once each, and open no activity.
        game.token = "42";
        send("onBackPressed");
        game.dispatchKeyEvent(back);
        assertEquals(2, TestSupport.received(game).stream().filter("javaNativeFun:onBackPressed"::equals).count());
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void resStringAnswersInTheConfigLanguage() {
        start();
        // The two arrays are paired by index; tha expects the same text as en.
        String[] langs = {"vi", "en", "zh_tw", "id", "tha"};
        String[] texts = {"Tải lại", "Reload", "重新下载", "Memuat ulang", "Reload"};
        for (int i = 0; i < langs.length; i++) {
            GameConfigManager.getInstance().setGameConfig(Game.parse("{\"lang\":\"" + langs[i] + "\"}"));
            assertEquals(langs[i], texts[i], Res.string(game, R.string.reload));
            assertNotEquals(langs[i], "", Res.string(game, R.string.connection_lost));
            // Resource id 0 is expected to give an empty string in every language instead of
            // throwing.
            assertEquals("", Res.string(game, 0));
        }
    }
}
