/*
 * Turns one ARCore frame, given as an Input record with the two planes, their timestamps and an
 * OpenGL camera pose, into a DepthFrameMeshBuilder.DepthFrame wrapped in a Result. decode first
 * requires the depth and confidence timestamps to match, then converts the pose through
 * ArCorePoseAdapter and the planes through ArCoreRawDepthCodec. A timestamp mismatch, a rejected
 * pose or an IllegalArgumentException from the codec comes back as a blocked Result with one issue
 * string instead of an exception. Input validates and copies its fields at construction.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Joins one ARCore raw-depth and confidence image pair into the surveyor's single decoded frame.
 * Mismatched pair timestamps are rejected because they would combine two different moments.
 */
public final class ArCoreRawDepthFrameAdapter {
    /**
     * Holds no per-frame state in the shown code, so one instance serves every decode call.
     */
    private final ArCoreRawDepthCodec codec = new ArCoreRawDepthCodec();

    public Result decode(Input input) {
        Objects.requireNonNull(input, "ARCore frame input required");
        // The Input constructor has already ensured both timestamps are positive, so only equality
        // is left to test.
        if (input.depthTimestampNanos() != input.confidenceTimestampNanos()) {
            return blocked("ARCORE_DEPTH_CONFIDENCE_TIMESTAMP_MISMATCH");
        }
        ArCorePoseAdapter.Result pose = ArCorePoseAdapter.fromOpenGlCameraPose(
            input.openGlPoseColumnMajor(),
            input.tracking()
        );
        // Only the first pose issue is forwarded, so a blocked Result carries a single issue.
        if (!pose.accepted()) return blocked(pose.issues().get(0));
        try {
            DepthFrameMeshBuilder.DepthFrame frame = codec.decodeFrame(
                input.sessionId(),
                input.frameId(),
                input.capturedAtEpochMillis(),
                input.width(),
                input.height(),
                input.depthRowStrideBytes(),
                input.depthPlaneBytes(),
                input.confidenceRowStrideBytes(),
                input.confidencePlaneBytes(),
                input.intrinsics(),
                pose.pose(),
                input.scaleStatus()
            );
            return new Result(true, frame, Collections.emptyList());
        } catch (IllegalArgumentException failure) {
            // The codec's message is kept after a fixed prefix, for example
            // "ARCORE_RAW_DEPTH_INVALID:D_16 row stride must fit 16-bit samples".
            return blocked("ARCORE_RAW_DEPTH_INVALID:" + failure.getMessage());
        }
    }

    /**
     * A null frame with one issue is the only shape that passes the Result check for a rejection.
     */
    private static Result blocked(String issue) { return new Result(false, null, List.of(issue)); }
    /**
     * Returns the trimmed value, so " f1 " is stored as "f1"; null, empty and whitespace-only
     * values throw.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value.trim();
    }
    private static byte[] copy(byte[] values, String label) {
        if (values == null) throw new IllegalArgumentException(label + " required");
        return values.clone();
    }
    private static float[] copy(float[] values, String label) {
        if (values == null) throw new IllegalArgumentException(label + " required");
        return values.clone();
    }

    public record Result(boolean accepted, DepthFrameMeshBuilder.DepthFrame frame, List<String> issues) {
        public Result {
            issues = immutable(issues);
            // accepted must equal "frame present and no issues", so accepted=false with a frame,
            // or accepted=true with an issue, throws.
            if (accepted != (frame != null && issues.isEmpty())) {
                throw new IllegalArgumentException("ARCore frame result must agree with frame and issues");
            }
        }
        private static List<String> immutable(List<String> values) {
            // A null or empty list becomes the shared empty list; otherwise a copy is wrapped so
            // later changes to the caller's list have no effect.
            return values == null || values.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
        }
    }

    public record Input(
        String sessionId,
        String frameId,
        long capturedAtEpochMillis,
        long depthTimestampNanos,
        long confidenceTimestampNanos,
        int width,
        int height,
        int depthRowStrideBytes,
        byte[] depthPlaneBytes,
        int confidenceRowStrideBytes,
        byte[] confidencePlaneBytes,
        float[] openGlPoseColumnMajor,
        boolean tracking,
        DepthFrameMeshBuilder.Intrinsics intrinsics,
        SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        /**
         * Width, height and strides are not checked here; the codec checks them during decode, so
         * bad values there give a blocked Result rather than a constructor exception.
         */
        public Input {
            sessionId = required(sessionId, "sessionId");
            frameId = required(frameId, "frameId");
            if (capturedAtEpochMillis <= 0L) throw new IllegalArgumentException("captured timestamp must be positive");
            if (depthTimestampNanos <= 0L || confidenceTimestampNanos <= 0L) {
                throw new IllegalArgumentException("ARCore image timestamps must be positive");
            }
            // All three arrays are cloned here and again in their accessors, so a caller changing
            // its buffers after construction cannot alter the decoded frame.
            depthPlaneBytes = copy(depthPlaneBytes, "depth plane bytes");
            confidencePlaneBytes = copy(confidencePlaneBytes, "confidence plane bytes");
            openGlPoseColumnMajor = copy(openGlPoseColumnMajor, "OpenGL pose matrix");
            Objects.requireNonNull(intrinsics, "camera intrinsics required");
            Objects.requireNonNull(scaleStatus, "depth scale evidence status required");
        }
        @Override public byte[] depthPlaneBytes() { return depthPlaneBytes.clone(); }
        @Override public byte[] confidencePlaneBytes() { return confidencePlaneBytes.clone(); }
        @Override public float[] openGlPoseColumnMajor() { return openGlPoseColumnMajor.clone(); }
    }
}
