/*
 * Starts the app from SplashActivity under Robolectric, with native graphics and PlayServicesHost
 * standing in for Play services. The test waits for the app to launch MainActivity, then saves a
 * screenshot whose non-empty file shows the screen drew.
 */
package beltavel.main;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import beltavel.main.common.SplashActivity;
import beltavel.main.main.MainActivity;

/** The start: MainApplication is created, SplashActivity connects and routes a logged-out user on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesHost.class)
public class AppStartTest {

    /**
     * Destroys the services the test started and resets the local broadcast bus, so the next test
     * begins from fresh process state.
     */
    @After
    public void tearDown() {
        AppHost.stopServices();
    }

    @Test
    public void loggedOutStartReachesMainActivity() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the started services and the looper until the app starts MainActivity, failing
        // after 30 seconds.
        Activity main = AppHost.waitForActivity(MainActivity.class);
        File shot = AppHost.screenshot(main, "start");
        assertTrue(shot.length() > 0);
    }
}
