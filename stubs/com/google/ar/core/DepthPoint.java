// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/**
 * Stand-in for ARCore's depth point (ARCore is not served by any registry here; see README). The
 * simulated device's hit tests find planes only, so none is ever made.
 */
public final class DepthPoint implements Trackable {
    private DepthPoint() {
    }
}
