/*
 * Coordinates one survey capture session: it gates BLE, depth, video and surface evidence by a
 * small state machine and turns the survey and the TSDF volume into 3D snapshots or 2D floor
 * plans. Every public method that touches state is synchronized on the coordinator, so the survey,
 * the TSDF and the set of depth frame ids change together. Evidence is accepted only while
 * CAPTURING, so start() must come first. Evidence problems come back as Decision values, while
 * state-machine misuse throws IllegalStateException. Building a snapshot or projection
 * re-validates all gathered evidence and moves the state to a READY state or to BLOCKED.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * State owner for survey capture.  It admits BLE, depth, video and surface
 * evidence into the survey and fuses accepted depth frames into its TSDF.
 */
public final class SurveyCaptureCoordinator {
    private final String sessionId;
    private final DepthTsdfVolume tsdf;
    private final SpatialSurveySession survey;
    private final Options options;
    /**
     * Ids of depth frames that passed both TSDF integration and the survey commit; its size is
     * what maxCameraFrames limits.
     */
    private final Set<String> depthFrameIds = new HashSet<>();
    /**
     * Moves IDLE -> CAPTURING on start(), then to READY_3D, READY_2D or BLOCKED when outputs are
     * built, and to CLOSED on close().
     */
    private State state = State.IDLE;

    public enum State { IDLE, CAPTURING, READY_3D, READY_2D, BLOCKED, CLOSED }

    public record Options(
            int maxCameraFrames,
            int maxVideoEvidence,
            long maxFrameEvidenceSkewMillis,
            long maxVideoEvidenceSkewMillis,
            boolean requireVideoForPlan) {
        public Options {
            // Zero skew is allowed and means the timestamps must match exactly; negative limits
            // and non-positive counts are refused.
            if (maxCameraFrames <= 0 || maxVideoEvidence <= 0
                    || maxFrameEvidenceSkewMillis < 0 || maxVideoEvidenceSkewMillis < 0) {
                throw new IllegalArgumentException("bounded survey capture options required");
            }
        }
        /**
         * Keeps the video skew limit at 5 * 60 * 1000 = 300000 ms when the caller gives only one
         * skew value.
         */
        public Options(int maxCameraFrames, int maxVideoEvidence,
                       long maxFrameEvidenceSkewMillis, boolean requireVideoForPlan) {
            this(maxCameraFrames, maxVideoEvidence,
                    maxFrameEvidenceSkewMillis, 5 * 60 * 1000L, requireVideoForPlan);
        }
        public static Options defaults() {
            return new Options(1000, 32, 2000, 5 * 60 * 1000L, true);
        }
    }

    public record Decision(boolean accepted, String itemId, State state, List<String> issues) {
        /**
         * A null itemId becomes "" so callers never see null. Accepted decisions must have no
         * issues and rejected ones at least one.
         */
        public Decision {
            itemId = itemId == null ? "" : itemId;
            if (state == null) throw new IllegalArgumentException("decision state required");
            issues = List.copyOf(Objects.requireNonNull(issues, "decision issues required"));
            if (accepted && !issues.isEmpty()) {
                throw new IllegalArgumentException("accepted decision cannot contain issues");
            }
            if (!accepted && issues.isEmpty()) {
                throw new IllegalArgumentException("rejected decision must explain its issue");
            }
        }
    }

    public record DepthCapture(
            DepthFrameMeshBuilder.DepthFrame frame,
            SpatialSurveySession.CameraFrame evidence) {
        /**
         * Pairs a depth frame with the camera evidence for the same session and frame id, and
         * rejects evidence that lacks a known pose or depth.
         */
        public DepthCapture {
            Objects.requireNonNull(frame, "depth frame required");
            Objects.requireNonNull(evidence, "camera evidence required");
            if (!frame.sessionId().equals(evidence.sessionId())) {
                throw new IllegalArgumentException("depth and camera evidence sessions must match");
            }
            if (!frame.frameId().equals(evidence.frameId())) {
                throw new IllegalArgumentException("depth and camera evidence frame ids must match");
            }
            if (!evidence.poseKnown() || !evidence.depthAvailable()) {
                throw new IllegalArgumentException("camera evidence must declare pose and depth availability");
            }
        }
    }

    public record Snapshot(
            String sessionId,
            State state,
            SpatialSurveySession.Snapshot evidence,
            List<DepthTsdfVolume.VoxelSample> voxels,
            int integratedDepthFrames,
            List<String> issues) {
        public Snapshot {
            // The id is trimmed by required(), so " s1 " is stored as "s1".
            sessionId = required(sessionId, "sessionId");
            if (state == null) throw new IllegalArgumentException("snapshot state required");
            Objects.requireNonNull(evidence, "survey evidence snapshot required");
            voxels = List.copyOf(Objects.requireNonNull(voxels, "voxel readback required"));
            if (integratedDepthFrames < 0) {
                throw new IllegalArgumentException("depth frame count cannot be negative");
            }
            issues = List.copyOf(Objects.requireNonNull(issues, "snapshot issues required"));
        }
    }

