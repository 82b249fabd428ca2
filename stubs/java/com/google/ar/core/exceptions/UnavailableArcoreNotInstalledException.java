// Stand-in for ARCore's UnavailableArcoreNotInstalledException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the ARCore service is not installed.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
}
