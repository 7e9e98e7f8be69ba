/*
 * Stand-in for the app shell's module API (package bridge.plugin.api): the JavaScript that answers the web page.
 */
package bridge.plugin.api;

import org.json.JSONObject;

public final class JsUtils {
    private JsUtils() {
    }

    /** The call of the page's function {@code callbackFunction} with {@code data}; null when no function is named. */
    public static String createCallbackJs(String callbackFunction, JSONObject data) {
        if (callbackFunction == null || callbackFunction.isEmpty()) return null;
        return callbackFunction + "(" + data + ");";
    }
}
