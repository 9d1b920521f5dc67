/*
 * Turns survey input into a one-room PlanModel whose walls join consecutive outline points, with
 * the last point wrapping back to the first. fromClosedRoom takes parsed point text, while
 * fromContour takes a SurveyContour that must pass validation at the given tolerance.
 * toMeasuredDesignDraft first demands source details on every edge, then builds the contour plan
 * and bundles it with an envelope and a text form of the same outline.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Converts measured survey data into plan geometry.
 *
 * <p>The room is built from the measured outer boundary only.</p>
 */
public final class SurveyPlanImporter {
    private SurveyPlanImporter() {
    }

    /**
     * Compact constructor rejects null for the four reference components; the tolerance is a
     * primitive and is not checked.
     */
    public record MeasuredDesignDraft(
            PlanModel measuredShell,
            PlanningEnvelope envelope,
            String boundaryText,
            SurveyContour sourceContour,
            double closureToleranceMeters
    ) {
        public MeasuredDesignDraft {
            Objects.requireNonNull(measuredShell, "measuredShell");
            Objects.requireNonNull(envelope, "envelope");
            Objects.requireNonNull(boundaryText, "boundaryText");
            Objects.requireNonNull(sourceContour, "sourceContour");
        }

        /**
         * Case-insensitive match, using the ROOT locale so the result does not vary with the
         * device's language: a device id of "replay-2" counts. A contour with no edges gives
         * false.
         */
        public boolean usesNonHardwareReplay() {
            return sourceContour.edges().stream()
                    .anyMatch(edge -> edge.deviceId().toUpperCase(Locale.ROOT).contains("REPLAY"));
        }
    }

    public static PlanModel fromClosedRoom(String roomId, String surveyText) {
        if (roomId == null || roomId.isBlank()) {
            throw new IllegalArgumentException("survey room id is required");
        }
        List<SurveyMeasurement.PointReading> readings = SurveyMeasurementParser.parsePoints(surveyText);
        // The return value of closedRoom is discarded; the call only runs against the readings
        // before any geometry is built, so an exception from it stops the import.
        new SurveyMeasurement().closedRoom(readings);
        List<PlanModel.Point> outline = new ArrayList<>();
        for (SurveyMeasurement.PointReading reading : readings) {
            outline.add(new PlanModel.Point(reading.xMeters(), reading.yMeters()));
        }
        PlanModel plan = new PlanModel();
        // One wall per point, and the modulo closes the loop: with 4 points the walls are 0-1,
        // 1-2, 2-3 and 3-0. An empty outline adds no walls.
        for (int index = 0; index < outline.size(); index++) {
            plan.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        plan.addRoom(roomId.trim(), outline);
        return plan;
    }

    public static PlanModel fromContour(
            String roomId,
            SurveyContour contour,
            double toleranceMeters
    ) {
        if (roomId == null || roomId.isBlank()) {
            throw new IllegalArgumentException("survey room id is required");
        }
        List<PlanModel.Point> outline = closedOutline(contour, toleranceMeters);
        PlanModel plan = new PlanModel();
        for (int index = 0; index < outline.size(); index++) {
            plan.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        plan.addRoom(roomId.trim(), outline);
        return plan;
    }

    /**
     * Builds a measured design draft from a contour whose edges all keep their source trace.
     */
    public static MeasuredDesignDraft toMeasuredDesignDraft(
            String roomId,
            SurveyContour contour,
            double toleranceMeters
    ) {
        requireTraceableEdges(contour);
        PlanModel measuredShell = fromContour(roomId, contour, toleranceMeters);
        // The plan is new in fromContour and receives exactly one room, so index 0 is the room
        // just built.
        List<PlanModel.Point> outline = measuredShell.rooms().get(0).outline();
        // The envelope starts from the measured outline with an empty second list.
        PlanningEnvelope envelope = new PlanningEnvelope(outline, Collections.emptyList());
        return new MeasuredDesignDraft(
                measuredShell,
                envelope,
                boundaryText(outline),
                contour,
                toleranceMeters);
    }

    private static List<PlanModel.Point> closedOutline(
            SurveyContour contour,
            double toleranceMeters
    ) {
        if (contour == null) {
            throw new IllegalArgumentException("量測輪廓不可為空，不能建立房間。");
        }
        SurveyContour.Validation validation = contour.validate(toleranceMeters);
        if (!validation.passes()) {
            throw new IllegalArgumentException(
                    "量測輪廓驗證失敗：" + String.join("；", validation.issues()));
        }
        List<PlanModel.Point> vertices = contour.vertices();
        // The last vertex is dropped and the rest copied into a new mutable list; callers close
        // the shape themselves through the modulo wall loop.
        return new ArrayList<>(vertices.subList(0, vertices.size() - 1));
    }

    /**
     * Runs before fromContour, so a contour with any blank profile, device or raw hex field yields
     * no plan; whitespace-only values count as blank.
     */
    private static void requireTraceableEdges(SurveyContour contour) {
        if (contour == null) {
            throw new IllegalArgumentException("量測輪廓不可為空。");
        }
        for (SurveyContour.Edge edge : contour.edges()) {
            if (edge.profileId().isBlank() || edge.deviceId().isBlank() || edge.rawHex().isBlank()) {
                throw new IllegalArgumentException(
                        "每一條量測邊都必須保留 Profile、裝置與原始封包來源。");
            }
        }
    }

    /**
     * Points become "x,y" joined by '|', for example (1, 2) and (3.5, 0) give "1.0,2.0|3.5,0.0".
     */
    private static String boundaryText(List<PlanModel.Point> boundary) {
        StringBuilder text = new StringBuilder();
        for (PlanModel.Point point : boundary) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(coordinateText(point.x()))
                    .append(',')
                    .append(coordinateText(point.y()));
        }
        return text.toString();
    }

    private static String coordinateText(double value) {
        // Rounds to six decimals with rint, which breaks ties to even: 1.23456789 becomes
        // 1.234568. Results within 1e-9 of zero print as 0.0, so -0.0000001 does not print as
        // "-0.0".
        double rounded = Math.rint(value * 1_000_000d) / 1_000_000d;
        return Double.toString(Math.abs(rounded) < 1e-9 ? 0d : rounded);
    }
}
