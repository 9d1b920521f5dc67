/*
 * Holds a floor boundary whose edges all run along the axes, plus obstacle envelopes, and answers
 * containment and overlap questions about rectangles and rooms. The constructor builds the
 * boundary first: it drops repeated points and a repeated closing point, checks that every edge
 * has length and runs along an axis, and checks that edges that do not share a vertex do not
 * cross. It then computes the bounds and the shoelace area, and admits obstacles one at a time. An
 * obstacle is admitted only if its clearance-expanded box lies inside the boundary and overlaps no
 * earlier box. All queries share a set of private helpers: a ray-casting point test, a test of an
 * axis-aligned segment against a box interior, and a collinear overlap length, all using one
 * tolerance.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/** Immutable orthogonal boundary polygon plus obstacle routing envelopes. */
public final class PlanningEnvelope {
  /**
   * Absolute tolerance in meters, shared by every equality, on-segment and strict-inside test;
   * values within 1e-9 count as equal, so shapes that only touch are never treated as overlapping.
   */
  private static final double EPSILON = 1.0e-9d;

  private final List<PlanModel.Point> boundary;
  private final List<MepObstacle> obstacles;
  private final Bounds bounds;
  private final double grossAreaSquareMeters;

  public PlanningEnvelope(List<PlanModel.Point> boundary, List<MepObstacle> obstacles) {
    // The size is checked before cleanup, and normalizeBoundary checks it again afterwards,
    // because four points ending with a repeat of the first collapse to three.
    if (boundary == null || boundary.size() < 4 || obstacles == null) {
      throw new IllegalArgumentException("boundary and obstacle list required");
    }
    // Normalizing must come first: a repeated point would form a zero-length edge, which the
    // validator rejects.
    this.boundary = normalizeBoundary(boundary);
    validateOrthogonalSimplePolygon(this.boundary);
    this.bounds = boundsOf(this.boundary);
    this.grossAreaSquareMeters = polygonArea(this.boundary);
    // Rejects boundaries whose shoelace area is zero within tolerance.
    if (grossAreaSquareMeters <= EPSILON) throw new IllegalArgumentException("boundary needs positive area");

    List<MepObstacle> validated = new ArrayList<>();
    for (MepObstacle obstacle : obstacles) {
      if (obstacle == null) throw new IllegalArgumentException("obstacle cannot be null");
      // The envelope grows the obstacle by its clearance on every side; for example, x from 2 to 4
      // with 0.5 clearance becomes 1.5 to 4.5. If the expanded box is invalid, the Bounds
      // constructor throws.
      Bounds routing = routingBounds(obstacle);
      if (!rectangleInsideBoundary(this.boundary, routing)) {
        throw new IllegalArgumentException("obstacle routing envelope must stay inside boundary: " + obstacle.id());
      }
      // Each new envelope is checked against every one already accepted. Since overlaps ignores
      // shared edges, envelopes that only touch are allowed.
      for (MepObstacle prior : validated) {
        if (overlaps(routing, routingBounds(prior))) {
          throw new IllegalArgumentException("obstacle routing envelopes cannot overlap");
        }
      }
      validated.add(obstacle);
    }
    this.obstacles = List.copyOf(validated);
  }

  public static PlanningEnvelope rectangle(double widthMeters, double depthMeters) {
    if (!Double.isFinite(widthMeters) || !Double.isFinite(depthMeters) || widthMeters <= 0 || depthMeters <= 0) {
      throw new IllegalArgumentException("finite positive rectangle required");
    }
    return new PlanningEnvelope(List.of(
        new PlanModel.Point(0, 0),
        new PlanModel.Point(widthMeters, 0),
        new PlanModel.Point(widthMeters, depthMeters),
        new PlanModel.Point(0, depthMeters)
    ), List.of());
  }

  public List<PlanModel.Point> boundary() { return boundary; }
  public List<MepObstacle> obstacles() { return obstacles; }
  public Bounds bounds() { return bounds; }
  public double grossAreaSquareMeters() { return grossAreaSquareMeters; }

  /** Conservative area after reserving each obstacle routing envelope once. */
  public double usableAreaSquareMeters() {
    // The constructor keeps the envelopes inside the boundary and free of interior overlap, so
    // subtracting each one once never double-counts. For example, a 10 by 8 boundary has area 80;
    // a 1 by 1 obstacle with 0.5 clearance reserves 2 by 2 = 4, leaving 76.
    double blocked = 0;
    for (MepObstacle obstacle : obstacles) {
      Bounds routing = routingBounds(obstacle);
      blocked += routing.width() * routing.depth();
    }
    return grossAreaSquareMeters - blocked;
  }

