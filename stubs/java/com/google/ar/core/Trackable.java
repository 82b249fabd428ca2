// Stand-in for ARCore's Trackable (com.google.ar.core; the served AAR needs the device's ARCore
// service): something the session tracks, to which anchors can be attached.
package com.google.ar.core;

import java.util.Collection;

public interface Trackable {
    Anchor createAnchor(Pose pose);

    TrackingState getTrackingState();

    Collection<Anchor> getAnchors();
}