    public SurveyCaptureCoordinator(String sessionId) {
        this(sessionId, new DepthTsdfVolume(), Options.defaults());
    }

    public SurveyCaptureCoordinator(String sessionId, DepthTsdfVolume tsdf, Options options) {
        this.sessionId = required(sessionId, "sessionId");
        this.tsdf = Objects.requireNonNull(tsdf, "TSDF volume required");
        this.options = Objects.requireNonNull(options, "survey capture options required");
        survey = new SpatialSurveySession(this.sessionId);
    }

    public synchronized void start() {
        requireNotClosed();
        // From READY_3D or READY_2D this does nothing, so evidence calls keep throwing until the
        // state is BLOCKED again.
        if (state == State.IDLE || state == State.BLOCKED) state = State.CAPTURING;
    }

    /**
     * No closed check here, so repeated calls are harmless. After this call every method except
     * state(), sessionId(), integratedDepthFrames() and voxelCount() throws.
     */
    public synchronized void close() {
        state = State.CLOSED;
    }

    public synchronized Decision addBleMeasurement(SpatialSurveySession.BleMeasurement measurement) {
        // Called outside the try, so a wrong state throws instead of becoming a rejected Decision.
        requireCapturing();
        try {
            survey.addBleMeasurement(measurement);
            return accepted(measurement == null ? "" : "ble-" + measurement.sequence());
        } catch (RuntimeException error) {
            // The rejection uses the generic id "ble", because the measurement may be null.
            return rejected("ble", error.getMessage());
        }
    }

    public synchronized Decision confirmBleMeasurement(long sequence) {
        requireCapturing();
        try {
            survey.confirmBleMeasurement(sequence);
            return accepted("ble-" + sequence);
        } catch (RuntimeException error) {
            return rejected("ble-" + sequence, error.getMessage());
        }
    }

    public synchronized Decision addDepthCapture(DepthCapture capture) {
        requireCapturing();
        Objects.requireNonNull(capture, "depth capture required");
        DepthFrameMeshBuilder.DepthFrame depth = capture.frame();
        SpatialSurveySession.CameraFrame camera = capture.evidence();
        List<String> issues = new ArrayList<>();
        // All checks run before any rejection so the caller sees every issue at once.
        if (!sessionId.equals(depth.sessionId())) issues.add("SURVEY_SESSION_MISMATCH");
        if (depthFrameIds.contains(depth.frameId())) issues.add("DEPTH_FRAME_ALREADY_CAPTURED");
        // Uses >= on the committed count: with a limit of 1000, the frame that arrives while 999
        // are stored is accepted and the next is refused.
        if (depthFrameIds.size() >= options.maxCameraFrames()) {
            issues.add("CAMERA_FRAME_LIMIT_EXCEEDED");
        }
        // Example with the default 2000 ms limit: depth at 10000 and camera at 12500 differ by
        // 2500 and are rejected, while a difference of exactly 2000 passes.
        if (Math.abs(depth.capturedAtEpochMillis() - camera.capturedAtEpochMillis())
                > options.maxFrameEvidenceSkewMillis()) {
            issues.add("CAMERA_DEPTH_TIMESTAMP_SKEW");
        }
        if (!issues.isEmpty()) return rejected(depth.frameId(), issues);
        // TSDF integration runs before the survey commit, so a frame the volume refuses never
        // reaches the survey.
        DepthTsdfVolume.IntegrationReport integration = tsdf.integrate(depth);
        if (!integration.accepted()) return rejected(depth.frameId(), integration.issues());
        // The id is recorded only after both the TSDF and the survey have accepted the frame.
        try {
            survey.addCameraFrame(camera);
            depthFrameIds.add(depth.frameId());
            return accepted(depth.frameId());
        } catch (RuntimeException error) {
            // By now integration has reported success but the survey refused the camera frame.
            // Capture is blocked until start() is called again, and the frame id is not recorded.
            state = State.BLOCKED;
            return rejected(depth.frameId(), List.of("CAMERA_EVIDENCE_COMMIT_FAILED"));
        }
    }

    public synchronized Decision addVideo(SpatialSurveySession.VideoEvidence video) {
        requireCapturing();
        Objects.requireNonNull(video, "video evidence required");
        // The limit is checked against the videos already stored: with a limit of 32, the 33rd
        // video is refused.
        if (survey.videos().size() >= options.maxVideoEvidence()) {
            return rejected(video.captureId(), "VIDEO_EVIDENCE_LIMIT_EXCEEDED");
        }
        try {
            survey.addVideo(video);
            return accepted(video.captureId());
        } catch (RuntimeException error) {
            return rejected(video.captureId(), error.getMessage());
        }
    }

