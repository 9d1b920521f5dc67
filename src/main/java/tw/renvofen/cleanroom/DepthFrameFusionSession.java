/*
 * Fuses depth frames, one at a time, into a single point cloud and a flat triangle index list.
 * addFrame checks the frame's session, id, the frame cap, timestamp order and gap, and scale
 * status, then asks the mesh builder for a per-frame mesh. prepareCandidate merges that mesh into
 * copies of the fused state through a grid spatial index, and only a successful merge replaces the
 * live fields. Every rejection adds a lasting issue, so snapshot and buildResult report the
 * session as blocked from then on. Methods that read or change fused state synchronize on the
 * instance.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Thread-safe aggregation of independently built depth frames.
 * It fuses bounded frame meshes into one point cloud and triangle
 * index set, merging points that fall within the merge radius.
 */
public final class DepthFrameFusionSession {
    /**
     * Only EMPTY, CAPTURING and BLOCKED are stored in the field; snapshot works out READY_3D from
     * counts and issues.
     */
    public enum State { EMPTY, CAPTURING, READY_3D, BLOCKED }

    public record Options(int maxFrames, int maxFusedPoints, long maxTimestampGapMillis,
                          double mergeRadiusMeters, int minimumFramesForReady,
                          DepthFrameMeshBuilder.Options meshOptions) {
        public Options {
            // maxFusedPoints must be at least 3 so a triangle fits, and the merge radius must be
            // finite and positive because cellFor divides by it as the grid cell size.
            if (maxFrames <= 0 || maxFusedPoints < 3 || maxTimestampGapMillis < 0
                    || !Double.isFinite(mergeRadiusMeters) || mergeRadiusMeters <= 0
                    || minimumFramesForReady <= 0 || minimumFramesForReady > maxFrames) {
                throw new IllegalArgumentException("bounded depth fusion options required");
            }
            Objects.requireNonNull(meshOptions, "mesh options required");
        }

        public static Options defaults() {
            // Up to 120 frames and 200,000 points, a 2,500 ms gap limit, a 0.025 m merge radius,
            // and ready after a single frame.
            return new Options(120, 200_000, 2_500L, 0.025d, 1,
                    DepthFrameMeshBuilder.Options.defaults());
        }
    }

    public record FrameDecision(boolean accepted, String frameId, int acceptedFrames,
                                int rejectedFrames, String reason) {
        public FrameDecision {
            frameId = required(frameId, "frameId");
            reason = required(reason, "reason");
            // The "REJECTED:" prefix must match the accepted flag; reject builds reasons with that
            // prefix, and accepted messages start with "ACCEPTED:".
            if (accepted && reason.startsWith("REJECTED:")) {
                throw new IllegalArgumentException("accepted frame cannot have a rejection reason");
            }
            if (!accepted && !reason.startsWith("REJECTED:")) {
                throw new IllegalArgumentException("rejected frame must explain its reason");
            }
            if (acceptedFrames < 0 || rejectedFrames < 0) {
                throw new IllegalArgumentException("frame counters cannot be negative");
            }
        }
    }

    public record Snapshot(String sessionId, State state, int acceptedFrames,
                           int rejectedFrames, int fusedPointCount,
                           int fusedTriangleCount, List<String> issues) {
        public Snapshot {
            sessionId = required(sessionId, "sessionId");
            Objects.requireNonNull(state, "fusion state required");
            if (acceptedFrames < 0 || rejectedFrames < 0
                    || fusedPointCount < 0 || fusedTriangleCount < 0) {
                throw new IllegalArgumentException("fusion counters cannot be negative");
            }
            // Copied so that later additions to the session's issue set do not show in a snapshot
            // already returned.
            issues = List.copyOf(Objects.requireNonNull(issues, "issues required"));
        }
    }

