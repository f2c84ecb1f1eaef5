// Stand-in for Spotlight (com.github.takusemba:spotlight 2.0.x), which is not served: one spot of a
// Spotlight, an anchor view with a shape cut around it and an overlay view shown over the dimmed
// screen. Only the members the app calls.
package com.takusemba.spotlight;

import android.view.View;

import com.takusemba.spotlight.shape.Circle;

public class Target {

    final View anchor;
    final Circle shape;
    final View overlay;

    private Target(View anchor, Circle shape, View overlay) {
        this.anchor = anchor;
        this.shape = shape;
        this.overlay = overlay;
    }

    public static class Builder {

        private View anchor;
        private Circle shape = new Circle(100f);
        private View overlay;

        /** The view whose centre the hole is cut around. */
        public Builder setAnchor(View view) {
            this.anchor = view;
            return this;
        }

        public Builder setShape(Circle shape) {
            this.shape = shape;
            return this;
        }

        /** The view laid over the whole screen while this target is shown. */
        public Builder setOverlay(View overlay) {
            this.overlay = overlay;
            return this;
        }

        public Target build() {
            return new Target(anchor, shape, overlay);
        }
    }
}
