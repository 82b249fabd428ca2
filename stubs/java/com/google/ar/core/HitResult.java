// Stand-in for ARCore's HitResult (com.google.ar.core; the served AAR needs the device's ARCore
// service): where a ray from the camera met a trackable.
package com.google.ar.core;

public class HitResult {
    private final Pose hitPose;
    private final Trackable trackable;
    final float distance;

    HitResult(Pose hitPose, Trackable trackable, float distance) {
        this.hitPose = hitPose;
        this.trackable = trackable;
        this.distance = distance;
    }

    /** An anchor at the hit, attached to the trackable that was hit. */
    public Anchor createAnchor() {
        return trackable.createAnchor(hitPose);
    }
}
