/*
 * Builds one measurement_record JSON string by hand from AR rangefinder measurements, keeping only
 * those marked accepted. Endpoints of the accepted measurements are collected once per point id
 * into metric_points. Each accepted measurement becomes a distance pair that refers to those ids,
 * and the worst uncertainty and any low-confidence endpoint are summarised. The state is fixed as
 * unverified and the source as arcore_depth, and a fixed re-measure warning is appended. Every
 * string passes through ProjectExchange.escape, and every number must be finite.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * 將已接受的 AR 測距結果匯出為 measurement_record JSON。
 *
 * <p>本類別只產生資料封裝：記錄一律標為 unverified，製作前須以捲尺或雷射重新量測。</p>
 */
public final class MeasurementRecordExporter {
    private MeasurementRecordExporter() {}

    /**
     * @param measurementId 測量記錄 ID
     * @param sessionId ARCore session 代碼，用於座標系名稱
     * @param measurements 測量結果，只匯出已接受者
     * @param deviceModel 裝置型號，null 視為空字串
     * @param arcoreVersion ARCore 版本，null 視為空字串
     * @param evidenceRefs 證據 reference，null 視為空清單
     * @return measurement_record JSON 字串
     */
    public static String toMeasurementRecordJson(
            String measurementId,
            String sessionId,
            List<ArCameraRangefinder.Measurement> measurements,
            String deviceModel,
            String arcoreVersion,
            List<String> evidenceRefs) {
        // Both ids are trimmed after the blank check, so a session id of " s1 " yields the frame
        // name arcore-world-session-s1.
        String id = requireText(measurementId, "measurement id");
        String session = requireText(sessionId, "session id");
        // Copying first means later changes to the caller's list cannot affect the output;
        // List.copyOf also throws on a null element.
        List<ArCameraRangefinder.Measurement> source =
                List.copyOf(Objects.requireNonNull(
                        measurements,
                        "measurements required"));
        String model = deviceModel == null ? "" : deviceModel;
        String version = arcoreVersion == null ? "" : arcoreVersion;
        List<String> refs = evidenceRefs == null
                ? Collections.emptyList()
                : List.copyOf(evidenceRefs);

        // Rejected measurements are dropped before anything else, so they add no points, pairs,
        // confidence or uncertainty.
        List<ArCameraRangefinder.Measurement> accepted =
                new ArrayList<>();
        for (ArCameraRangefinder.Measurement measurement : source) {
            if (measurement.accepted()) {
                accepted.add(measurement);
            }
        }

        LinkedHashMap<String, ArCameraRangefinder.WorldPoint> points =
                new LinkedHashMap<>();
        boolean lowConfidence = false;
        double maxUncertaintyMeters = 0.0;
        for (ArCameraRangefinder.Measurement measurement : accepted) {
            // Keying by point id lets two measurements share one endpoint entry; a repeated id
            // keeps its first position in the array, but the later point's coordinates replace the
            // earlier ones.
            points.put(measurement.a().id(),
                    measurement.a());
            points.put(measurement.b().id(),
                    measurement.b());
            if (isLowConfidence(measurement.a())
                    || isLowConfidence(measurement.b())) {
                lowConfidence = true;
            }
            // Starting from 0.0 makes this the largest uncertainty among accepted measurements;
            // with 0.004 m and 0.012 m it ends at 0.012 and is written as 12.0 mm.
            maxUncertaintyMeters = Math.max(
                    maxUncertaintyMeters,
                    measurement.uncertaintyMeters());
        }

        StringBuilder out = new StringBuilder();
        out.append("{\"measurement_id\":\"")
                .append(escape(id)).append('"');
        out.append(",\"source_type\":\"arcore_depth\"");
        out.append(",\"state\":\"unverified\"");
        // 任一端點信心不足（NaN 或低於 0.5）時標為 low，否則 medium。
        out.append(",\"confidence\":\"")
                .append(lowConfidence ? "low" : "medium")
                .append('"');
        out.append(",\"coordinate_frame\":\"")
                .append(escape("arcore-world-session-" + session))
                .append('"');
        out.append(",\"raw_unit\":\"m\"");
        // With no accepted measurements both this array and distance_pairs stay empty and
        // confidence stays medium.
        out.append(",\"metric_points\":[");
        boolean first = true;
        for (ArCameraRangefinder.WorldPoint point
                : points.values()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append("{\"id\":\"")
                    .append(escape(point.id()))
                    .append("\",\"xyz\":[")
                    .append(number(point.x()))
                    .append(',')
                    .append(number(point.y()))
                    .append(',')
                    .append(number(point.z()))
                    .append("]}");
        }
        out.append(']');
        out.append(",\"distance_pairs\":[");
        boolean firstPair = true;
        for (ArCameraRangefinder.Measurement measurement : accepted) {
            if (!firstPair) {
                out.append(',');
            }
            firstPair = false;
            // Pair endpoints reuse the point ids written above, so each a and b can be looked up
            // in metric_points.
            out.append("{\"id\":\"")
                    .append(escape(measurement.measurementId()))
                    .append("\",\"a\":\"")
                    .append(escape(measurement.a().id()))
                    .append("\",\"b\":\"")
                    .append(escape(measurement.b().id()))
                    .append("\",\"feature\":\"point_to_point\"}");
        }
        out.append(']');
        out.append(",\"device\":{\"model\":\"")
                .append(escape(model))
                .append("\",\"arcore_version\":\"")
                .append(escape(version))
                .append("\",\"platform\":\"android\"}");
        out.append(",\"uncertainty_mm\":");
        // No accepted measurements gives null instead of 0.0, so an empty record is not read as
        // having zero uncertainty.
        if (accepted.isEmpty()) {
            out.append("null");
        } else {
            out.append(number(
                    maxUncertaintyMeters * 1000.0));
        }
        out.append(",\"evidence_refs\":[");
        for (int index = 0; index < refs.size();
                index++) {
            if (index > 0) {
                out.append(',');
            }
            out.append('"')
                    .append(escape(refs.get(index)))
                    .append('"');
        }
        out.append(']');
        out.append(",\"warnings\":[")
                .append("\"phone AR measurement must be re-measured")
                .append(" with tape or laser before fabrication\"]");
        out.append('}');
        return out.toString();
    }

    private static boolean isLowConfidence(
            ArCameraRangefinder.WorldPoint point) {
        // A NaN confidence counts as low, so a missing value cannot raise the record to medium.
        return Double.isNaN(point.confidence())
                || point.confidence() < 0.5;
    }

    /**
     * Double.toString may give exponent form such as 1.0E-4, which JSON accepts; a NaN or infinite
     * coordinate or uncertainty aborts the whole export with IllegalStateException.
     */
    private static String number(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalStateException(
                    "measurement record requires finite numbers");
        }
        return Double.toString(value);
    }

    private static String requireText(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(
                    label + " is required");
        }
        return value.trim();
    }

    private static String escape(String value) {
        return ProjectExchange.escape(value);
    }
}
