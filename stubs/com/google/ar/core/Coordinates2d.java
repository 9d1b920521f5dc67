// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's 2D coordinate systems (ARCore is not served by any registry here; see README). */
public enum Coordinates2d {
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    TEXTURE_NORMALIZED
}
