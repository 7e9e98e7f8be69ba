/*
 * Stand-in for the device's fingerprint sensor: a Robolectric shadow of the framework BiometricPrompt, which androidx's
 * BiometricPrompt shows on API 28 and up. Robolectric's own shadow drops the CryptoObject; this one keeps what
 * authenticate() is given and answers nothing by itself. Its static calls stand for what a person does at the sensor.
 */
package stubs.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class ShadowFingerprintSensor {
    private static BiometricPrompt shown;
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @RealObject
    private BiometricPrompt realPrompt;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        // The cancellation signal is ignored and a null crypto object is accepted here. The
        // framework BiometricPrompt rejects a null crypto object in this call and reports
        // BIOMETRIC_ERROR_CANCELED when the signal is cancelled.
        shown = realPrompt;
        ShadowFingerprintSensor.crypto = crypto;
        ShadowFingerprintSensor.executor = executor;
        ShadowFingerprintSensor.callback = callback;
    }

    /** The prompt now waiting for a finger, or null. */
    public static BiometricPrompt shownPrompt() {
        return shown;
    }

    public static void recognisedFinger() {
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        BiometricPrompt.AuthenticationCallback to = callback;
        Executor on = executor;
        reset();
        on.execute(() -> to.onAuthenticationSucceeded(result));
    }

    /** The prompt stays open. */
    public static void unrecognisedFinger() {
        BiometricPrompt.AuthenticationCallback to = callback;
        executor.execute(() -> to.onAuthenticationFailed());
    }

    /** Cancel (BiometricPrompt.BIOMETRIC_ERROR_CANCELED, _USER_CANCELED) or another error; the prompt closes. */
    public static void error(int code) {
        BiometricPrompt.AuthenticationCallback to = callback;
        Executor on = executor;
        reset();
        on.execute(() -> to.onAuthenticationError(code, "error " + code));
    }

    public static void reset() {
        shown = null;
        crypto = null;
        executor = null;
        callback = null;
    }
}
