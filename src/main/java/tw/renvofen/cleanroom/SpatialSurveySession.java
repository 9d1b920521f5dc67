/*
 * Gathers BLE distance readings, camera frames, videos, surface spans, a scale and an origin for
 * one session id. It checks that evidence and either reports a 3D snapshot or draws each span as a
 * wall on a PlanModel. Each add method rejects evidence whose session id differs, and each
 * mutating call moves the state to CAPTURING. build3dSnapshot and projectToPlan rerun
 * validateEvidence and then set READY_3D, READY_2D or BLOCKED. Every public method except
 * sessionId is synchronized on the instance, so the shared collections and the state change under
 * one lock.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Survey state that turns captured 3D evidence into a 2D plan. It never
 * invents missing evidence.
 */
public final class SpatialSurveySession {
    /**
     * Five minutes, or 300,000 ms: the widest allowed gap between a span's camera frame and the
     * timestamp of the last BLE measurement.
     */
    private static final long MAX_EVIDENCE_SKEW_MILLIS = 5 * 60_000L;

    /**
     * No method sets EMPTY again, so the session holds it only until the first mutating call.
     */
    public enum State {
        EMPTY,
        CAPTURING,
        READY_3D,
        READY_2D,
        BLOCKED
    }

    /**
     * Only CONFIRMED_APP_READBACK gets special handling: projectToPlan requires it for the scale,
     * and confirmBleMeasurement upgrades readings to it.
     */
    public enum EvidenceStatus {
        UNVERIFIED,
        INFERRED,
        CONFIRMED_APP_READBACK
    }

    public record Point3(double x, double y, double z) {
        /**
         * Rejects NaN and infinite coordinates, so every stored point has finite components.
         */
        public Point3 {
            if (!finite(x) || !finite(y) || !finite(z)) {
                throw new IllegalArgumentException("3D point must be finite");
            }
        }
    }

