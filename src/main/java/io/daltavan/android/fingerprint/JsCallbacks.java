package io.daltavan.android.fingerprint;

import bridge.plugin.api.JsRunner;

public class JsCallbacks {
    public static void sendResult(JsRunner fn, String js) {
        if (js != null && fn != null) fn.runJavaScript(js);
    }
}
