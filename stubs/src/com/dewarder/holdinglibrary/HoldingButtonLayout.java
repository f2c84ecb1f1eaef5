/*
 * Stand-in for com.dewarder:holdingbutton (HoldingButtonLayout), which is not served: a FrameLayout
 * that turns a press on one of its children (the "holding view", named by the layout attribute
 * app:hbl_holding_view) into a hold gesture. Holding starts the gesture, sliding the finger towards
 * the start edge reports an offset (far enough = cancel), lifting the finger ends it. Only the
 * members the app calls are here: addListener and setButtonEnabled.
 */
package com.dewarder.holdinglibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real HoldingButtonLayout, which shows a separate round button over the window that
 * follows the finger and reads further hbl_ attributes such as its icon and direction, this stub
 * scales and slides the holding view itself, reads only hbl_holding_view, and cancels only on a
 * slide to the left of a fixed 0.4 of the layout width.
 */
public class HoldingButtonLayout extends FrameLayout {

    /** Sliding this fraction of the layout width towards the start edge cancels the gesture. */
    private static final float CANCEL_OFFSET = 0.4f;
    private static final float EXPANDED_SCALE = 1.3f;

    private final List<HoldingButtonLayoutListener> listeners = new ArrayList<>();
    private int holdingViewId = View.NO_ID;
    private boolean buttonEnabled = true;
    private boolean holding = false;
    private boolean expanded = false;
    private boolean cancel = false;
    private float downX;

    public HoldingButtonLayout(Context context) {
        this(context, null);
    }

    public HoldingButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoldingButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int attr = context.getResources().getIdentifier("hbl_holding_view", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr}, defStyleAttr, 0);
            holdingViewId = a.getResourceId(0, View.NO_ID);
            a.recycle();
        }
    }

    public void addListener(HoldingButtonLayoutListener listener) {
        listeners.add(listener);
    }

    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
    }

    private View getHoldingView() {
        return holdingViewId == View.NO_ID ? null : findViewById(holdingViewId);
    }

    private boolean isOnHoldingView(MotionEvent event) {
        View holdingView = getHoldingView();
        if (holdingView == null || holdingView.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        holdingView.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(holdingView, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && buttonEnabled && isOnHoldingView(event)) {
            return true;
        }
        return holding || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!holding && buttonEnabled && isOnHoldingView(event)) {
                    startHolding(event.getX());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (holding) {
                    moveTo(event.getX());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (holding) {
                    stopHolding(cancel);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (holding) {
                    stopHolding(true);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startHolding(float x) {
        holding = true;
        expanded = false;
        cancel = false;
        downX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeExpand();
        }
        View holdingView = getHoldingView();
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        holdingView.animate().cancel();
        holdingView.animate().scaleX(EXPANDED_SCALE).scaleY(EXPANDED_SCALE).setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (holding && !expanded) {
                            expanded = true;
                            for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
                                listener.onExpand();
                            }
                        }
                    }
                }).start();
    }

    private void moveTo(float x) {
        int width = getWidth();
        float offset = width > 0 ? Math.max(0f, downX - x) / width : 0f;
        if (offset > 1f) {
            offset = 1f;
        }
        cancel = offset >= CANCEL_OFFSET;
        View holdingView = getHoldingView();
        if (holdingView != null) {
            holdingView.setTranslationX(-offset * width);
        }
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onOffsetChanged(offset, cancel);
        }
    }

    private void stopHolding(boolean isCancel) {
        holding = false;
        expanded = false;
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeCollapse();
        }
        View holdingView = getHoldingView();
        if (holdingView != null) {
            holdingView.animate().cancel();
            holdingView.setScaleX(1f);
            holdingView.setScaleY(1f);
            holdingView.setTranslationX(0f);
        }
        for (HoldingButtonLayoutListener listener : new ArrayList<>(listeners)) {
            listener.onCollapse(isCancel);
        }
    }
}