    public synchronized Decision addSurfaceSpan(SpatialSurveySession.SurfaceSpan span) {
        requireCapturing();
        try {
            survey.addSurfaceSpan(span);
            return accepted(span == null ? "" : span.spanId());
        } catch (RuntimeException error) {
            // A null span gives an empty item id rather than a NullPointerException.
            return rejected(span == null ? "" : span.spanId(), error.getMessage());
        }
    }

    public synchronized void setScaleCalibration(
            SpatialSurveySession.ScaleCalibration calibration) {
        // Unlike the add methods, survey errors from here propagate to the caller unwrapped.
        requireCapturing();
        survey.setScaleCalibration(calibration);
    }

    public synchronized void setOrigin(SpatialSurveySession.Point3 origin) {
        requireCapturing();
        survey.setOrigin(origin);
    }

    public synchronized Snapshot build3dSnapshot() {
        requireNotClosed();
        // Video rules are left out here; they apply only to plan projection.
        List<String> issues = new ArrayList<>(validationIssues(false));
        DepthFrameMeshBuilder.Result surface = tsdf.buildSurfaceResult("tsdf-" + sessionId);
        if (!surface.accepted()) issues.addAll(surface.issues());
        // A successful build leaves READY_3D, which start() does not leave, so no more evidence
        // can be added afterwards.
        state = issues.isEmpty() ? State.READY_3D : State.BLOCKED;
        return snapshot(issues);
    }

    public synchronized DepthFrameMeshBuilder.ProjectionResult projectToPlan(
            String floorId, String floorName, double worldFloorY,
            double floorToleranceMeters, double minimumAreaSquareMeters) {
        requireNotClosed();
        // Passing true adds the video presence and video timestamp-skew checks to the base
        // evidence rules.
        List<String> issues = new ArrayList<>(validationIssues(true));
        DepthFrameMeshBuilder.Result surface = tsdf.buildSurfaceResult("tsdf-" + sessionId);
        if (!surface.accepted()) issues.addAll(surface.issues());
        if (!issues.isEmpty()) {
            state = State.BLOCKED;
            // Returns a rejected projection carrying the collected issues without calling the mesh
            // builder.
            return blockedProjection(issues);
        }
        DepthFrameMeshBuilder.ProjectionResult projection = new DepthFrameMeshBuilder()
                .projectFloorToPlan(surface, floorId, floorName,
                        worldFloorY, floorToleranceMeters, minimumAreaSquareMeters);
        state = projection.accepted() ? State.READY_2D : State.BLOCKED;
        return projection;
    }

    /**
     * Rebuilds the surface from the TSDF without validating evidence or changing state.
     */
    public synchronized DepthFrameMeshBuilder.Result observedSurface() {
        requireNotClosed();
        return tsdf.buildSurfaceResult("tsdf-" + sessionId);
    }

    /**
     * Reports the current state unchanged, with validation issues attached only for information.
     */
    public synchronized Snapshot snapshotReadback() {
        requireNotClosed();
        return snapshot(validationIssues(false));
    }

    public synchronized State state() { return state; }
    /**
     * Not synchronized, because the field is final and set in the constructor.
     */
    public String sessionId() { return sessionId; }
    public synchronized int integratedDepthFrames() { return tsdf.integratedFrameCount(); }
    public synchronized int voxelCount() { return tsdf.voxelCount(); }

