/*
 * Chains measured edges head to tail from the origin into a room outline, each edge a length and a
 * heading in degrees from the +x axis toward +y. Contours are immutable: append and removeLastEdge
 * return new ones, and every query rebuilds vertices from the edge list. validate gathers all
 * problems into a Validation without throwing. isClosed and areaSquareMeters use the same
 * tolerance rule, and areaSquareMeters throws on an open contour.
 */
package tw.renvofen.cleanroom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Linear survey contour built from measured edges in horizontal field coordinates. */
public record SurveyContour(List<Edge> edges) {
  public record Edge(
      String id,
      double lengthMeters,
      double headingDegrees,
      double accuracyMeters,
      long sourceSequence,
      String profileId,
      String deviceId,
      Instant capturedAt,
      String rawHex) {
    /**
     * Blank ids, non-positive or non-finite lengths, negative accuracy and non-positive sequence
     * numbers throw; null profileId, deviceId and rawHex become empty strings.
     */
    public Edge {
      if (id == null || id.isBlank()) throw new IllegalArgumentException("survey edge id is required");
      if (!Double.isFinite(lengthMeters) || lengthMeters <= 0.0) {
        throw new IllegalArgumentException("survey edge length must be positive");
      }
      if (!Double.isFinite(headingDegrees)) {
        throw new IllegalArgumentException("survey edge heading must be finite");
      }
      if (!Double.isFinite(accuracyMeters) || accuracyMeters < 0.0) {
        throw new IllegalArgumentException("survey edge accuracy must be non-negative");
      }
      if (sourceSequence <= 0) throw new IllegalArgumentException("source sequence must be positive");
      profileId = Objects.requireNonNullElse(profileId, "");
      deviceId = Objects.requireNonNullElse(deviceId, "");
      capturedAt = Objects.requireNonNull(capturedAt, "capturedAt");
      rawHex = Objects.requireNonNullElse(rawHex, "");
      headingDegrees = normalizeHeading(headingDegrees);
    }
  }

  /**
   * issues is kept as an unmodifiable copy, and the constructor rejects negative or non-finite
   * metrics.
   */
  public record Validation(
      boolean passes,
      List<String> issues,
      double closureGapMeters,
      double areaSquareMeters) {
    public Validation {
      issues = List.copyOf(Objects.requireNonNull(issues, "issues"));
      if (!Double.isFinite(closureGapMeters) || closureGapMeters < 0.0
          || !Double.isFinite(areaSquareMeters) || areaSquareMeters < 0.0) {
        throw new IllegalArgumentException("validation metrics must be finite and non-negative");
      }
    }
  }

  public SurveyContour {
    edges = List.copyOf(Objects.requireNonNull(edges, "edges"));
  }

  public static SurveyContour empty() { return new SurveyContour(List.of()); }

  public SurveyContour append(Edge edge) {
    var next = new ArrayList<>(edges);
    next.add(Objects.requireNonNull(edge, "edge"));
    return new SurveyContour(next);
  }

  public SurveyContour removeLastEdge() {
    if (edges.isEmpty()) throw new IllegalStateException("目前沒有可移除的量測邊。");
    return new SurveyContour(edges.subList(0, edges.size() - 1));
  }

  public int edgeCount() { return edges.size(); }

  /**
   * n edges give n+1 points, each step adding length·cos and length·sin of the heading. For a 2 m
   * edge at 90 degrees, cos leaves about 1.2e-16 in x, which nearZero snaps to 0, giving (0,2).
   */
  public List<PlanModel.Point> vertices() {
    var result = new ArrayList<PlanModel.Point>();
    double x = 0.0, y = 0.0;
    result.add(new PlanModel.Point(x, y));
    for (var edge : edges) {
      double heading = Math.toRadians(edge.headingDegrees());
      x = nearZero(x + edge.lengthMeters() * Math.cos(heading));
      y = nearZero(y + edge.lengthMeters() * Math.sin(heading));
      result.add(new PlanModel.Point(x, y));
    }
    return List.copyOf(result);
  }

  public double closureGapMeters() {
    if (edges.isEmpty()) return 0.0;
    var vertices = vertices();
    var end = vertices.get(vertices.size() - 1);
    return Math.hypot(end.x(), end.y());
  }

  /**
   * Two edges that go out and back have no gap but still do not count as closed.
   */
  public boolean isClosed(double toleranceMeters) {
    validateTolerance(toleranceMeters);
    return edges.size() >= 3 && closureGapMeters() <= toleranceMeters;
  }

