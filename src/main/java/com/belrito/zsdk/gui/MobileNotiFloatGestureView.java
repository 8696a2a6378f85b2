/*
 * Puts a small draggable notice, an image and a line of text, in its own window above other apps
 * through WindowManager, and reports touches, taps and position changes to an optional
 * EventListener. The constructor measures the screen, scales the button size by density, builds
 * the gesture detector, inflates the layout and adds the window, in that order. Touches on the
 * float area go first to the GestureDetector, which turns a confirmed single tap into onClick, and
 * then to down, move and up handlers that drag the window by rewriting its layout params. moveTo
 * and moveToEdge reposition it from code, and dismiss removes the window and drops the view.
 */
package com.belrito.zsdk.gui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrito.zsdk.R;
import com.belrito.zsdk.utils.DeviceUtils;
import com.belrito.zsdk.utils.Res;

public class MobileNotiFloatGestureView {

    private static String TAG =  MobileNotiFloatGestureView.class.getSimpleName();
    /**
     * Duration of the edge-snap animation in milliseconds.
     */
    private static final int ANIMAION_TIME_MOVE_TO_EDGE = 200;
    Activity activity;
    private String text = "";
    private String imageUrl = "";

    private int buttonSize;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    private View rootView;
    private View floatArea;
    private EventListener listener;

    /**
     * Size in density-independent units, multiplied by screen density in the constructor: 120 at
     * density 3.0 gives 360 pixels.
     */
    private static final int BUTTON_SIZE = 120;
    /**
     * Bounds of the drag area in pixels; they start as the full screen, and setMovableWidth and
     * setMovableHeight can change them.
     */
    private int movableWidth;
    private int movableHeight;

    /**
     * Where inside the view the finger landed at ACTION_DOWN. It is subtracted from raw
     * coordinates while dragging, so the view does not jump to put its corner under the finger.
     */
    private float deltaX;
    private float deltaY;

    MobileNotiFloatGestureView(Activity activity, String ImageUrl, String text) {
        this.activity = activity;
        this.text = text;
        this.imageUrl = ImageUrl;
        float density = DeviceUtils.getDensity(activity);
        movableWidth = DeviceUtils.getScreenWidthInPixels(activity);
        movableHeight = DeviceUtils.getScreenHeightInPixels(activity);
        buttonSize = (int)(BUTTON_SIZE*density);
        // Must exist before any touch arrives, because the listener installed in initView calls it
        // without a check; initView must also run before attachView, which adds rootView.
        gestureDetector = new GestureDetector(activity, new GestureListener());
        initView();
        attachView();
    }

