// Stand-in for ARCore's CameraNotAvailableException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the camera is not available to the session.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
