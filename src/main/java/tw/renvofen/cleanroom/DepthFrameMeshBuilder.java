/*
 * Turns one depth frame into a world-space triangle mesh and can project that mesh's floor into a
 * 2D plan. build samples the depth grid every sampleStep pixels and back-projects each valid
 * sample through the pinhole intrinsics and the camera-to-world pose. It then joins neighbouring
 * samples into up to two triangles per grid cell, keeping only triangles whose edges are short.
 * The resulting Result is what projectFloorToPlan consumes: it keeps vertices near a given height
 * and builds plan walls and a room from the convex hull of their x/z coordinates. The records
 * check their inputs in compact constructors, and DepthFrame and Pose clone their arrays.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class DepthFrameMeshBuilder {
    /**
     * Upper bound on width times height, enforced by the DepthFrame constructor with a long
     * product so that the check itself cannot overflow.
     */
    private static final int MAX_PIXELS = 8_000_000;
    /**
     * Shared tolerance, used both for the collinearity test in the hull and for checking the pose
     * matrix's bottom row.
     */
    private static final double EPSILON = 1e-9;

    public Result build(DepthFrame frame) {
        return build(frame, Options.defaults());
    }

    public Result build(DepthFrame frame, Options options) {
        Objects.requireNonNull(frame, "depth frame required");
        Objects.requireNonNull(options, "reconstruction options required");
        int step = options.sampleStep();
        // Ceiling division counts the sampled positions per row, for example width 641 with step 2
        // gives (641 + 1) / 2 = 321 columns, matching x = 0, 2, ..., 640.
        int columns = (frame.width() + step - 1) / step;
        int rows = (frame.height() + step - 1) / step;
        // Maps each sampled grid cell to its vertex position, with -1 marking a rejected sample;
        // multiplyExact throws instead of wrapping on overflow.
        int[] vertexIndex = new int[Math.multiplyExact(columns, rows)];
        Arrays.fill(vertexIndex, -1);
        // The frame accessors return clones, so the arrays are fetched once here rather than per
        // pixel.
        float[] depth = frame.depthMeters();
        float[] confidence = frame.confidence();
        List<SceneMeshModel.Vec3> vertices = new ArrayList<>();
        int totalPixels = 0;
        int acceptedPixels = 0;
        for (int y = 0; y < frame.height(); y += step) {
            for (int x = 0; x < frame.width(); x += step) {
                totalPixels++;
                int pixelIndex = y * frame.width() + x;
                double z = depth[pixelIndex];
                double weight = confidence[pixelIndex];
                // A rejected sample keeps -1 in vertexIndex, so later no triangle uses it.
                if (!validDepth(z, weight, options)) continue;
                // Pinhole back-projection scales the pixel offset by depth over focal length, for
                // example x = 400, cx = 320, z = 2, fx = 500 gives cameraX = 80 * 2 / 500 = 0.32.
                double cameraX = (x - frame.intrinsics().cx()) * z / frame.intrinsics().fx();
                double cameraY = (y - frame.intrinsics().cy()) * z / frame.intrinsics().fy();
                SceneMeshModel.Vec3 world = frame.cameraToWorld().transform(cameraX, cameraY, z);
                // x and y are multiples of step here, so the divisions are exact and give the
                // sampled column and row.
                int sampledIndex = (y / step) * columns + x / step;
                // The index is recorded before the add, so it equals the new vertex's position in
                // the list.
                vertexIndex[sampledIndex] = vertices.size();
                vertices.add(world);
                acceptedPixels++;
            }
        }

        List<Integer> triangles = new ArrayList<>();
        // Each cell of four sampled corners is split along the topRight to bottomLeft diagonal; a
        // missing corner drops only the triangles that use it.
        for (int row = 0; row + 1 < rows; row++) {
            for (int column = 0; column + 1 < columns; column++) {
                int topLeft = vertexIndex[row * columns + column];
                int topRight = vertexIndex[row * columns + column + 1];
                int bottomLeft = vertexIndex[(row + 1) * columns + column];
                int bottomRight = vertexIndex[(row + 1) * columns + column + 1];
                // Both triangles use the same winding order, topLeft, bottomLeft, topRight and
                // then topRight, bottomLeft, bottomRight.
                addTriangleIfLocal(triangles, vertices, topLeft, bottomLeft, topRight, options.maxTriangleEdgeMeters());
                addTriangleIfLocal(triangles, vertices, topRight, bottomLeft, bottomRight, options.maxTriangleEdgeMeters());
            }
        }

        // The ratio counts sampled positions, not every pixel, and stays in [0, 1] as the Result
        // constructor requires.
        double validRatio = totalPixels == 0 ? 0.0 : acceptedPixels / (double) totalPixels;
        List<String> issues = new ArrayList<>();
        // Fewer than three accepted samples also means no triangles, so both codes are reported
        // together in that case.
        if (acceptedPixels < 3) issues.add("DEPTH_SAMPLES_INSUFFICIENT");
        if (triangles.isEmpty()) issues.add("DEPTH_TRIANGLES_INSUFFICIENT");
        return issues.isEmpty()
                ? new Result(frame.sessionId(), frame.frameId(), State.READY_3D, frame.scaleStatus(), vertices, triangles, validRatio, List.of())
                : new Result(frame.sessionId(), frame.frameId(), State.BLOCKED, frame.scaleStatus(), vertices, triangles, validRatio, issues);
    }

    public ProjectionResult projectFloorToPlan(
            Result mesh,
            String floorId,
            String floorName,
            double worldFloorY,
            double bandMeters,
            double minimumAreaSquareMeters
    ) {
        Objects.requireNonNull(mesh, "mesh result required");
        List<String> issues = new ArrayList<>();
        if (!mesh.accepted()) issues.addAll(mesh.issues());
        // Projection requires the depth scale to be CONFIRMED_APP_READBACK, on top of any issues
        // carried over from a blocked mesh.
        if (mesh.scaleStatus() != SpatialSurveySession.EvidenceStatus.CONFIRMED_APP_READBACK) {
            issues.add("DEPTH_SCALE_NOT_CONFIRMED");
        }
        if (!finite(worldFloorY) || !finite(bandMeters) || bandMeters < 0) issues.add("FLOOR_BAND_INVALID");
        if (!finite(minimumAreaSquareMeters) || minimumAreaSquareMeters <= 0) issues.add("MINIMUM_AREA_INVALID");
        // On invalid input the method returns with an empty hull and zero origin before it touches
        // any vertex.
        if (!issues.isEmpty()) return new ProjectionResult(false, null, List.of(), 0, 0, issues);

        List<PlanModel.Point> candidates = new ArrayList<>();
        for (SceneMeshModel.Vec3 vertex : mesh.vertices()) {
            // The band test is inclusive and treats world y as vertical; world x and z become the
            // plan's x and y.
            if (Math.abs(vertex.y() - worldFloorY) <= bandMeters) {
                candidates.add(new PlanModel.Point(vertex.x(), vertex.z()));
            }
        }
        // Exact duplicate points are removed before the hull is computed.
        List<PlanModel.Point> hull = convexHull(deduplicate(candidates));
        double area = polygonArea(hull);
        if (hull.size() < 3) issues.add("FLOOR_POINTS_INSUFFICIENT");
        // A hull with fewer than three points has area 0, so with a positive minimum it also
        // triggers this code.
        if (area < minimumAreaSquareMeters) issues.add("FLOOR_AREA_BELOW_THRESHOLD");
        if (!issues.isEmpty()) return new ProjectionResult(false, null, hull, 0, 0, issues);

        // The origin is the hull's minimum x and z, so local coordinates are non-negative; both
        // values are returned so callers can map plan points back to world space.
        double originX = hull.stream().mapToDouble(PlanModel.Point::x).min().orElse(0);
        double originZ = hull.stream().mapToDouble(PlanModel.Point::y).min().orElse(0);
        List<PlanModel.Point> local = new ArrayList<>();
        for (PlanModel.Point point : hull) {
            local.add(new PlanModel.Point(point.x() - originX, point.y() - originZ));
        }
        PlanModel plan = new PlanModel();
        // For any floorId other than "floor-1", the floor is added before "floor-1" is removed and
        // the new floor selected.
        if (!"floor-1".equals(floorId)) {
            plan.addFloor(floorId, floorName, 0);
            plan.removeFloor("floor-1");
            plan.selectFloor(floorId);
        }
        // The modulo joins the last hull point back to the first, closing the wall loop.
        for (int i = 0; i < local.size(); i++) {
            plan.addWall(local.get(i), local.get((i + 1) % local.size()));
        }
        plan.addRoom("observed-floor-" + mesh.frameId(), local);
        return new ProjectionResult(true, plan, hull, originX, originZ, List.of());
    }

    private static void addTriangleIfLocal(
            List<Integer> triangles,
            List<SceneMeshModel.Vec3> vertices,
            int first,
            int second,
            int third,
            double maxEdge
    ) {
        // A negative index marks a rejected sample, so any cell triangle touching one is skipped.
        if (first < 0 || second < 0 || third < 0) return;
        // A triangle is skipped if any edge is longer than maxEdge (0.35 m by default), so
        // surfaces at different depths are not bridged.
        if (edge(vertices.get(first), vertices.get(second)) > maxEdge
                || edge(vertices.get(second), vertices.get(third)) > maxEdge
                || edge(vertices.get(third), vertices.get(first)) > maxEdge) return;
        triangles.add(first);
        triangles.add(second);
        triangles.add(third);
    }

    private static double edge(SceneMeshModel.Vec3 a, SceneMeshModel.Vec3 b) {
        return Math.sqrt(square(a.x() - b.x()) + square(a.y() - b.y()) + square(a.z() - b.z()));
    }

    /**
     * Bounds are inclusive, and NaN or infinite depth or confidence fails the finite checks.
     */
    private static boolean validDepth(double value, double confidence, Options options) {
        return finite(value) && value >= options.minDepthMeters() && value <= options.maxDepthMeters()
                && finite(confidence) && confidence >= options.minConfidence() && confidence <= 1.0;
    }

    private static List<PlanModel.Point> deduplicate(List<PlanModel.Point> points) {
        List<PlanModel.Point> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (PlanModel.Point point : points) {
            // The hex form keys on exact double values, so 0.0 and -0.0 count as different points.
            String key = Double.toHexString(point.x()) + ":" + Double.toHexString(point.y());
            if (seen.add(key)) result.add(point);
        }
        return result;
    }

    // Monotone chain: lower hull, then upper hull appended to the same list.
    private static List<PlanModel.Point> convexHull(List<PlanModel.Point> input) {
        // Zero or one point is already its own hull and is returned as an unmodifiable copy.
        if (input.size() <= 1) return List.copyOf(input);
        List<PlanModel.Point> points = new ArrayList<>(input);
        points.sort(Comparator.comparingDouble(PlanModel.Point::x).thenComparingDouble(PlanModel.Point::y));
        List<PlanModel.Point> hull = new ArrayList<>();
        for (PlanModel.Point point : points) {
            // Points that make a clockwise or near-collinear turn are popped, so the hull runs
            // counter-clockwise and drops collinear points.
            while (hull.size() >= 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= EPSILON) {
                hull.remove(hull.size() - 1);
            }
            hull.add(point);
        }
        // Setting lower one past the lower hull's size stops the upper pass from popping points
        // that belong to the lower hull.
        int lower = hull.size() + 1;
        for (int i = points.size() - 2; i >= 0; i--) {
            PlanModel.Point point = points.get(i);
            while (hull.size() >= lower && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= EPSILON) {
                hull.remove(hull.size() - 1);
            }
            hull.add(point);
        }
        // The upper pass ends by adding points.get(0) again, which duplicates the hull's first
        // point, so it is removed.
        hull.remove(hull.size() - 1);
        return List.copyOf(hull);
    }

    /**
     * Positive when o to a to b turns counter-clockwise, for example o = (0,0), a = (1,0), b =
     * (0,1) gives 1 * 1 - 0 * 0 = 1.
     */
    private static double cross(PlanModel.Point o, PlanModel.Point a, PlanModel.Point b) {
        return (a.x() - o.x()) * (b.y() - o.y()) - (a.y() - o.y()) * (b.x() - o.x());
    }

    /**
     * Shoelace formula, for example the unit square (0,0), (1,0), (1,1), (0,1) sums 0 + 1 + 1 + 0
     * = 2, giving area 1.
     */
    private static double polygonArea(List<PlanModel.Point> points) {
        if (points.size() < 3) return 0;
        double twiceArea = 0;
        for (int i = 0; i < points.size(); i++) {
            PlanModel.Point first = points.get(i);
            PlanModel.Point second = points.get((i + 1) % points.size());
            twiceArea += first.x() * second.y() - second.x() * first.y();
        }
        return Math.abs(twiceArea) / 2.0;
    }

    private static double square(double value) {
        return value * value;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    private static float[] copyAndRequire(float[] values, int expected, String name) {
        if (values == null || values.length != expected) {
            throw new IllegalArgumentException(name + " must match depth dimensions");
        }
        // Cloning means later changes to the caller's array do not reach the frame.
        return values.clone();
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
        // Values are stored trimmed, and a blank value is rejected.
        return value.trim();
    }

    private static <T> List<T> immutable(List<T> values) {
        // Copying before wrapping hides later changes to the source list from the record.
        return Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(values, "values")));
    }

    public enum State { READY_3D, BLOCKED }

    public record Options(
            int sampleStep,
            double minDepthMeters,
            double maxDepthMeters,
            double minConfidence,
            double maxTriangleEdgeMeters
    ) {
        /**
         * Depth bounds must be positive and ordered, confidence within [0, 1], and the step and
         * edge limit positive.
         */
        public Options {
            if (sampleStep <= 0 || !finite(minDepthMeters) || !finite(maxDepthMeters)
                    || minDepthMeters <= 0 || maxDepthMeters <= minDepthMeters
                    || !finite(minConfidence) || minConfidence < 0 || minConfidence > 1
                    || !finite(maxTriangleEdgeMeters) || maxTriangleEdgeMeters <= 0) {
                throw new IllegalArgumentException("bounded depth reconstruction options required");
            }
        }

        public static Options defaults() {
            // Defaults sample every pixel, accept 0.15 to 8 m at confidence 0.5 or higher, and
            // limit triangle edges to 0.35 m.
            return new Options(1, 0.15, 8.0, 0.5, 0.35);
        }
    }

    public record DepthFrame(
            String sessionId,
            String frameId,
            long capturedAtEpochMillis,
            int width,
            int height,
            float[] depthMeters,
            float[] confidence,
            Intrinsics intrinsics,
            Pose cameraToWorld,
            SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        public DepthFrame {
            sessionId = required(sessionId, "sessionId");
            frameId = required(frameId, "frameId");
            if (capturedAtEpochMillis <= 0) throw new IllegalArgumentException("depth timestamp must be positive");
            // The long cast keeps width times height from overflowing before it is compared with
            // MAX_PIXELS.
            if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
                throw new IllegalArgumentException("depth dimensions are outside the supported bound");
            }
            // Both sample arrays must hold exactly width times height values, row by row as build
            // indexes them.
            int expected = Math.multiplyExact(width, height);
            depthMeters = copyAndRequire(depthMeters, expected, "depth samples");
            confidence = copyAndRequire(confidence, expected, "confidence samples");
            Objects.requireNonNull(intrinsics, "camera intrinsics required");
            Objects.requireNonNull(cameraToWorld, "camera pose required");
            Objects.requireNonNull(scaleStatus, "depth scale evidence status required");
        }

        @Override
        public float[] depthMeters() {
            return depthMeters.clone();
        }

        @Override
        public float[] confidence() {
            return confidence.clone();
        }
    }

    public record Intrinsics(double fx, double fy, double cx, double cy) {
        public Intrinsics {
            if (!finite(fx) || !finite(fy) || fx <= 0 || fy <= 0
                    || !finite(cx) || !finite(cy)) {
                throw new IllegalArgumentException("positive focal lengths and finite principal point required");
            }
        }
    }

    public static final class Pose {
        private final double[] matrix;

        /**
         * The matrix is 4x4 in row-major order and must be finite, with a bottom row of 0, 0, 0,
         * 1.
         */
        private Pose(double[] values) {
            if (values == null || values.length != 16) {
                throw new IllegalArgumentException("pose requires a 4x4 matrix");
            }
            matrix = values.clone();
            for (double value : matrix) {
                if (!finite(value)) throw new IllegalArgumentException("pose matrix must be finite");
            }
            if (Math.abs(matrix[12]) > EPSILON || Math.abs(matrix[13]) > EPSILON
                    || Math.abs(matrix[14]) > EPSILON || Math.abs(matrix[15] - 1.0) > EPSILON) {
                throw new IllegalArgumentException("pose matrix must be affine homogeneous");
            }
        }

        public static Pose identity() {
            return new Pose(new double[] {
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
            });
        }

        public static Pose rowMajor(double[] matrix) {
            return new Pose(matrix);
        }

        public double[] rowMajor() {
            return matrix.clone();
        }

        /**
         * Applies the upper three rows to the point (x, y, z, 1), so indices 3, 7 and 11 act as
         * the translation.
         */
        SceneMeshModel.Vec3 transform(double x, double y, double z) {
            return new SceneMeshModel.Vec3(
                    matrix[0] * x + matrix[1] * y + matrix[2] * z + matrix[3],
                    matrix[4] * x + matrix[5] * y + matrix[6] * z + matrix[7],
                    matrix[8] * x + matrix[9] * y + matrix[10] * z + matrix[11]
            );
        }
    }

    public record Result(
            String sessionId,
            String frameId,
            State state,
            SpatialSurveySession.EvidenceStatus scaleStatus,
            List<SceneMeshModel.Vec3> vertices,
            List<Integer> triangleIndices,
            double validSampleRatio,
            List<String> issues
    ) {
        public Result {
            sessionId = required(sessionId, "sessionId");
            frameId = required(frameId, "frameId");
            Objects.requireNonNull(state, "mesh state required");
            Objects.requireNonNull(scaleStatus, "mesh scale status required");
            vertices = immutable(vertices);
            triangleIndices = immutable(triangleIndices);
            if (!finite(validSampleRatio) || validSampleRatio < 0 || validSampleRatio > 1) {
                throw new IllegalArgumentException("valid sample ratio must be within [0,1]");
            }
            issues = immutable(issues);
            // A ready mesh needs at least three vertices, some triangles and no issues, while a
            // blocked one needs at least one issue.
            if (state == State.READY_3D && (!issues.isEmpty() || vertices.size() < 3 || triangleIndices.isEmpty())) {
                throw new IllegalArgumentException("ready mesh must have vertices, triangles, and no issues");
            }
            if (state == State.BLOCKED && issues.isEmpty()) {
                throw new IllegalArgumentException("blocked mesh must explain its issue");
            }
        }

        public boolean accepted() {
            return state == State.READY_3D && issues.isEmpty();
        }

        /**
         * Only an accepted mesh converts; the source label is built from the frame id.
         */
        public SceneMeshModel.Mesh toSceneMesh(String meshId, SpatialSceneComposer.Rgb color) {
            if (!accepted()) throw new IllegalStateException("blocked depth mesh cannot enter a 3D scene");
            return new SceneMeshModel.Mesh(
                    meshId,
                    SceneMeshModel.Role.OBSERVED_SURFACE,
                    "depth:" + frameId,
                    vertices,
                    triangleIndices,
                    Objects.requireNonNull(color, "mesh color required")
            );
        }
    }

    public record ProjectionResult(
            boolean accepted,
            PlanModel plan,
            List<PlanModel.Point> hull,
            double worldOriginX,
            double worldOriginZ,
            List<String> issues
    ) {
        public ProjectionResult {
            hull = immutable(hull);
            issues = immutable(issues);
            // A projection is accepted exactly when it has a plan and no issues.
            if (accepted != (plan != null && issues.isEmpty())) {
                throw new IllegalArgumentException("projection result must agree with plan and issues");
            }
        }
    }
}
