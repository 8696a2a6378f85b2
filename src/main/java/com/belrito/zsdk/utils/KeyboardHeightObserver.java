package com.belrito.zsdk.utils;

/**
 * Interface definition for a callback to be invoked when soft keyboard
 * visibility changes.
 * <p/>
 */
public interface KeyboardHeightObserver {
    /**
     * height is in pixels and is 0 when the keyboard is hidden. orientation is a
     * Configuration.ORIENTATION_* value.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
