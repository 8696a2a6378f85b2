/*
 * Puts a draggable button into its own overlay window and turns touches on it into window moves
 * and listener callbacks. The constructor sizes the button from the screen density, inflates the
 * layout and adds the window at the left edge, halfway down. An owner then sets the event listener
 * and may narrow the movable bounds. Each touch goes first to a GestureDetector, which reports
 * confirmed single taps as clicks, and then to the down, move and up handlers. These move the
 * window by editing the shared layout params and report every new position through onMove, while
 * moveToEdge snaps or animates the window to the nearer side.
 */
package com.belrito.zsdk.gui.floatbutton;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.belrito.zsdk.R;
import com.belrito.zsdk.utils.DeviceUtils;

/**
 * Define Generic Float Button
 */
public class FloatNotiFloatGestureView {

    /**
     * Duration in milliseconds of the animated snap to an edge.
     */
    private static final int ANIMAION_TIME_MOVE_TO_EDGE = 200;
    /**
     * Button width in dp; the constructor scales it by density, so at density 3.0 the button is
     * 360 pixels wide.
     */
    private static final int BUTTON_SIZE = 120;
    private static String TAG = FloatNotiFloatGestureView.class.getSimpleName();
    Activity activity;

    // Int
    private int movableWidth;
    /**
     * Together with the width above, the area in pixels that dragging and edge snapping stay
     * within; it starts as the full screen size and the setters can replace it.
     */
    private int movableHeight;
    /**
     * Button width in pixels, derived from BUTTON_SIZE in the constructor.
     */
    private int buttonSize;

    // String
    private String text = "";
    private String imageUrl = "";
    /**
     * Finger offset from the button's top-left corner at touch down; subtracting it while dragging
     * keeps the button from jumping so that its corner sits under the finger.
     */
    private float deltaX;
    private float deltaY;

    // View
    private View rootView;
    private View floatArea;

    /// Gesture
    private GestureDetector gestureDetector;
    /**
     * Every event reaches the gesture detector first so taps are recognised, then the down, move
     * or up handler; an exception is printed and the event is still consumed.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event); // dispatch motion event to detect single tap and double tap
                // Masking strips the pointer-index bits, so the switch compares the bare action
                // code.
                int touchAction = event.getAction() & MotionEvent.ACTION_MASK;
                switch (touchAction) {
                    case MotionEvent.ACTION_DOWN: // touchDown
                        onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE: // touchMove
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP: // touchUp, not double tap
                        onTouchUp(event);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true on DOWN is what makes the view receive the MOVE and UP events of the
            // same gesture.
            return true;
        }
    };

    /// Event.
    private EventListener listener;

    /// WindowManager
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    GestureListener mGestureListener = new GestureListener();

    /**
     * The order matters: buttonSize must be set before initView applies it, and movableHeight
     * before attachView uses it for the starting y.
     */
    FloatNotiFloatGestureView(Activity activity, String imageUrl, String text) {
        this.activity = activity;
        this.text = text;
        this.imageUrl = imageUrl;

        float dp = DeviceUtils.getDensity(activity);

        movableWidth = DeviceUtils.getScreenWidthInPixels(activity);
        movableHeight = DeviceUtils.getScreenHeightInPixels(activity);

        this.buttonSize = (int) (BUTTON_SIZE * dp);

        gestureDetector = new GestureDetector(activity, new GestureListener());

        initView();
        attachView();
    }

