/*
 * Drives the SDK's payment dialog from end to end under Robolectric. Each test starts the game
 * through TestSupport, has the game send "pay", and then checks the dialog's tiles, the tracked
 * analytics events, the requests recorded by TestSupport.SERVER and what reaches the SDK listener.
 * startAndPay installs a LibListener that appends one string per callback to the shared calls
 * list, so tests wait for calls to fill and then assert its exact contents. The helpers dialog,
 * tiles and request each poll with TestSupport.waitUntil before reading, because the fragment, its
 * grid cells and the server requests all appear asynchronously.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import com.appsflyer.AppsFlyerLib;
import com.belrito.zsdk.LibListener;
import com.belrito.zsdk.Library;
import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.gui.MobilePayDialogFragment;
import com.belrito.zsdk.js.JsHandler;
import com.belrito.zsdk.model.Game;
import com.belrito.zsdk.utils.Constants;
import com.belrito.zsdk.utils.iab.IabHelper;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Fragment tag the SDK shows the pay dialog under. The restore test also shows its own dialog
     * under this tag so that dialog() finds it after recreation.
     */
    private static final String TAG = "MobilePayDialogFragment";
    /**
     * Written by the listener and read by the tests. A payment is one entry of twelve fields
     * joined by "|", an error is "error <code> <msg>", and a login is "login".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Kept so the offline test can put the original network back after startAndPay cleared it.
     */
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    /** startGame() waits for this run's config and listener only when no earlier test left theirs. */
    /** Starts the game, records what the SDK hands its listener, and has the game send "pay". */
    private MainActivity startAndPay(boolean online) {
        // The listener is set only after startGame returns, so every callback of this run is
        // appended to calls.
        MainActivity game = TestSupport.startGame();
        Library.getInstance().setLibListener(new LibListener() {
            @Override
            public void onLoginSuccessful(String accountID, String accessToken) {
                calls.add("login");
            }

            @Override
            public void onPaySuccessful(String a, String b, String c, String d, String e, String f,
                                        String g, String h, String i, String j, String k, String l) {
                // Empty arguments become empty fields, as in "60||0.99". Readers therefore split
                // with limit -1 so that empty fields at the end are not dropped.
                calls.add(String.join("|", a, b, c, d, e, f, g, h, i, j, k, l));
            }

            @Override
            public void onError(int stateCode, String msg) {
                calls.add("error " + stateCode + " " + msg);
            }
        });
        connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read before the network may be cleared, so the saved value is the real connection that
        // the offline test restores.
        network = connectivity.getActiveNetworkInfo();
        if (!online) {
            // With no active network the dialog shows its connection-lost layout and sends no item
            // request, as the offline test asserts.
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        // Tracked events and logs are cleared right before "pay", so the event assertions only see
        // what this payment flow produced.
        AppsFlyerLib.getInstance().clearTrackedEvents();
        ShadowLog.clear();
        TestSupport.engine(game).callFromGame("getNativeFun", "pay");
        return game;
    }

    private static MobilePayDialogFragment dialog(MainActivity game) {
        // waitUntil only yields a boolean, so the fragment is looked up a second time once it is
        // known to exist.
        TestSupport.waitUntil("the dialog", () -> game.getFragmentManager().findFragmentByTag(TAG) != null);
        return (MobilePayDialogFragment) game.getFragmentManager().findFragmentByTag(TAG);
    }

    private static GridView tiles(MobilePayDialogFragment dialog, int count) {
        GridView grid = dialog.getView().findViewById(R.id.grid_view_pay);
        // Waits for exactly count inflated cells. The items come from the server's item answer, so
        // the count is reached only after that answer is applied.
        TestSupport.waitUntil("the tiles", () -> grid.getChildCount() == count);
        return grid;
    }

    private static View tile(GridView grid, int position) {
        // getChildAt counts visible cells, so it matches the adapter position only while the grid
        // shows its first item at the top.
        return grid.getChildAt(position).findViewById(R.id.img_item_pay);
    }

    private static boolean firebase(String event) {
        // Firebase events are observed through their log lines. The trailing space stops
        // "ft_payment_opened" from matching a longer event name that starts the same way.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent: " + event + " "));
    }

    private static GameServer.Recorded request(String path) {
        TestSupport.waitUntil(path, () -> TestSupport.SERVER.requests().stream().anyMatch(r -> r.path.equals(path)));
        // Returns the first matching request of the run, while RestTest's helper returns the last
        // one.
        return TestSupport.SERVER.requests().stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    @Test
    public void gamePayShowsServerTilesAndAPaidPurchaseReachesOnPaySuccessful() {
        MainActivity game = startAndPay(true);
        MobilePayDialogFragment dialog = dialog(game);
        GridView grid = tiles(dialog, 3);
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().contains("ft_payment_opened"));
        assertTrue(firebase("ft_payment_opened"));
        // A dialog opened without a state still sends an empty "state=" query when it asks for its
        // items.
        assertEquals("state=", request("/kiemma/ella.json").query);
        // portrait: the config's row (3) gives the columns, its col (4) divides the height
        assertEquals(3, grid.getNumColumns());
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        // For example, a 1080-pixel-wide screen gives 360-pixel tiles. The height is the screen
        // height minus 50 dp, split by col, so 1920 at density 2 gives (1920 - 100) / 4 = 455.
        assertEquals(metrics.widthPixels / 3, tile(grid, 0).getLayoutParams().width);
        assertEquals((metrics.heightPixels - (int) (metrics.density * 50)) / 4, tile(grid, 0).getLayoutParams().height);

        // Marks the next purchase as paid. The unpaid test skips this call and gets ERROR_PAYMENT
        // instead.
        IabHelper.payNextPurchase();
        tile(grid, 0).performClick();
        // The first tile is the gems_60 product, and its id is tracked as the clicked product.
        assertEquals("gems_60", AppsFlyerLib.getInstance().getLastEventValues("ft_payment_clicked").get("product_id"));
        assertTrue(firebase("ft_payment_clicked"));
        TestSupport.waitUntil("the payment", () -> !calls.isEmpty());
        GameServer.Recorded receipt = request("/kiemma/ggCarge_ios.json");
        assertEquals("state=", receipt.query);
        // The receipt is sent form-encoded as transaction_receipt. Its purchase data contains the
        // product id.
        assertTrue(receipt.body.startsWith("transaction_receipt=") && receipt.body.contains("gems_60"));
        // Twelve fields. Fields 0 and 7 both carry the purchase's order id, which begins "GPA.",
        // and fields 1 to 6 come from the tile's item.
        String[] paid = calls.get(0).split("\\|", -1);
        assertEquals(12, paid.length);
        assertTrue(paid[0].startsWith("GPA."));
        assertEquals(paid[0], paid[7]);
        assertEquals("gems_60|gems_60|60 Gems|60||0.99", String.join("|", paid[1], paid[2], paid[3], paid[4], paid[5], paid[6]));
        assertEquals("60 Gems for guest", paid[9]);
        // Exactly one callback, so the purchase produced no second success and no error.
        assertEquals(1, calls.size());
        // After a paid purchase the dialog dismisses itself, and the dismissal is tracked as
        // ft_payment_closed.
        TestSupport.waitUntil("the dialog closing", () -> game.getFragmentManager().findFragmentByTag(TAG) == null);
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().contains("ft_payment_closed"));
    }

    @Test
    public void unpaidPurchaseReachesOnErrorAndSendsNoReceipt() {
        MainActivity game = startAndPay(true);
        // Tile 1 is clicked without payNextPurchase, so the purchase fails.
        tile(tiles(dialog(game), 3), 1).performClick();
        TestSupport.waitUntil("the error", () -> !calls.isEmpty());
        assertTrue(calls.get(0), calls.get(0).startsWith("error " + Library.ERROR_PAYMENT + " Error IAB purchasing"));
        // Gives any late second callback or receipt request time to arrive, so that the checks for
        // their absence mean something.
        TestSupport.settle(300);
        assertEquals(1, calls.size());
        assertTrue(TestSupport.SERVER.requests().stream().noneMatch(r -> r.path.equals("/kiemma/ggCarge_ios.json")));
        // A failed purchase leaves the dialog open so the player can try again.
        assertTrue(dialog(game).isVisible());
    }

    @Test
    public void xx02TileOpensThePaymentPageWhoseAnswerEndsThePayment() {
        MainActivity game = startAndPay(true);
        // Tile 2 is the xx02 item. Instead of billing, it closes the dialog and starts
        // MobileActivity with the payment page as its action.
        tile(tiles(dialog(game), 3), 2).performClick();
        TestSupport.waitUntil("the dialog closing", () -> game.getFragmentManager().findFragmentByTag(TAG) == null);
        Intent next = shadowOf(game).peekNextStartedActivity();
        // With no state no query is appended. Compare the "?state=vip" form at the end of this
        // test.
        assertEquals("[{'action':'" + Constants.URL_PAYMENT + "'}]", next.getStringExtra(MobileActivity.KEY_DATA));

        MobileActivity form = TestSupport.startNext(game, MobileActivity.class);
        JsHandler page = TestSupport.pageHandler(form);
        // With status "0" the page's answer becomes a payment, in this field order: order_id,
        // order_product twice, title, game_price, state, platform_price, order_id, time, details,
        // an empty field and user_id.
        page.executeFunctionP("pzaePaymentSuccess", "{\"status\":\"0\",\"user_id\":\"u1\",\"order_id\":\"o1\",\"order_product\":\"month_pass\","
                + "\"details\":\"d\",\"time\":\"t\",\"platform_price\":\"2.99\",\"game_price\":\"300\",\"title\":\"Pass\",\"state\":\"s\"}");
        TestSupport.waitUntil("the payment", () -> !calls.isEmpty());
        assertEquals("o1|month_pass|month_pass|Pass|300|s|2.99|o1|t|d||u1", calls.get(0));
        // A successful page answer also finishes the form.
        assertTrue(form.isFinishing());
        // Any other status, here "1", reaches onError as ERROR_PAYMENT "Error purchasing", even
        // though the form is already finishing.
        page.executeFunctionP("pzaePaymentSuccess", "{\"status\":\"1\"}");
        TestSupport.waitUntil("the error", () -> calls.size() == 2);
        assertEquals("error " + Library.ERROR_PAYMENT + " Error purchasing", calls.get(1));

        // a dialog with a state keeps it when the game is restored from its saved state, asks for
        // that state's items and hands it to the page, also from a cell recycled for another tile
        new MobilePayDialogFragment("vip").show(game.getFragmentManager(), TAG);
        Bundle saved = new Bundle();
        // Commits the show so that the dialog is in the fragment manager before the state is
        // saved, and the saved bundle then carries it.
        game.getFragmentManager().executePendingTransactions();
        new Instrumentation().callActivityOnSaveInstanceState(game, saved);
        // A new MainActivity set up from the bundle re-creates the dialog, which must still hold
        // the state "vip".
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        GridView grid = tiles(dialog(recreated), 3);
        // Passes the first cell as convertView for position 2. The click must therefore act for
        // the xx02 item and not for the item the recycled cell showed before.
        grid.getAdapter().getView(2, grid.getChildAt(0), grid).findViewById(R.id.img_item_pay).performClick();
        // Uses the latest item request, which is the restored dialog's request, and checks that it
        // carries the state.
        assertEquals("state=vip", TestSupport.SERVER.requests().stream().filter(r -> r.path.equals("/kiemma/ella.json"))
                .reduce((a, b) -> b).get().query);
        assertEquals("[{'action':'" + Constants.URL_PAYMENT + "?state=vip'}]",
                shadowOf(recreated).getNextStartedActivity().getStringExtra(MobileActivity.KEY_DATA));
    }

    @Test
    public void offlineShowsConnectionLostAndReloadLoadsTheItems() {
        MainActivity game = startAndPay(false);
        MobilePayDialogFragment dialog = dialog(game);
        View lost = dialog.getView().findViewById(R.id.layout_connection_lost);
        assertEquals(View.VISIBLE, lost.getVisibility());
        // Offline, the progress bar is hidden because no loading is under way.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progressbar).getVisibility());
        TestSupport.settle(200);
        // After settling there is still no item request, which shows the dialog does not ask the
        // server while offline.
        assertTrue(TestSupport.SERVER.requests().stream().noneMatch(r -> r.path.equals("/kiemma/ella.json")));

        // With the network restored, reload requests the items, and the three tiles appearing
        // prove it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.getView().findViewById(R.id.btn_reload).performClick();
        tiles(dialog, 3);
        assertEquals(View.GONE, lost.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridUsesColAndIsSubmitHidesXx02AndCloseTracksAndDismisses() {
        // Unlike startAndPay, this sets no listener and replaces the game config directly before
        // "pay".
        MainActivity game = TestSupport.startGame();
        // In landscape, col (4) sets the number of columns, whereas in portrait row sets it.
        // isSubmit "true" hides the xx02 tile.
        GameConfigManager.getInstance().setGameConfig(Game.parse("{\"isSubmit\":\"true\",\"p_m\":{\"p_d\":{\"col\":\"4\",\"row\":\"3\"}}}"));
        AppsFlyerLib.getInstance().clearTrackedEvents();
        ShadowLog.clear();
        TestSupport.engine(game).callFromGame("getNativeFun", "pay");
        MobilePayDialogFragment dialog = dialog(game);
        GridView grid = tiles(dialog, 3);
        assertEquals(4, grid.getNumColumns());
        // Width split by the four columns, for example 1920 / 4 = 480.
        assertEquals(game.getResources().getDisplayMetrics().widthPixels / 4, tile(grid, 0).getLayoutParams().width);
        assertEquals(View.VISIBLE, tile(grid, 1).getVisibility());
        assertEquals(View.GONE, tile(grid, 2).getVisibility());
        // Binds position 1 into the cell that held the hidden xx02 tile. The recycled cell must
        // become visible again.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, grid.getChildAt(2), grid).findViewById(R.id.img_item_pay).getVisibility());

        // The close button dismisses the dialog and tracks ft_payment_closed in both AppsFlyer and
        // Firebase.
        dialog.getView().findViewById(R.id.btn_close_pay).performClick();
        TestSupport.waitUntil("the dialog closing", () -> game.getFragmentManager().findFragmentByTag(TAG) == null);
        assertTrue(AppsFlyerLib.getInstance().getTrackedEvents().contains("ft_payment_closed"));
        assertTrue(firebase("ft_payment_closed"));
    }
}
