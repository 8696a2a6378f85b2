package com.selmeno.chiuchiutamquoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.GridView;
import android.widget.TextView;

import com.belrito.zsdk.R;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.gui.MobilePayDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    private MainActivity game;
    private MobileActivity form;
    private int seenMessages;
    private int seenToasts;

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        ShadowSettings.setCanDrawOverlays(true);
        say("game server stand-in at " + TestSupport.SERVER.url());
        game = TestSupport.startGame();
        report("start");
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (!step.isEmpty()) {
                run(step);
                report(step);
            }
        }
        say("screen saved to " + screenshot());
    }

    private void run(String step) {
        String[] parts = step.split(":", 3);
        switch (parts[0]) {
            case "game":
                TestSupport.engine(game).callFromGame("getNativeFun", parts[1]);
                break;
            case "native":
                TestSupport.engine(game).callFromGame("sendToNative", parts[1]);
                break;
            case "page":
                TestSupport.pageHandler(form).executeFunctionP(parts[1], parts.length > 2 ? parts[2] : "{}");
                break;
            case "tile":
                GridView grid = payDialog().getView().findViewById(R.id.grid_view_pay);
                grid.getChildAt(Integer.parseInt(parts[1])).findViewById(R.id.img_item_pay).performClick();
                break;
            case "back":
                (formShowing() ? form : game).onBackPressed();
                break;
            case "close":
                form.findViewById(R.id.btn_close).performClick();
                break;
            default:
                say("unknown step " + step);
        }
    }

    /** Lets the looper and the network settle, opens any SDK form started, and says what changed. */
    private void report(String step) {
        TestSupport.settle(1500);
        for (Activity from : new Activity[]{game, form}) {
            Intent next = from == null ? null : shadowOf(from).getNextStartedActivity();
            if (next != null && MobileActivity.class.getName().equals(next.getComponent().getClassName())) {
                form = Robolectric.buildActivity(MobileActivity.class, next).setup().get();
                TestSupport.settle(1000);
            } else if (next != null) {
                say("started " + next);
            }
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
            say("  showing the payment dialog with " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " tiles");
        }
        WindowManagerImpl windows = (WindowManagerImpl) game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            TextView notice = view.findViewById(R.id.tv_float_noti);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            } else if (notice != null) {
                say("  showing the notice " + notice.getText());
            } else if (view.findViewById(R.id.layout_float_noti) instanceof TextView) {
                say("  showing the pay button");
            }
        }
        for (android.app.Fragment fragment : game.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && !(fragment instanceof MobilePayDialogFragment)) {
                say("  showing " + fragment.getClass().getSimpleName());
            }
        }
    }

    private boolean formShowing() {
        return form != null && !form.isFinishing();
    }

    private MobilePayDialogFragment payDialog() {
        return (MobilePayDialogFragment) game.getFragmentManager().findFragmentByTag(MobilePayDialogFragment.class.getSimpleName());
    }

    private String screenshot() throws Exception {
        View screen = (formShowing() ? form : game).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        MobilePayDialogFragment pay = payDialog();
        if (pay != null && pay.getDialog() != null && pay.getDialog().isShowing()) {
            pay.getDialog().getWindow().getDecorView().draw(canvas);
        }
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
