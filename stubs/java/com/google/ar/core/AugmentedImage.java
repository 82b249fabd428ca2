// Stand-in for ARCore's AugmentedImage (com.google.ar.core; the served AAR needs the device's
// ARCore service): a named picture placed in the stand-in world, found by a session whose image
// database holds that name.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AugmentedImage implements Trackable {
    private final String name;
    private final Pose centerPose;
    private final List<Anchor> anchors = new ArrayList<>();

    AugmentedImage(String name, Pose centerPose) {
        this.name = name;
        this.centerPose = centerPose;
    }

    public String getName() {
        return name;
    }

    public Pose getCenterPose() {
        return centerPose;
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
}
