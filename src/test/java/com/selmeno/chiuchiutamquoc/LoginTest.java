/*
 * Walks a first login end to end: the game's login message hides the splash and opens
 * MobileActivity, the page's guest call posts to the server, and the page's success call stores
 * the access token, sends the login and tokens messages to the game and finishes the form.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.belrito.zsdk.component.GameConfigManager;
import com.belrito.zsdk.gui.MobileActivity;
import com.belrito.zsdk.js.JsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void gameLoginOpensTheFormAndThePageLogsIn() {
        MainActivity game = TestSupport.startGame();
        TestSupport.engine(game).callFromGame("getNativeFun", "login");
        ViewGroup content = game.findViewById(android.R.id.content);
        // Child 1 of the content view is the splash image from startup; the login message hides
        // it.
        assertEquals(View.GONE, content.getChildAt(1).getVisibility());

        MobileActivity form = TestSupport.startNext(game, MobileActivity.class);
        JsHandler page = TestSupport.pageHandler(form);
        page.executeFunctionP("pzaeGuest", "{}");
        TestSupport.waitUntil("the guest post", () -> TestSupport.SERVER.requests().stream()
                .anyMatch(r -> r.path.equals("/kiemma/diDau")));

        // User is a JSON string inside the JSON, hence the escaped quotes; tok-1 is what
        // GameConfigManager must hold afterwards.
        page.executeFunctionP("pzaeSuccess", "{\"User\":\"{\\\"is_register\\\":1,\\\"register_name\\\":\\\"guest\\\"}\","
                + "\"maccess_token\":\"tok-1\",\"token_expire\":\"0\"}");
        TestSupport.waitUntil("the tokens in the game", () -> TestSupport.received(game).stream()
                .anyMatch(m -> m.startsWith("javaNativeFun:login_")));
        String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
        assertTrue(TestSupport.received(game).contains("javaNativeFun:sendTokens_" + accountId));
        assertEquals("tok-1", GameConfigManager.getInstance().getAccessToken());
        assertTrue(form.isFinishing());
    }
}
