// Stand-in for ARCore's CameraConfigFilter (com.google.ar.core; the served AAR needs the device's
// ARCore service): the default filter, which lets every camera configuration through.
package com.google.ar.core;

public class CameraConfigFilter {
    public CameraConfigFilter(Session session) {
    }
}
