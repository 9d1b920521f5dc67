package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The distance between two points that the AR camera took in its world (metres), with an
 * uncertainty, or the reasons the pair is refused.
 */
public final class ArCameraRangefinder {
    /** One-sigma error of a point by how it was found; any other method counts as the worst. */
    private static final Map<String, Double> POINT_SIGMA_METERS = Map.of(
            "DEPTH_POINT", 0.01,
            "PLANE", 0.01,
            "RAW_DEPTH_BACKPROJECT", 0.02,
            "FEATURE_POINT", 0.03);
    private static final double OTHER_METHOD_SIGMA_METERS = 0.05;
    /** Tracking drift, which grows with the span. */
    private static final double DRIFT_PER_METER = 0.01;
    /** Below a millimetre the two points are taken as one. */
    private static final double MINIMUM_DISTANCE_METERS = 0.001;

    private ArCameraRangefinder() {
    }

    public static Measurement measure(String measurementId, WorldPoint a, WorldPoint b) {
        Objects.requireNonNull(a, "point A required");
        Objects.requireNonNull(b, "point B required");
        List<String> issues = new ArrayList<>();
        if (!a.tracking()) issues.add("POINT_A_NOT_TRACKING");
        if (!b.tracking()) issues.add("POINT_B_NOT_TRACKING");
        if (!a.finite()) issues.add("POINT_A_COORDINATES_NOT_FINITE");
        if (!b.finite()) issues.add("POINT_B_COORDINATES_NOT_FINITE");
        if (a.id().equals(b.id())) issues.add("SAME_POINT_TWICE");
        double meters = Math.sqrt(square(a.x() - b.x()) + square(a.y() - b.y()) + square(a.z() - b.z()));
        if (meters < MINIMUM_DISTANCE_METERS) issues.add("ZERO_DISTANCE");
        boolean accepted = issues.isEmpty();
        double uncertainty = accepted
                ? Math.hypot(sigma(a), sigma(b)) + DRIFT_PER_METER * meters
                : Double.NaN;
        return new Measurement(measurementId, a, b, meters, uncertainty, accepted, issues);
    }

    /** One measurement in the snake_case of {@link MeasurementRecordExporter}; non-finite numbers are null. */
    public static String toJson(Measurement measurement) {
        return "{\"measurement_id\":\"" + escape(measurement.measurementId()) + '"'
                + ",\"accepted\":" + measurement.accepted()
                + ",\"distance_m\":" + number(measurement.meters())
                + ",\"uncertainty_m\":" + number(measurement.uncertaintyMeters())
                + ",\"issues\":[" + String.join(",", measurement.issues().stream()
                        .map(issue -> '"' + escape(issue) + '"').toList()) + ']'
                + ",\"a\":" + pointJson(measurement.a())
                + ",\"b\":" + pointJson(measurement.b()) + '}';
    }

    private static String pointJson(WorldPoint point) {
        return "{\"id\":\"" + escape(point.id()) + '"'
                + ",\"xyz\":[" + number(point.x()) + ',' + number(point.y()) + ',' + number(point.z()) + ']'
                + ",\"hit_method\":\"" + escape(point.hitMethod()) + '"'
                + ",\"tracking\":" + point.tracking()
                + ",\"timestamp_nanos\":" + point.timestampNanos()
                + ",\"confidence\":" + number(point.confidence()) + '}';
    }

    private static double sigma(WorldPoint point) {
        return POINT_SIGMA_METERS.getOrDefault(point.hitMethod(), OTHER_METHOD_SIGMA_METERS);
    }

    private static String number(double value) {
        return Double.isFinite(value) ? Double.toString(value) : "null";
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static double square(double value) {
        return value * value;
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value.trim();
    }

    /** A point in the AR world (metres); confidence is within [0, 1], or NaN when the source gives none. */
    public record WorldPoint(String id, double x, double y, double z, String hitMethod, boolean tracking,
                             long timestampNanos, double confidence) {
        public WorldPoint {
            id = required(id, "point id");
            hitMethod = required(hitMethod, "hit method");
            if (confidence < 0 || confidence > 1) {
                throw new IllegalArgumentException("point confidence must be within [0, 1] or NaN");
            }
        }

        boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** Accepted exactly when no issue is listed; then the distance and uncertainty are finite. */
    public record Measurement(String measurementId, WorldPoint a, WorldPoint b, double meters,
                              double uncertaintyMeters, boolean accepted, List<String> issues) {
        public Measurement {
            measurementId = required(measurementId, "measurement id");
            Objects.requireNonNull(a, "point A required");
            Objects.requireNonNull(b, "point B required");
            issues = List.copyOf(issues);
            if (accepted != issues.isEmpty()
                    || accepted && !(Double.isFinite(meters) && Double.isFinite(uncertaintyMeters))) {
                throw new IllegalArgumentException("measurement must agree with its issues and numbers");
            }
        }
    }
}
