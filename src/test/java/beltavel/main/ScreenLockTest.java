/*
 * Tests for the screen lock. Clicking the setting stores isBlockedScreen. SplashActivity then
 * routes a logged-in user to ScreenLockedActivity, and Robolectric's biometric prompt is failed or
 * passed there. A pass clears the flag and restarts SplashActivity, which forwards the intent
 * wrapped in its "intent" extra. BiometricHost.answer is a static value that sets what the
 * availability check returns. tearDown resets it to success so that later tests start from that
 * state.
 */
package beltavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.common.ScreenLockedActivity;
import beltavel.main.common.SplashActivity;
import beltavel.main.main.SettingsActivity;

/** The screen lock: set in the settings, met by SplashActivity, opened with the device's biometrics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesHost.class, BiometricHost.class})
public class ScreenLockTest {

    @After
    public void tearDown() {
        AppHost.stopServices();
        // BiometricHost.answer is static, so a test that changes it would otherwise affect later
        // tests.
        BiometricHost.answer = BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Test
    public void lockedStartUnlocksAndForwardsTheTappedIntent() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Clicking the preference switches it on and stores isBlockedScreen as true.
        fragment.findPreference("isBlockedScreen").performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        assertTrue(prefs.getBoolean("isBlockedScreen", false));
        // The login flag is set so that SplashActivity goes on to the lock instead of the login
        // path.
        prefs.edit().putBoolean("isLogged", true).apply();

        // A notification tap opens SplashActivity with the chat to show.
        Intent chat = new Intent(AppHost.app(), ChatActivity.class).putExtra("idChat", "7");
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(AppHost.app(), SplashActivity.class).putExtra("intent", chat)).setup();
        ScreenLockedActivity lock = AppHost.waitForActivity(ScreenLockedActivity.class);

        // Runs pending main-thread work before the prompt session is failed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        // One failed attempt leaves the lock screen open and the lock flag set.
        assertFalse(lock.isFinishing());
        assertTrue(prefs.getBoolean("isBlockedScreen", false));

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A pass finishes the lock, clears the flag and restarts SplashActivity.
        Intent splash = AppHost.waitForStart(SplashActivity.class);
        assertTrue(lock.isFinishing());
        assertFalse(prefs.getBoolean("isBlockedScreen", true));
        // Sets up the restarted SplashActivity, which now passes the lock and starts the wrapped
        // chat intent.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        assertEquals("7", AppHost.waitForStart(ChatActivity.class).getStringExtra("idChat"));
    }

    @Test
    public void missingBiometricsShowTheAlertAndTheEnrolment() {
        BiometricHost.answer = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
        // With showBiometric set, the availability check runs on creation, without a click.
        ScreenLockedActivity lock = Robolectric.buildActivity(ScreenLockedActivity.class,
                new Intent().putExtra("showBiometric", true)).setup().get();
        // The host hands out the latest start first: the enrolment screen, after the alert.
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        assertEquals(lock.getString(R.string.biometricNotEnrolled),
                AppHost.waitForStart(Alert.class).getStringExtra("message"));

        // Hardware that is busy gets the alert only.
        BiometricHost.answer = BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        // Tapping the fingerprint image repeats the check with the new answer.
        lock.findViewById(R.id.imgFingerprint).performClick();
        assertEquals(lock.getString(R.string.biometricNotAvailable),
                AppHost.waitForStart(Alert.class).getStringExtra("message"));
        // After the alert has been taken, no enrolment screen is started.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
