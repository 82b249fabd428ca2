// Stand-in for ARCore's Anchor (com.google.ar.core; the served AAR needs the device's ARCore
// service): a fixed pose in the world, held by the session or by the trackable it is attached to
// until it is detached.
package com.google.ar.core;

import java.util.Collection;

public class Anchor {
    private final Pose pose;
    private final Collection<Anchor> holder;
    private TrackingState trackingState = TrackingState.TRACKING;

    Anchor(Pose pose, Collection<Anchor> holder) {
        this.pose = pose;
        this.holder = holder;
        holder.add(this);
    }

    public Pose getPose() {
        return pose;
    }

    public void detach() {
        holder.remove(this);
        trackingState = TrackingState.STOPPED;
    }
}
