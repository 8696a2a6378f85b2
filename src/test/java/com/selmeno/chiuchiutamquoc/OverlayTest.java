/*
 * Checks the overlay windows shown after login, the pay float button and the rest notice, found by
 * scanning the views Robolectric's window manager holds for their text. With the overlay
 * permission granted through ShadowSettings, the tests cover fading, snapping to a screen edge
 * after a drag, opening the pay URL, hiding on focus loss, on an SDK form and on broadcasts,
 * dismissing the notice by a touch at the bottom, and removal on logout with the notice timer
 * stopped. Without the permission, a prompt leads to the overlay settings. loggedIn() reuses a
 * stored token, so login completes without the form.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.utils.Constants;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Test
    public void withThePermissionThePayButtonShowsFadesAndOpensThePayUrl() {
        // The permission is granted before login, so the overlays can be added; the test without
        // it gets the prompt instead.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity game = loggedIn();
        View pay = window(game, "Pay");
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(1f, pay.getAlpha(), 0);
        // One of the windows must hold a txt_dismiss view reading Dismiss.
        assertTrue(windows(game).stream().anyMatch(v -> v.findViewById(R.id.txt_dismiss) != null
                && "Dismiss".equals(((TextView) v.findViewById(R.id.txt_dismiss)).getText().toString())));
        // Five idle seconds fade the button from full to half alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0.5f, pay.getAlpha(), 0);

        // A touch restores full alpha, and a second later the browser opens the pay URL on the
        // test server.
        TestSupport.touch(pay.findViewById(R.id.layout_float_noti), 10, 10);
        assertEquals(1f, pay.getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://127.0.0.1:" + TestSupport.SERVER.port() + "/kiemma/chager_ios"), browser.getData());

        int width = game.getResources().getDisplayMetrics().widthPixels;
        // Released right of centre, the window snaps to the right edge, x being screen width minus
        // button width; released at 40 it lands on the left half.
        assertEquals(width - pay.findViewById(R.id.layout_float_noti).getLayoutParams().width, dragTo(pay, width - 20));
        assertTrue(dragTo(pay, 40) < width / 2);

        // The fades posted by the drags still run after the logout has dismissed the button.
        TestSupport.engine(game).callFromGame("getNativeFun", "toLogOut");
        // Idling after the logout lets those fades run on the removed button; the test only
        // requires that nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void withoutThePermissionThePromptOpensTheOverlaySettings() {
        // Starts from a reset SDK with the overlay permission left off.
        TestSupport.resetSdk();
        // The controller is kept so the game's lifecycle can be driven by hand below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        MobileActivity form = TestSupport.startNext(game, MobileActivity.class);
        // The login form covers the game, as on a device: its state is saved while the page logs in.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestSupport.pageHandler(form).executeFunctionP("pzaeSuccess", "{\"User\":\"{}\",\"maccess_token\":\"tok-3\"}");
        TestSupport.waitUntil("the login", () -> TestSupport.received(game).stream().anyMatch(m -> m.startsWith("javaNativeFun:login_")));
        // Back in the foreground there is no pay window; the DrawOverAppsFragment prompt is shown
        // instead, and its positive button opens the overlay settings for this app's package.
        controller.restart().resume();
        assertNull(window(game, "Pay"));
        DialogFragment prompt = (DialogFragment) game.getFragmentManager().findFragmentByTag("DrawOverAppsFragment");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the pending main-thread work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.selmeno.chiuchiutamquoc"), settings.getData());
    }

    @Test
    public void theNoticeShowsOnItsTimerAndFocusBroadcastDropAndLogoutRuleTheOverlays() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity game = loggedIn();
        // The notice appears on a timer, so the test polls until its window exists and is visible;
        // its image is the logotuoi drawable.
        TestSupport.waitUntil("the notice", () -> window(game, "Remember to rest") != null
                && window(game, "Remember to rest").getVisibility() == View.VISIBLE);
        View notice = window(game, "Remember to rest");
        ImageView image = notice.findViewById(R.id.img_float_noti);
        assertEquals(R.drawable.logotuoi, shadowOf(image.getDrawable()).getCreatedFromResId());
        View pay = window(game, "Pay");

        // Losing window focus hides both overlays, and regaining it shows them again.
        game.onWindowFocusChanged(false);
        assertEquals(View.GONE, pay.getVisibility());
        assertEquals(View.GONE, notice.getVisibility());
        game.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(View.VISIBLE, notice.getVisibility());

        // The SDK form hides the pay button before the game loses focus; it shows again with the focus.
        Robolectric.buildActivity(MobileActivity.class, new Intent(game, MobileActivity.class)
                .putExtra(MobileActivity.KEY_DATA, "[{'action':'" + Constants.URL_DASHBOARD + "'}]")).setup();
        // Setting up a dashboard form hides the pay button by itself, before any focus change.
        assertEquals(View.GONE, pay.getVisibility());
        game.onWindowFocusChanged(false);
        game.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, pay.getVisibility());
        // Broadcasts on the SDK intent filter with category float_button hide or show the pay
        // button; idling delivers each one before the check.
        for (String message : new String[]{"hide", "show"}) {
            LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent(Constants.INTENT_FILTER)
                    .putExtra("category", "float_button").putExtra("message", message));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(message.equals("show") ? View.VISIBLE : View.GONE, pay.getVisibility());
        }

        DisplayMetrics screen = game.getResources().getDisplayMetrics();
        View handle = notice.findViewById(R.id.layout_float_noti);
        // Dragged right, the notice snaps to x = screen width minus its handle width, as the pay
        // button does.
        assertEquals(screen.widthPixels - handle.getLayoutParams().width, dragTo(notice, screen.widthPixels - 20));
        // A short touch near the top keeps the notice, while a touch at the bottom centre of the
        // screen dismisses it.
        TestSupport.touch(handle, 5, 5);
        assertEquals(View.VISIBLE, notice.getVisibility());
        TestSupport.touch(handle, screen.widthPixels / 2f, screen.heightPixels - 1);
        assertEquals(View.GONE, notice.getVisibility());

        // The notice timer is read from the Library singleton before logout, so it can be checked
        // afterwards.
        Timer timer = (Timer) TestSupport.field(Library.class, Library.getInstance(), "notiTimer");
        TestSupport.engine(game).callFromGame("getNativeFun", "toLogOut");
        // Logout removes every application-overlay window.
        assertTrue(windows(game).stream().noneMatch(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        // A java.util.Timer that is cancelled or whose thread has ended throws
        // IllegalStateException on schedule, so this shows the logout stopped the timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** Logs in again with a stored token: the game's login runs the after-auth info at once. */
    private static MainActivity loggedIn() {
        MainActivity game = TestSupport.startGame();
        GameConfigManager.getInstance().setAccessToken("tok-overlay");
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        // Waits for the login_ message, which the game receives once the after-auth answer has
        // been handled.
        TestSupport.waitUntil("the login", () -> TestSupport.received(game).stream().anyMatch(m -> m.startsWith("javaNativeFun:login_")));
        return game;
    }

    /** Drags the pay button from its corner to x and lets it go; answers where its window is then. */
    private static int dragTo(View pay, float x) {
        // Down is at the view's origin, move and up at (x, 100); idling a second lets the snap
        // finish before the window's layout x is read.
        View button = pay.findViewById(R.id.layout_float_noti);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, x, 100, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((WindowManager.LayoutParams) pay.getLayoutParams()).x;
    }

    private static List<View> windows(Context context) {
        // Reads the views held by the window manager of the application context, overlay windows
        // included.
        ShadowWindowManagerImpl manager = Shadow.extract(context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }

    /** The overlay window showing this text, or null. */
    private static View window(Context context, String text) {
        for (View view : windows(context)) {
            // The pay text sits in layout_float_noti and the notice text in tv_float_noti, so the
            // id is chosen by the text asked for; windows without a matching TextView are skipped.
            View found = view.findViewById(text.equals("Pay") ? R.id.layout_float_noti : R.id.tv_float_noti);
            if (found instanceof TextView && text.equals(((TextView) found).getText().toString())) {
                return view;
            }
        }
        return null;
    }
}
