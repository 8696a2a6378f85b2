// Stand-in for the Egret engine's native player interface, which is not served by any registry:
// only the callback type the app registers with EgretNativeAndroid.setExternalInterface.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /**
     * A named channel from the game (JavaScript) side to the native side.
     */
    interface INativeInterface {
        void callback(String message);
    }
}
