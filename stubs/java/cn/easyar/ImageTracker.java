// Stand-in for EasyAR's ImageTracker (cn.easyar, not served): image tracking is available only
// on an initialized engine.
package cn.easyar;

public class ImageTracker {
    public static boolean isAvailable() {
        return Engine.isInitialized();
    }
}
