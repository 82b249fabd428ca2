// Stand-in for ARCore's Plane (com.google.ar.core; the served AAR needs the device's ARCore
// service): a flat surface of the stand-in world, a rectangle of extentX by extentZ metres centred
// on its pose, whose local Y axis is the surface normal.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Plane implements Trackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;
    private final List<Anchor> anchors = new ArrayList<>();

    Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose, anchors);
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    @Override
    public Collection<Anchor> getAnchors() {
        return new ArrayList<>(anchors);
    }

    /** Whether a world point lies on this plane's rectangle, within tolerance metres of its surface. */
    boolean contains(float[] point, float tolerance) {
        float[] local = centerPose.inverse().transformPoint(point);
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[1]) <= tolerance && Math.abs(local[2]) <= extentZ / 2;
    }
}