    private final String sessionId;
    private final Options options;
    private final DepthFrameMeshBuilder builder = new DepthFrameMeshBuilder();
    /**
     * Keyed by frame id to catch duplicate ids; its size is the accepted frame count, and
     * insertion order follows acceptance.
     */
    private final Map<String, DepthFrameMeshBuilder.Result> acceptedResults =
            new LinkedHashMap<>();
    /**
     * The next four fields form one fused state: triangle and index entries are positions in
     * fusedVertices, and triangleKeys holds one key per stored triangle.
     */
    private final List<SceneMeshModel.Vec3> fusedVertices = new ArrayList<>();
    private final List<Integer> fusedTriangles = new ArrayList<>();
    private final Map<Cell, List<Integer>> spatialIndex = new HashMap<>();
    private final Set<String> triangleKeys = new HashSet<>();
    /**
     * Never cleared, so one rejection keeps the session blocked; repeated reasons collapse into
     * one entry while rejectedFrames still counts each.
     */
    private final Set<String> issueSet = new LinkedHashSet<>();
    /**
     * -1 means no frame accepted yet; only accepted frames advance it.
     */
    private long latestTimestamp = -1L;
    /**
     * Null until the first accepted frame, then every later frame must carry the same status.
     */
    private SpatialSurveySession.EvidenceStatus scaleStatus;
    private double validRatioSum;
    private int rejectedFrames;
    private State state = State.EMPTY;

    public DepthFrameFusionSession(String sessionId) {
        this(sessionId, Options.defaults());
    }

    public DepthFrameFusionSession(String sessionId, Options options) {
        this.sessionId = required(sessionId, "sessionId");
        this.options = Objects.requireNonNull(options, "fusion options required");
    }

    public synchronized FrameDecision addFrame(DepthFrameMeshBuilder.DepthFrame frame) {
        Objects.requireNonNull(frame, "depth frame required");
        if (!sessionId.equals(frame.sessionId())) {
            throw new IllegalArgumentException("depth frame belongs to another fusion session");
        }
        // Thrown rather than rejected, so it is not counted; ids of rejected frames are never
        // stored and may be submitted again.
        if (acceptedResults.containsKey(frame.frameId())) {
            throw new IllegalArgumentException("depth frame id already exists");
        }
        if (acceptedResults.size() >= options.maxFrames()) {
            return reject(frame.frameId(), "MAX_FRAMES_REACHED");
        }
        // Checked only against the last accepted frame. Example: last at 1000 with a 2,500 ms
        // limit, a frame at 3500 passes (gap equals the limit) and one at 3501 is rejected.
        if (latestTimestamp >= 0L && frame.capturedAtEpochMillis() <= latestTimestamp) {
            throw new IllegalArgumentException("depth frame timestamp must increase");
        }
        if (latestTimestamp >= 0L && frame.capturedAtEpochMillis()
                - latestTimestamp > options.maxTimestampGapMillis()) {
            return reject(frame.frameId(), "TIMESTAMP_GAP_EXCEEDED");
        }
        if (scaleStatus != null && scaleStatus != frame.scaleStatus()) {
            return reject(frame.frameId(), "SCALE_STATUS_CHANGED");
        }

        DepthFrameMeshBuilder.Result result = builder.build(frame, options.meshOptions());
        if (!result.accepted()) {
            // The builder's issues joined by commas become the reason; an empty list turns into
            // UNKNOWN in reject.
            return reject(frame.frameId(), String.join(",", result.issues()));
        }
        // The candidate works on copies, so a point-cap failure partway through leaves the live
        // state unchanged.
        FusionCandidate candidate = prepareCandidate(result);
        if (!candidate.accepted()) {
            return reject(frame.frameId(), candidate.reason());
        }

        // Commit step: every fused structure is replaced together so they stay consistent.
        acceptedResults.put(frame.frameId(), result);
        fusedVertices.clear();
        fusedVertices.addAll(candidate.vertices());
        fusedTriangles.clear();
        fusedTriangles.addAll(candidate.triangles());
        spatialIndex.clear();
        spatialIndex.putAll(candidate.index());
        triangleKeys.clear();
        triangleKeys.addAll(candidate.triangleKeys());
        latestTimestamp = frame.capturedAtEpochMillis();
        scaleStatus = frame.scaleStatus();
        validRatioSum += result.validSampleRatio();
        state = State.CAPTURING;
        return new FrameDecision(true, frame.frameId(), acceptedResults.size(),
                rejectedFrames, "ACCEPTED: fused " + fusedVertices.size()
                + " points / " + (fusedTriangles.size() / 3) + " triangles");
    }

