// Stand-in for ARCore's TrackingState (com.google.ar.core; the served AAR needs the device's
// ARCore service).
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
