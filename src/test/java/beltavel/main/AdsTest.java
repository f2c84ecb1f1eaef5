/*
 * Robolectric test that marks the user logged in, starts PrincipalTabs and walks the whole view
 * tree for ad rows. It expects ads to be enabled, exactly two TemplateView rows, and both
 * collapsed to zero height because no ad loads under the test.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.main.PrincipalTabs;
import config.AdsConfig;

/** The ad rows of the lists: with no ad to be had, an unpaid user's lists load and the rows stay empty. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Depth-first walk; a TemplateView is collected without searching its children, so each
     * template is counted once.
     */
    private static void collectTemplates(View view, List<TemplateView> found) {
        if (view instanceof TemplateView) found.add((TemplateView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTemplates(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void listsSkipTheAdRowWhenNoAdComes() {
        // Written before the activity is built, so PrincipalTabs sees the flag as it starts.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("isLogged", true).apply();
        ActivityController<PrincipalTabs> controller = Robolectric.buildActivity(PrincipalTabs.class).setup();
        PrincipalTabs tabs = controller.get();
        // Runs the posts queued on the main looper, so the lists have loaded and any ad callbacks
        // have run before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // With ads disabled the empty rows would not show the no-ad path.
        assertFalse(AdsConfig.adsDisabled);
        List<TemplateView> templates = new ArrayList<>();
        collectTemplates(tabs.getWindow().getDecorView(), templates);
        assertEquals(2, templates.size()); // people and invitations
        for (TemplateView template : templates) assertEquals(0, template.getHeight());
        // Destroying the activity clears its static state before the next test.
        controller.destroy(); // PrincipalTabs.active is static
    }
}
