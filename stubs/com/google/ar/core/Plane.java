// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/**
 * Stand-in for ARCore's detected plane (ARCore is not served by any registry here; see README).
 * The simulated device stands in one box room, 4 m along x, 3 m along z and 2.7 m high, with the
 * centre of its floor at the world origin (y up); its floor, walls and ceiling are the planes.
 */
public class Plane implements Trackable {
    static final double[] ROOM_MIN = {-2.0, 0.0, -1.5};
    static final double[] ROOM_MAX = {2.0, 2.7, 1.5};
    /** Index = axis × 2 + side (1 on the maximum side): x walls, floor, ceiling, z walls. */
    static final Plane[] ROOM = new Plane[6];
    static final int CEILING = 3;
    private static final double TOLERANCE_METERS = 1e-3;

    static {
        for (int index = 0; index < ROOM.length; index++) {
            ROOM[index] = new Plane(index / 2, index % 2 == 1 ? ROOM_MAX[index / 2] : ROOM_MIN[index / 2]);
        }
    }

    /** The axis that the plane is normal to (0 = x, 1 = y, 2 = z), and its coordinate on it. */
    final int axis;
    private final double offset;

    private Plane(int axis, double offset) {
        this.axis = axis;
        this.offset = offset;
    }

    /** True when the pose lies on this surface, within the room's extent. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] point = pose.getTranslation();
        for (int i = 0; i < 3; i++) {
            double low = i == axis ? offset : ROOM_MIN[i];
            double high = i == axis ? offset : ROOM_MAX[i];
            if (point[i] < low - TOLERANCE_METERS || point[i] > high + TOLERANCE_METERS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Where a ray from a point inside the room leaves it: {t, surface index}, the hit being
     * origin + t × direction.
     */
    static double[] cast(float[] origin, double[] direction) {
        double nearest = Double.POSITIVE_INFINITY;
        int surface = -1;
        for (int axis = 0; axis < 3; axis++) {
            if (direction[axis] == 0) {
                continue;
            }
            int side = direction[axis] > 0 ? 1 : 0;
            double t = ((side == 1 ? ROOM_MAX[axis] : ROOM_MIN[axis]) - origin[axis]) / direction[axis];
            if (t < nearest) {
                nearest = t;
                surface = axis * 2 + side;
            }
        }
        return new double[] {nearest, surface};
    }
}
