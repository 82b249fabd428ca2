// Stand-in for ARCore's CameraConfig (com.google.ar.core; the served AAR needs the device's ARCore
// service): one image size the stand-in camera can deliver, with the intrinsics it has at that size.
package com.google.ar.core;

import android.util.Size;

public class CameraConfig {
    private final Size imageSize;
    final CameraIntrinsics intrinsics;

    /** A camera of the given image size and horizontal field of view, square pixels, centred. */
    CameraConfig(int width, int height, double horizontalFovDegrees) {
        imageSize = new Size(width, height);
        float focal = (float) (width / 2.0 / Math.tan(Math.toRadians(horizontalFovDegrees) / 2));
        intrinsics = new CameraIntrinsics(focal, focal, width / 2f, height / 2f, width, height);
    }

    public Size getImageSize() {
        return imageSize;
    }
}
