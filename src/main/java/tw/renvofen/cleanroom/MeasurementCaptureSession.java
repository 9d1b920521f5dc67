/*
 * Holds the newest calibrated stream reading and, on request, freezes it into captures kept in one
 * ordered history for width, depth and survey edges. observe must run before any capture and
 * replaces the latest reading after validating it. Each reading can be captured once, so a repeat
 * capture waits for a new observation. Width and depth resolve to their newest capture, survey
 * edges are numbered in history order into a contour, and all public methods synchronize on the
 * instance.
 */
package tw.renvofen.cleanroom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

/** Freezes the latest stream observation into captured measurements. */
public final class MeasurementCaptureSession {
    public enum Target { WIDTH, DEPTH, SURVEY_EDGE }

    /**
     * meters holds the calibrated value; heading and accuracy are zero for captures made through
     * capture(Target).
     */
    public record Capture(
        Target target,
        double meters,
        long sourceSequence,
        String profileId,
        String deviceId,
        Instant capturedAt,
        String rawHex,
        double headingDegrees,
        double accuracyMeters
    ) {
    }

    /**
     * Null until the first observe; only observe replaces it.
     */
    private MeasurementStreamSession.StreamReading latest;
    /**
     * Insertion-ordered, so undo removes the newest entry and latestValue scans from the end.
     */
    private final List<Capture> history = new ArrayList<>();

    public synchronized void observe(MeasurementStreamSession.StreamReading reading) {
        Objects.requireNonNull(reading, "reading");
        double calibrated = calibratedMeters(reading);
        // Calibrated is meters times referenceMeters, e.g. 2.5 × 1.02 = 2.55; NaN passes the <= 0
        // test, so the finiteness check is what catches it.
        if (reading.sequence() <= 0 || calibrated <= 0.0 || !Double.isFinite(calibrated)) {
            throw new IllegalArgumentException("valid sequenced measurement is required");
        }
        // Rejection needs the same profile and device, no higher sequence and no later timestamp:
        // sequence 5 at the same instant fails, sequence 5 one second later is accepted, and
        // another device always replaces latest.
        if (latest != null && sameStream(latest, reading)
            && reading.sequence() <= latest.sequence()
            && !reading.capturedAt().isAfter(latest.capturedAt())) {
            throw new IllegalArgumentException("measurement sequence must increase within a stream");
        }
        latest = reading;
    }

    /** 以輪廓的邊取代歷程中所有輪廓量測。 */
    public synchronized void restoreSurveyEdges(SurveyContour contour) {
        Objects.requireNonNull(contour, "survey contour");
        // Removing first and appending afterwards places the restored edges after any width or
        // depth captures, so undo then removes the last restored edge.
        history.removeIf(item -> item.target() == Target.SURVEY_EDGE);
        for (SurveyContour.Edge edge : contour.edges()) {
            history.add(new Capture(Target.SURVEY_EDGE, edge.lengthMeters(), edge.sourceSequence(),
                edge.profileId(), edge.deviceId(), edge.capturedAt(), edge.rawHex(),
                edge.headingDegrees(), edge.accuracyMeters()));
        }
    }

    /**
     * A SURVEY_EDGE target is accepted here too and recorded with zero heading and accuracy.
     */
    public synchronized Capture capture(Target target) {
        return capture(target, 0.0, 0.0);
    }

    public synchronized Capture captureSurveyEdge(double headingDegrees, double accuracyMeters) {
        // Any finite heading is accepted; no angle range is enforced.
        if (!Double.isFinite(headingDegrees)) {
            throw new IllegalArgumentException("量測方向必須是有效角度。");
        }
        // Zero accuracy is allowed; negative or non-finite values are not.
        if (!Double.isFinite(accuracyMeters) || accuracyMeters < 0.0) {
            throw new IllegalArgumentException("量測精度必須大於或等於零。");
        }
        return capture(Target.SURVEY_EDGE, headingDegrees, accuracyMeters);
    }

    /**
     * Called only from synchronized methods, so it runs under the instance lock.
     */
    private Capture capture(Target target, double headingDegrees, double accuracyMeters) {
        Objects.requireNonNull(target, "target");
        if (latest == null) throw new IllegalStateException("尚未收到可鎖定的量測讀值。");
        // Matches sequence, profile, device and timestamp against every history entry, whatever
        // its target, so one reading cannot back both a width and a depth; undoing that capture
        // frees the reading again.
        boolean alreadyCaptured = history.stream().anyMatch(item -> item.sourceSequence() == latest.sequence()
            && item.profileId().equals(latest.profileId()) && item.deviceId().equals(latest.deviceId())
                && item.capturedAt().equals(latest.capturedAt()));
        if (alreadyCaptured) {
            throw new IllegalStateException("這筆讀值已鎖定；請等待量測儀送出下一筆資料。");
        }
        // meters is recomputed from latest with the same formula observe checked.
        Capture capture = new Capture(target, calibratedMeters(latest), latest.sequence(),
            latest.profileId(), latest.deviceId(), latest.capturedAt(), latest.rawHex(),
            headingDegrees, accuracyMeters);
        history.add(capture);
        return capture;
    }

    public synchronized Capture undoLastCapture() {
        if (history.isEmpty()) throw new IllegalStateException("目前沒有可復原的量測鎖定。");
        // Removes the newest capture whatever its target.
        return history.remove(history.size() - 1);
    }

    public synchronized OptionalDouble widthMeters() { return latestValue(Target.WIDTH); }
    public synchronized OptionalDouble depthMeters() { return latestValue(Target.DEPTH); }

    public synchronized List<Capture> surveyEdges() {
        List<Capture> result = new ArrayList<>();
        for (Capture capture : history) if (capture.target() == Target.SURVEY_EDGE) result.add(capture);
        return List.copyOf(result);
    }

    public synchronized List<Capture> history() {
        return List.copyOf(history);
    }

    /** 依歷程順序為輪廓量測編號並組成輪廓。 */
    public synchronized SurveyContour surveyContour() {
        SurveyContour contour = SurveyContour.empty();
        int index = 1;
        for (Capture capture : history) {
            if (capture.target() == Target.SURVEY_EDGE) {
                // Edge takes heading and accuracy before the source fields, an order different
                // from Capture's.
                contour = contour.append(new SurveyContour.Edge(
                    "edge-" + index++, capture.meters(), capture.headingDegrees(),
                    capture.accuracyMeters(), capture.sourceSequence(), capture.profileId(),
                    capture.deviceId(), capture.capturedAt(), capture.rawHex()));
            }
        }
        return contour;
    }

    public synchronized Optional<MeasurementStreamSession.StreamReading> latestReading() {
        return Optional.ofNullable(latest);
    }

    /**
     * Newest match wins: captures WIDTH 3.0, DEPTH 4.0, WIDTH 3.1 give width 3.1.
     */
    private OptionalDouble latestValue(Target target) {
        for (int index = history.size() - 1; index >= 0; index--) {
            Capture capture = history.get(index);
            if (capture.target() == target) return OptionalDouble.of(capture.meters());
        }
        return OptionalDouble.empty();
    }

    private static double calibratedMeters(MeasurementStreamSession.StreamReading reading) {
        return reading.reading().meters() * reading.reading().referenceMeters();
    }

    /**
     * Stream identity is profile id plus device id; timestamps play no part.
     */
    private static boolean sameStream(MeasurementStreamSession.StreamReading first,
        MeasurementStreamSession.StreamReading second) {
        return first.profileId().equals(second.profileId()) && first.deviceId().equals(second.deviceId());
    }
}
