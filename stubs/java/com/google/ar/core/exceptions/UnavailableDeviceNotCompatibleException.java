// Stand-in for ARCore's UnavailableDeviceNotCompatibleException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the device does not support AR.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
}
