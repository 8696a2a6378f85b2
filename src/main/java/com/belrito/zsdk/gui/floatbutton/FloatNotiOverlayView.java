/*
 * Adds a full-screen overlay window that lets touches pass through, and drives a separate
 * draggable button window with it. The constructor creates the button, adds its own window, finds
 * its views and registers as the button's listener, then hides both. After the first layout the
 * overlay measures itself and hands that size to the button as movable bounds. From then on, each
 * reported position moves the overlay's own float view, clamped inside the bounds. A release snaps
 * the button to an edge and schedules a fade to half opacity five seconds later, and a tap opens a
 * stored address in a browser.
 */
package com.belrito.zsdk.gui.floatbutton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.zsdk.R;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.Preference;
import com.belrito.zsdk.utils.Res;

public class FloatNotiOverlayView {

    private static final String TAG = FloatNotiOverlayView.class.getSimpleName();
    private Activity activity;

    private View rootView;
    private View layoutFloat;

    private FloatNotiFloatGestureView floatArea;

    private TextView txtDismiss;
    private ImageView imgFloat;

    /**
     * Overlay size in pixels, set on the first layout pass. Before that both are 0, so onMove
     * clamps x to 0.
     */
    private int boundWidth;
    private int boundHeight;
    /**
     * Screen y of the overlay's top edge; it is subtracted from the vertical clamp range.
     */
    private int relativePositionOnScreen;
    private int statusBarHeight;

    private boolean isOutsideBottomArea;
    private float density;

    private String imageUrl = "";
    /**
     * Becomes true when a scheduled fade has run and false again when fadeIn restores full
     * opacity.
     */
    private boolean isFadeOut = false;
    // Holds the pending fade, so a touch or a new fade cancels it.
    private final android.os.Handler fadeHandler = new android.os.Handler();

    public FloatNotiOverlayView(Activity activity, String imageUrl, String text) {
        this.activity = activity;
        this.imageUrl = imageUrl;

        // The button must exist before initView registers the listener and before the layout
        // callback passes it the bounds.
        floatArea = new FloatNotiFloatGestureView(activity, imageUrl, text);
        density = DeviceUtils.getDensity(activity);
        statusBarHeight = DeviceUtils.getStatusBarHeightInPixels(activity);

        attachView();
        initView();

        // Both the overlay's float view and the button window stay hidden until show is called.
        hide();
    }

    private void attachView() {
        try {
            rootView = LayoutInflater.from(activity).inflate(R.layout.noti_float_overlay_view, null);

            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
            android.view.WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT < 26) {
                // -1 is MATCH_PARENT, so the overlay covers the whole screen.
                params = new android.view.WindowManager.LayoutParams(
                        -1,
                        -1,
                        android.view.WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT
                );
            } else {
                params = new android.view.WindowManager.LayoutParams(
                        -1,
                        -1,
                        android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT
                );
            }
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // This replaces the flags passed above. NOT_TOUCHABLE sends every touch through to the
            // windows below, including the button window, so the overlay only displays.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.addView(rootView, params);

            // The size is only known after layout. The listener removes itself after its first
            // run, so later size changes are not picked up.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (rootView != null) {
                        boundWidth = rootView.getWidth();
                        boundHeight = rootView.getHeight();

                        floatArea.setMovableWidth(boundWidth);
                        floatArea.setMovableHeight(boundHeight);

                        Log.e(TAG, "boundWidth:" + boundWidth + "||boundHeight" + boundHeight + "||");

                        int[] location = new int[2];
                        rootView.getLocationOnScreen(location);
                        // location[1] is the overlay's top on screen; if it starts below a
                        // 72-pixel status bar, 72 comes off the vertical range.
                        relativePositionOnScreen = location[1];

                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            layoutFloat = rootView.findViewById(R.id.layout_float_noti);
            imgFloat = rootView.findViewById(R.id.img_float_noti);
            txtDismiss = rootView.findViewById(R.id.txt_dismiss);

            floatArea.setEventListener(mButtonEventListener);

            txtDismiss.setText(Res.string(activity, R.string.dismiss));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FloatNotiFloatGestureView.EventListener mButtonEventListener = new FloatNotiFloatGestureView.EventListener() {
        @Override
        public void onTouchDown(MotionEvent ev) {
            // A touch that starts on a faded button restores full opacity straight away, and a
            // pending fade waits for the release.
            isOutsideBottomArea = true;
            fadeHandler.removeCallbacksAndMessages(null);
            if (isFadeOut) {
                fadeIn();
            }
        }

        @Override
        public void onTouchUp(MotionEvent ev) {
            try {
                // Each release, including the null one sent by moveTo, animates the snap and
                // schedules a fade unless the button is already faded.
                floatArea.moveToEdge(true);
                if (!isFadeOut) {
                    fadeOut();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTouchMove(MotionEvent ev) {
        }

        @Override
        public void onMove(int x, int y) {
            try {
                // With boundWidth 1080 and a 360-pixel button, x stays within 0..720, so 800
                // becomes 720. With boundHeight 1920 and a top at 72, y stays within 0..1488.
                x = Math.max(0, Math.min(boundWidth - floatArea.getSizeInPixels(), x));
                y = Math.max(0, Math.min(boundHeight - relativePositionOnScreen - floatArea.getSizeInPixels(), y));

                layoutFloat.setX(x);
                layoutFloat.setY(y);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(MotionEvent ev) {
            try {
                String url = Preference.getString(activity, "url_pay_button");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + url));
                activity.startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void fadeIn() {
        floatArea.fadeIn();
        isFadeOut = false;
    }

    /**
     * Hit test for a circle centred 50dp above the bottom middle, with radius min(70dp, width/5),
     * plus the area below that centre within the radius horizontally. At density 3.0 in a
     * 1080x1920 overlay, the centre is (540, 1770) and the radius is min(210, 216) = 210.
     */
    private boolean isInDismissArea(float x, float y) {
        boolean result = false;
        try {
            int bottomCenter = boundWidth / 2;
            int bottomOffset = (int) (boundHeight - 50 * density);

            double distance = Math.sqrt(Math.pow((x - bottomCenter), 2) + Math.pow((y - bottomOffset), 2));
            double radius = Math.min(70 * density, boundWidth / 5);

            if (distance <= radius) {
                result = true;
            }
            // Center (Range)
            else
                //noinspection ConstantConditions
                if (y >= bottomOffset) {
                    if (x >= (bottomCenter - radius) && x <= (bottomCenter + radius)) {
                        result = true;
                    }
                }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("unused")
    public void show() {
        try {
            layoutFloat.setVisibility(View.VISIBLE);
            floatArea.show();
            // A newly shown button starts at full opacity and fades after the delay.
            fadeOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fadeOut() {
        // The Handler is bound to the looper of the thread that built this view, normally the UI
        // thread. A fade already pending is cancelled, so only the latest one runs; one that runs
        // after dismiss leaves the button alone.
        fadeHandler.removeCallbacksAndMessages(null);
        fadeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) {
                    return;
                }
                floatArea.fadeOut();
                isFadeOut = true;
            }
        }, 5000);
    }

    @SuppressWarnings("unused")
    public void hide() {
        try {
            layoutFloat.setVisibility(View.GONE);
            // Only the visibility of both views changes; the windows stay added.
            floatArea.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public boolean isShowing() {
        try {
            // Reflects only the overlay's float view, not the button window.
            return layoutFloat.getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void dismiss() {
        try {
            rootView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
            windowManager.removeView(rootView);
            // rootView is cleared last, so a fade that runs later returns early.
            if (floatArea != null) {
                floatArea.dismiss();
            }
            rootView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
