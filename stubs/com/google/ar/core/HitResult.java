// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's hit-test result (ARCore is not served by any registry here; see README). */
public class HitResult {
    private final Trackable trackable;
    private final Pose hitPose;

    HitResult(Trackable trackable, Pose hitPose) {
        this.trackable = trackable;
        this.hitPose = hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return hitPose;
    }
}