  /** True when the boundary is an axis-aligned rectangle. */
  public boolean isRectangular() {
    // A normalized rectangle has exactly four vertices, and each one must match a bounding-box
    // corner in both x and y; an L shape has six vertices and fails here.
    if (boundary.size() != 4) return false;
    for (PlanModel.Point point : boundary) {
      if ((!same(point.x(), bounds.minX()) && !same(point.x(), bounds.maxX()))
          || (!same(point.y(), bounds.minY()) && !same(point.y(), bounds.maxY()))) return false;
    }
    return true;
  }

  /** Every corner and the center must be inside or on the polygon, no boundary vertex may lie
   * strictly inside the rectangle, and no obstacle routing envelope may overlap it. */
  public boolean containsRectangle(double minX, double minY, double maxX, double maxY) {
    // Bad or inverted input returns false here rather than letting the Bounds constructor throw.
    if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(maxX)
        || !Double.isFinite(maxY) || minX >= maxX || minY >= maxY) return false;
    Bounds rectangle = new Bounds(minX, minY, maxX, maxY);
    // The corners and center passing is not enough, because a notch in the boundary would pass
    // them. A notch always brings a boundary vertex or edge strictly inside the rectangle, which
    // the helper also rejects.
    if (!rectangleInsideBoundary(boundary, rectangle)) return false;
    // An envelope that only shares an edge with the rectangle does not block it.
    for (MepObstacle obstacle : obstacles) {
      if (overlaps(rectangle, routingBounds(obstacle))) return false;
    }
    return true;
  }

  /** True only when every vertex and each edge midpoint lies inside or on this envelope. */
  public boolean containsRoom(PlanModel.Room room) {
    // A null room is reported as not contained.
    if (room == null) return false;
    for (PlanModel.Point vertex : room.outline()) {
      if (!pointInOrOnPolygon(boundary, vertex)) return false;
    }
    // Vertices alone are not enough: an edge can have both ends on the boundary while its middle
    // runs outside through a notch, and the midpoint catches that.
    for (int index = 0; index < room.outline().size(); index++) {
      PlanModel.Point first = room.outline().get(index);
      // The modulo wraps the last vertex to the first, so the closing edge is checked too.
      PlanModel.Point second = room.outline().get((index + 1) % room.outline().size());
      PlanModel.Point midpoint = new PlanModel.Point((first.x() + second.x()) / 2.0,
          (first.y() + second.y()) / 2.0);
      if (!pointInOrOnPolygon(boundary, midpoint)) return false;
    }
    return true;
  }

  /** True when the room enters an obstacle routing envelope's interior, even when all room vertices
   * are outside the envelope, such as thin slabs crossing a large box. Touching edges allowed. */
  public boolean intersectsForbiddenVolume(PlanModel.Room room) {
    // Null returns true, the rejecting answer, matching containsRoom's false for null.
    if (room == null) return true;
    // This bounding-box check skips any envelope the room cannot reach, before the costlier tests
    // run.
    Bounds roomBounds = boundsOf(room.outline());
    for (MepObstacle obstacle : obstacles) {
      Bounds forbidden = routingBounds(obstacle);
      if (!overlaps(roomBounds, forbidden)) continue;
      // First test: a room vertex strictly inside the envelope.
      for (PlanModel.Point vertex : room.outline()) {
        if (strictlyInside(forbidden, vertex)) return true;
      }
      List<PlanModel.Point> forbiddenCorners = List.of(
          new PlanModel.Point(forbidden.minX(), forbidden.minY()),
          new PlanModel.Point(forbidden.maxX(), forbidden.minY()),
          new PlanModel.Point(forbidden.maxX(), forbidden.maxY()),
          new PlanModel.Point(forbidden.minX(), forbidden.maxY()));
      // Second test: an envelope corner strictly inside the room, which catches an envelope lying
      // wholly within the room.
      for (PlanModel.Point corner : forbiddenCorners) {
        if (strictlyInsidePolygon(room.outline(), corner)) return true;
      }
      // The center catches an envelope whose corners all sit exactly on room edges, such as a room
      // outline equal to the envelope, where the strict corner test fails.
      if (strictlyInsidePolygon(room.outline(), new PlanModel.Point((forbidden.minX() + forbidden.maxX()) / 2.0,
          (forbidden.minY() + forbidden.maxY()) / 2.0))) return true;
      // The last test catches a slab that crosses the envelope with both ends outside it;
      // segmentCrossesInterior assumes the room edges are axis-aligned.
      for (int index = 0; index < room.outline().size(); index++) {
        PlanModel.Point first = room.outline().get(index);
        PlanModel.Point second = room.outline().get((index + 1) % room.outline().size());
        if (segmentCrossesInterior(first, second, forbidden)) return true;
      }
    }
    return false;
  }

  /** True when a room edge overlaps a boundary edge along a segment of positive length. */
  public boolean touchesExterior(PlanModel.Room room) {
    // Checks every room edge against every boundary edge. A shared corner or a perpendicular touch
    // gives zero overlap length, so it does not count.
    for (int roomIndex = 0; roomIndex < room.outline().size(); roomIndex++) {
      PlanModel.Point a = room.outline().get(roomIndex);
      PlanModel.Point b = room.outline().get((roomIndex + 1) % room.outline().size());
      for (int boundaryIndex = 0; boundaryIndex < boundary.size(); boundaryIndex++) {
        PlanModel.Point c = boundary.get(boundaryIndex);
        PlanModel.Point d = boundary.get((boundaryIndex + 1) % boundary.size());
        if (collinearOverlap(a, b, c, d) > EPSILON) return true;
      }
    }
    return false;
  }

  private static List<PlanModel.Point> normalizeBoundary(List<PlanModel.Point> source) {
    List<PlanModel.Point> cleaned = new ArrayList<>();
    for (PlanModel.Point point : source) {
      if (point == null || !Double.isFinite(point.x()) || !Double.isFinite(point.y())) {
        throw new IllegalArgumentException("finite boundary points required");
      }
      // Only consecutive duplicates within tolerance are dropped; a repeat that is not adjacent
      // stays and is caught later by the self-intersection check.
      if (cleaned.isEmpty() || !samePoint(cleaned.get(cleaned.size() - 1), point)) cleaned.add(point);
    }
    // Drops a closing point that repeats the first, so an outline given closed or open gives the
    // same list.
    if (cleaned.size() > 1 && samePoint(cleaned.get(0), cleaned.get(cleaned.size() - 1))) {
      cleaned.remove(cleaned.size() - 1);
    }
    if (cleaned.size() < 4) throw new IllegalArgumentException("boundary needs at least four distinct points");
    return List.copyOf(cleaned);
  }

  private static void validateOrthogonalSimplePolygon(List<PlanModel.Point> polygon) {
    for (int index = 0; index < polygon.size(); index++) {
      PlanModel.Point first = polygon.get(index);
      PlanModel.Point second = polygon.get((index + 1) % polygon.size());
      // An edge must change only x or only y, and must not be zero length.
      if (samePoint(first, second) || (!same(first.x(), second.x()) && !same(first.y(), second.y()))) {
        throw new IllegalArgumentException("planning boundary must use non-zero orthogonal edges");
      }
    }
    for (int first = 0; first < polygon.size(); first++) {
      PlanModel.Point a = polygon.get(first);
      PlanModel.Point b = polygon.get((first + 1) % polygon.size());
      for (int second = first + 1; second < polygon.size(); second++) {
        // Edges that share a vertex are skipped; the wrap check skips the pair made of the last
        // edge and the first.
        if (second == first || second == (first + 1) % polygon.size()
            || first == (second + 1) % polygon.size()) continue;
        PlanModel.Point c = polygon.get(second);
        PlanModel.Point d = polygon.get((second + 1) % polygon.size());
        if (segmentsIntersect(a, b, c, d)) {
          throw new IllegalArgumentException("planning boundary cannot self-intersect");
        }
      }
    }
  }

  /**
   * Five probes: the four corners and the center must lie inside or on the polygon. Then no
   * boundary vertex may lie strictly inside the rectangle, and no boundary edge may pass through
   * its interior.
   */
  private static boolean rectangleInsideBoundary(List<PlanModel.Point> polygon, Bounds rectangle) {
    List<PlanModel.Point> probes = List.of(
        new PlanModel.Point(rectangle.minX(), rectangle.minY()),
        new PlanModel.Point(rectangle.maxX(), rectangle.minY()),
        new PlanModel.Point(rectangle.maxX(), rectangle.maxY()),
        new PlanModel.Point(rectangle.minX(), rectangle.maxY()),
        new PlanModel.Point((rectangle.minX() + rectangle.maxX()) / 2.0, (rectangle.minY() + rectangle.maxY()) / 2.0));
    for (PlanModel.Point probe : probes) if (!pointInOrOnPolygon(polygon, probe)) return false;
    for (PlanModel.Point vertex : polygon) if (strictlyInside(rectangle, vertex)) return false;
    // This edge test catches a thin notch whose vertices all lie outside the rectangle but whose
    // edge cuts through it.
    for (int index = 0; index < polygon.size(); index++) {
      if (segmentCrossesInterior(polygon.get(index), polygon.get((index + 1) % polygon.size()), rectangle)) return false;
    }
    return true;
  }

  /**
   * An even-odd ray cast toward +x. The on-segment check runs first, so a point on the boundary
   * counts as inside.
   */
  private static boolean pointInOrOnPolygon(List<PlanModel.Point> polygon, PlanModel.Point point) {
    boolean inside = false;
    for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
      PlanModel.Point a = polygon.get(previous);
      PlanModel.Point b = polygon.get(index);
      if (pointOnSegment(a, b, point)) return true;
      // The strict comparison on each end means horizontal edges never toggle, and a vertex on the
      // ray is counted once.
      if ((a.y() > point.y()) != (b.y() > point.y())) {
        // The x where the edge meets the point's horizontal line. The y test above excludes
        // horizontal edges, so the divisor is never zero.
        double crossingX = a.x() + (b.x() - a.x()) * (point.y() - a.y()) / (b.y() - a.y());
        if (point.x() < crossingX) inside = !inside;
      }
    }
    return inside;
  }

  /**
   * Uses the same ray cast, but any point on an edge returns false, so touching does not count as
   * inside.
   */
  private static boolean strictlyInsidePolygon(List<PlanModel.Point> polygon, PlanModel.Point point) {
    for (int index = 0; index < polygon.size(); index++) {
      if (pointOnSegment(polygon.get(index), polygon.get((index + 1) % polygon.size()), point)) return false;
    }
    boolean inside = false;
    for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
      PlanModel.Point a = polygon.get(previous), b = polygon.get(index);
      if ((a.y() > point.y()) != (b.y() > point.y())) {
        double crossingX = a.x() + (b.x() - a.x()) * (point.y() - a.y()) / (b.y() - a.y());
        if (point.x() < crossingX) inside = !inside;
      }
    }
    return inside;
  }

  /**
   * A segment with equal y values is treated as horizontal and any other as vertical. It must lie
   * strictly between the box's opposite sides, and its span must overlap the open range. For
   * example, y=2 from x=0 to 10 against a box x 3..5, y 1..4 gives true; at y=1 it gives false.
   */
  private static boolean segmentCrossesInterior(PlanModel.Point first, PlanModel.Point second, Bounds box) {
    if (same(first.y(), second.y())) {
      return first.y() > box.minY() + EPSILON && first.y() < box.maxY() - EPSILON
          && Math.min(first.x(), second.x()) < box.maxX() - EPSILON
          && Math.max(first.x(), second.x()) > box.minX() + EPSILON;
    }
    return first.x() > box.minX() + EPSILON && first.x() < box.maxX() - EPSILON
        && Math.min(first.y(), second.y()) < box.maxY() - EPSILON
        && Math.max(first.y(), second.y()) > box.minY() + EPSILON;
  }

  private static boolean pointOnSegment(PlanModel.Point a, PlanModel.Point b, PlanModel.Point point) {
    // A near-zero cross product means the point lies on the line through a and b; the range checks
    // then keep it within the segment. The cross product is not divided by length, so the
    // tolerance scales with edge length.
    double cross = (b.x() - a.x()) * (point.y() - a.y()) - (b.y() - a.y()) * (point.x() - a.x());
    return Math.abs(cross) <= EPSILON && point.x() + EPSILON >= Math.min(a.x(), b.x())
        && point.x() - EPSILON <= Math.max(a.x(), b.x()) && point.y() + EPSILON >= Math.min(a.y(), b.y())
        && point.y() - EPSILON <= Math.max(a.y(), b.y());
  }

  private static boolean segmentsIntersect(PlanModel.Point a, PlanModel.Point b, PlanModel.Point c, PlanModel.Point d) {
    // Perpendicular edges count only if each crosses strictly inside the other; an endpoint touch,
    // such as a T shape, does not count.
    if (same(a.x(), b.x()) && same(c.y(), d.y())) {
      return a.x() > Math.min(c.x(), d.x()) + EPSILON && a.x() < Math.max(c.x(), d.x()) - EPSILON
          && c.y() > Math.min(a.y(), b.y()) + EPSILON && c.y() < Math.max(a.y(), b.y()) - EPSILON;
    }
    if (same(a.y(), b.y()) && same(c.x(), d.x())) {
      return a.y() > Math.min(c.y(), d.y()) + EPSILON && a.y() < Math.max(c.y(), d.y()) - EPSILON
          && c.x() > Math.min(a.x(), b.x()) + EPSILON && c.x() < Math.max(a.x(), b.x()) - EPSILON;
    }
    // Edges on the same line count only when they overlap along a positive length.
    if ((same(a.x(), b.x()) && same(c.x(), d.x()) && same(a.x(), c.x()))
        || (same(a.y(), b.y()) && same(c.y(), d.y()) && same(a.y(), c.y()))) {
      return collinearOverlap(a, b, c, d) > EPSILON;
    }
    // Parallel edges on different lines never intersect.
    return false;
  }

  private static double collinearOverlap(PlanModel.Point a, PlanModel.Point b, PlanModel.Point c, PlanModel.Point d) {
    double abx = b.x() - a.x(), aby = b.y() - a.y();
    // Returns 0 unless both c and d lie on the line through a and b.
    if (Math.abs((c.y() - a.y()) * abx - (c.x() - a.x()) * aby) > EPSILON
        || Math.abs((d.y() - a.y()) * abx - (d.x() - a.x()) * aby) > EPSILON) return 0;
    // The spans are compared along the axis where a to b moves most. For example, a(0,0), b(4,0),
    // c(3,0), d(6,0) gives min(4,6) - max(0,3) = 1.
    if (Math.abs(abx) >= Math.abs(aby)) {
      return Math.max(0, Math.min(Math.max(a.x(), b.x()), Math.max(c.x(), d.x()))
          - Math.max(Math.min(a.x(), b.x()), Math.min(c.x(), d.x())));
    }
    return Math.max(0, Math.min(Math.max(a.y(), b.y()), Math.max(c.y(), d.y()))
        - Math.max(Math.min(a.y(), b.y()), Math.min(c.y(), d.y())));
  }

  private static Bounds boundsOf(List<PlanModel.Point> points) {
    // An empty list leaves these infinities in place, and the Bounds constructor then throws.
    double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
    for (PlanModel.Point point : points) {
      minX = Math.min(minX, point.x());
      minY = Math.min(minY, point.y());
      maxX = Math.max(maxX, point.x());
      maxY = Math.max(maxY, point.y());
    }
    return new Bounds(minX, minY, maxX, maxY);
  }

  private static double polygonArea(List<PlanModel.Point> polygon) {
    double sum = 0;
    for (int index = 0; index < polygon.size(); index++) {
      PlanModel.Point a = polygon.get(index), b = polygon.get((index + 1) % polygon.size());
      sum += a.x() * b.y() - b.x() * a.y();
    }
    // Shoelace formula; the absolute value ignores whether the points wind clockwise, so a 10 by 8
    // rectangle gives 80 either way.
    return Math.abs(sum) / 2.0;
  }

  private static Bounds routingBounds(MepObstacle obstacle) {
    return new Bounds(obstacle.minX() - obstacle.clearanceMeters(), obstacle.minY() - obstacle.clearanceMeters(),
        obstacle.maxX() + obstacle.clearanceMeters(), obstacle.maxY() + obstacle.clearanceMeters());
  }

  private static boolean overlaps(Bounds first, Bounds second) {
    // Only interior overlap counts. For example, x spans 0..2 and 2..4 fail, because 2 > 2 +
    // EPSILON is false.
    return first.minX() < second.maxX() - EPSILON && first.maxX() > second.minX() + EPSILON
        && first.minY() < second.maxY() - EPSILON && first.maxY() > second.minY() + EPSILON;
  }

  private static boolean strictlyInside(Bounds bounds, PlanModel.Point point) {
    return point.x() > bounds.minX() + EPSILON && point.x() < bounds.maxX() - EPSILON
        && point.y() > bounds.minY() + EPSILON && point.y() < bounds.maxY() - EPSILON;
  }

  private static boolean samePoint(PlanModel.Point first, PlanModel.Point second) {
    return same(first.x(), second.x()) && same(first.y(), second.y());
  }

  private static boolean same(double first, double second) { return Math.abs(first - second) <= EPSILON; }

  /**
   * The compact constructor rejects non-finite, empty or inverted boxes, so width and depth are
   * always positive.
   */
  public record Bounds(double minX, double minY, double maxX, double maxY) {
    public Bounds {
      if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(maxX)
          || !Double.isFinite(maxY) || minX >= maxX || minY >= maxY) {
        throw new IllegalArgumentException("valid finite bounds required");
      }
    }
    public double width() { return maxX - minX; }
    public double depth() { return maxY - minY; }
  }
}