    public record CameraFrame(
            String sessionId,
            String frameId,
            String contentUri,
            String sha256,
            long capturedAtEpochMillis,
            boolean poseKnown,
            boolean depthAvailable
    ) {
        public CameraFrame {
            sessionId = required(sessionId, "sessionId");
            frameId = required(frameId, "frameId");
            contentUri = required(contentUri, "contentUri");
            if (!contentUri.startsWith("content://")) {
                throw new IllegalArgumentException("camera frame must use content URI");
            }
            // The digest is lowercased before the check, so an upper-case hex digest passes and is
            // stored lowercased.
            sha256 = required(sha256, "sha256").toLowerCase();
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("camera frame sha256 must be 64 hexadecimal characters");
            }
            if (capturedAtEpochMillis <= 0) {
                throw new IllegalArgumentException("camera frame timestamp must be positive");
            }
        }
    }

    public record VideoEvidence(
            String sessionId,
            String captureId,
            String contentUri,
            String sha256,
            String mimeType,
            long capturedAtEpochMillis
    ) {
        /**
         * Videos are stored and returned, but validateEvidence does not require any.
         */
        public VideoEvidence {
            sessionId = required(sessionId, "sessionId");
            captureId = required(captureId, "captureId");
            contentUri = required(contentUri, "contentUri");
            if (!contentUri.startsWith("content://")) {
                throw new IllegalArgumentException("video must use content URI");
            }
            sha256 = required(sha256, "sha256").toLowerCase();
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("video sha256 must be 64 hexadecimal characters");
            }
            // The type is lowercased first, so "Video/MP4" passes as "video/mp4".
            mimeType = required(mimeType, "mimeType").toLowerCase();
            if (!mimeType.startsWith("video/")) {
                throw new IllegalArgumentException("video evidence must use video/* MIME type");
            }
            if (capturedAtEpochMillis <= 0) {
                throw new IllegalArgumentException("video timestamp must be positive");
            }
        }
    }

    public record SurfaceSpan(
            String sessionId,
            String spanId,
            String frameId,
            Point3 start,
            Point3 end,
            double confidence,
            EvidenceStatus status
    ) {
        public SurfaceSpan {
            sessionId = required(sessionId, "sessionId");
            spanId = required(spanId, "spanId");
            frameId = required(frameId, "frameId");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            double dx = end.x() - start.x();
            double dz = end.z() - start.z();
            // Only x and z count, because projection drops y. A span from (0,0,0) to (0,3,0) has a
            // floor length of 0 and is rejected.
            if (Math.hypot(dx, dz) <= 1e-9) {
                throw new IllegalArgumentException("surface span must have a non-zero floor projection");
            }
            // The finite check runs first, so NaN fails, while 0 and 1 themselves are accepted.
            if (!finite(confidence) || confidence < 0 || confidence > 1) {
                throw new IllegalArgumentException("confidence must be within [0,1]");
            }
            if (status == null) {
                throw new IllegalArgumentException("surface evidence status is required");
            }
        }
    }

    public record BleMeasurement(
            String sessionId,
            long sequence,
            String deviceId,
            double meters,
            double accuracyMeters,
            long capturedAtEpochMillis,
            EvidenceStatus status
    ) {
        public BleMeasurement {
            sessionId = required(sessionId, "sessionId");
            deviceId = required(deviceId, "deviceId");
            // Sequence and meters must be strictly positive. Ordering across readings is enforced
            // by addBleMeasurement, not here.
            if (sequence <= 0 || !finite(meters) || meters <= 0) {
                throw new IllegalArgumentException("BLE measurement must be positive");
            }
            // Zero accuracy is allowed, unlike meters.
            if (!finite(accuracyMeters) || accuracyMeters < 0) {
                throw new IllegalArgumentException("BLE accuracy must be non-negative");
            }
            if (capturedAtEpochMillis <= 0) {
                throw new IllegalArgumentException("BLE timestamp must be positive");
            }
            if (status == null) {
                throw new IllegalArgumentException("BLE evidence status is required");
            }
        }
    }

    public record ScaleCalibration(
            String evidenceId,
            double metersPerWorldUnit,
            EvidenceStatus status
    ) {
        public ScaleCalibration {
            evidenceId = required(evidenceId, "evidenceId");
            // The factor multiplies offsets from the origin: 0.5 turns an offset of 4 world units
            // into 2 m.
            if (!finite(metersPerWorldUnit) || metersPerWorldUnit <= 0) {
                throw new IllegalArgumentException("scale must be positive");
            }
            if (status == null) {
                throw new IllegalArgumentException("scale evidence status is required");
            }
        }
    }

    public record Snapshot(
            String sessionId,
            State state,
            List<BleMeasurement> bleMeasurements,
            List<CameraFrame> cameraFrames,
            List<VideoEvidence> videos,
            List<SurfaceSpan> surfaceSpans,
            List<String> issues
    ) {
        /**
         * Each list is copied into an unmodifiable list, so a snapshot does not change when the
         * session does. A null list throws NullPointerException.
         */
        public Snapshot {
            sessionId = required(sessionId, "sessionId");
            if (state == null) {
                throw new IllegalArgumentException("state is required");
            }
            bleMeasurements = immutable(bleMeasurements);
            cameraFrames = immutable(cameraFrames);
            videos = immutable(videos);
            surfaceSpans = immutable(surfaceSpans);
            issues = immutable(issues);
        }
    }

    public record ProjectionResult(boolean accepted, PlanModel plan, List<String> issues) {
        public ProjectionResult {
            issues = immutable(issues);
            // Accepted must equal "plan present and no issues": (true, plan, ["X"]) throws,
            // (false, plan, []) throws, and (false, null, ["X"]) is fine.
            if (accepted != (plan != null && issues.isEmpty())) {
                throw new IllegalArgumentException("projection result must agree with plan and issues");
            }
        }
    }

    private final String sessionId;
    /**
     * Kept in strictly increasing sequence order, so the last element has the highest sequence.
     */
    private final List<BleMeasurement> bleMeasurements = new ArrayList<>();
    /**
     * Keyed by frameId for span lookups. HashMap order means the frame lists returned are not in
     * insertion order.
     */
    private final Map<String, CameraFrame> cameraFrames = new HashMap<>();
    private final List<VideoEvidence> videos = new ArrayList<>();
    private final List<SurfaceSpan> surfaceSpans = new ArrayList<>();
    /**
     * scale and origin stay null until set, and projectToPlan reports each one that is missing.
     */
    private ScaleCalibration scale;
    private Point3 origin;
    private State state = State.EMPTY;

    public SpatialSurveySession(String sessionId) {
        this.sessionId = required(sessionId, "sessionId");
    }

    public synchronized void addBleMeasurement(BleMeasurement measurement) {
        // A null measurement passes null here, which throws IllegalArgumentException before the
        // measurement is dereferenced below.
        requireSession(measurement == null ? null : measurement.sessionId());
        // The new sequence must exceed the last one: 3 after 5, or 5 after 5, is rejected.
        // Timestamps are not compared.
        if (!bleMeasurements.isEmpty() && measurement.sequence() <= bleMeasurements.get(bleMeasurements.size() - 1).sequence()) {
            throw new IllegalArgumentException("BLE sequence must increase within a survey session");
        }
        bleMeasurements.add(measurement);
        state = State.CAPTURING;
    }

    /**
     * Linear search by sequence. An already confirmed reading comes back unchanged, without
     * touching the state.
     */
    public synchronized BleMeasurement confirmBleMeasurement(long sequence) {
        if (sequence <= 0) {
            throw new IllegalArgumentException("BLE sequence must be positive");
        }
        for (int index = 0; index < bleMeasurements.size(); index++) {
            BleMeasurement current = bleMeasurements.get(index);
            if (current.sequence() != sequence) {
                continue;
            }
            if (current.status() == EvidenceStatus.CONFIRMED_APP_READBACK) {
                return current;
            }
            // Records are immutable, so confirmation builds a copy with the new status.
            BleMeasurement confirmed = new BleMeasurement(
                    current.sessionId(),
                    current.sequence(),
                    current.deviceId(),
                    current.meters(),
                    current.accuracyMeters(),
                    current.capturedAtEpochMillis(),
                    EvidenceStatus.CONFIRMED_APP_READBACK
            );
            // Replacing at the same index keeps the sequence order that latestTimestamp depends
            // on.
            bleMeasurements.set(index, confirmed);
            state = State.CAPTURING;
            return confirmed;
        }
        throw new IllegalArgumentException("BLE sequence was not observed in this survey session: " + sequence);
    }

    public synchronized void addCameraFrame(CameraFrame frame) {
        requireSession(frame == null ? null : frame.sessionId());
        // putIfAbsent inserts and detects a duplicate id in one call. On a duplicate, the first
        // frame is kept.
        if (cameraFrames.putIfAbsent(frame.frameId(), frame) != null) {
            throw new IllegalArgumentException("camera frame id already exists");
        }
        state = State.CAPTURING;
    }

    public synchronized void addVideo(VideoEvidence video) {
        requireSession(video == null ? null : video.sessionId());
        // Uniqueness is by capture id only; the same digest under another id is accepted.
        if (videos.stream().anyMatch(existing -> existing.captureId().equals(video.captureId()))) {
            throw new IllegalArgumentException("video capture id already exists");
        }
        videos.add(video);
        state = State.CAPTURING;
    }

    public synchronized void addSurfaceSpan(SurfaceSpan span) {
        requireSession(span == null ? null : span.sessionId());
        // Frames must be added before the spans that cite them.
        if (!cameraFrames.containsKey(span.frameId())) {
            throw new IllegalArgumentException("surface span references an unknown camera frame");
        }
        if (surfaceSpans.stream().anyMatch(existing -> existing.spanId().equals(span.spanId()))) {
            throw new IllegalArgumentException("surface span id already exists");
        }
        surfaceSpans.add(span);
        state = State.CAPTURING;
    }

    /**
     * Not session-checked. Replaces any earlier scale and drops a READY state back to CAPTURING,
     * so a new projection is needed.
     */
    public synchronized void setScaleCalibration(ScaleCalibration next) {
        scale = Objects.requireNonNull(next, "scale");
        state = State.CAPTURING;
    }

    public synchronized void setOrigin(Point3 next) {
        origin = Objects.requireNonNull(next, "origin");
        state = State.CAPTURING;
    }

    /**
     * The BLOCKED or READY_3D result is stored as the session state, not only returned.
     */
    public synchronized Snapshot build3dSnapshot() {
        List<String> issues = validateEvidence();
        State effectiveState = issues.isEmpty() ? State.READY_3D : State.BLOCKED;
        state = effectiveState;
        return new Snapshot(
                sessionId,
                effectiveState,
                bleMeasurements,
                new ArrayList<>(cameraFrames.values()),
                videos,
                surfaceSpans,
                issues
        );
    }

    public synchronized ProjectionResult projectToPlan(String floorId, String floorName) {
        // validateEvidence returns a fresh mutable list, so the projection-only codes can be
        // appended.
        List<String> issues = validateEvidence();
        // An UNVERIFIED or INFERRED scale blocks projection just like a missing one.
        if (scale == null || scale.status() != EvidenceStatus.CONFIRMED_APP_READBACK) {
            issues.add("SCALE_NOT_CONFIRMED");
        }
        if (origin == null) {
            issues.add("ORIGIN_NOT_SET");
        }
        if (!issues.isEmpty()) {
            state = State.BLOCKED;
            return new ProjectionResult(false, null, issues);
        }

        PlanModel plan = new PlanModel();
        // For "floor-1" the plan is used as constructed. Any other id is added with 0.0 as the
        // third argument, "floor-1" is removed, and the new id is selected.
        if (!"floor-1".equals(floorId)) {
            plan.addFloor(floorId, floorName, 0.0);
            plan.removeFloor("floor-1");
            plan.selectFloor(floorId);
        }

        // Spans become walls in insertion order, and y is discarded. With origin (1,0,2), scale
        // 0.5 and start (3,1.5,6), the wall starts at ((3-1)*0.5, (6-2)*0.5) = (1.0, 2.0).
        for (SurfaceSpan span : surfaceSpans) {
            double startX = (span.start().x() - origin.x()) * scale.metersPerWorldUnit();
            double startY = (span.start().z() - origin.z()) * scale.metersPerWorldUnit();
            double endX = (span.end().x() - origin.x()) * scale.metersPerWorldUnit();
            double endY = (span.end().z() - origin.z()) * scale.metersPerWorldUnit();
            plan.addWall(new PlanModel.Point(startX, startY), new PlanModel.Point(endX, endY));
        }
        state = State.READY_2D;
        // A non-null plan with an empty issue list meets the ProjectionResult invariant.
        return new ProjectionResult(true, plan, Collections.emptyList());
    }

    public synchronized State state() {
        return state;
    }

    public String sessionId() {
        return sessionId;
    }

    /**
     * Copied under the lock; later additions or confirmations do not appear in the returned list.
     */
    public synchronized List<BleMeasurement> bleMeasurements() {
        return immutable(bleMeasurements);
    }

    public synchronized List<CameraFrame> cameraFrames() {
        return immutable(new ArrayList<>(cameraFrames.values()));
    }

    public synchronized List<VideoEvidence> videos() {
        return immutable(videos);
    }

    public synchronized List<SurfaceSpan> surfaceSpans() {
        return immutable(surfaceSpans);
    }

    /**
     * With no frames, noneMatch on an empty stream is true, so CAMERA_FRAME_MISSING,
     * CAMERA_POSE_UNAVAILABLE and DEPTH_UNAVAILABLE are all reported.
     */
    private List<String> validateEvidence() {
        List<String> issues = new ArrayList<>();
        if (bleMeasurements.isEmpty()) {
            issues.add("BLE_MEASUREMENT_MISSING");
        }
        if (cameraFrames.isEmpty()) {
            issues.add("CAMERA_FRAME_MISSING");
        }
        if (cameraFrames.values().stream().noneMatch(CameraFrame::poseKnown)) {
            issues.add("CAMERA_POSE_UNAVAILABLE");
        }
        if (cameraFrames.values().stream().noneMatch(CameraFrame::depthAvailable)) {
            issues.add("DEPTH_UNAVAILABLE");
        }
        // At least two spans are needed; an empty span list also skips the loop below.
        if (surfaceSpans.size() < 2) {
            issues.add("SURFACE_SPANS_INSUFFICIENT");
        }

        for (SurfaceSpan span : surfaceSpans) {
            CameraFrame frame = cameraFrames.get(span.frameId());
            if (frame == null) {
                issues.add("SPAN_FRAME_MISSING:" + span.spanId());
                continue;
            }
            // With no BLE readings this is Long.MAX_VALUE. A frame at 1000 then gives |1000 -
            // Long.MAX_VALUE|, which exceeds the limit, so every span is flagged.
            long newestEvidence = latestTimestamp();
            // A frame at 1,000,000 ms with last BLE at 1,400,000 ms differs by 400,000, over
            // 300,000, so the span is flagged.
            if (Math.abs(frame.capturedAtEpochMillis() - newestEvidence) > MAX_EVIDENCE_SKEW_MILLIS) {
                issues.add("EVIDENCE_TIMESTAMP_SKEW:" + span.spanId());
            }
        }
        return issues;
    }

    /**
     * Takes the reading with the highest sequence, not the greatest timestamp. The two differ when
     * readings arrive with out-of-order times.
     */
    private long latestTimestamp() {
        return bleMeasurements.isEmpty()
                ? Long.MAX_VALUE
                : bleMeasurements.get(bleMeasurements.size() - 1).capturedAtEpochMillis();
    }

    private void requireSession(String sourceSessionId) {
        // A null id counts as a mismatch, which is how null evidence becomes
        // IllegalArgumentException in the add methods.
        if (sourceSessionId == null || !sessionId.equals(sourceSessionId)) {
            throw new IllegalArgumentException("evidence belongs to another survey session");
        }
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * The blank check runs before trimming, and callers receive the trimmed value.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value.trim();
    }

    private static <T> List<T> immutable(List<T> values) {
        // Copying before wrapping keeps the result fixed even if the source list changes later.
        return Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(values, "values")));
    }
}
