package beltavel.main;

import android.hardware.biometrics.BiometricManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's biometric hardware: answers canAuthenticate as the test set it (a test resets it after use). */
@Implements(BiometricManager.class)
public class BiometricHost {
    static int answer = BiometricManager.BIOMETRIC_SUCCESS;

    @Implementation
    protected int canAuthenticate(int authenticators) {
        return answer;
    }
}
