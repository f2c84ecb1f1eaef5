// Stand-in for Spotlight (com.github.takusemba:spotlight 2.0.x), which is not served: dims the
// activity's window, cuts a hole around each target's anchor in turn and lays the target's overlay
// over it; next() moves on and ends after the last target. Only the members the app calls.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Spotlight {

    private final Activity activity;
    private final List<Target> targets;
    private final long duration;
    private final TimeInterpolator interpolator;
    private final OnSpotlightListener listener;
    private final SpotlightView view;
    private int currentIndex = -1;

    private Spotlight(Builder builder) {
        activity = builder.activity;
        targets = builder.targets;
        duration = builder.duration;
        interpolator = builder.interpolator;
        listener = builder.listener;
        view = new SpotlightView(activity, ContextCompat.getColor(activity, builder.backgroundColorRes));
    }

    /**
     * Adds the dimmed layer over the activity's window and shows the first target.
     */
    public void start() {
        ViewGroup container = (ViewGroup) activity.getWindow().getDecorView();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start();
        if (listener != null)
            listener.onStarted();
        if (!targets.isEmpty())
            showTarget(0);
    }

    /**
     * Shows the next target, or ends the Spotlight after the last one.
     */
    public void next() {
        if (currentIndex + 1 < targets.size())
            showTarget(currentIndex + 1);
        else finish();
    }

    private void showTarget(int index) {
        currentIndex = index;
        view.show(targets.get(index));
    }

    private void finish() {
        view.animate().alpha(0f).setDuration(duration).setInterpolator(interpolator).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) view.getParent();
                // A second next() during the fade has already removed the layer.
                if (parent == null)
                    return;
                parent.removeView(view);
                if (listener != null)
                    listener.onEnded();
            }
        }).start();
    }

    public static class Builder {

        private final Activity activity;
        private List<Target> targets = new ArrayList<>();
        private long duration = 1000L;
        private TimeInterpolator interpolator = new DecelerateInterpolator(2f);
        private int backgroundColorRes = android.R.color.black;
        private OnSpotlightListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The colour resource of the dimmed layer (use a translucent colour). */
        public Builder setBackgroundColor(@ColorRes int colorRes) {
            this.backgroundColorRes = colorRes;
            return this;
        }

        /** How long the layer takes to fade in and out. */
        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setAnimation(TimeInterpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public Builder setTargets(List<Target> targets) {
            this.targets = new ArrayList<>(targets);
            return this;
        }

        public Builder setOnSpotlightListener(OnSpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        public Spotlight build() {
            return new Spotlight(this);
        }
    }

    /**
     * The dimmed layer: paints the background colour, clears the current target's shape out of
     * it and holds the target's overlay as its only child. It takes every touch the overlay
     * does not, so the screen below cannot be used while the Spotlight runs.
     */
    static class SpotlightView extends FrameLayout {

        private final Paint backgroundPaint = new Paint();
        private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final PointF center = new PointF();
        private Target target;
        private float value;
        private ValueAnimator animator;

        SpotlightView(Context context, int backgroundColor) {
            super(context);
            setWillNotDraw(false);
            // Clearing pixels needs an offscreen layer, otherwise the hole would show black.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            backgroundPaint.setColor(backgroundColor);
            shapePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setClickable(true);
        }

        void show(Target target) {
            this.target = target;
            removeAllViews();
            if (target.overlay != null)
                addView(target.overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (animator != null)
                animator.cancel();
            value = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(target.shape.getDuration());
            animator.setInterpolator(target.shape.getInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    value = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPaint(backgroundPaint);
            if (target != null) {
                // The anchor's centre in this view's coordinates, taken at each draw so a target
                // shown before the anchor was laid out still lands on it.
                int[] anchorLocation = new int[2];
                int[] ownLocation = new int[2];
                target.anchor.getLocationInWindow(anchorLocation);
                getLocationInWindow(ownLocation);
                center.set(anchorLocation[0] - ownLocation[0] + target.anchor.getWidth() / 2f,
                        anchorLocation[1] - ownLocation[1] + target.anchor.getHeight() / 2f);
                target.shape.draw(canvas, center, value, shapePaint);
            }
        }
    }
}
