package com.belrito.zsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belrito.zsdk.R;

/**
 * The keyboard height provider, this class uses a PopupWindow
 * to calculate the window height when the floating keyboard is opened and closed.
 */

public class KeyboardHeightProvider extends PopupWindow {
    private static final String TAG = "sample_KeyboardHeightProvider";

    private KeyboardHeightObserver observer;

    private int keyboardPortraitHeight;
    private int keyboardLandscapeHeight;
    private boolean navigationBarVisible;
    private boolean isChangedKeyboard;

    private static final int NAVIGATION_BAR_MIN_HEIGHT = 100;

    private Activity activity;

    private View popupView;
    private View parentView;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.popupView = inflater.inflate(R.layout.popupwindow, null, false);

            setContentView(popupView);

            // ADJUST_RESIZE makes this popup's window shrink when the keyboard opens.
            // INPUT_METHOD_NEEDED keeps the popup tied to the input method, so its visible frame
            // tracks the keyboard.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

            parentView = activity.findViewById(android.R.id.content);

            // Zero width keeps the popup from covering or catching touches. Full height lets its
            // visible frame span the whole window.
            setWidth(0);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // popupView is null if inflation failed in the try block, so layout callbacks
                    // are ignored then.
                    if (popupView != null) {
                        handleOnGlobalLayout();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the KeyboardHeightProvider. The popup is only shown once the
     * activity's content view is attached to a window.
     */
    public void start() {

        // showAtLocation needs a window token; showing before the content view is attached would
        // fail. The isShowing check makes repeated start() calls harmless.
        if (!isShowing() && parentView.getWindowToken() != null) {
            // A transparent background keeps the measuring popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Close the keyboard height provider,
     * this provider will not be used anymore.
     */
    public void close() {
        // The observer is cleared before dismiss, so layout passes during teardown reach no one.
        this.observer = null;
        dismiss();
    }

    /**
     * Set the keyboard height observer to this provider. The
     * observer will be notified when the keyboard height has changed.
     * For example when the keyboard is opened or closed.
     *
     * @param observer The observer to be added to this provider.
     */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * Get the screen orientation.
     *
     * @return the screen orientation.
     */
    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Popup window itself is as big as the window of the Activity.
     * The keyboard can then be calculated by extracting the popup view bottom
     * from the activity window height.
     */
    private void handleOnGlobalLayout() {
        // Runs on every global layout of the popup, so the same height may be reported many times
        // in a row.
        try {
            Point screenSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

            Rect rect = new Rect();
            popupView.getWindowVisibleDisplayFrame(rect);

            int orientation = getScreenOrientation();

            // Example: with screenSize.y 1920 and rect.bottom 1100, the reported height is 820 px.
            // A result of 0 means the keyboard is closed.
            int keyboardHeight = screenSize.y - rect.bottom;

            if (keyboardHeight == 0) {
                notifyKeyboardHeightChanged(0, orientation);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Only non-zero heights are stored, so each field keeps the last open height for
                // its orientation.
                this.keyboardPortraitHeight = keyboardHeight;
                notifyKeyboardHeightChanged(keyboardPortraitHeight, orientation);
            } else {
                this.keyboardLandscapeHeight = keyboardHeight;
                notifyKeyboardHeightChanged(keyboardLandscapeHeight, orientation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once close() has run, observer is null and notifications are only logged.
     */
    private void notifyKeyboardHeightChanged(int height, int orientation) {

        if (observer != null) {
            Log.d("TAG", "MO BAN PHIM");
            observer.onKeyboardHeightChanged(height, orientation);
        } else {
            Log.d("TAG", "TAT BAN PHIM");
        }
    }

    public boolean checkKeyboardChanged() {
        return isChangedKeyboard;
    }
}
