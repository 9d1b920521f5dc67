package tw.renvofen.cleanroom;

import java.util.List;

/**
 * Turns ARCore's camera pose, a column-major OpenGL camera-to-world matrix (camera x right, y up,
 * looking along −z), into the row-major pose of {@link DepthFrameMeshBuilder}, whose camera axes
 * are x right, y down and z forward, so back-projected depth lands in front of the camera.
 */
public final class ArCorePoseAdapter {
    private ArCorePoseAdapter() {
    }

    public static Result fromOpenGlCameraPose(float[] openGlColumnMajor, boolean tracking) {
        if (!tracking) {
            return rejected("ARCORE_POSE_NOT_TRACKING");
        }
        if (openGlColumnMajor == null || openGlColumnMajor.length != 16) {
            return rejected("ARCORE_POSE_MATRIX_MALFORMED");
        }
        double[] rowMajor = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                // Transposed; the camera's y and z axes turn round, which negates those two columns.
                double flip = column == 1 || column == 2 ? -1 : 1;
                rowMajor[row * 4 + column] = flip * openGlColumnMajor[column * 4 + row];
            }
        }
        try {
            return new Result(true, List.of(), DepthFrameMeshBuilder.Pose.rowMajor(rowMajor));
        } catch (IllegalArgumentException notFiniteOrNotAffine) {
            return rejected("ARCORE_POSE_MATRIX_MALFORMED");
        }
    }

    private static Result rejected(String issue) {
        return new Result(false, List.of(issue), null);
    }

    /** Accepted exactly when a pose is present and no issue is listed. */
    public record Result(boolean accepted, List<String> issues, DepthFrameMeshBuilder.Pose pose) {
        public Result {
            issues = List.copyOf(issues);
            if (accepted != (pose != null && issues.isEmpty())) {
                throw new IllegalArgumentException("ARCore pose result must agree with pose and issues");
            }
        }
    }
}
