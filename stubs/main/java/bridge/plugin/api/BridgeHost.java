/*
 * Stand-in for the app shell's module API (package bridge.plugin.api): what an activity of the shell offers its
 * modules.
 */
package bridge.plugin.api;

public interface BridgeHost {
    JsRunner getJsRunner();
}
