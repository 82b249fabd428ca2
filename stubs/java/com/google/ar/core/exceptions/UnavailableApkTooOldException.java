// Stand-in for ARCore's UnavailableApkTooOldException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the installed ARCore service is too old.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
}
