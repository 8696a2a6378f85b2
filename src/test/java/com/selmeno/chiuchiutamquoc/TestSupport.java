package com.selmeno.chiuchiutamquoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.gui.MobilePagerFragment;
import com.belrito.zsdk.gui.MobileWebFragment;
import com.belrito.zsdk.js.JsHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the tests: one game server stand-in for the whole run (the SDK reads its address once),
 * and waiting for the main looper and the network to settle.
 */
final class TestSupport {

    static final GameServer SERVER = startServer();

    private static GameServer startServer() {
        // Port 0 lets the system pick a free port, so the address is known only through url().
        GameServer server = GameServer.start(0);
        // Set during class loading, before any test starts the SDK, because the SDK reads this
        // property only once.
        System.setProperty("zsdk.server", server.url());
        return server;
    }

    /** Forgets the config, listener and login that the SDK's singletons keep from an earlier test. */
    static void resetSdk() {
        // Drops the previous test's requests so server checks see only this test's traffic.
        SERVER.clearRequests();
        Library.getInstance().setLibListener(null);
        GameConfigManager.getInstance().setGameConfig(null);
        GameConfigManager.getInstance().clearLogin();
        try {
            // The method is private and reached by reflection; a rename fails every test through
            // the AssertionError.
            Method dismissOverlays = Library.class.getDeclaredMethod("dismissOverlays");
            dismissOverlays.setAccessible(true);
            dismissOverlays.invoke(Library.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the game and waits until the SDK has its config and has handed on its listener. */
    static MainActivity startGame() {
        resetSdk();
        return launchGame().get();
    }

    /** Starts the game in an SDK that has not run yet, as the start does. */
    static ActivityController<MainActivity> launchGame() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The listener is checked by identity, so a listener left from an earlier activity cannot
        // end the wait early.
        waitUntil("the game config", () -> GameConfigManager.getInstance().getGameConfig() != null
                && field(Library.class, Library.getInstance(), "libListener") == controller.get().mOnLoginListener);
        return controller;
    }

    /** The activity MainActivity (or any) started last, built and resumed. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the intent off Robolectric's queue; a second call returns the next start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // The started intent is passed on so the new activity gets its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The JsHandler bound to the first page of the SDK form, as the page sees it. */
    static JsHandler pageHandler(MobileActivity form) {
        MobilePagerFragment pager = (MobilePagerFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_web");
        waitUntil("the page", () -> !pager.getChildFragmentManager().getFragments().isEmpty()
                || !form.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MobileWebFragment && ((MobileWebFragment) fragment).getWebView() != null) {
                return (JsHandler) shadowOf(((MobileWebFragment) fragment).getWebView()).getJavascriptInterface("JsHandler");
            }
        }
        throw new AssertionError("no page in the form");
    }

    /** A finger goes down at x, y on the view and comes up there 50 ms later. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time and the point, so the view sees a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static List<String> received(MainActivity activity) {
        return engine(activity).getReceived();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Real time has to pass for the server and background threads to make progress between
            // checks.
            sleep(10);
        }
    }

    /** Lets background work and the main looper run for a while, its clock moving with real time. */
    static void settle(long millis) {
        long start = System.currentTimeMillis();
        long moved = 0;
        while (moved < millis) {
            long now = System.currentTimeMillis() - start;
            // Moves the looper clock by the real time gone since the last step: after 23 ms with
            // 10 already moved, it idles for 13.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved));
            moved = now;
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        return (EgretNativeAndroid) field(MainActivity.class, activity, "nativeAndroid");
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on type itself, so callers name the
            // declaring class.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
