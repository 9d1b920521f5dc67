// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's rigid pose (ARCore is not served by any registry here; see README). */
public class Pose {
    /** Column-major 4×4, as toMatrix writes it. */
    final float[] matrix;

    private Pose(float[] columnMajor) {
        matrix = columnMajor;
    }

    /** Placed at (x, y, z) and turned by the angle about +y (counter-clockwise seen from above). */
    static Pose turned(double yawRadians, double x, double y, double z) {
        float c = (float) Math.cos(yawRadians);
        float s = (float) Math.sin(yawRadians);
        return new Pose(new float[] {c, 0, -s, 0, 0, 1, 0, 0, s, 0, c, 0, (float) x, (float) y, (float) z, 1});
    }

    public float[] getTranslation() {
        return new float[] {matrix[12], matrix[13], matrix[14]};
    }

    public void toMatrix(float[] dest, int offset) {
        System.arraycopy(matrix, 0, dest, offset, 16);
    }

    /** The direction turned into world axes (no translation). */
    double[] rotate(double[] direction) {
        double[] world = new double[3];
        for (int row = 0; row < 3; row++) {
            world[row] = matrix[row] * direction[0] + matrix[4 + row] * direction[1] + matrix[8 + row] * direction[2];
        }
        return world;
    }
}
