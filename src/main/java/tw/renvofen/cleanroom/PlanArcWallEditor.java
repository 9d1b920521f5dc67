/*
 * Builds a circular arc wall from a start point, an end point and a center, after snapping all
 * three to the grid. The arc's sweep is split into at least two straight chords, each no wider
 * than the requested angle. Each chord is added as a wall to a plan rebuilt from the source
 * floors. The new plan must pass PlanSafetyValidator before it is returned, together with an
 * ArcWall record describing the arc.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/** Creates bounded segmented circular arcs. */
public final class PlanArcWallEditor {
   private static final double EPSILON = 1e-8;

   /**
    * Worked example with grid 0.1, center (0,0), start (1,0), end (0,1), counterclockwise and a
    * 30° limit: the angles are 0 and 90, the sweep is 90 and the count is 3. The points sit at 0°,
    * 30°, 60° and 90°, and the stored length is π/2 ≈ 1.5708.
    */
   public ArcWallResult addCircularArcWall(
      PlanModel source,
      String id,
      PlanModel.Point start,
      PlanModel.Point end,
      PlanModel.Point center,
      boolean clockwise,
      double gridMeters,
      double maxSegmentAngleDegrees
   ) {
      requireFinite(source, id, start, end, center, gridMeters, maxSegmentAngleDegrees);
      PlanModel.Point snappedStart = snap(start, gridMeters);
      PlanModel.Point snappedEnd = snap(end, gridMeters);
      PlanModel.Point snappedCenter = snap(center, gridMeters);
      double radius = distance(snappedCenter, snappedStart);
      double endRadius = distance(snappedCenter, snappedEnd);
      // The minimum radius is the larger of 0.2 m and one grid step.
      if (radius < Math.max(0.2, gridMeters)) {
         throw new IllegalArgumentException("arc radius must be at least 200 mm");
      }
      // The radii only have to agree within about half a grid step, because snapping can move each
      // endpoint's distance from the center.
      if (Math.abs(radius - endRadius) > Math.max(gridMeters * 0.51, 1e-8)) {
         throw new IllegalArgumentException("arc endpoints must share the same radius");
      }

      double startAngle = normalizeDegrees(
         Math.toDegrees(Math.atan2(snappedStart.y() - snappedCenter.y(), snappedStart.x() - snappedCenter.x()))
      );
      double endAngle = normalizeDegrees(
         Math.toDegrees(Math.atan2(snappedEnd.y() - snappedCenter.y(), snappedEnd.x() - snappedCenter.x()))
      );
      // A clockwise arc gets a negative sweep. For example, start 0° and end 90° clockwise gives
      // normalize(0−90)=270, so the sweep is −270. Equal angles make positiveDelta return 360,
      // which the next check rejects.
      double sweep = clockwise ? -positiveDelta(endAngle, startAngle) : positiveDelta(startAngle, endAngle);
      if (Math.abs(sweep) <= EPSILON || Math.abs(sweep) >= 359.99999999) {
         throw new IllegalArgumentException("arc sweep must be between 0 and 360 degrees");
      }

      // Every arc has at least two segments. A 10° sweep with a 30° limit still gives 2, and 100°
      // with 30° gives ceil(3.33)=4.
      int segmentCount = Math.max(2, (int)Math.ceil(Math.abs(sweep) / maxSegmentAngleDegrees));
      List<PlanModel.Point> points = tessellate(snappedCenter, radius, startAngle, sweep, segmentCount, snappedStart, snappedEnd);
      PlanModel result = copy(source);
      for (int i = 0; i < points.size() - 1; i++) {
         PlanModel.Point segmentStart = points.get(i);
         PlanModel.Point segmentEnd = points.get(i + 1);
         // The check also runs against chords added earlier in this loop, so the new arc cannot
         // repeat one of its own chords either.
         rejectDuplicateSegment(result, segmentStart, segmentEnd);
         result.addWall(segmentStart, segmentEnd);
      }

      PlanSafetyValidator.Result safety = new PlanSafetyValidator().validate(result, 1e-7);
      if (!safety.passes()) {
         throw new IllegalArgumentException("arc wall violates plan safety: " + safety.issues());
      }
      ArcWall arc = new ArcWall(
         id,
         snappedStart,
         snappedEnd,
         snappedCenter,
         clockwise,
         radius,
         startAngle,
         sweep,
         segmentCount,
         radius * Math.toRadians(Math.abs(sweep)),
         points
      );
      return new ArcWallResult(result, arc);
   }

   /**
    * Returns segmentCount+1 points. The first and last are the snapped inputs themselves, so the
    * chords end exactly on them. Interior points use the start radius, even when the end radius
    * differs slightly.
    */
   private static List<PlanModel.Point> tessellate(
      PlanModel.Point center,
      double radius,
      double startAngle,
      double sweep,
      int segmentCount,
      PlanModel.Point start,
      PlanModel.Point end
   ) {
      List<PlanModel.Point> result = new ArrayList<>();
      for (int i = 0; i <= segmentCount; i++) {
         if (i == 0) {
            result.add(start);
         } else if (i == segmentCount) {
            result.add(end);
         } else {
            double angle = Math.toRadians(startAngle + sweep * i / segmentCount);
            result.add(new PlanModel.Point(
               clean(center.x() + Math.cos(angle) * radius),
               clean(center.y() + Math.sin(angle) * radius)
            ));
         }
      }
      return List.copyOf(result);
   }

