/*
 * Fuses a sequence of depth frames into a sparse voxel grid of truncated signed distances, then
 * turns that grid into either sorted voxel samples or a simple quad mesh. Each call to integrate
 * first checks the frame against the session id, scale status and timestamp fixed by earlier
 * accepted frames. It then walks every sampled pixel's ray through the truncation band on a deep
 * copy of the grid, and swaps the copy in only if the whole frame succeeds. snapshot and
 * buildSurfaceResult only read the committed grid. Every public method is synchronized on the
 * instance, so integration and readers never interleave.
 */
package tw.renvofen.cleanroom;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * CPU TSDF 體素引擎。
 *
 * <p>每次整合處理單一 frame，將取樣 pixel 沿 ray 投影至世界座標，將 signed distance 截斷為
 * [-1, 1]，並以 confidence 加權聚合；資料不足或超出體素上限時拒絕整合，不回傳估計 geometry。
 */
public final class DepthTsdfVolume {
    /**
     * Immutable integration settings; the constructor rejects non-finite or out-of-range values.
     * Truncation must be at least one voxel, the depth range must be positive and strictly
     * increasing, minConfidence must lie in [0, 1], and surfaceBand must lie in (0, 1].
     */
    public static final class Options extends RecordTag {
        private final double voxelSizeMeters;
        private final double truncationMeters;
        private final int maxVoxels;
        private final int maxSamplesPerFrame;
        private final int sampleStep;
        private final double minDepthMeters;
        private final double maxDepthMeters;
        private final double minConfidence;
        private final double surfaceBand;
        private final double maxVoxelWeight;

        public Options(double voxelSizeMeters, double truncationMeters, int maxVoxels,
                       int maxSamplesPerFrame, int sampleStep, double minDepthMeters,
                       double maxDepthMeters, double minConfidence,
                       double surfaceBand, double maxVoxelWeight) {
            if (!finite(voxelSizeMeters) || voxelSizeMeters <= 0.0
                    || !finite(truncationMeters) || truncationMeters < voxelSizeMeters
                    || maxVoxels <= 0 || maxSamplesPerFrame <= 0 || sampleStep <= 0
                    || !finite(minDepthMeters) || minDepthMeters <= 0.0
                    || !finite(maxDepthMeters) || maxDepthMeters <= minDepthMeters
                    || !finite(minConfidence) || minConfidence < 0.0 || minConfidence > 1.0
                    || !finite(surfaceBand) || surfaceBand <= 0.0 || surfaceBand > 1.0
                    || !finite(maxVoxelWeight) || maxVoxelWeight <= 0.0) {
                throw new IllegalArgumentException("bounded TSDF options required");
            }
            this.voxelSizeMeters = voxelSizeMeters;
            this.truncationMeters = truncationMeters;
            this.maxVoxels = maxVoxels;
            this.maxSamplesPerFrame = maxSamplesPerFrame;
            this.sampleStep = sampleStep;
            this.minDepthMeters = minDepthMeters;
            this.maxDepthMeters = maxDepthMeters;
            this.minConfidence = minConfidence;
            this.surfaceBand = surfaceBand;
            this.maxVoxelWeight = maxVoxelWeight;
        }

        public double maxDepthMeters() { return maxDepthMeters; }

        public int maxSamplesPerFrame() { return maxSamplesPerFrame; }

        public double maxVoxelWeight() { return maxVoxelWeight; }

        public int maxVoxels() { return maxVoxels; }

        public double minConfidence() { return minConfidence; }

        public double minDepthMeters() { return minDepthMeters; }

        public int sampleStep() { return sampleStep; }

        public double surfaceBand() { return surfaceBand; }

        public double truncationMeters() { return truncationMeters; }

        public double voxelSizeMeters() { return voxelSizeMeters; }

        public static Options defaults() {
            // With 2.5 cm voxels and 10 cm truncation, a ray at depth 2.0 m is walked from 1.90 to
            // 2.10 m in 0.025 m steps, giving 9 samples.
            return new Options(0.025, 0.10, 200_000, 50_000, 1, 0.15, 8.0, 0.5, 0.20, 64.0);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Compares through boxed field arrays, so doubles are matched with Double.equals, and
            // 0.0 and -0.0 count as different values.
            return Arrays.equals(fields(), ((Options) o).fields());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(fields());
        }

