// Stand-in for ARCore's UnavailableUserDeclinedInstallationException
// (com.google.ar.core.exceptions; the served AAR needs the device's ARCore service):
// the user declined to install ARCore.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
