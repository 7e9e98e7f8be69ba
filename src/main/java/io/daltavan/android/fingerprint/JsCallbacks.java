/*
 * Runs a JavaScript string through the bridge runner, doing nothing when either is null.
 */
package io.daltavan.android.fingerprint;

import bridge.plugin.api.JsRunner;

public class JsCallbacks {
    public static void sendResult(JsRunner jsRunner, String js) {
        if (js != null && jsRunner != null) jsRunner.runJavaScript(js);
    }
}
