/*
 * Lets web pages, through URLs with the daltavan scheme and auth host, store one secret string
 * behind a biometric check and read it back. Saving encrypts the secret with a fresh AES-GCM key
 * and wraps that key with the public half of an RSA key pair kept in the AndroidKeyStore. The
 * ciphertext, IV and wrapped key are then stored in private shared preferences. Reading shows a
 * strong-biometric prompt, and its success unlocks the RSA private key so the AES key can be
 * unwrapped. The key pair is checked or created when the activity is created and on every resume,
 * and the static keyStore and keyReady fields carry that state to the request handlers. Results go
 * back to the page as JSON passed to a named JavaScript callback.
 */
package io.daltavan.android.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bridge.plugin.api.BridgeHost;
import bridge.plugin.api.BridgeModule;
import bridge.plugin.api.JsUtils;
import io.daltavan.android.config.AppConfig;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge module serving the auth host. All key work assumes API 23 or later, and onActivityCreate
 * returns early below that, so keyStore stays unset.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth extends BridgeModule {
    private static final String LOG_TAG = "FingerprintAuth";

    /**
     * Shared by every instance and set in onActivityCreate. It stays null when the platform is
     * below API 23 or the AndroidKeyStore cannot be obtained, and then ensureKey and
     * onActivityResume do nothing.
     */
    private static KeyStore keyStore;
    /**
     * True once a usable RSA key pair exists under the alias. It is set from the background
     * key-generation thread, so status and save requests made before generation finishes see false
     * and report the key as unavailable.
     */
    private static boolean keyReady;

    /**
     * Keeps an existing key if a decrypt-mode init with it succeeds; otherwise wipes the stored
     * secret and generates a new pair off the main thread. Any other error leaves keyReady false
     * and generates nothing.
     */
    private void ensureKey(final Activity activity, BiometricManager manager) {
        if (keyStore == null) return;

        // The result only decides whether to log; the key check below runs either way. When
        // nothing is enrolled, hasFingerprints also shows its setup toast.
        if (!hasFingerprints(activity, manager)) {
            Log.d(LOG_TAG, "No fingerprints available. Skipping key generation.");
        }

        // check if key exists
        try {
            // An AndroidKeyStore instance must be loaded before its aliases or keys can be read;
            // it takes a null parameter for this.
            keyStore.load(null);
            if (keyStore.containsAlias("io.daltavan.Authentication.Fingerprint.v1")) {
                try {
                    // try using the key
                    Key key = keyStore.getKey("io.daltavan.Authentication.Fingerprint.v1", null);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // For a key bound to user authentication, init throws
                    // KeyPermanentlyInvalidatedException once enrollments have changed since the
                    // key was made. This init is therefore the test of whether the key still
                    // works; nothing is decrypted here.
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    Log.d(LOG_TAG, "Using existing key");
                    keyReady = true;
                    return;
                } catch (Exception e) {
                    if (e instanceof KeyPermanentlyInvalidatedException) {
                        Log.d(LOG_TAG, "Key has been invalidated. Regenerating.");
                    } else {
                        // Any other failure goes to the outer catch, which marks the key not ready
                        // and returns without regenerating.
                        throw e;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error checking key", e);
            keyReady = false;
            return;
        }

        // key did not exist or is invalidated
        deleteSecret(activity, null); // delete previously saved messages if any

        // By now the stored secret has been deleted, because data wrapped by a missing or replaced
        // key could never be unwrapped. Generation runs on the AsyncTask pool so the activity
        // callback is not blocked, and keyReady changes only when it finishes.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator
                            .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                    Log.d(LOG_TAG, "Generating new key");
                    // The private key may only decrypt, with OAEP padding and SHA-256 or SHA-512
                    // digests. Every use needs a fresh strong biometric authentication, which is
                    // why decryptSecret passes its cipher through a BiometricPrompt CryptoObject.
                    // The alias matches the one every other method looks up.
                    keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                            "io.daltavan.Authentication.Fingerprint.v1",
                            KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setUserAuthenticationRequired(true)
                            .setKeySize(2048)
                            .build());

                    keyPairGenerator.generateKeyPair();
                    Log.d(LOG_TAG, "Generated new key");
                    keyReady = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error generating key", e);
                    keyReady = false;
                }

            }
        });

    }

    /**
     * Reads the three stored values and passes them to decryptSecret, turning its outcomes into
     * the error strings the page sees. A user cancel becomes userCanceled, and any failure becomes
     * authenticationFailed, with the exception only logged.
     */
    private void getSecret(final Activity activity, BiometricManager manager, final SecretCallback callback) {
        // A null manager is reported as unimplemented and no decryption is attempted.
        if (manager == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("daltavanAuthentication", Context.MODE_PRIVATE);
        // Only the encrypted message marks a saved secret. The IV and wrapped key are read without
        // their own presence check, and decryptSecret reports a missing one as a failure.
        if (!prefs.contains("encryptedMessage")) {
            if (callback != null) {
                callback.onError("itemNotFound");
            }
            return;
        }

        String encrypted = prefs.getString("encryptedMessage", null);
        String iv = prefs.getString("iv", null);
        String encryptedSecretKey = prefs.getString("encryptedSecretKey", null);
        decryptSecret(activity, encrypted, iv, encryptedSecretKey, new DecryptCallback() {
            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onError("userCanceled");
                }
            }

            @Override
            public void onSuccess(String plainText) {
                if (callback != null) {
                    callback.onSuccess(plainText);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(LOG_TAG, "Error decrypting secret", e);
                if (callback != null) {
                    callback.onError("authenticationFailed");
                }
            }
        });
    }

    /**
     * Reports availability and hasSecret, computing hasSecret first so it is returned even when
     * the feature is unavailable. Availability needs, in order, an enrolled strong biometric,
     * keyReady, and the USE_FINGERPRINT permission; the first one missing short-circuits with
     * false.
     */
    private void getStatus(Activity activity, BiometricManager manager, StatusCallback callback) {
        if (callback == null) return;

        SharedPreferences prefs = activity.getSharedPreferences("daltavanAuthentication", Context.MODE_PRIVATE);
        boolean hasAuth = prefs.contains("encryptedMessage");

        if (!hasFingerprints(activity, manager)) {
            callback.onStatus(false, hasAuth);
            return;
        }

        if (!keyReady) {
            callback.onStatus(false, hasAuth);
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onStatus(false, hasAuth);
            return;
        }

        callback.onStatus(true, hasAuth);
    }

    /**
     * Outcome of decryptSecret: onCancel when the user dismisses the prompt, onFailure for
     * validation, keystore, scan or decryption errors, and onSuccess with the UTF-8 plaintext.
     */
    private interface DecryptCallback {
        void onCancel();
        void onSuccess(String plainText);
        void onFailure(Exception e);
    }

    /**
     * Removes all four stored values in one synchronous commit, but only when a message is
     * present; otherwise it reports itemNotFound. ensureKey calls it with a null callback only for
     * the deletion.
     */
    private void deleteSecret(Activity activity, ActionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }

        SharedPreferences sharedPreferences = activity.getSharedPreferences("daltavanAuthentication", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("encryptedMessage")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("encryptedMessage");
            editor.remove("iv");
            editor.remove("encryptedSecretKey");
            editor.remove("authVersion");
            editor.commit();

            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onError("itemNotFound");
            }
        }


    }

    /**
     * Encrypts the secret and, on success, overwrites any previous entry with the new message, IV,
     * wrapped key and format version 1. No biometric prompt appears, because only the public key
     * is used. Any encryption error reaches the page as genericError, and the exception is
     * dropped.
     */
    private void saveSecret(final Activity activity, String secret, final ActionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }

        encryptSecret(secret, new EncryptCallback() {
            @Override
            public void onEncrypted(String encryptedMessage, String iv, String encryptedSecretKey) {
                // save values
                SharedPreferences.Editor editor = activity.getSharedPreferences("daltavanAuthentication", Context.MODE_PRIVATE).edit();
                editor.putString("encryptedMessage", encryptedMessage);
                editor.putString("iv", iv);
                editor.putString("encryptedSecretKey", encryptedSecretKey);
                editor.putInt("authVersion", 1);
                // commit writes synchronously, so the values are stored before the page is told of
                // success.
                editor.commit();

                if (callback != null) {
                    callback.onSuccess();
                }

            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onError("genericError");
                }
            }
        });
    }

    /**
     * Checks its inputs in a fixed order (message, wrapped key, IV, permission) and reports the
     * first gap as a failure. Otherwise it prepares an RSA unwrap cipher and shows the prompt. The
     * unwrap and the AES decryption happen only inside onAuthenticationSucceeded, on the main
     * executor.
     */
    private void decryptSecret(Activity activity, final String encryptedMessage, final String iv, final String encryptedSecretKey, final DecryptCallback callback) {
        if (callback == null) return;

        Exception exception = null;
        if (encryptedMessage == null) {
            exception = new Exception("Missing cipherText");
        } else if (encryptedSecretKey == null) {
            exception = new Exception("Missing encryptedAESKey");
        } else if (iv == null) {
            exception = new Exception("Missing iv");
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            exception = new Exception("Fingerprint permission denied");
        } else {
            // do the decryption
            try {
                // The private key cannot be used until a biometric authentication is bound to this
                // cipher. init itself can throw here if the key has been invalidated, and that
                // lands in the catch below.
                PrivateKey key = (PrivateKey) keyStore.getKey("io.daltavan.Authentication.Fingerprint.v1", null);
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                cipher.init(Cipher.UNWRAP_MODE, key);

                Executor executor = ContextCompat.getMainExecutor(activity);
                if (activity instanceof FragmentActivity) {
                    BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity)activity, executor, new BiometricPrompt.AuthenticationCallback(){
                        @Override
                        public void onAuthenticationFailed()
                        {
                            super.onAuthenticationFailed();
                            // A rejected scan is only logged: the prompt stays open for another
                            // try and no callback fires yet.
                            Log.e("BIO", "Fingerprint/Face not recognized. User shall retry.");
                        }
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString){
                            super.onAuthenticationError(errorCode, errString);
                            // Dismissal through the Cancel button, by the system or by the user
                            // maps to onCancel. Every other error code becomes a failure.
                            if(errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_USER_CANCELED){
                                Log.w(LOG_TAG, "decrypt(): scan error " + errorCode + ", " + errString);
                                callback.onFailure(new Exception("Error authenticating fingerprint"));

                            } else {
                                callback.onCancel();
                            }
                        }
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult fingerprintResult){
                            super.onAuthenticationSucceeded(fingerprintResult);
                            try{
                                // Only the cipher returned in the result is unlocked by this
                                // authentication, so it, not the outer variable, unwraps the
                                // stored AES key.
                                Key secretKey = fingerprintResult.getCryptoObject().getCipher().unwrap(Base64.decode(encryptedSecretKey, Base64.DEFAULT), "AES", Cipher.SECRET_KEY);
                                Cipher decryptor = Cipher.getInstance("AES/GCM/NoPadding");
                                byte[] ivBytes = Base64.decode(iv, Base64.DEFAULT);
                                decryptor.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
                                // GCM checks its authentication tag in doFinal. An altered
                                // ciphertext, IV or key throws here and reaches the page as
                                // authenticationFailed.
                                byte[] decryptedBytes = decryptor.doFinal(Base64.decode(encryptedMessage, Base64.DEFAULT));
                                String plainText = new String(decryptedBytes, "UTF-8");
                                callback.onSuccess(plainText);
                            }
                            catch(Exception e){
                                Log.w(LOG_TAG, "Scan succeeded but with exception. " + e);
                                callback.onFailure(e);
                            }
                        }
                    });
                    BiometricPrompt.PromptInfo.Builder promptConfigs = new BiometricPrompt.PromptInfo.Builder();
                    promptConfigs.setTitle(activity.getString(R.string.biometrics_dialog_title));
                    promptConfigs.setDescription(activity.getString(R.string.fingerprint_description));
                    // Only strong biometrics are allowed, matching the check in hasFingerprints.
                    // With no device-credential fallback, the prompt needs negative button text.
                    promptConfigs.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    promptConfigs.setConfirmationRequired(false);
                    promptConfigs.setNegativeButtonText("Cancel");
                    // Wrapping the cipher in a CryptoObject ties the keystore's authentication
                    // requirement to the success of this prompt.
                    biometricPrompt.authenticate(promptConfigs.build(), new BiometricPrompt.CryptoObject(cipher));
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "decryptMessage failed. " + e);
                callback.onFailure(e);
            }
            return;
        }

        callback.onFailure(exception);
    }

    /**
     * Hybrid encryption: a fresh 256-bit AES key encrypts the UTF-8 secret with GCM, and the RSA
     * public key wraps that AES key. All three outputs are returned Base64-encoded without line
     * breaks, and a null secret is stored as the empty string.
     */
    private void encryptSecret(String secret, EncryptCallback callback) {
        if (callback == null) return;
        if (secret == null) secret = "";

        // Fails at once while the key pair is missing or still being generated.
        if (!keyReady) {
            callback.onFailure(new Exception("Key not ready"));
            return;
        }

        try {
            // create AES key
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();

            // encrypt the key
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // Public-key operations need no user authentication, so saving works without a prompt.
            PublicKey pubKey = keyStore.getCertificate("io.daltavan.Authentication.Fingerprint.v1").getPublicKey();
            // Rebuilds the key from its X.509 encoding, giving an ordinary public key object for
            // the wrap cipher.
            PublicKey publicKey = KeyFactory.getInstance(pubKey.getAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(pubKey.getEncoded()));

            // Fixes OAEP to SHA-256 for the digest and SHA-1 for MGF1. The unwrap in decryptSecret
            // must use matching parameters, so changing one side alone would make saved secrets
            // unreadable.
            OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.WRAP_MODE, publicKey, spec);
            String encryptedKey = Base64.encodeToString(cipher.wrap(secretKey), Base64.NO_WRAP);

            // encrypt the message
            Cipher secretKeyCipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher picks one itself. It is read back with getIV and
            // stored beside the ciphertext, which carries the GCM tag at its end.
            secretKeyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encodedBytes = secretKeyCipher.doFinal(secret.getBytes("UTF-8"));
            String encryptedMessage = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
            byte[] ivBytes = secretKeyCipher.getIV();
            String ivStr = Base64.encodeToString(ivBytes, Base64.NO_WRAP);

            callback.onEncrypted(encryptedMessage, ivStr, encryptedKey);

        } catch (Exception e) {
            callback.onFailure(e);
        }

    }

    /**
     * Carries the three Base64 strings of a successful encryption, in the order they are stored.
     */
    private interface EncryptCallback {
        void onEncrypted(String encryptedMessage, String iv, String encryptedSecretKey);
        void onFailure(Exception e);
    }

    /**
     * Asks whether a strong biometric can be used now and returns true on success. When nothing is
     * enrolled, it shows a setup toast and falls through to the default false. Every other status,
     * and a null manager, also gives false.
     */
    private boolean hasFingerprints(Activity activity, BiometricManager manager) {
        if (manager == null) {
            return false;
        }
        int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
        switch (manager.canAuthenticate(authenticators)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: // nothing enrolled yet, ask the user to set it up
                // Shown on every call made in this state, including the ensureKey check on each
                // resume.
                Toast.makeText(activity.getApplicationContext(), R.string.biometrics_request_to_setup, Toast.LENGTH_SHORT).show();
            default:
                return false;
        }
    }

    /**
     * Gets the AndroidKeyStore on each activity creation and checks the key. If getInstance
     * throws, keyStore is not assigned and ensureKey is not called.
     */
    @Override
    public <T extends Activity & BridgeHost> void onActivityCreate(T activity, boolean appStartup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Get the AndroidKeyStore and make sure the key exists
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            ensureKey(activity, BiometricManager.from(activity));
        } catch (KeyStoreException e) {
            // if the AndroidKeyStore broke, there's nothing that we can do
            Log.e(LOG_TAG, "Error getting AndroidKeyStore", e);
        }
    }

    @Override
    public <T extends Activity & BridgeHost> boolean shouldOverrideUrl(T activity, Uri uri, JSONObject options) {
        String host = uri.getHost();

        // Every auth URL is handled here, and the method returns false in all cases.
        if ("auth".equals(host)) {
            handleRequest(activity, uri, options);
        }
        return false;
    }

    /**
     * Accepts only the daltavan scheme and auth host, then applies the optional allowlist and
     * dispatches on the path to status, save, delete or get. Any other path, or a rejected URL,
     * gets no callback at all.
     */
    public void handleRequest(final Activity activity, Uri url, JSONObject options)  {
        if (!"daltavan".equals(url.getScheme())) return;

        String host = url.getHost();
        if (!"auth".equals(host)) return;

        BiometricManager biometricManager = BiometricManager.from(activity);

        // check that this url is authorized
        AppConfig config = AppConfig.getInstance(activity);
        // A null or empty allowlist lets every URL pass. Otherwise matches() requires some pattern
        // to cover the whole URL string, not just part of it.
        if (config.authAllowedUrls != null && config.authAllowedUrls.size() > 0) {
            boolean authorized = false;
            for (Pattern pattern : config.authAllowedUrls) {
                Matcher matcher = pattern.matcher(url.toString());
                if (matcher.matches()) {
                    authorized = true;
                    break;
                }
            }

            if (!authorized) {
                Log.e(LOG_TAG, "URL not authorized for fingerprint: " + url.toString());
                return;
            }
        }


        // Captured once and used by every result handler below.
        final String callbackFunction = options.optString("callbackFunction");

        String path = url.getPath();
        if ("/status".equals(path)) {
            getStatus(activity, biometricManager, new StatusCallback() {
                @Override
                public void onStatus(boolean hasFingerprint, boolean hasSecret) {
                    try {
                        if (activity instanceof BridgeHost) {
                            JSONObject jsonObject = new JSONObject();
                            // Both keys carry the same availability flag.
                            jsonObject.put("hasTouchId", hasFingerprint);
                            jsonObject.put("hasAndroidFingerprint", hasFingerprint);
                            jsonObject.put("hasSecret", hasSecret);
                            if (callbackFunction != null) {
                                String js = JsUtils.createCallbackJs(callbackFunction, jsonObject);
                                JsCallbacks.sendResult(((BridgeHost) activity).getJsRunner(), js);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "getStatus Failed: " + je);
                    }
                }
            });
        } else if ("/save".equals(path)
                || "/delete".equals(path)) {
            // Shared by save and delete, so both report success as success true, and failure as
            // success false with an error string.
            ActionCallback actionCallback = new ActionCallback() {
                @Override
                public void onSuccess() {
                    Log.d(LOG_TAG, "onSucess: saved or delete success");
                    try {
                        if (activity instanceof BridgeHost) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", true);
                            if (callbackFunction != null) {
                                String js = JsUtils.createCallbackJs(callbackFunction, jsonObject);
                                JsCallbacks.sendResult(((BridgeHost) activity).getJsRunner(), js);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "Save Failed: " + je);
                    }
                }

                @Override
                public void onError(String errorString) {
                    try {
                        if (activity instanceof BridgeHost) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", false);
                            if (errorString != null) {
                                jsonObject.put("error", errorString);
                            }
                            if (callbackFunction != null) {
                                String js = JsUtils.createCallbackJs(callbackFunction, jsonObject);
                                JsCallbacks.sendResult(((BridgeHost) activity).getJsRunner(), js);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "Save Failed: " + je);
                    }
                }
            };

            if ("/save".equals(path)) {
                String secret = options.optString("secret");
                if (secret == null) secret = "";
                saveSecret(activity, secret, actionCallback);
            } else if ("/delete".equals(path)) {
                deleteSecret(activity, actionCallback);
            }
        } else if ("/get".equals(path)) {
            final String cancelCallback = options.optString("callbackOnCancel");
            // Cancels are reported unless callbackOnCancel is empty, 0, false or no, compared
            // without regard to case. For example, a missing option (which optString returns as
            // empty) or the value No both make callOnCancel false.
            final boolean callOnCancel = !(cancelCallback == null
                    || cancelCallback.isEmpty()
                    || cancelCallback.equalsIgnoreCase("0")
                    || cancelCallback.equalsIgnoreCase("false")
                    || cancelCallback.equalsIgnoreCase("no"));
            getSecret(activity, biometricManager, new SecretCallback() {
                @Override
                public void onSuccess(String secret) {
                    try {
                        if (activity instanceof BridgeHost) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", true);
                            jsonObject.put("secret", secret);
                            if (callbackFunction != null) {
                                String js = JsUtils.createCallbackJs(callbackFunction, jsonObject);
                                JsCallbacks.sendResult(((BridgeHost) activity).getJsRunner(), js);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "GET Failed:" + je);
                    }
                }

                @Override
                public void onError(String errorString) {

                    // With cancel reporting off, a user dismissal sends nothing back; all other
                    // errors are still delivered.
                    if (!callOnCancel && "userCanceled".equals(errorString)) return;

                    try {
                        if (activity instanceof BridgeHost) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("success", false);
                            if (errorString != null) {
                                jsonObject.put("error", errorString);
                            }
                            if (callbackFunction != null) {
                                String js = JsUtils.createCallbackJs(callbackFunction, jsonObject);
                                JsCallbacks.sendResult(((BridgeHost) activity).getJsRunner(), js);
                            }
                        }
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "GET Failed:" + je);
                    }
                }
            });
        }
    }

    /**
     * Re-checks the key on each resume, so an enrollment change made while the app was in the
     * background is detected and the key regenerated before the next request.
     */
    @Override
    public <T extends Activity & BridgeHost> void onActivityResume(T activity) {
        // check the key again and regenerate it if it is missing or invalidated
        if (keyStore != null) {
            ensureKey(activity, BiometricManager.from(activity));
        }
    }

    /**
     * Errors sent: unimplemented, itemNotFound, userCanceled and authenticationFailed.
     */
    public interface SecretCallback {
        void onSuccess(String secret);
        void onError(String errorString);
    }

    /**
     * Errors sent: unimplemented, itemNotFound and genericError.
     */
    public interface ActionCallback {
        void onSuccess();
        void onError(String errorString);
    }

    public interface StatusCallback {
        void onStatus(boolean hasFingerprint, boolean hasSecret);
    }
}
