// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's tracking state (ARCore is not served by any registry here; see README). */
public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