        @Override
        public String toString() {
            return "Options[voxelSizeMeters=" + voxelSizeMeters
                    + ", truncationMeters=" + truncationMeters
                    + ", maxVoxels=" + maxVoxels
                    + ", maxSamplesPerFrame=" + maxSamplesPerFrame
                    + ", sampleStep=" + sampleStep
                    + ", minDepthMeters=" + minDepthMeters
                    + ", maxDepthMeters=" + maxDepthMeters
                    + ", minConfidence=" + minConfidence
                    + ", surfaceBand=" + surfaceBand
                    + ", maxVoxelWeight=" + maxVoxelWeight + "]";
        }

        /**
         * The element order here fixes both equality and the hash, so equals and hashCode stay
         * consistent with each other.
         */
        private Object[] fields() {
            return new Object[]{voxelSizeMeters, truncationMeters, maxVoxels, maxSamplesPerFrame,
                    sampleStep, minDepthMeters, maxDepthMeters, minConfidence, surfaceBand,
                    maxVoxelWeight};
        }
    }

    /**
     * Outcome of one integrate call. The constructor enforces that a report is accepted exactly
     * when its issue list is empty.
     */
    public static final class IntegrationReport extends RecordTag {
        private final boolean accepted;
        private final String sessionId;
        private final String frameId;
        private final int sampledPixels;
        private final int validPixels;
        private final int touchedVoxels;
        private final int voxelCount;
        private final List<String> issues;

        public IntegrationReport(boolean accepted, String sessionId, String frameId,
                                 int sampledPixels, int validPixels, int touchedVoxels,
                                 int voxelCount, List<String> issues) {
            sessionId = sessionId == null ? "" : sessionId;
            frameId = frameId == null ? "" : frameId;
            // Copies the issues into an unmodifiable list, so later changes to the caller's list
            // do not show through; a null list throws NullPointerException.
            issues = immutable(issues);
            if (accepted && !issues.isEmpty()) {
                throw new IllegalArgumentException("accepted TSDF integration cannot have issues");
            }
            if (!accepted && issues.isEmpty()) {
                throw new IllegalArgumentException("rejected TSDF integration must explain its issue");
            }
            this.accepted = accepted;
            this.sessionId = sessionId;
            this.frameId = frameId;
            this.sampledPixels = sampledPixels;
            this.validPixels = validPixels;
            this.touchedVoxels = touchedVoxels;
            this.voxelCount = voxelCount;
            this.issues = issues;
        }

        public boolean accepted() { return accepted; }

        public String frameId() { return frameId; }

        public List<String> issues() { return issues; }

        public int sampledPixels() { return sampledPixels; }

        public String sessionId() { return sessionId; }

        public int touchedVoxels() { return touchedVoxels; }

        public int validPixels() { return validPixels; }

        public int voxelCount() { return voxelCount; }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            return Arrays.equals(fields(), ((IntegrationReport) o).fields());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(fields());
        }

        @Override
        public String toString() {
            return "IntegrationReport[accepted=" + accepted
                    + ", sessionId=" + sessionId
                    + ", frameId=" + frameId
                    + ", sampledPixels=" + sampledPixels
                    + ", validPixels=" + validPixels
                    + ", touchedVoxels=" + touchedVoxels
                    + ", voxelCount=" + voxelCount
                    + ", issues=" + issues + "]";
        }

