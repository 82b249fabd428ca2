// Stand-in for ARCore's NotYetAvailableException (com.google.ar.core.exceptions; the served AAR
// needs the device's ARCore service): what was asked for is not available yet, e.g. a camera image
// before the camera has delivered one.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException(String message) {
        super(message);
    }
}
