// Stand-in for EasyAR's Engine (cn.easyar, not served): the engine's licence check. It holds no
// licence and makes none, so it refuses every key; errorMessage() tells why the last
// initialization failed.
package cn.easyar;

import android.app.Activity;

public class Engine {
    private static boolean initialized = false;
    private static String lastError = "";

    public static boolean initialize(Activity activity, String key) {
        initialized = false;
        lastError = "EasyAR license key refused: this engine validates no key.";
        return initialized;
    }

    public static String errorMessage() {
        return lastError;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
