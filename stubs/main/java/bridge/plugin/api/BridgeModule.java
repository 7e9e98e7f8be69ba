/*
 * Stand-in for the app shell's module API (package bridge.plugin.api): the shell that loads this plug-in is another
 * program. The base class of a shell module, with the lifecycle calls the module overrides; each does nothing here.
 */
package bridge.plugin.api;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class BridgeModule {
    public <T extends Activity & BridgeHost> void onActivityCreate(T activity, boolean appStartup) {
    }

    public <T extends Activity & BridgeHost> boolean shouldOverrideUrl(T activity, Uri uri, JSONObject options) {
        return false;
    }

    public <T extends Activity & BridgeHost> void onActivityResume(T activity) {
    }
}
