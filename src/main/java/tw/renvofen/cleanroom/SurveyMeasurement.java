/*
 * Computes floor area, perimeter and worst point accuracy for a room given as corner points in
 * order, with the last point joined back to the first.
 */
package tw.renvofen.cleanroom;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Area and perimeter of a closed room from surveyed points. */
public final class SurveyMeasurement {
  /**
   * Blank ids, non-finite coordinates and negative accuracy are rejected.
   */
  public record PointReading(String id, double xMeters, double yMeters, double accuracyMeters) {
    public PointReading {
      if (id == null || id.isBlank() || !Double.isFinite(xMeters) || !Double.isFinite(yMeters)
          || !Double.isFinite(accuracyMeters) || accuracyMeters < 0) {
        throw new IllegalArgumentException("survey point requires id, finite coordinates, and non-negative accuracy");
      }
    }
  }
  public record Result(
      double areaSquareMeters, double perimeterMeters, double worstAccuracyMeters, int pointCount) {}

  public Result closedRoom(List<PointReading> points) {
    if (points == null || points.size() < 3) {
      throw new IllegalArgumentException("a room survey requires at least three points");
    }
    // Null entries and repeated ids fail before any arithmetic.
    var ids = new HashSet<String>();
    for (var point : points) {
      Objects.requireNonNull(point, "survey point");
      if (!ids.add(point.id())) throw new IllegalArgumentException("survey point ids must be unique");
    }
    double twiceArea = 0.0, perimeter = 0.0, worstAccuracy = 0.0;
    for (int index = 0; index < points.size(); index++) {
      var first = points.get(index);
      // The modulo joins the last point to the first. For (0,0),(4,0),(0,3) the shoelace sum is
      // 12, so the area is 6 and the perimeter is 4+5+3 = 12.
      var second = points.get((index + 1) % points.size());
      twiceArea += first.xMeters() * second.yMeters() - second.xMeters() * first.yMeters();
      perimeter += Math.hypot(second.xMeters() - first.xMeters(), second.yMeters() - first.yMeters());
      worstAccuracy = Math.max(worstAccuracy, first.accuracyMeters());
    }
    // abs accepts either winding order; collinear points give zero area and are rejected.
    double area = Math.abs(twiceArea) / 2.0;
    if (area <= 0.0) throw new IllegalArgumentException("survey points must enclose a non-zero area");
    return new Result(area, perimeter, worstAccuracy, points.size());
  }
}