   /**
    * Rebuilds the plan from the same floor ids, names, elevations and entity lists, keeping the
    * active floor id.
    */
   private static PlanModel copy(PlanModel source) {
      List<PlanModel.Floor> floors = new ArrayList<>();
      for (PlanModel.Floor floor : source.floors()) {
         floors.add(new PlanModel.Floor(
            floor.id(),
            floor.name(),
            floor.elevationMeters(),
            floor.walls(),
            floor.rooms(),
            floor.openings(),
            floor.furniture()
         ));
      }
      return PlanModel.fromFloors(floors, source.activeFloorId());
   }

   /**
    * Matches a wall in either direction, with a coordinate tolerance of EPSILON.
    */
   private static void rejectDuplicateSegment(PlanModel plan, PlanModel.Point start, PlanModel.Point end) {
      for (PlanModel.Wall wall : plan.walls()) {
         if (same(wall.start(), start) && same(wall.end(), end)
            || same(wall.start(), end) && same(wall.end(), start)) {
            throw new IllegalArgumentException("arc segment duplicates an existing wall");
         }
      }
   }

   private static void requireFinite(
      PlanModel source,
      String id,
      PlanModel.Point start,
      PlanModel.Point end,
      PlanModel.Point center,
      double gridMeters,
      double maxSegmentAngleDegrees
   ) {
      // Also rejects a null or blank id, a grid step that is not positive, and a segment angle
      // outside (0, 90].
      if (source == null
         || id == null
         || id.isBlank()
         || start == null
         || end == null
         || center == null
         || !finite(start)
         || !finite(end)
         || !finite(center)
         || !Double.isFinite(gridMeters)
         || gridMeters <= 0
         || !Double.isFinite(maxSegmentAngleDegrees)
         || maxSegmentAngleDegrees <= 0
         || maxSegmentAngleDegrees > 90.0) {
         throw new IllegalArgumentException("finite arc geometry and segment angle between 0 and 90 degrees required");
      }
   }

   /**
    * Returns the counterclockwise angle from start to end, in (0, 360]. A zero difference counts
    * as a full turn.
    */
   private static double positiveDelta(double startDegrees, double endDegrees) {
      double delta = normalizeDegrees(endDegrees - startDegrees);
      return delta <= EPSILON ? 360.0 : delta;
   }

   private static double distance(PlanModel.Point first, PlanModel.Point second) {
      return Math.hypot(first.x() - second.x(), first.y() - second.y());
   }

   private static PlanModel.Point snap(PlanModel.Point point, double gridMeters) {
      return new PlanModel.Point(snap(point.x(), gridMeters), snap(point.y(), gridMeters));
   }

   /**
    * Rounds to the nearest grid multiple. For example, 0.37 with grid 0.1 gives 3.7, which rounds
    * to 4 and yields 0.4.
    */
   private static double snap(double value, double gridMeters) {
      return clean(Math.rint(value / gridMeters) * gridMeters);
   }

   private static boolean finite(PlanModel.Point point) {
      return Double.isFinite(point.x()) && Double.isFinite(point.y());
   }

   private static boolean same(PlanModel.Point first, PlanModel.Point second) {
      return Math.abs(first.x() - second.x()) <= EPSILON
         && Math.abs(first.y() - second.y()) <= EPSILON;
   }

   /**
    * Maps any angle into [0, 360), so −90 becomes 270. Results within EPSILON of 360 fold to 0.
    */
   private static double normalizeDegrees(double value) {
      double result = value % 360.0;
      if (result < 0) {
         result += 360.0;
      }
      return Math.abs(result - 360.0) <= EPSILON ? 0.0 : clean(result);
   }

   private static double clean(double value) {
      // Rounds to nine decimal places, and anything within EPSILON of zero becomes exactly 0.0.
      // For example, the cos(90°) residue of about 6e-17 becomes 0.
      double rounded = Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0;
      return Math.abs(rounded) <= EPSILON ? 0.0 : rounded;
   }

   public static final record ArcWallResult(PlanModel plan, ArcWall arc) {
      public ArcWallResult {
         if (plan == null || arc == null) {
            throw new IllegalArgumentException("plan and arc required");
         }
      }
   }

   public static final record ArcWall(
      String id,
      PlanModel.Point start,
      PlanModel.Point end,
      PlanModel.Point center,
      boolean clockwise,
      double radiusMeters,
      double startAngleDegrees,
      double sweepDegrees,
      int segmentCount,
      double lengthMeters,
      List<PlanModel.Point> tessellatedPoints
   ) {
      /**
       * Enforces the same sweep bounds as the editor, and requires exactly segmentCount+1 points.
       */
      public ArcWall {
         if (id == null
            || id.isBlank()
            || start == null
            || end == null
            || center == null
            || !Double.isFinite(radiusMeters)
            || radiusMeters <= 0
            || !Double.isFinite(startAngleDegrees)
            || !Double.isFinite(sweepDegrees)
            || Math.abs(sweepDegrees) <= EPSILON
            || Math.abs(sweepDegrees) >= 359.99999999
            || segmentCount < 2
            || tessellatedPoints == null
            || tessellatedPoints.size() != segmentCount + 1) {
            throw new IllegalArgumentException("valid bounded circular arc metadata required");
         }
         // Stores an unmodifiable copy of the points list.
         tessellatedPoints = List.copyOf(tessellatedPoints);
      }
   }
}