        private Object[] fields() {
            return new Object[]{accepted, sessionId, frameId, sampledPixels, validPixels,
                    touchedVoxels, voxelCount, issues};
        }
    }

    /**
     * Public, read-only view of one stored voxel. It only admits a finite tsdf in [-1, 1] and a
     * weight above zero.
     */
    public static final class VoxelSample extends RecordTag {
        private final int x;
        private final int y;
        private final int z;
        private final double tsdf;
        private final double weight;

        public VoxelSample(int x, int y, int z, double tsdf, double weight) {
            if (!finite(tsdf) || tsdf < -1.0 || tsdf > 1.0
                    || !finite(weight) || weight <= 0.0) {
                throw new IllegalArgumentException("finite bounded TSDF voxel required");
            }
            this.x = x;
            this.y = y;
            this.z = z;
            this.tsdf = tsdf;
            this.weight = weight;
        }

        public double tsdf() { return tsdf; }

        public double weight() { return weight; }

        public int x() { return x; }

        public int y() { return y; }

        public int z() { return z; }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            return Arrays.equals(fields(), ((VoxelSample) o).fields());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(fields());
        }

        @Override
        public String toString() {
            return "VoxelSample[x=" + x + ", y=" + y + ", z=" + z
                    + ", tsdf=" + tsdf + ", weight=" + weight + "]";
        }

        private Object[] fields() {
            return new Object[]{x, y, z, tsdf, weight};
        }
    }

    /**
     * Mutable accumulator used inside the map. integrate copies these before updating, so the
     * committed voxels are never aliased by a candidate map.
     */
    private static final class Voxel {
        double tsdf;
        double weight;

        Voxel(double tsdf, double weight) {
            this.tsdf = tsdf;
            this.weight = weight;
        }

        Voxel copy() { return new Voxel(tsdf, weight); }
    }

    /**
     * Thrown from integrateRay to abort the whole frame as soon as a new voxel would exceed
     * maxVoxels.
     */
    private static final class VolumeLimitExceeded extends RuntimeException {}

    /**
     * Integer grid index; key (x, y, z) covers world coordinates from x*size up to but not
     * including (x+1)*size on each axis.
     */
    private static final class VoxelKey extends RecordTag {
        private final int x;
        private final int y;
        private final int z;

        private VoxelKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int x() { return x; }

        public int y() { return y; }

        public int z() { return z; }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            return Arrays.equals(fields(), ((VoxelKey) o).fields());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(fields());
        }

        @Override
        public String toString() {
            return "VoxelKey[x=" + x + ", y=" + y + ", z=" + z + "]";
        }

        private Object[] fields() {
            return new Object[]{x, y, z};
        }
    }

    private static final double EPSILON = 1e-9;
    /**
     * Committed grid. It is replaced wholesale only at the end of a successful integrate.
     */
    private final Map<VoxelKey, Voxel> voxels = new HashMap<>();
    private final Options options;
    /**
     * Empty until the first accepted frame. While empty, the session and scale-status checks are
     * skipped.
     */
    private String sessionId = "";
    private SpatialSurveySession.EvidenceStatus scaleStatus =
            SpatialSurveySession.EvidenceStatus.UNVERIFIED;
    /**
     * Zero means no frame has been accepted yet, which disables the increasing-timestamp check.
     */
    private long lastTimestamp;
    private int integratedFrameCount;

    public DepthTsdfVolume(Options options) {
        this.options = Objects.requireNonNull(options, "TSDF options required");
    }

    public DepthTsdfVolume() {
        this(Options.defaults());
    }

    public synchronized IntegrationReport integrate(DepthFrameMeshBuilder.DepthFrame frame) {
        Objects.requireNonNull(frame, "depth frame required");
        List<String> preconditions = new ArrayList<>();
        // All three checks run before any sampling, so a rejected frame reports every failing
        // precondition together and leaves the volume unchanged.
        if (!sessionId.isEmpty() && !sessionId.equals(frame.sessionId())) {
            preconditions.add("TSDF_SESSION_MISMATCH");
        }
        if (lastTimestamp > 0L && frame.capturedAtEpochMillis() <= lastTimestamp) {
            preconditions.add("TSDF_TIMESTAMP_NOT_INCREASING");
        }
        if (!sessionId.isEmpty() && frame.scaleStatus() != scaleStatus) {
            preconditions.add("TSDF_SCALE_STATUS_CHANGED");
        }
        if (!preconditions.isEmpty()) {
            return rejected(frame, 0, 0, 0, preconditions);
        }
        float[] depth = frame.depthMeters();
        float[] confidence = frame.confidence();
        // multiplyExact throws ArithmeticException when width times height overflows an int,
        // instead of producing a wrapped pixel count.
        int pixels = Math.multiplyExact(frame.width(), frame.height());
        int step = effectiveSampleStep(pixels);
        int sampled = 0;
        int valid = 0;
        // 於副本上整合，失敗時既有體素保持不變
        Map<VoxelKey, Voxel> candidate = new HashMap<>(voxels.size() + 64);
        // Each voxel is copied, so updates during this frame touch only candidate objects.
        for (Map.Entry<VoxelKey, Voxel> entry : voxels.entrySet()) {
            candidate.put(entry.getKey(), entry.getValue().copy());
        }
        try {
            // Samples every step-th column of every step-th row. For 640x480 with
            // maxSamplesPerFrame 50000, step becomes 4, giving 160*120 = 19200 samples.
            for (int v = 0; v < frame.height(); v += step) {
                for (int u = 0; u < frame.width(); u += step) {
                    sampled++;
                    // The depth and confidence arrays are read in row-major order.
                    int index = v * frame.width() + u;
                    double z = depth[index];
                    double c = confidence[index];
                    if (!validSample(z, c)) {
                        continue;
                    }
                    valid++;
                    integrateRay(candidate, frame, u, v, z, c);
                }
            }
        } catch (VolumeLimitExceeded exceeded) {
            return rejected(frame, sampled, valid, 0,
                    List.of("TSDF_VOXEL_LIMIT_EXCEEDED"));
        }
        if (valid == 0) {
            return rejected(frame, sampled, 0, 0,
                    List.of("TSDF_VALID_SAMPLES_INSUFFICIENT"));
        }
        // Counts only newly created voxels, because the candidate started as a copy of the
        // committed map. For example, 1000 voxels before and 1150 after gives 150; existing voxels
        // that were updated again are not counted.
        int touched = candidate.size() - voxels.size();
        voxels.clear();
        voxels.putAll(candidate);
        // The first accepted frame fixes the session id and scale status that later frames must
        // match.
        if (sessionId.isEmpty()) {
            sessionId = frame.sessionId();
            scaleStatus = frame.scaleStatus();
        }
        lastTimestamp = frame.capturedAtEpochMillis();
        integratedFrameCount++;
        return new IntegrationReport(true, sessionId, frame.frameId(), sampled, valid,
                touched, voxels.size(), Collections.emptyList());
    }

    /**
     * Sorts by x, then y, then z, so the output order does not depend on HashMap iteration order.
     */
    public synchronized List<VoxelSample> snapshot() {
        List<VoxelSample> result = new ArrayList<>(voxels.size());
        for (Map.Entry<VoxelKey, Voxel> entry : voxels.entrySet()) {
            VoxelKey key = entry.getKey();
            Voxel voxel = entry.getValue();
            result.add(new VoxelSample(key.x, key.y, key.z, voxel.tsdf, voxel.weight));
        }
        result.sort(Comparator.comparingInt(VoxelSample::x)
                .thenComparingInt(VoxelSample::y)
                .thenComparingInt(VoxelSample::z));
        return Collections.unmodifiableList(result);
    }

    public synchronized DepthFrameMeshBuilder.Result buildSurfaceResult(String resultFrameId) {
        // The id is trimmed, so a null or whitespace-only id throws IllegalArgumentException.
        resultFrameId = resultFrameId == null ? "" : resultFrameId.trim();
        if (resultFrameId.isEmpty()) {
            throw new IllegalArgumentException("TSDF result frame id required");
        }
        String resultSession = sessionId.isEmpty() ? "tsdf-uninitialized" : sessionId;
        if (voxels.isEmpty()) {
            return blockedResult(resultSession, resultFrameId, "TSDF_VOLUME_EMPTY");
        }
        List<VoxelKey> active = new ArrayList<>();
        for (Map.Entry<VoxelKey, Voxel> entry : voxels.entrySet()) {
            Voxel voxel = entry.getValue();
            // The weight floor drops voxels seen only weakly. For example, a single observation
            // weighted 0.05 stays out until further observations raise its weight to at least 0.1.
            if (voxel.weight >= 0.1 && isSurfaceVoxel(entry.getKey(), voxel)) {
                active.add(entry.getKey());
            }
        }
        active.sort(Comparator.comparingInt(VoxelKey::x)
                .thenComparingInt(VoxelKey::y)
                .thenComparingInt(VoxelKey::z));
        // Fewer than three surface voxels yields a BLOCKED result with no geometry.
        if (active.size() < 3) {
            return blockedResult(resultSession, resultFrameId, "TSDF_SURFACE_INSUFFICIENT");
        }
        List<SceneMeshModel.Vec3> vertices = new ArrayList<>(active.size() * 4);
        List<Integer> triangles = new ArrayList<>(active.size() * 6);
        // 每個表面體素輸出一個垂直於梯度方向的四邊形（兩個三角形）
        for (VoxelKey key : active) {
            SceneMeshModel.Vec3 center = center(key);
            SceneMeshModel.Vec3 normal = gradient(key);
            // Picks a helper axis that is not nearly parallel to the normal, so the cross product
            // is not degenerate.
            SceneMeshModel.Vec3 helper = Math.abs(normal.y()) < 0.9
                    ? new SceneMeshModel.Vec3(0.0, 1.0, 0.0)
                    : new SceneMeshModel.Vec3(1.0, 0.0, 0.0);
            SceneMeshModel.Vec3 tangent = normalized(cross(normal, helper));
            SceneMeshModel.Vec3 bitangent = normalized(cross(normal, tangent));
            // A half-width of 0.45 voxels makes each quad 0.9 voxels wide. With 2.5 cm voxels that
            // is 2.25 cm, leaving a small gap between neighboring quads.
            double half = options.voxelSizeMeters() * 0.45;
            int base = vertices.size();
            vertices.add(add(center, add(scale(tangent, half), scale(bitangent, half))));
            vertices.add(add(center, add(scale(tangent, -half), scale(bitangent, half))));
            vertices.add(add(center, add(scale(tangent, -half), scale(bitangent, -half))));
            vertices.add(add(center, add(scale(tangent, half), scale(bitangent, -half))));
            // The quad is split into triangles (0,1,2) and (0,2,3) over its four corners in order,
            // so both triangles share one winding direction.
            triangles.add(base);
            triangles.add(base + 1);
            triangles.add(base + 2);
            triangles.add(base);
            triangles.add(base + 2);
            triangles.add(base + 3);
        }
        // Coverage is the share of all stored voxels that qualified as surface, for example 300 of
        // 12000 gives 0.025.
        double coverage = (double) active.size() / (double) voxels.size();
        return new DepthFrameMeshBuilder.Result(resultSession, resultFrameId,
                DepthFrameMeshBuilder.State.READY_3D, scaleStatus, vertices, triangles,
                coverage, Collections.emptyList());
    }

    public synchronized Options options() { return options; }

    public synchronized String sessionId() { return sessionId; }

    public synchronized SpatialSurveySession.EvidenceStatus scaleStatus() { return scaleStatus; }

    public synchronized int voxelCount() { return voxels.size(); }

    public synchronized int integratedFrameCount() { return integratedFrameCount; }

    /**
     * A voxel counts as surface when its value lies within surfaceBand of zero, or when any of its
     * six face neighbors has the opposite sign. Missing neighbors read as +1, so a negative voxel
     * next to unobserved space also qualifies.
     */
    private boolean isSurfaceVoxel(VoxelKey key, Voxel voxel) {
        if (Math.abs(voxel.tsdf) <= options.surfaceBand()) {
            return true;
        }
        double current = voxel.tsdf;
        return oppositeSign(current, valueAt(key.x + 1, key.y, key.z))
                || oppositeSign(current, valueAt(key.x - 1, key.y, key.z))
                || oppositeSign(current, valueAt(key.x, key.y + 1, key.z))
                || oppositeSign(current, valueAt(key.x, key.y - 1, key.z))
                || oppositeSign(current, valueAt(key.x, key.y, key.z + 1))
                || oppositeSign(current, valueAt(key.x, key.y, key.z - 1));
    }

    /**
     * Zero is treated as positive, so 0.0 and -0.5 have opposite signs, while 0.0 and 0.3 do not.
     */
    private static boolean oppositeSign(double first, double second) {
        return (first < 0.0 && second >= 0.0) || (first >= 0.0 && second < 0.0);
    }

    /**
     * Back-projects pixel (u, v) with pinhole intrinsics and walks the ray in camera z. The point
     * at z = s is (xn*s, yn*s, s) in camera space, which cameraToWorld then moves into world
     * space. Two samples of one ray can land in the same voxel, and each one updates it.
     */
    private void integrateRay(Map<VoxelKey, Voxel> target, DepthFrameMeshBuilder.DepthFrame frame,
                              int u, int v, double depth, double confidence) {
        double xn = (u - frame.intrinsics().cx()) / frame.intrinsics().fx();
        double yn = (v - frame.intrinsics().cy()) / frame.intrinsics().fy();
        double start = Math.max(options.minDepthMeters(), depth - options.truncationMeters());
        double end = Math.min(options.maxDepthMeters(), depth + options.truncationMeters());
        // Observations keep a weight of at least 0.05 even when confidence is lower.
        double observationWeight = Math.max(0.05, confidence);
        // The EPSILON margin keeps the last sample at end, even when repeated floating-point
        // additions overshoot it slightly.
        for (double sample = start; sample <= end + EPSILON;
             sample += options.voxelSizeMeters()) {
            SceneMeshModel.Vec3 world = frame.cameraToWorld().transform(
                    xn * sample, yn * sample, sample);
            VoxelKey key = keyOf(world);
            Voxel voxel = target.get(key);
            if (voxel == null) {
                // The limit is checked before inserting, so the map never grows beyond maxVoxels.
                if (target.size() >= options.maxVoxels()) {
                    throw new VolumeLimitExceeded();
                }
                voxel = new Voxel(0.0, 0.0);
                target.put(key, voxel);
            }
            // The distance is positive in front of the observed depth and negative behind it. For
            // example, depth 2.0, sample 1.95 and truncation 0.10 give 0.5.
            double signedDistance = clamp((depth - sample) / options.truncationMeters(),
                    -1.0, 1.0);
            // The weight never exceeds maxVoxelWeight. The TSDF value is a running weighted mean
            // over the combined weight before it is capped.
            double nextWeight = Math.min(options.maxVoxelWeight(),
                    voxel.weight + observationWeight);
            // For example, tsdf 0.2 at the 64 cap plus an observation of -1 with weight 1 gives
            // (12.8 - 1) / 65 ≈ 0.1815, and the weight stays 64. A new voxel starts at weight 0,
            // so its first value equals signedDistance.
            voxel.tsdf = (voxel.tsdf * voxel.weight
                    + signedDistance * observationWeight) / (voxel.weight + observationWeight);
            voxel.weight = nextWeight;
        }
    }

    /**
     * Central differences of neighboring values, with missing neighbors read as +1. A zero
     * gradient falls back to +y, so a quad can still be built.
     */
    private SceneMeshModel.Vec3 gradient(VoxelKey key) {
        double dx = valueAt(key.x + 1, key.y, key.z) - valueAt(key.x - 1, key.y, key.z);
        double dy = valueAt(key.x, key.y + 1, key.z) - valueAt(key.x, key.y - 1, key.z);
        double dz = valueAt(key.x, key.y, key.z + 1) - valueAt(key.x, key.y, key.z - 1);
        SceneMeshModel.Vec3 gradient = new SceneMeshModel.Vec3(dx, dy, dz);
        return length(gradient) <= EPSILON ? new SceneMeshModel.Vec3(0, 1, 0)
                : normalized(gradient);
    }

    /**
     * Reads only the committed map, so it is used by the mesh and surface code and never sees an
     * in-progress candidate.
     */
    private double valueAt(int x, int y, int z) {
        Voxel voxel = voxels.get(new VoxelKey(x, y, z));
        return voxel == null ? 1.0 : voxel.tsdf;
    }

    /**
     * For example, key (2, -1, 0) with 0.025 m voxels gives a center at (0.0625, -0.0125, 0.0125).
     */
    private SceneMeshModel.Vec3 center(VoxelKey key) {
        double size = options.voxelSizeMeters();
        return new SceneMeshModel.Vec3((key.x + 0.5) * size, (key.y + 0.5) * size,
                (key.z + 0.5) * size);
    }

    /**
     * floor, rather than an int cast, sends negative coordinates to the right cell. For example,
     * -0.01 / 0.025 = -0.4 maps to -1, not 0.
     */
    private VoxelKey keyOf(SceneMeshModel.Vec3 point) {
        double size = options.voxelSizeMeters();
        return new VoxelKey((int) Math.floor(point.x() / size),
                (int) Math.floor(point.y() / size),
                (int) Math.floor(point.z() / size));
    }

    // 步距加倍直到每 frame 取樣數不超過上限
    private int effectiveSampleStep(int pixels) {
        int step = options.sampleStep();
        // Ceiling division is done in long arithmetic. The step doubles until the estimated count
        // fits: 307200 pixels at step 1, then 76800 at step 2, then 19200 at step 4.
        while (((pixels + step * step - 1L) / (step * step))
                > options.maxSamplesPerFrame()) {
            step = Math.multiplyExact(step, 2);
        }
        return step;
    }

    /**
     * Both ranges are inclusive, and NaN or infinite depth or confidence is rejected.
     */
    private boolean validSample(double depth, double confidence) {
        return finite(depth) && depth >= options.minDepthMeters()
                && depth <= options.maxDepthMeters()
                && finite(confidence) && confidence >= options.minConfidence()
                && confidence <= 1.0;
    }

    /**
     * Reports the committed session when one exists, otherwise the frame's own, together with the
     * current committed voxel count.
     */
    private IntegrationReport rejected(DepthFrameMeshBuilder.DepthFrame frame, int sampled,
                                       int valid, int touched, List<String> issues) {
        return new IntegrationReport(false, sessionId.isEmpty() ? frame.sessionId() : sessionId,
                frame.frameId(), sampled, valid, touched, voxels.size(), issues);
    }

    /**
     * Produces an empty mesh with coverage 0 and the volume's scale status, carrying the single
     * given issue.
     */
    private DepthFrameMeshBuilder.Result blockedResult(String resultSession,
                                                       String frameId, String issue) {
        return new DepthFrameMeshBuilder.Result(resultSession, frameId,
                DepthFrameMeshBuilder.State.BLOCKED, scaleStatus, Collections.emptyList(),
                Collections.emptyList(), 0.0, List.of(issue));
    }

    private static SceneMeshModel.Vec3 add(SceneMeshModel.Vec3 a, SceneMeshModel.Vec3 b) {
        return new SceneMeshModel.Vec3(a.x() + b.x(), a.y() + b.y(), a.z() + b.z());
    }

    private static SceneMeshModel.Vec3 scale(SceneMeshModel.Vec3 value, double factor) {
        return new SceneMeshModel.Vec3(value.x() * factor, value.y() * factor,
                value.z() * factor);
    }

    private static SceneMeshModel.Vec3 cross(SceneMeshModel.Vec3 a, SceneMeshModel.Vec3 b) {
        return new SceneMeshModel.Vec3(a.y() * b.z() - a.z() * b.y(),
                a.z() * b.x() - a.x() * b.z(),
                a.x() * b.y() - a.y() * b.x());
    }

    /**
     * Near-zero vectors fall back to +x instead of dividing by a tiny length.
     */
    private static SceneMeshModel.Vec3 normalized(SceneMeshModel.Vec3 value) {
        double length = length(value);
        if (length <= EPSILON) {
            return new SceneMeshModel.Vec3(1, 0, 0);
        }
        return scale(value, 1.0 / length);
    }

    private static double length(SceneMeshModel.Vec3 value) {
        return Math.sqrt(value.x() * value.x() + value.y() * value.y()
                + value.z() * value.z());
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Takes a defensive copy and wraps it as unmodifiable; a null list throws NullPointerException
     * with the message "values".
     */
    private static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(values, "values")));
    }
}
