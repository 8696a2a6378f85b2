/*
 * Shows a full-screen, transparent system overlay window that hosts a floating notification icon
 * layout. A separate MobileNotiFloatGestureView handles touches and reports them back through
 * mButtonEventListener. The constructor adds the window, wires the listener and then hides
 * everything, so callers must call show() to make the icon visible. The overlay's first measured
 * size sets both the gesture view's movable bounds and the clamping in onMove. Dropping the icon
 * in the bottom-center dismiss zone hides it, and dismiss() removes the window.
 */
package com.belrito.zsdk.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.belrito.zsdk.R;
import com.belrito.zsdk.utils.DeviceUtils;

/**
 * Float overlay noti icon
 */
public class MobileNotiOverlayView {

    private static final String TAG = MobileNotiOverlayView.class.getSimpleName();

    private Activity activity;
    private View rootView;

    /**
     * Overlay size in pixels. These stay zero until the first global layout callback fills them
     * in.
     */
    private int boundWidth;
    private int boundHeight;
    private float density;
    private int statusBarHeight;
    private String imageUrl = "";

    /**
     * Top Y of the overlay on screen. onMove subtracts it when clamping vertical positions.
     */
    private int relativePositionOnScreen;

    private View layoutFloat;

    private boolean isOutsideBottomArea;
    private MobileNotiFloatGestureView floatArea;


    /**
     * attachView must run before initView, because initView looks up layoutFloat inside rootView.
     * If attachView fails, rootView stays null and initView's lookup throws into its own catch.
     */
    public MobileNotiOverlayView(Activity activity, String imageUrl, String target) {
        this.activity = activity;
        this.imageUrl = imageUrl;
        floatArea = new MobileNotiFloatGestureView(this.activity,imageUrl,target);

        density = DeviceUtils.getDensity(activity);
        statusBarHeight = DeviceUtils.getStatusBarHeightInPixels(this.activity);

        attachView();
        initView();

        hide();
    }

    private void attachView() {
        try {
            rootView = LayoutInflater.from(activity).inflate(R.layout.noti_float_overlay_view, null);

            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            int layoutType;
            // TYPE_APPLICATION_OVERLAY exists only from API 26, so older devices fall back to
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT < 26) {
                layoutType = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            // This replaces the flags passed to the constructor. FLAG_NOT_TOUCHABLE lets touches
            // pass through the full-screen window, so all gestures reach floatArea instead of this
            // view.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            windowManager.addView(rootView, params);

            //get position of layout parent when root view drawn completed
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The callback may fire after dismiss() has set rootView to null.
                    if(rootView==null)
                        return;
                    boundWidth = rootView.getWidth();
                    boundHeight = rootView.getHeight();

                    floatArea.setMovableWidth(boundWidth);
                    floatArea.setMovableHeight(boundHeight);

                    Log.e(TAG,"boundWidth:" + boundWidth+"||"
                            +"boundHeight"+boundHeight+"||");

                    int location[] = new int[2];
                    rootView.getLocationOnScreen(location);
                    // If the window starts 24px down the screen, the vertical limit in onMove
                    // shrinks by 24.
                    relativePositionOnScreen = location[1];
                    // The listener is removed after the first layout, so later layouts do not
                    // overwrite the stored bounds.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            layoutFloat = rootView.findViewById(R.id.layout_float_noti);

            //get callback on float button action.
            floatArea.setEventListener(mButtonEventListener);

            //move float button to x = 0, y = 0
            floatArea.moveTo(0, 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean isInBottomArea(float rawX, float rawY) {
        try {
            // True within 100dp of the bottom edge. For example, with density 3 and height 2000,
            // that means any rawY from 1700 up, or any point inside the dismiss area.
            if (rawY >= (int) (boundHeight - 100 * density) || isInDismissArea(rawX, rawY)) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    // dismiss target: a circle near the bottom center, or the strip below its center of the same width
    private boolean isInDismissArea(float rawX, float rawY) {
        try {

            int posX = boundWidth / 2;
            int posY = (int) (boundHeight - 50 * density);

            double distance = Math.sqrt(Math.pow(rawX - posX, 2) + Math.pow(rawY - posY, 2));
            // boundWidth / 5 is integer division. With density 3, width 1080 and height 2000: posX
            // is 540, posY is 1850, and range is min(210, 216), which is 210.
            double range = Math.min(70 * density, boundWidth / 5);

            // With those numbers, (600, 1800) lies about 78px from the center, so it hits. (700,
            // 1950) hits through the strip, because it is below 1850 and inside 330..750.
            return distance <= range || rawY >= posY && rawX >= posX - range && rawX <= posX + range;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    // region Events #1 (state of float button)

    /**
     * Handle button's event: click, touch down, touch up, move
     *
     * - onTouchDown: mark touch as started outside the bottom area
     * - onTouchUp: move float button to the edge, hide it when dropped in the dismiss area
     * - onMove: move float layout, kept inside the bounds
     */

    private MobileNotiFloatGestureView.EventListener mButtonEventListener = new MobileNotiFloatGestureView.EventListener() {
        @Override
        public void onTouchDown(MotionEvent e) {
            isOutsideBottomArea = true;
        }

        @Override
        public void onTouchMove(MotionEvent e) {

        }

        @Override
        public void onTouchUp(MotionEvent e) {
            try{
                // The icon snaps to an edge first, even when e is null. Only then is the release
                // point checked against the dismiss area.
                floatArea.moveToEdge(true);
                if(e!=null) {
                    if (isInDismissArea(e.getRawX(), e.getRawY())) {
                        layoutFloat.setVisibility(View.GONE);
                        floatArea.hide();
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onClick(MotionEvent e) {

        }

        @Override
        public void onMove(int x, int y) {
            try {
                // For example, with width 1080 and icon size 150, x stays in 0..930, so a
                // requested x of 1000 becomes 930.
                x = Math.max(0, Math.min(boundWidth - floatArea.getSizeInPixels(), x));
                // setY is relative to the overlay, so the window's own screen offset is taken off
                // the usable height.
                y = Math.max(0, Math.min(boundHeight - relativePositionOnScreen - floatArea.getSizeInPixels(), y));

                layoutFloat.setX(x);
                layoutFloat.setY(y);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    //endregion Events #1 (state of float button)

    public void show(){
        try {
            layoutFloat.setVisibility(View.VISIBLE);
            floatArea.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void hide(){
        try {
            layoutFloat.setVisibility(View.GONE);
            floatArea.hide();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isShowing()
    {
        // Reports false when layoutFloat could not be found, for example because attachView
        // failed.
        boolean isShowing=false;
        try {
            isShowing = layoutFloat.getVisibility() == View.VISIBLE;
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return isShowing;

    }

    public void dismiss(){
        try {
            rootView.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // The window is removed through the application context's WindowManager, the same one
            // that added it.
            windowManager.removeView(rootView);

            if(floatArea!=null){
                floatArea.dismiss();
            }

            // Clearing rootView makes a layout callback that is still pending return early.
            rootView = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
