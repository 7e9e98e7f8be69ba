/*
 * Reads the appconfig.json asset once, on the first getInstance call, and keeps that object for
 * the process. Only authAllowedUrls is read, and each of its strings is compiled as a regular
 * expression.
 */
package io.daltavan.android.config;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's settings, read once from assets/appconfig.json. */
public class AppConfig {
    private static final String LOG_TAG = "AppConfig";
    private static AppConfig instance;

    /** URLs the fingerprint module answers; null or empty lets every daltavan://auth/ URL through. */
    public List<Pattern> authAllowedUrls;

    /**
     * Synchronized so that two threads cannot each build an instance; the contexts of later
     * callers are ignored.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    private AppConfig(Context context) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("appconfig.json"), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
            JSONArray urls = new JSONObject(text.toString()).optJSONArray("authAllowedUrls");
            if (urls != null) {
                authAllowedUrls = new ArrayList<>();
                for (int i = 0; i < urls.length(); i++) {
                    // An invalid expression throws PatternSyntaxException, which the catch below
                    // does not take.
                    authAllowedUrls.add(Pattern.compile(urls.getString(i)));
                }
            }
        } catch (IOException | JSONException e) {
            // A missing asset or bad JSON is only logged: the instance is still cached, and a list
            // begun before a failing getString keeps the entries read so far.
            Log.e(LOG_TAG, "Error reading appconfig.json", e);
        }
    }
}
