// Stand-in for the Egret engine's native player, which is not served by any registry: it holds
// an empty root view, the player config, and the named interfaces between game and native code.
// No game is loaded or rendered; messages sent to the game are only recorded.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    private static final String TAG = EgretNativeAndroid.class.getSimpleName();

    /**
     * Player options. They are only kept; the stand-in does not act on them.
     */
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public Config config = new Config();

    private final FrameLayout rootFrameLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private String url;

    public EgretNativeAndroid(Activity activity) {
        this.rootFrameLayout = new FrameLayout(activity);
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    /**
     * This always gives true, whereas Egret's player reports whether the device supports the
     * OpenGL ES version it needs.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        this.url = url;
        Log.i(TAG, "initialize: " + url);
        return true;
    }

    /**
     * Registers the native handler for messages the game sends under this name. A later
     * registration under the same name replaces the earlier one.
     */
    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        synchronized (interfaces) {
            interfaces.put(name, nativeInterface);
        }
        Log.d(TAG, "setExternalInterface: " + name);
    }

    /**
     * Native to game direction. The message is logged and recorded as "name:message".
     */
    public void callExternalInterface(String name, String message) {
        Log.d(TAG, "callExternalInterface: " + name + " message: " + message);
        synchronized (received) {
            received.add(name + ":" + message);
        }
    }

    /**
     * Returns a copy of every message sent to the game so far, each in the form "name:message".
     */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * Game to native direction: invokes the handler registered under this name. When no handler
     * is registered the call is logged and ignored. Exceptions thrown by the handler reach the
     * caller.
     */
    public void callFromGame(String name, String message) {
        INativePlayer.INativeInterface nativeInterface;
        synchronized (interfaces) {
            nativeInterface = interfaces.get(name);
        }
        if (nativeInterface == null) {
            Log.w(TAG, "callFromGame: no interface registered for " + name + ", message ignored: " + message);
            return;
        }
        Log.d(TAG, "callFromGame: " + name + " message: " + message);
        nativeInterface.callback(message);
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void exitGame() {
        Log.d(TAG, "exitGame");
    }
}