    private void initView() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.float_area_noti, null);

        floatArea = rootView.findViewById(R.id.layout_float_noti);

        TextView mTextView = rootView.findViewById(R.id.tv_float_noti);
        // An empty text falls back to a fixed default message; text must not be null here.
        if (text.length() != 0) mTextView.setText(text);
        else mTextView.setText("Chơi quá 180 phút một ngày sẽ ảnh hưởng xấu đến sức khỏe.");

        ImageView mImageView = (ImageView) rootView.findViewById(R.id.img_float_noti);
        // Glide shows the bundled logo while the remote image loads and if it fails.
        if (imageUrl.length() != 0) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.logotuoi)
                    .error(R.drawable.logotuoi);

            Glide.with(activity)
                    .load(imageUrl)
                    .apply(options)
                    .into(mImageView);
        } else {
            int imagePayButtonRes = Res.drawableResource(activity, R.drawable.logotuoi);
            mImageView.setImageResource(imagePayButtonRes);
        }


        // Only the width is forced to the scaled size; the height stays as the layout defines it.
        floatArea.getLayoutParams().width = buttonSize;

        floatArea.setOnTouchListener(mOnTouchListener);
    }

    private void attachView() {
        try {
            windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            // Below Android O the legacy phone window type is used, while from O on overlay
            // windows must use TYPE_APPLICATION_OVERLAY; either way, adding the view needs the
            // draw-over-apps permission.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
            }
            // TOP|LEFT gravity makes params.x and params.y offsets from the top-left corner of the
            // screen, the coordinates that the drag clamp and the edge snap work in.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;

            // If adding fails, for example without the permission, the exception is printed and
            // the view stays detached; later updateViewLayout calls then fail inside their own
            // catches.
            windowManager.addView(rootView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    void setMovableWidth(int width) {
        this.movableWidth = width;
    }

    void setMovableHeight(int height) {
        this.movableHeight = height;
    }

    int getSizeInPixels() {
        return this.buttonSize;
    }

    /**
     * Returns 0 once dismiss has nulled rootView.
     */
    public int getX() {
        if (rootView == null) return 0;
        return params.x;
    }

    public int getY() {
        if (rootView == null) return 0;
        return params.y;
    }

    void moveTo(int x, int y) {
        moveTo(x, y, false);
    }

    /**
     * Applies the position at once. Listeners get onMove and then onTouchUp with a null event, so
     * onTouchUp implementations must accept null.
     */
    private void moveTo(int x, int y, boolean animated) {
        try {
            params.x = x;
            params.y = y;

            windowManager.updateViewLayout(rootView, params);
            if (listener != null) {
                listener.onMove(params.x, params.y);
                listener.onTouchUp(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snaps to whichever side is nearer, comparing the left gap x with the right gap movableWidth
     * - buttonSize - x. With width 1080 and button 360, x=300 gives 300 <= 420 and goes to 0,
     * while x=500 gives 500 > 220 and goes to 720.
     */
    void moveToEdge(boolean animated) {
        try {
            if (animated) {
                Animation move = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        try {
                            float x = params.x;
                            if (x <= movableWidth - buttonSize - x) {
                                // At interpolatedTime 1 this lands at 0 and the other branch lands
                                // at movableWidth - buttonSize.
                                params.x = (int) (x - interpolatedTime * x);
                            } else {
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
                move.setDuration(ANIMAION_TIME_MOVE_TO_EDGE);
                // A tension of 0.5 lets the interpolated time run slightly past 1 before settling,
                // which gives a small bounce past the edge.
                OvershootInterpolator overshootInterpolator = new OvershootInterpolator(0.5f);
                move.setInterpolator(overshootInterpolator);
                // The animation on floatArea only drives the frame callback; the window itself
                // moves through updateViewLayout in each frame.
                floatArea.startAnimation(move);
            } else {
                float x = params.x;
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

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                gestureDetector.onTouchEvent(event);
                // ACTION_MASK strips the pointer-index bits; secondary-pointer down and up events
                // match no case and are ignored.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        onTouchUp(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(event);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true claims the gesture, so the following move and up events keep
            // arriving.
            return true;
        }
    };

    GestureListener mGestureListener = new GestureListener();

    private GestureDetector gestureDetector;


    private void onTouchDown(MotionEvent event) {
        try {
            deltaX = event.getX();
            deltaY = event.getY();

            if (listener != null) {
                listener.onTouchDown(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTouchMove(MotionEvent event) {
        try {
            // Raw screen position minus the down offset gives the window's top-left corner: a
            // touch at (40,30) inside the view with the finger now at raw (500,800) places the
            // window at (460,770).
            float rawX = event.getRawX() - deltaX;
            float rawY = event.getRawY() - deltaY;

            float maxX = movableWidth;
            float maxY = movableHeight;

            float minX = 0;
            float minY = 0;

            // Clamps x to [0, movableWidth] and y to [0, movableHeight].
            rawX = Math.max(minX, Math.min(maxX, rawX));
            rawY = Math.max(minY, Math.min(maxY, rawY));

            params.x = (int) rawX;
            params.y = (int) rawY;

            rootView.setLayoutParams(params);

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
        if (listener != null) {
            listener.onTouchUp(event);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(listener!=null)
                listener.onClick(e);
            return true;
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
     * After this, getX and getY return 0 and hide does nothing, while show or a second dismiss
     * throw inside their catch and only print.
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

    /**
     * Returns the unscaled 120, unlike getSizeInPixels, which returns the density-scaled value.
     */
    public int getSize() {
        return BUTTON_SIZE;
    }

    /**
     * onMove fires for drags, for edge snaps and for moveTo; onTouchUp may receive null when it
     * comes from moveTo.
     */
    interface EventListener {
        void onClick(MotionEvent event);

        void onTouchDown(MotionEvent event);

        void onTouchMove(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void onMove(int x, int y);
    }

}
