/*
 * Stand-in for the app shell's module API (package bridge.plugin.api): runs JavaScript in the shell's web page.
 */
package bridge.plugin.api;

public interface JsRunner {
    void runJavaScript(String js);
}
