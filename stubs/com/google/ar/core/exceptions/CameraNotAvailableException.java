// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core.exceptions;

/** Stand-in for ARCore's exception of this name (ARCore is not served by any registry here; see README). */
public class CameraNotAvailableException extends Exception {
}