    public synchronized Snapshot snapshot() {
        int triangles = fusedTriangles.size() / 3;
        // READY_3D needs enough accepted frames, at least one triangle and no issues; any recorded
        // issue then forces BLOCKED.
        State snapshotState = acceptedResults.size() >= options.minimumFramesForReady()
                && triangles > 0 && issueSet.isEmpty() ? State.READY_3D : state;
        if (acceptedResults.isEmpty() && rejectedFrames > 0) snapshotState = State.BLOCKED;
        if (!issueSet.isEmpty()) snapshotState = State.BLOCKED;
        return new Snapshot(sessionId, snapshotState, acceptedResults.size(), rejectedFrames,
                fusedVertices.size(), triangles, new ArrayList<>(issueSet));
    }

    /**
     * Returns copies of the fused lists, so callers cannot change session state. With no frames
     * accepted, all three insufficiency issues are added and the scale status falls back to
     * UNVERIFIED.
     */
    public synchronized DepthFrameMeshBuilder.Result buildResult() {
        List<String> issues = new ArrayList<>(issueSet);
        if (acceptedResults.size() < options.minimumFramesForReady()) {
            issues.add("FUSION_FRAMES_INSUFFICIENT");
        }
        if (fusedVertices.size() < 3) issues.add("FUSION_POINTS_INSUFFICIENT");
        if (fusedTriangles.isEmpty()) issues.add("FUSION_TRIANGLES_INSUFFICIENT");
        SpatialSurveySession.EvidenceStatus status = scaleStatus == null
                ? SpatialSurveySession.EvidenceStatus.UNVERIFIED : scaleStatus;
        if (!issues.isEmpty()) {
            return new DepthFrameMeshBuilder.Result(sessionId, fusedFrameId(),
                    DepthFrameMeshBuilder.State.BLOCKED, status,
                    new ArrayList<>(fusedVertices), new ArrayList<>(fusedTriangles),
                    averageRatio(), issues);
        }
        return new DepthFrameMeshBuilder.Result(sessionId, fusedFrameId(),
                DepthFrameMeshBuilder.State.READY_3D, status,
                new ArrayList<>(fusedVertices), new ArrayList<>(fusedTriangles),
                averageRatio(), Collections.emptyList());
    }

    public synchronized int acceptedFrameCount() { return acceptedResults.size(); }
    public synchronized int rejectedFrameCount() { return rejectedFrames; }
    /**
     * Left unsynchronized because both fields are final and set in the constructor.
     */
    public String sessionId() { return sessionId; }
    public Options options() { return options; }

    private FrameDecision reject(String frameId, String reason) {
        rejectedFrames++;
        // Null or blank reasons are stored as UNKNOWN, so the decision never ends with an empty
        // reason.
        String normalized = reason == null || reason.isBlank() ? "UNKNOWN" : reason;
        issueSet.add(normalized);
        state = State.BLOCKED;
        return new FrameDecision(false, frameId, acceptedResults.size(),
                rejectedFrames, "REJECTED:" + normalized);
    }

    /**
     * Each incoming vertex either maps to an existing fused point within the merge radius or is
     * appended; remap records source index to fused index for rewriting the triangles.
     */
    private FusionCandidate prepareCandidate(DepthFrameMeshBuilder.Result result) {
        List<SceneMeshModel.Vec3> vertices = new ArrayList<>(fusedVertices);
        List<Integer> triangles = new ArrayList<>(fusedTriangles);
        Map<Cell, List<Integer>> index = deepCopyIndex(spatialIndex);
        Set<String> keys = new HashSet<>(triangleKeys);
        int[] remap = new int[result.vertices().size()];
        for (int source = 0; source < result.vertices().size(); source++) {
            SceneMeshModel.Vec3 point = result.vertices().get(source);
            // Points appended earlier from this same frame are already in the copied index, so
            // they can absorb later ones.
            int existing = findNearby(vertices, index, point);
            if (existing >= 0) {
                remap[source] = existing;
                continue;
            }
            // The cap applies only to new points; merged points cost nothing.
            if (vertices.size() >= options.maxFusedPoints()) {
                return FusionCandidate.rejected("MAX_FUSED_POINTS_REACHED");
            }
            remap[source] = vertices.size();
            vertices.add(point);
            Cell cell = cellFor(point);
            index.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(remap[source]);
        }

        List<Integer> sourceTriangles = result.triangleIndices();
        for (int i = 0; i < sourceTriangles.size(); i += 3) {
            int a = remap[sourceTriangles.get(i)];
            int b = remap[sourceTriangles.get(i + 1)];
            int c = remap[sourceTriangles.get(i + 2)];
            // Merging can collapse two corners onto one point, leaving a degenerate triangle that
            // is skipped.
            if (a == b || b == c || a == c) continue;
            String key = triangleKey(a, b, c);
            // The key ignores vertex order, so a triangle already present with any winding is not
            // added twice.
            if (keys.add(key)) {
                triangles.add(a); triangles.add(b); triangles.add(c);
            }
        }
        return new FusionCandidate(true, "ACCEPTED", vertices, triangles, index, keys);
    }

