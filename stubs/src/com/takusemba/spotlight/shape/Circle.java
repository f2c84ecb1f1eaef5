// Stand-in for Spotlight (com.github.takusemba:spotlight 2.0.x), which is not served: the circular
// hole cut around a target's anchor. Only the members the app calls, plus what Spotlight uses to
// draw it.
package com.takusemba.spotlight.shape;

import android.animation.TimeInterpolator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

public class Circle {

    private final float radius;
    private final long duration = 500L;
    private final TimeInterpolator interpolator = new DecelerateInterpolator(2f);

    /**
     * @param radius the radius of the hole in pixels
     */
    public Circle(float radius) {
        this.radius = radius;
    }

    /** How long the hole takes to open. */
    public long getDuration() {
        return duration;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Draws the hole centred on point; value goes from 0 (closed) to 1 (fully open).
     */
    public void draw(Canvas canvas, PointF point, float value, Paint paint) {
        canvas.drawCircle(point.x, point.y, value * radius, paint);
    }
}
