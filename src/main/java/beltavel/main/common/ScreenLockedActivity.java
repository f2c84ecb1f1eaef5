/*
 * A lock screen shown while the "isBlockedScreen" preference is set, unlocked with a weak
 * biometric or the device PIN, pattern or password. Every attempt first re-checks the device's
 * biometric status into three flags and then either shows the system prompt or sends the user to
 * an alert and, in some cases, to enrollment settings. After a successful unlock it clears the
 * preference and restarts SplashActivity, passing along any "intent" extra it received, and then
 * finishes. An attempt can start in three ways: from the "showBiometric" extra in onCreate, from a
 * long press on the fingerprint image, or from showBiometricPrompt, which has the signature of a
 * layout click handler.
 */
package beltavel.main.common;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import androidx.biometric.BiometricPrompt;

import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.alerts.Alert;

public class ScreenLockedActivity extends AppCompatActivity {
    private static final String TAG = "ScreenLockedActivity";

    /**
     * Created in onCreate, shown during the navigation after a successful unlock, and cancelled in
     * onDestroy.
     */
    private Dialog progressDialog;

    SharedPreferences preferences;

    /**
     * Filled in by checkBiometricStatus. A result code the switch does not list leaves all three
     * flags unchanged, so on a first call they stay false.
     */
    private boolean canAuthenticate;
    private boolean hardwareSupported;
    private boolean canEnroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_locked);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.imgFingerprint).setOnLongClickListener(this::onBiometricLongClick);

        // SplashActivity sets this extra to true, so the prompt appears as soon as the screen
        // opens.
        if(getIntent().getBooleanExtra("showBiometric", false)){
            startBiometricAuth();
        }
        // This runs after startBiometricAuth, but the prompt's callbacks are posted to the main
        // thread, so they can't run before onCreate returns and the dialog exists.
        progressDialog = AppUtils.createProgressDialog(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(progressDialog != null)progressDialog.cancel();
    }

    public void showBiometricPrompt(View view){
        startBiometricAuth();
    }


    private void checkBiometricStatus(){
        BiometricManager biometricManager = BiometricManager.from(this);
        // With DEVICE_CREDENTIAL included, the device PIN, pattern or password alone is enough for
        // BIOMETRIC_SUCCESS, even with no biometric enrolled.
        switch (biometricManager.canAuthenticate(BIOMETRIC_WEAK | DEVICE_CREDENTIAL)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                canAuthenticate = true;
                hardwareSupported = true;
                canEnroll = true;
                break;
            // No hardware and not enrollable. In startBiometricAuth this falls into the branch
            // that shows the "not enrolled" alert and opens settings.
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.d(TAG, "No biometric features available on this device.");
                canAuthenticate = false;
                hardwareSupported = false;
                canEnroll = false;
                break;
            // Hardware exists but is unavailable right now. This is the only listed case that
            // shows just the "not available" alert.
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.d(TAG, "Biometric features are currently unavailable.");
                canAuthenticate = false;
                hardwareSupported = true;
                canEnroll = false;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.d(TAG, "he user hasn't associated any biometric credentials with their account.");
                canAuthenticate = false;
                hardwareSupported = true;
                canEnroll = true;
                break;
        }
    }

    private boolean onBiometricLongClick(View view){
        startBiometricAuth();
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void startBiometricAuth() {
        // The status is re-read on every attempt because the user can enroll or remove credentials
        // between attempts.
        checkBiometricStatus();
        if(canAuthenticate){
            Executor executor = ContextCompat.getMainExecutor(this);
            BiometricPrompt biometricPrompt = new BiometricPrompt(ScreenLockedActivity.this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    progressDialog.show();

                    //Removing blocked screen event
                    SharedPreferences.Editor editor = preferences.edit();
                    // Clearing the flag makes SplashActivity's next check of "isBlockedScreen"
                    // route forward instead of back to this screen.
                    editor.putBoolean("isBlockedScreen", false);
                    editor.apply();

                    Intent intent = new Intent(ScreenLockedActivity.this, SplashActivity.class);
                    // If a SplashActivity is already in the task, CLEAR_TOP removes the activities
                    // above it, and SINGLE_TOP delivers this intent to that instance instead of
                    // recreating it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    //Pass intent to SplashActivity and let it to execute
                    if((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("intent"))) {
                        // From API 33 the typed getParcelable is used. Older versions only have
                        // the untyped overload.
                        Intent i = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                                getIntent().getExtras().
                                    getParcelable("intent", Intent.class) :
                                getIntent().getExtras().
                                        getParcelable("intent");

                        // Forwarded so SplashActivity.openNextScreen can decide whether to launch
                        // the held intent.
                        intent.putExtra("intent", i);
                    }
                    startActivity(intent);
                    // Finishing removes the lock screen, so Back can't return to it.
                    finish();
                }
            });


            // BiometricPrompt does not allow a negative button when DEVICE_CREDENTIAL is allowed,
            // so none is set here; the credential fallback takes its place.
            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getString(R.string.verifyIdentity))
                            .setSubtitle(getString(R.string.usePassDevice))
                            .setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
                            .build();

            biometricPrompt.authenticate(promptInfo);
        }else{
            Intent enrollIntent;
            if(hardwareSupported && !canEnroll){
                enrollIntent = new Intent(this, Alert.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                enrollIntent.putExtra("message", getString(R.string.biometricNotAvailable));
            }else{
                // Reached with no hardware, with nothing enrolled, or with unlisted status codes.
                enrollIntent = new Intent(this, Alert.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                enrollIntent.putExtra("message", getString(R.string.biometricNotEnrolled));
                // The alert starts here and a settings screen starts after the branch, so settings
                // opens on top of the alert.
                startActivity(enrollIntent);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // API 30+ opens the enrollment flow limited to the same authenticators the
                    // prompt accepts. API 28–29 opens fingerprint enrollment, and older versions
                    // open general security settings.
                    enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
                }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    enrollIntent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                } else{
                    enrollIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                }
            }
            startActivity(enrollIntent);
        }
    }
}
