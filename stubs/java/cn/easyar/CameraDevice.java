// Stand-in for EasyAR's CameraDevice (cn.easyar, not served): a camera is available when the
// device reports one.
package cn.easyar;

public class CameraDevice {
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        return android.hardware.Camera.getNumberOfCameras() > 0;
    }
}
