// Stand-in for ARCore's UnavailableSdkTooOldException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the ARCore service no longer supports this SDK.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
}