    private void initView() {
        // The width is set before the window is added, so the first layout already uses
        // buttonSize.
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_float_pay, null);
        floatArea = rootView.findViewById(R.id.layout_float_noti);
        floatArea.getLayoutParams().width = buttonSize;
        floatArea.setOnTouchListener(mOnTouchListener);
    }

    private void attachView() {
        try {
            windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);
            // Below API 26 the window is TYPE_PHONE; from API 26 app overlays must use
            // TYPE_APPLICATION_OVERLAY. If addView fails, for example without overlay permission,
            // the exception is only printed.
            if (Build.VERSION.SDK_INT < 26) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
            }

            // With left-top gravity, params.x and params.y are pixel offsets from the top-left of
            // the screen, which every move method relies on.
            params.gravity = Gravity.LEFT | Gravity.TOP;

            this.params.x = 0;
            // The button starts at the left edge, halfway down: on a 1920-pixel-tall screen y is
            // 960.
            this.params.y = movableHeight / 2;

            windowManager.addView(rootView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * New bounds apply only to later drags and snaps; the window is not moved here.
     */
    void setMovableWidth(int width) {
        this.movableWidth = width;
    }

    void setMovableHeight(int height) {
        this.movableHeight = height;
    }

    /**
     * Pixel size, unlike getSize, which returns the dp constant.
     */
    int getSizeInPixels() {
        return this.buttonSize;
    }

    /**
     * Reads the window position from the params; it is 0 once dismiss has cleared the root view.
     */
    @SuppressWarnings("unused")
    public int getX() {
        if (rootView == null) {
            return 0;
        }
        return this.params.x;
    }

    @SuppressWarnings("unused")
    public int getY() {
        if (rootView == null) {
            return 0;
        }
        return this.params.y;
    }

    /**
     * After the jump, the listener gets onMove and then onTouchUp with a null event, so the owner
     * reacts as it would to a release; listeners must accept null there.
     */
    void moveTo(int x, int y) {
        this.moveTo(x, y, false);
    }

    private void moveTo(final int x, final int y, boolean animated) {
        try {
            this.params.x = x;
            this.params.y = y;
            // Writing the params alone does nothing; updateViewLayout applies them to the window.
            this.windowManager.updateViewLayout(rootView, this.params);
            if (this.listener != null) {
                this.listener.onMove(this.params.x, this.params.y);
                this.listener.onTouchUp(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void fadeIn() {
        rootView.setAlpha(1.0f);
    }

    void fadeOut() {
        rootView.setAlpha(0.5f);
    }

    /**
     * The nearer edge wins, and ties go left, comparing x with the room left on the right
     * (movableWidth - buttonSize - x). With width 1080 and size 360, x 300 goes left (300 <= 420),
     * while x 400 goes right to 720 (400 > 320).
     */
    void moveToEdge(final boolean withAnimation) {
        try {
            if (withAnimation) {
                // The Animation serves only as a frame timer: each frame it moves the window
                // through the params, and the view's own transformation is left untouched.
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        try {
                            // params.x is re-read on every frame, so each step covers a fraction
                            // of the distance still remaining. On the left, from 300, t=0.5 gives
                            // 150 and then t=0.6 gives 60. The frame at t=1 lands exactly on the
                            // edge.
                            float x = params.x;
                            // Left
                            if (x <= movableWidth - buttonSize - x) {
                                params.x = (int) (x - interpolatedTime * x);
                            }
                            // Right
                            else {
                                // Heads toward movableWidth - buttonSize, as the non-animated
                                // branch does.
                                params.x = (int) (x - (x - (movableWidth - buttonSize)) * interpolatedTime);
                            }
                            windowManager.updateViewLayout(rootView, params);

                            if (listener != null) {
                                listener.onMove(params.x, params.y);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                animation.setDuration(ANIMAION_TIME_MOVE_TO_EDGE);
                // It applies a "yo yo" like spring effect to the Animation
                animation.setInterpolator(new OvershootInterpolator(0.5f));
                // A view attached to a window is needed to drive the animation frames, so it runs
                // on floatArea.
                floatArea.startAnimation(animation);
            } else {
                float x = params.x;

                // Left
                if (x <= movableWidth - buttonSize - x) {
                    params.x = 0;
                } else {
                    params.x = movableWidth - buttonSize;
                }
                windowManager.updateViewLayout(rootView, params);

                if (listener != null) {
                    listener.onMove(params.x, params.y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTouchDown(MotionEvent event) {
        try {
            // These coordinates are relative to the touched view, which gives the finger's offset
            // inside the button.
            this.deltaX = event.getX();
            this.deltaY = event.getY();
            if (this.listener != null) {
                listener.onTouchDown(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTouchMove(MotionEvent event) {
        try {
            // Raw coordinates are screen-based, so subtracting the down offset gives the new
            // top-left corner. With a down at (40, 50) and the finger at raw (500, 900), the
            // result is (460, 850).
            float x = (event.getRawX() - deltaX);
            float y = (event.getRawY() - deltaY);

            // Clamped to 0..movableWidth and 0..movableHeight, so a raw x of -20 becomes 0.
            x = Math.max(0, Math.min(movableWidth, x));
            y = Math.max(0, Math.min(movableHeight, y));

            this.params.x = (int) x;
            this.params.y = (int) y;
            rootView.setLayoutParams(params);

            // updateViewLayout is what actually moves the overlay window.
            windowManager.updateViewLayout(rootView, params);

            if (listener != null) {
                listener.onTouchMove(event);
                listener.onMove(params.x, params.y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTouchUp(MotionEvent event) {
        if (this.listener != null) {
            listener.onTouchUp(event);
        }
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture. onSingleTapConfirmed fires
     * only after the double-tap timeout passes without a second tap, so clicks arrive with that
     * delay. Double taps and long presses do nothing.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTapEvent(MotionEvent ev) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent ev) {
            if (listener != null) {
                listener.onClick(ev);
            }
            return true;
        }

        public boolean onDown(MotionEvent ev) {
            return true;
        }

        public void onLongPress(MotionEvent ev) {
        }
    }

    public void show() {
        try {
            rootView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void hide() {
        try {
            if (rootView != null) {
                rootView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the window and drops the root view, after which getX and getY return 0.
     */
    public void dismiss() {
        try {
            rootView.setVisibility(View.GONE);
            windowManager.removeView(rootView);
            rootView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public int getSize() {
        return BUTTON_SIZE;
    }

    /**
     * Callbacks run on the thread that delivers touch events; onTouchUp may receive null when
     * moveTo calls it.
     */
    interface EventListener {
        void onTouchDown(MotionEvent ev);

        void onTouchUp(MotionEvent ev);

        void onTouchMove(MotionEvent ev);

        void onMove(int x, int y);

        void onClick(MotionEvent ev);
    }
}