  public Validation validate(double toleranceMeters) {
    validateTolerance(toleranceMeters);
    var issues = new ArrayList<String>();
    if (edges.size() < 3) issues.add("至少需要三條量測邊");
    var ids = new HashSet<String>();
    // Each repeat adds its own issue, so three edges sharing one id give two issues.
    for (var edge : edges) if (!ids.add(edge.id())) issues.add("量測邊識別碼不可重複：" + edge.id());
    double gap = closureGapMeters();
    if (edges.size() >= 3 && gap > toleranceMeters) {
      issues.add(String.format(Locale.ROOT, "輪廓未閉合：閉合差 %.6f 公尺 > 容許 %.6f 公尺", gap, toleranceMeters));
    }
    var points = vertices();
    // The first vertex is the origin, so the shoelace term closing back to it is always zero and
    // the open path gives the closed polygon's area.
    double area = polygonArea(points);
    if (edges.size() >= 3 && area <= 1e-12) issues.add("量測輪廓面積為零");
    // Edge i runs from points[i] to points[i+1]. For a closed four-edge square only the edge pairs
    // 1-3 and 2-4 are tested, because edges 1 and 4 share the origin.
    for (int first = 0; first < points.size() - 2; first++) {
      var a1 = points.get(first);
      var a2 = points.get(first + 1);
      for (int second = first + 1; second < points.size() - 1; second++) {
        // Adjacent edges share a vertex, including the last edge meeting the first.
        if (second == first || second == first + 1
            || (first == 0 && second == points.size() - 2)) {
          continue;
        }
        if (segmentsIntersect(a1, a2, points.get(second), points.get(second + 1))) {
          issues.add("量測輪廓邊界自交：第 " + (first + 1) + " 與第 " + (second + 1) + " 邊");
        }
      }
    }
    // passes is true exactly when no issue was recorded; gap and area are returned either way.
    return new Validation(issues.isEmpty(), issues, gap, area);
  }

  public double perimeterMeters() { return edges.stream().mapToDouble(Edge::lengthMeters).sum(); }

  /**
   * Unlike validate, this throws instead of reporting and skips the self-crossing check. A unit
   * square at headings 0, 90, 180 and 270 gives vertices (0,0),(1,0),(1,1),(0,1),(0,0), shoelace
   * terms 0+1+1+0 = 2, and area 1.
   */
  public double areaSquareMeters(double toleranceMeters) {
    if (!isClosed(toleranceMeters)) throw new IllegalArgumentException("量測輪廓尚未閉合，不能計算有效房間面積。");
    var points = vertices();
    double twiceArea = 0.0;
    for (int index = 0; index < points.size() - 1; index++) {
      var first = points.get(index);
      var second = points.get(index + 1);
      twiceArea += first.x() * second.y() - second.x() * first.y();
    }
    double area = Math.abs(twiceArea) / 2.0;
    if (area <= 1e-12) throw new IllegalArgumentException("量測輪廓沒有有效面積。");
    return area;
  }

  private static void validateTolerance(double toleranceMeters) {
    if (!Double.isFinite(toleranceMeters) || toleranceMeters < 0.0) {
      throw new IllegalArgumentException("closure tolerance must be non-negative");
    }
  }

  /**
   * Java's % keeps the dividend's sign, so -90 stays -90 and then becomes 270, while 450 becomes
   * 90.
   */
  private static double normalizeHeading(double headingDegrees) {
    double value = headingDegrees % 360.0;
    return value < 0.0 ? value + 360.0 : value;
  }

  private static double nearZero(double value) { return Math.abs(value) < 1e-12 ? 0.0 : value; }


  private static double polygonArea(List<PlanModel.Point> points) {
    if (points.size() < 2) return 0.0;
    double twiceArea = 0.0;
    for (int index = 0; index < points.size() - 1; index++) {
      var first = points.get(index);
      var second = points.get(index + 1);
      twiceArea += first.x() * second.y() - second.x() * first.y();
    }
    return Math.abs(twiceArea) / 2.0;
  }

  private static boolean segmentsIntersect(
      PlanModel.Point a1, PlanModel.Point a2, PlanModel.Point b1, PlanModel.Point b2) {
    double d1 = cross(a1, a2, b1);
    double d2 = cross(a1, a2, b2);
    double d3 = cross(b1, b2, a1);
    double d4 = cross(b1, b2, a2);
    // Collinear segments make every cross product near zero and pass both side tests, so only the
    // bounding-box check keeps separate collinear segments from counting as crossing.
    return oppositeOrOn(d1, d2) && oppositeOrOn(d3, d4)
        && boundingBoxesOverlap(a1, a2, b1, b2);
  }

  /**
   * Twice the signed triangle area: positive when point lies left of origin→target, negative when
   * it lies right, and near zero when collinear.
   */
  private static double cross(
      PlanModel.Point origin, PlanModel.Point target, PlanModel.Point point) {
    return (target.x() - origin.x()) * (point.y() - origin.y())
        - (target.y() - origin.y()) * (point.x() - origin.x());
  }

  /**
   * A value within 1e-9 of zero means an endpoint lies on the other line, so touching counts as
   * intersecting.
   */
  private static boolean oppositeOrOn(double first, double second) {
    double epsilon = 1e-9;
    return (first > epsilon && second < -epsilon)
        || (first < -epsilon && second > epsilon)
        || Math.abs(first) <= epsilon
        || Math.abs(second) <= epsilon;
  }

  /**
   * Overlap holds when, on both axes, the larger minimum is not past the smaller maximum by more
   * than 1e-9.
   */
  private static boolean boundingBoxesOverlap(
      PlanModel.Point a1, PlanModel.Point a2,
      PlanModel.Point b1, PlanModel.Point b2) {
    double epsilon = 1e-9;
    return Math.max(Math.min(a1.x(), a2.x()), Math.min(b1.x(), b2.x()))
            <= Math.min(Math.max(a1.x(), a2.x()), Math.max(b1.x(), b2.x())) + epsilon
        && Math.max(Math.min(a1.y(), a2.y()), Math.min(b1.y(), b2.y()))
            <= Math.min(Math.max(a1.y(), a2.y()), Math.max(b1.y(), b2.y())) + epsilon;
  }
}
