/*
 * Builds MainActivity directly and checks its startup layout and the plain echo channel: the
 * engine's root frame layout as the first of three children of a RelativeLayout, a visible splash
 * ImageView as the second child of the content view, Library.activity pointing at the activity,
 * and a sendToNative message answered over sendToJS.
 */
package com.selmeno.chiuchiutamquoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrito.zsdk.Library;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsEngineBarsAndSplashAndEchoesTheGame() {
        TestSupport.SERVER.url();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EgretNativeAndroid engine = TestSupport.engine(activity);

        ViewGroup content = activity.findViewById(android.R.id.content);
        RelativeLayout root = (RelativeLayout) content.getChildAt(0);
        assertSame(engine.getRootFrameLayout(), root.getChildAt(0));
        assertEquals(3, root.getChildCount());
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
        assertSame(activity, Library.activity);

        engine.callFromGame("sendToNative", "hi");
        // The answer prefixes the message with "Native get message: ", so hi comes back as "Native
        // get message: hi" under sendToJS.
        assertTrue(engine.getReceived().contains("sendToJS:Native get message: hi"));
    }
}
