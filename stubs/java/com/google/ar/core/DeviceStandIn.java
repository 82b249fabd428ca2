// Stand-in for the AR device behind ARCore (com.google.ar.core; the served AAR needs the device's
// ARCore service and camera): the world the stand-in camera looks at. A test sets the camera pose
// and places planes and images in it; a running Session finds what is placed on its next update().
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

public class DeviceStandIn {
    static Pose cameraPose = Pose.IDENTITY;
    static final List<Plane> planes = new ArrayList<>();
    static final List<AugmentedImage> images = new ArrayList<>();

    /** The camera's pose from the next frame on. */
    public static void setCameraPose(Pose pose) {
        cameraPose = pose;
    }

    /** A flat surface of extentX by extentZ metres centred on centerPose, its local Y axis the normal. */
    public static void placePlane(Pose centerPose, float extentX, float extentZ) {
        planes.add(new Plane(centerPose, extentX, extentZ));
    }

    /** A picture with this name centred on centerPose. */
    public static void placeImage(String name, Pose centerPose) {
        images.add(new AugmentedImage(name, centerPose));
    }

    /** An empty world with the camera at the origin. */
    public static void clear() {
        cameraPose = Pose.IDENTITY;
        planes.clear();
        images.clear();
    }
}
