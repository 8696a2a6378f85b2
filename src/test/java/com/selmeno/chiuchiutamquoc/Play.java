/*
 * Runs the app as a scripted session and prints what happens, instead of asserting. play()
 * launches MainActivity and runs each step from the system property "steps". After each step,
 * report() advances time, opens any MobileActivity that the game or the form started, and prints
 * the messages the game received, toasts, the form's data, the pay dialog, overlay windows and
 * other dialog fragments. The activity lifecycle is driven by hand: gameInFront records which
 * activity is in front, and report pauses or resumes the two controllers when the form opens or
 * finishes. At the end, the front activity, the pay dialog and the overlays are drawn into one
 * PNG.
 */
package com.selmeno.chiuchiutamquoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.belrito.zsdk.R;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.gui.MobilePayDialogFragment;
import com.belrito.zsdk.gui.MobileWebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity against the game server stand-in and plays the game's and the
 * web pages' part from -Dsteps (see README). Not a test; surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    private ActivityController<MainActivity> gameController;
    private ActivityController<MobileActivity> formController;
    private MainActivity game;
    private MobileActivity form;
    private boolean gameInFront = true;
    /**
     * Last URL already played for each WebView. loadPages uses it so that every new URL is started
     * and finished exactly once.
     */
    private final Map<WebView, String> loaded = new HashMap<>();
    /**
     * Counts already printed, so each report prints only the messages and toasts that are new
     * since the previous one.
     */
    private int seenMessages;
    private int seenToasts;

    @Test
    public void play() throws Exception {
        // Sends Robolectric's log output to stdout, so the SDK's log lines appear between the PLAY
        // lines.
        ShadowLog.stream = System.out;
        // Lets the SDK add its overlay windows, the notice and the pay button, which overlays()
        // later reads.
        ShadowSettings.setCanDrawOverlays(true);
        say("game server stand-in at " + TestSupport.SERVER.url());
        gameController = TestSupport.launchGame();
        game = gameController.get();
        report("start");
        // Steps are separated by "|", for example "game:pay|tile:0". An empty property splits into
        // one empty string, which the isEmpty check skips, as it does for "a||b".
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (!step.isEmpty()) {
                run(step);
                report(step);
            }
        }
        say("screen saved to " + screenshot());
    }

    private void run(String step) {
        // A limit of 3 keeps colons inside a page payload, so "page:fn:{\"a\":\"b\"}" passes the
        // whole JSON as the third part.
        String[] parts = step.split(":", 3);
        switch (parts[0]) {
            case "game":
                // "game" steps go through getNativeFun and "native" steps through sendToNative,
                // each with the step's argument as the payload.
                TestSupport.engine(game).callFromGame("getNativeFun", parts[1]);
                break;
            case "native":
                TestSupport.engine(game).callFromGame("sendToNative", parts[1]);
                break;
            case "page":
                // Needs a form opened by an earlier report. A payload is optional and defaults to
                // "{}".
                TestSupport.pageHandler(form).executeFunctionP(parts[1], parts.length > 2 ? parts[2] : "{}");
                break;
            case "tile":
                GridView grid = payDialog().getView().findViewById(R.id.grid_view_pay);
                // The number is a child position in the pay grid, so it assumes the dialog is
                // showing with its tiles inflated.
                grid.getChildAt(Integer.parseInt(parts[1])).findViewById(R.id.img_item_pay).performClick();
                break;
            // "back" presses back on whichever activity is in front.
            case "back":
                (formShowing() ? form : game).onBackPressed();
                break;
            case "close":
                form.findViewById(R.id.btn_close).performClick();
                break;
            case "paybutton":
                // Touches at (10, 10) inside the pay button's own window.
                TestSupport.touch(payButton().findViewById(R.id.layout_float_noti), 10, 10);
                break;
            default:
                say("unknown step " + step);
        }
    }

    /** Lets the looper and the network settle, opens any SDK form started, and says what changed. */
    private void report(String step) {
        // Gives the looper and any server answers time to complete before looking for started
        // activities.
        TestSupport.settle(1500);
        for (Activity from : new Activity[]{game, form}) {
            // form is null until the first form opens, and either activity may have started a
            // form.
            Intent next = from == null ? null : shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent() != null && MobileActivity.class.getName().equals(next.getComponent().getClassName())) {
                if (gameInFront) {
                    // The form covers the game, as on a device: the game pauses and loses the focus.
                    gameController.pause().windowFocusChanged(false);
                    gameInFront = false;
                }
                // setup() runs create, start and resume. The new form replaces the previous
                // reference, which is why only the latest form is tracked.
                formController = Robolectric.buildActivity(MobileActivity.class, next).setup();
                form = formController.get();
                TestSupport.settle(1000);
            } else if (next != null) {
                say("started " + next);
            }
        }
        // When the form has finished while the game is behind it, the form is paused, then the
        // game is resumed and given focus, and only then is the form stopped and destroyed, as on
        // a device.
        if (!gameInFront && !formShowing()) {
            formController.pause();
            gameController.resume().windowFocusChanged(true);
            formController.stop().destroy();
            gameInFront = true;
            TestSupport.settle(500);
        } else if (formShowing()) {
            // Only a showing form has pages whose loads need to be played.
            loadPages();
        }
        say("after " + step + ":");
        List<String> received = TestSupport.received(game);
        for (String message : received.subList(seenMessages, received.size())) {
            say("  game received " + message);
        }
        seenMessages = received.size();
        if (ShadowToast.shownToastCount() > seenToasts) {
            say("  toast: " + ShadowToast.getTextOfLatestToast());
            seenToasts = ShadowToast.shownToastCount();
        }
        if (formShowing()) {
            say("  showing the SDK form on " + form.getIntent().getStringExtra(MobileActivity.KEY_DATA));
        }
        MobilePayDialogFragment pay = payDialog();
        if (pay != null && pay.getDialog() != null && pay.getDialog().isShowing()) {
            GridView grid = pay.getView().findViewById(R.id.grid_view_pay);
            // A dialog whose adapter is not set yet reports 0 tiles.
            say("  showing the payment dialog with " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " tiles");
        }
        for (View view : overlays()) {
            TextView notice = view.findViewById(R.id.tv_float_noti);
            if (notice != null) {
                say("  showing the notice " + notice.getText());
            } else if (view.findViewById(R.id.layout_float_noti) instanceof TextView) {
                say("  showing the pay button");
            }
        }
        for (android.app.Fragment fragment : game.getFragmentManager().getFragments()) {
            // The pay dialog is excluded because it is reported above, together with its tile
            // count.
            if (fragment instanceof DialogFragment && !(fragment instanceof MobilePayDialogFragment)) {
                say("  showing " + fragment.getClass().getSimpleName());
            }
        }
    }

    /** Plays the WebView's part for each page of the form given a new URL: it starts and finishes loading. */
    private void loadPages() {
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            WebView view = fragment instanceof MobileWebFragment ? ((MobileWebFragment) fragment).getWebView() : null;
            String url = view == null ? null : shadowOf(view).getLastLoadedUrl();
            // put returns the previous URL, so the page is played only when its URL changed or is
            // seen for the first time.
            if (url != null && !url.equals(loaded.put(view, url))) {
                shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
                TestSupport.settle(500);
            }
        }
    }

    private boolean formShowing() {
        return form != null && !form.isFinishing();
    }

    /** The overlay windows showing, in the order they were added. */
    private List<View> overlays() {
        // Overlays are added to the application context's window manager. Only visible windows of
        // TYPE_APPLICATION_OVERLAY count.
        WindowManagerImpl windows = (WindowManagerImpl) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> showing = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.getVisibility() == View.VISIBLE && view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                showing.add(view);
            }
        }
        return showing;
    }

    /** The pay button's window when it shows, else null. */
    private View payButton() {
        for (View view : overlays()) {
            if (view.findViewById(R.id.layout_float_noti) instanceof TextView) {
                return view;
            }
        }
        return null;
    }

    private MobilePayDialogFragment payDialog() {
        // The dialog's tag is its class's simple name, which is the same value as PaymentTest's
        // TAG.
        return (MobilePayDialogFragment) game.getFragmentManager().findFragmentByTag(MobilePayDialogFragment.class.getSimpleName());
    }

    private String screenshot() throws Exception {
        // Layers are drawn in order: the front activity, then the pay dialog's window, then each
        // overlay at its window position.
        View screen = (formShowing() ? form : game).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        MobilePayDialogFragment pay = payDialog();
        if (pay != null && pay.getDialog() != null && pay.getDialog().isShowing()) {
            pay.getDialog().getWindow().getDecorView().draw(canvas);
        }
        for (View overlay : overlays()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay.getLayoutParams();
            // Window alpha is 0 to 1 and the layer takes 0 to 255, so 0.5 becomes 127. restore()
            // undoes both the layer and the translation.
            canvas.saveLayerAlpha(null, (int) (overlay.getAlpha() * 255));
            canvas.translate(at.x, at.y);
            overlay.draw(canvas);
            canvas.restore();
        }
        // The file is written under target and overwritten on every run.
        File file = new File("target/play-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void say(String line) {
        System.out.println("PLAY " + line);
    }
}
