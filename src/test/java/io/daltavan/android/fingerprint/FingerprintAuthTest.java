package io.daltavan.android.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import bridge.plugin.host.HostActivity;
import io.daltavan.android.config.AppConfig;

import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import stubs.device.AndroidKeyStoreProvider;
import stubs.device.ShadowFingerprintSensor;

/** Drives the module as its host does: URLs in, the JavaScript its WebView ran out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFingerprintSensor.class)
public class FingerprintAuthTest {
    /**
     * Alias of the module's key in AndroidKeyStore; the tests read it to see whether a key was
     * made or replaced.
     */
    private static final String KEY = "io.daltavan.Authentication.Fingerprint.v1";

    private AndroidKeyStoreProvider deviceKeyStore;
    private ActivityController<HostActivity> controller;
    private HostActivity host;
    /**
     * Counts open calls so that each gets its own callback name, which lets answer tell this
     * call's reply from an earlier one.
     */
    private int calls;

    @Before
    public void startHost() {
        // Installed before the activity is built, so the module makes its key in a fresh, empty
        // store rather than one still holding the last test's keys.
        deviceKeyStore = AndroidKeyStoreProvider.install();
        AsyncTask.setDefaultExecutor(Runnable::run); // the key is made in the background: here, at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
    }

    @After
    public void stopHost() {
        // The sensor keeps its prompt and callback in static fields, which would otherwise carry
        // over into the next test.
        ShadowFingerprintSensor.reset();
        // The default executor is shared by the whole process, so it is put back.
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Opens the URL with a callback of its own, as the page does; returns the callback's name. */
    private String open(String url, String options) throws JSONException {
        // The third call in a test, for example, is named cb3.
        String callback = "cb" + (++calls);
        host.openUrl(url, new JSONObject(options).put("callbackFunction", callback).toString());
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** What the page's function got, or null when it was not called last. */
    private JSONObject answer(String callback) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        String js = lastJavaScript();
        // A script for another callback means this call has had no answer yet. For example, after
        // a save as cb1 and a get as cb2, an unrecognised finger leaves cb1's script last, so this
        // returns null.
        if (js == null || !js.startsWith(callback + "(")) return null;
        // Takes off the name with its "(" and the trailing ");". For cb2({"success":true}); it
        // keeps the text from index 4 to length minus 2, which is {"success":true}.
        return new JSONObject(js.substring(callback.length() + 1, js.length() - 2));
    }

    private JSONObject call(String url, String options) throws JSONException {
        return answer(open(url, options));
    }

    private String lastJavaScript() {
        // The WebView is the content frame's only child because HostActivity passes it to
        // setContentView.
        WebView webView = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static KeyStore deviceKeys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; this one reaches the provider
        // installed in startHost.
        store.load(null);
        return store;
    }

    @Test
    public void keyIsMadeAtStartAndReusedOnResume() throws Exception {
        Key key = deviceKeys().getKey(KEY, null);
        assertNotNull(key);
        controller.pause().resume();
        // The in-memory store returns the same handle for as long as an alias keeps its pair, so
        // this fails if resume generated a new key.
        assertSame(key, deviceKeys().getKey(KEY, null));
    }

    @Test
    public void statusTellsFingerprintAndSecret() throws Exception {
        JSONObject status = call("daltavan://auth/status", "{}");
        assertTrue(status.getBoolean("hasTouchId"));
        assertTrue(status.getBoolean("hasAndroidFingerprint"));
        assertFalse(status.getBoolean("hasSecret"));

        call("daltavan://auth/save", "{\"secret\":\"s\"}");
        assertTrue(call("daltavan://auth/status", "{}").getBoolean("hasSecret"));
    }

    @Test
    public void savedSecretComesBackAfterARecognisedFinger() throws Exception {
        assertTrue(call("daltavan://auth/save", "{\"secret\":\"correct horse\"}").getBoolean("success"));

        String callback = open("daltavan://auth/get", "{}");
        BiometricPrompt prompt = ShadowFingerprintSensor.shownPrompt();
        assertEquals(host.getString(R.string.biometrics_dialog_title), prompt.getTitle().toString());
        assertEquals(host.getString(R.string.fingerprint_description), prompt.getDescription().toString());
        assertEquals("Cancel", prompt.getNegativeButtonText().toString());

        ShadowFingerprintSensor.unrecognisedFinger();
        assertNull(answer(callback));
        ShadowFingerprintSensor.recognisedFinger();
        JSONObject got = answer(callback);
        assertTrue(got.getBoolean("success"));
        assertEquals("correct horse", got.getString("secret"));
    }

    @Test
    public void deleteRemovesTheSecret() throws Exception {
        call("daltavan://auth/save", "{\"secret\":\"s\"}");
        assertTrue(call("daltavan://auth/delete", "{}").getBoolean("success"));
        // Once the secret is deleted, get answers itemNotFound without waiting for a finger.
        assertEquals("itemNotFound", call("daltavan://auth/get", "{}").getString("error"));

        JSONObject again = call("daltavan://auth/delete", "{}");
        assertFalse(again.getBoolean("success"));
        assertEquals("itemNotFound", again.getString("error"));
    }

    @Test
    public void onlyAllowedAuthUrlsAreAnswered() throws Exception {
        // A query string does not prevent a match, but another scheme or another host gets no
        // answer at all.
        assertNotNull(call("daltavan://auth/status?from=settings", "{}"));
        assertNull(call("https://auth/status", "{}"));
        assertNull(call("daltavan://other/status", "{}"));

        AppConfig config = AppConfig.getInstance(host);
        List<Pattern> shipped = config.authAllowedUrls;
        try {
            // AppConfig is one object for the whole process, so the shipped list is restored in
            // finally for the tests that follow.
            config.authAllowedUrls = Collections.singletonList(Pattern.compile("daltavan://auth/status"));
            assertNull(call("daltavan://auth/delete", "{}"));
            assertNotNull(call("daltavan://auth/status", "{}"));
        } finally {
            config.authAllowedUrls = shipped;
        }
    }

    @Test
    public void noCallbackFunctionRunsNothing() throws Exception {
        // No callbackFunction is given, so nothing may reach the WebView.
        host.openUrl("daltavan://auth/status", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastJavaScript());
    }

    @Test
    public void statusIsFalseWithoutAnEnrolledFingerOrThePermission() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(host.getSystemService(BiometricManager.class));
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertFalse(call("daltavan://auth/status", "{}").getBoolean("hasAndroidFingerprint"));
        // With no enrolled biometric, the module also shows a toast asking for one to be set up.
        assertEquals(host.getString(R.string.biometrics_request_to_setup), ShadowToast.getTextOfLatestToast());

        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_SUCCESS);
        // Biometrics are ready again, so the denied permission alone makes hasAndroidFingerprint
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(call("daltavan://auth/status", "{}").getBoolean("hasAndroidFingerprint"));
    }

    @Test
    public void getAnswersCancelOnlyWhenAskedAndFailsOnAScanError() throws Exception {
        call("daltavan://auth/save", "{\"secret\":\"s\"}");

        String callback = open("daltavan://auth/get", "{\"callbackOnCancel\":false}");
        ShadowFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        // With callbackOnCancel false, the cancelled prompt closes without answering the page.
        assertNull(answer(callback));

        callback = open("daltavan://auth/get", "{\"callbackOnCancel\":true}");
        ShadowFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_CANCELED);
        // With callbackOnCancel true, a cancel is reported as userCanceled.
        assertEquals("userCanceled", answer(callback).getString("error"));

        callback = open("daltavan://auth/get", "{}");
        // A lockout is not a cancel, so it is answered even though callbackOnCancel is not set.
        ShadowFingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        assertEquals("authenticationFailed", answer(callback).getString("error"));
    }

    @Test
    public void invalidatedKeyIsMadeAnewAndTheSecretIsGone() throws Exception {
        call("daltavan://auth/save", "{\"secret\":\"s\"}");
        Key old = deviceKeys().getKey(KEY, null);
        // From now on, initialising a cipher with the old key fails, as it would after a new
        // fingerprint is enrolled.
        deviceKeyStore.invalidate(KEY);

        // The resume is where the invalidated key is met: afterwards there is a new key under the
        // same alias and the saved secret is gone.
        controller.pause().resume();
        assertNotSame(old, deviceKeys().getKey(KEY, null));
        JSONObject status = call("daltavan://auth/status", "{}");
        assertTrue(status.getBoolean("hasAndroidFingerprint"));
        assertFalse(status.getBoolean("hasSecret"));
    }
}
