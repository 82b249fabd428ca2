// Stand-in for ARCore's Camera (com.google.ar.core; the served AAR needs the device's ARCore
// service): the stand-in camera in one frame, tracking at the pose the stand-in device gives it.
package com.google.ar.core;

public class Camera {
    private final Pose pose;
    private final CameraIntrinsics intrinsics;

    Camera(Pose pose, CameraIntrinsics intrinsics) {
        this.pose = pose;
        this.intrinsics = intrinsics;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return intrinsics;
    }

    /** The view matrix: the inverse of the camera pose, column-major. */
    public void getViewMatrix(float[] viewMatrix, int offset) {
        pose.inverse().toMatrix(viewMatrix, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        intrinsics.projectionMatrix(dest, offset, near, far);
    }
}
