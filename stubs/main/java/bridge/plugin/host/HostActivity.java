/*
 * Stand-in for the app shell that loads this plug-in: one activity that creates FingerprintAuth, calls its lifecycle
 * methods, hands it each URL its web page opens with the URL's options, and runs the answers in its WebView.
 * It is the module's start (see README.md).
 */
package bridge.plugin.host;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import bridge.plugin.api.BridgeHost;
import bridge.plugin.api.JsRunner;
import io.daltavan.android.fingerprint.FingerprintAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class HostActivity extends FragmentActivity implements BridgeHost {
    private final FingerprintAuth module = new FingerprintAuth();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        module.onActivityCreate(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        module.onActivityResume(this);
    }

    @Override
    public JsRunner getJsRunner() {
        return new JsRunner() {
            @Override
            public void runJavaScript(String js) {
                webView.evaluateJavascript(js, null);
            }
        };
    }

    /** What the shell does when its page opens {@code url} with {@code options}, a JSON object's text. */
    public boolean openUrl(String url, String options) throws JSONException {
        return module.shouldOverrideUrl(this, Uri.parse(url), new JSONObject(options));
    }
}
