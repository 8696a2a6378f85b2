/*
 * Checks two SDK helpers on a started game: the keyboard height provider reports its first height
 * and orientation to its observer, and LogUtils writes debug lines under ZSDK ending with the
 * calling method's name in brackets and the message, and error lines under a tag the caller gives.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.belrito.zsdk.utils.KeyboardHeightProvider;
import com.belrito.zsdk.utils.debug.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryToolsTest {

    @Test
    public void keyboardProviderReportsTheHeightOnTheGame() {
        MainActivity game = TestSupport.startGame();
        List<String> heights = new ArrayList<>();
        KeyboardHeightProvider provider = new KeyboardHeightProvider(game);
        provider.setKeyboardHeightObserver((height, orientation) -> heights.add(height + "/" + orientation));
        provider.start();
        // The first report arrives asynchronously, so the test waits; with no keyboard open it is
        // 0 in portrait.
        TestSupport.waitUntil("a height", () -> !heights.isEmpty());
        assertTrue(provider.isShowing());
        assertEquals("0/" + Configuration.ORIENTATION_PORTRAIT, heights.get(0));
    }

    @Test
    public void logUtilsLogsUnderTheConfiguredTagWhenDebugIsOn() {
        MainActivity game = TestSupport.startGame();
        // An empty tag makes LogUtils use its configured default, which is ZSDK here.
        LogUtils.log(game, "", "hello");
        LogUtils.loge(game, "own", "bad");
        ShadowLog.LogItem debug = ShadowLog.getLogsForTag("ZSDK").get(0);
        assertTrue(debug.msg, debug.msg.endsWith("[logUtilsLogsUnderTheConfiguredTagWhenDebugIsOn]hello"));
        assertTrue(ShadowLog.getLogsForTag("own").get(0).msg.endsWith("bad"));
    }
}
