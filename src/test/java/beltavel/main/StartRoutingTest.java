/*
 * Checks how SplashActivity routes at launch: with isLogged set before every test, a plain launch
 * must reach PrincipalTabs. A launch that carries another intent in its "intent" extra with a URI
 * read grant must end with the splash finishing and no activity started.
 */
package beltavel.main;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import beltavel.main.chat.ChatActivity;
import beltavel.main.common.SplashActivity;
import beltavel.main.main.PrincipalTabs;

/** SplashActivity routes a logged-in user to the tabs, and forwards only the app's own intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesHost.class)
public class StartRoutingTest {

    @Before
    public void logIn() {
        // commit() writes synchronously, so the splash reads the logged-in flag during setup().
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("isLogged", true).commit();
    }

    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    @Test
    public void loggedInStartReachesTabs() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.waitForStart(PrincipalTabs.class);
    }

    @Test
    public void forwardedIntentWithUriGrantIsDropped() {
        // The read grant flag is what makes this forwarded intent one the splash must drop.
        Intent chat = new Intent(AppHost.app(), ChatActivity.class)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(AppHost.app(), SplashActivity.class).putExtra("intent", chat)).setup().get();
        // Waits until the splash is finishing, by which point any forward would already have been
        // started.
        AppHost.waitUntil("routing", splash::isFinishing);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