    private List<String> validationIssues(boolean includeVideo) {
        List<String> issues = new ArrayList<>();
        List<SpatialSurveySession.BleMeasurement> ble = survey.bleMeasurements();
        List<SpatialSurveySession.CameraFrame> cameras = survey.cameraFrames();
        if (ble.isEmpty()) issues.add("BLE_MEASUREMENT_MISSING");
        // noneMatch is true on an empty list, so no BLE data yields both BLE_MEASUREMENT_MISSING
        // and BLE_EVIDENCE_NOT_CONFIRMED.
        if (ble.stream().noneMatch(value -> value.status()
                == SpatialSurveySession.EvidenceStatus.CONFIRMED_APP_READBACK)) {
            issues.add("BLE_EVIDENCE_NOT_CONFIRMED");
        }
        if (cameras.isEmpty()) issues.add("CAMERA_FRAME_MISSING");
        if (cameras.stream().noneMatch(SpatialSurveySession.CameraFrame::poseKnown)) {
            issues.add("CAMERA_POSE_UNAVAILABLE");
        }
        if (cameras.stream().noneMatch(SpatialSurveySession.CameraFrame::depthAvailable)) {
            issues.add("DEPTH_UNAVAILABLE");
        }
        if (tsdf.integratedFrameCount() == 0) issues.add("DEPTH_FUSION_MISSING");
        if (tsdf.scaleStatus() != SpatialSurveySession.EvidenceStatus.CONFIRMED_APP_READBACK) {
            issues.add("DEPTH_SCALE_NOT_CONFIRMED");
        }
        if (includeVideo && options.requireVideoForPlan() && survey.videos().isEmpty()) {
            issues.add("VIDEO_EVIDENCE_MISSING");
        }
        if (includeVideo && !survey.videos().isEmpty()) {
            // Video timestamps are compared with the newest BLE or camera timestamp. Example with
            // the default limit: anchor 1000000 and a video at 600000 differ by 400000 > 300000,
            // so that video is flagged.
            long anchor = latestEvidenceTimestamp();
            // An anchor of 0 means no positive BLE or camera timestamp was found, so the skew
            // check is skipped.
            if (anchor > 0) {
                for (SpatialSurveySession.VideoEvidence video : survey.videos()) {
                    if (Math.abs(video.capturedAtEpochMillis() - anchor)
                            > options.maxVideoEvidenceSkewMillis()) {
                        issues.add("VIDEO_EVIDENCE_TIMESTAMP_SKEW:" + video.captureId());
                    }
                }
            }
        }
        // Keeps the first occurrence of each issue in order.
        return deduplicate(issues);
    }

    private long latestEvidenceTimestamp() {
        // Starting at 0 means only positive timestamps can raise the result.
        long latest = 0;
        for (SpatialSurveySession.BleMeasurement measurement : survey.bleMeasurements()) {
            latest = Math.max(latest, measurement.capturedAtEpochMillis());
        }
        for (SpatialSurveySession.CameraFrame frame : survey.cameraFrames()) {
            latest = Math.max(latest, frame.capturedAtEpochMillis());
        }
        return latest;
    }

    private Snapshot snapshot(List<String> issues) {
        // The same issue list is placed in both the survey evidence snapshot and the outer
        // snapshot.
        SpatialSurveySession.Snapshot evidence = new SpatialSurveySession.Snapshot(
                sessionId, evidenceState(), survey.bleMeasurements(), survey.cameraFrames(),
                survey.videos(), survey.surfaceSpans(), issues);
        return new Snapshot(sessionId, state, evidence, tsdf.snapshot(),
                tsdf.integratedFrameCount(), issues);
    }

    private SpatialSurveySession.State evidenceState() {
        // The switch covers every State constant; IDLE and CLOSED both map to the survey's EMPTY
        // state.
        return switch (state) {
            case IDLE, CLOSED -> SpatialSurveySession.State.EMPTY;
            case CAPTURING -> SpatialSurveySession.State.CAPTURING;
            case READY_3D -> SpatialSurveySession.State.READY_3D;
            case READY_2D -> SpatialSurveySession.State.READY_2D;
            case BLOCKED -> SpatialSurveySession.State.BLOCKED;
        };
    }

    private void requireCapturing() {
        requireNotClosed();
        // IDLE is checked first so a missing start() gets its own message.
        if (state == State.IDLE) {
            throw new IllegalStateException("survey capture must be started first");
        }
        if (state != State.CAPTURING) {
            throw new IllegalStateException("survey capture is not accepting evidence: " + state);
        }
    }

    private void requireNotClosed() {
        if (state == State.CLOSED) throw new IllegalStateException("survey capture is closed");
    }

    private Decision accepted(String itemId) {
        return new Decision(true, itemId, state, Collections.emptyList());
    }

    private Decision rejected(String itemId, String issue) {
        // A null or blank exception message becomes "REJECTED", since a rejected Decision must
        // name at least one issue.
        return rejected(itemId, List.of(issue == null || issue.isBlank() ? "REJECTED" : issue));
    }

    private Decision rejected(String itemId, List<String> issues) {
        return new Decision(false, itemId, state, deduplicate(issues));
    }

    private static DepthFrameMeshBuilder.ProjectionResult blockedProjection(List<String> issues) {
        // The plan is null, with no rooms and zero areas, so callers must check accepted() before
        // reading the result.
        return new DepthFrameMeshBuilder.ProjectionResult(false, null,
                Collections.emptyList(), 0.0, 0.0, deduplicate(issues));
    }

    private static List<String> deduplicate(List<String> values) {
        // The LinkedHashSet drops repeats and keeps first-seen order: ["A","B","A"] becomes
        // ["A","B"]. List.copyOf returns an unmodifiable list.
        return List.copyOf(new ArrayList<>(new LinkedHashSet<>(
                Objects.requireNonNull(values, "issues"))));
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        // Returns the trimmed value, so stored ids carry no surrounding whitespace.
        return value.trim();
    }
}