    /**
     * Scans the 27 cells around the point; since cell size equals the radius, any point within the
     * radius lies in one of them. It returns the first match in scan order, not necessarily the
     * nearest.
     */
    private int findNearby(List<SceneMeshModel.Vec3> vertices,
                           Map<Cell, List<Integer>> index,
                           SceneMeshModel.Vec3 point) {
        Cell center = cellFor(point);
        double radiusSquared = options.mergeRadiusMeters() * options.mergeRadiusMeters();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    List<Integer> candidates = index.get(new Cell(center.x() + dx,
                            center.y() + dy, center.z() + dz));
                    if (candidates == null) continue;
                    for (int candidate : candidates) {
                        SceneMeshModel.Vec3 other = vertices.get(candidate);
                        double distanceSquared = square(point.x() - other.x())
                                + square(point.y() - other.y())
                                + square(point.z() - other.z());
                        if (distanceSquared <= radiusSquared) return candidate;
                    }
                }
            }
        }
        return -1;
    }

    private Cell cellFor(SceneMeshModel.Vec3 point) {
        double radius = options.mergeRadiusMeters();
        // Floor keeps negative coordinates in the lower cell: x = -0.01 with radius 0.025 gives
        // -0.4, which floors to -1 rather than truncating to 0.
        return new Cell((int) Math.floor(point.x() / radius),
                (int) Math.floor(point.y() / radius),
                (int) Math.floor(point.z() / radius));
    }

    /**
     * Names the fused mesh by how many frames went into it, such as "fused-3".
     */
    private String fusedFrameId() { return "fused-" + acceptedResults.size(); }
    private double averageRatio() {
        // Mean valid-sample ratio over accepted frames, or 0 when none are accepted.
        return acceptedResults.isEmpty() ? 0d : validRatioSum / acceptedResults.size();
    }

    private static String triangleKey(int a, int b, int c) {
        int min = Math.min(a, Math.min(b, c));
        int max = Math.max(a, Math.max(b, c));
        // The middle value is the sum minus the extremes. Example: (7, 2, 5) gives min 2, max 7,
        // mid 14 - 2 - 7 = 5, key "2:5:7".
        int mid = a + b + c - min - max;
        return min + ":" + mid + ":" + max;
    }

    /**
     * Lists are copied as well as the map, so appending to candidate cells cannot alter the live
     * index.
     */
    private static Map<Cell, List<Integer>> deepCopyIndex(Map<Cell, List<Integer>> source) {
        Map<Cell, List<Integer>> copy = new HashMap<>();
        for (Map.Entry<Cell, List<Integer>> entry : source.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }

    private static double square(double value) { return value * value; }
    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
        // Stored values are trimmed, so the session id match in addFrame compares against the
        // trimmed id.
        return value.trim();
    }

    /**
     * Either carries a complete replacement state, or a reason with empty collections that are
     * never committed.
     */
    private record FusionCandidate(boolean accepted, String reason,
                                   List<SceneMeshModel.Vec3> vertices,
                                   List<Integer> triangles,
                                   Map<Cell, List<Integer>> index,
                                   Set<String> triangleKeys) {
        private static FusionCandidate rejected(String reason) {
            return new FusionCandidate(false, reason, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyMap(), Collections.emptySet());
        }
    }

    /**
     * Integer grid coordinates; record equality and hashing let it serve as a map key.
     */
    private record Cell(int x, int y, int z) { }
}
