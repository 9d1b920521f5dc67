// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's pinhole intrinsics of the CPU image (ARCore is not served by any registry here; see README). */
public class CameraIntrinsics {
    private final float[] focalLength;
    private final float[] principalPoint;
    private final int[] imageDimensions;

    CameraIntrinsics(float[] focalLength, float[] principalPoint, int[] imageDimensions) {
        this.focalLength = focalLength;
        this.principalPoint = principalPoint;
        this.imageDimensions = imageDimensions;
    }

    public float[] getFocalLength() {
        return focalLength.clone();
    }

    public float[] getPrincipalPoint() {
        return principalPoint.clone();
    }

    public int[] getImageDimensions() {
        return imageDimensions.clone();
    }
}
