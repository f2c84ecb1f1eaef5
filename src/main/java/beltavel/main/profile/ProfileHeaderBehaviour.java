/*
 * A CoordinatorLayout behaviour for a TextView header that follows another view's visibility: each
 * time the dependency changes, the header is shown and the status bar hidden while the dependency
 * is visible, and the reverse otherwise. The context must be an Activity, as the constructor casts
 * it.
 */
package beltavel.main.profile;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ProfileHeaderBehaviour extends CoordinatorLayout.Behavior<TextView> {
    Activity activity;
    public ProfileHeaderBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity=(Activity)context;
    }

    // Shows the header and hides the status bar while the dependency is visible
    public boolean updateHeaderVisibility(CoordinatorLayout parent, TextView profileHeader, View dependency) {

        if (dependency.isShown())
        {
            profileHeader.setVisibility(View.VISIBLE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        else {
            profileHeader.setVisibility(View.GONE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Returns false because only visibility changes here, not the child's size or position.
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView child, View dependency) {
        return updateHeaderVisibility(parent, child, dependency);
    }
}
