/*
 * Adds a curve to a copy of a plan as a chain of straight walls through grid-snapped control
 * points, closing back to the first point when asked; no points are inserted between control
 * points. addFreeCurve runs its stages in order: argument and count checks, snapping, collapse and
 * closure checks, self-intersection, a total-length cap, then one wall per segment with a
 * duplicate-wall check, and finally plan safety validation. Any failure throws
 * IllegalArgumentException. On success it returns the new plan with a FreeCurve record of the
 * control points, wall vertices and length.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/** Stateless free-curve editor that tessellates curves into walls of a copied plan. */
public final class PlanFreeCurveEditor {
    /**
     * Absolute tolerance shared by point equality, orientation sign tests, on-segment bounds and
     * zeroing in clean.
     */
    private static final double EPSILON = 1e-8;
    /**
     * Control-point count bounds are inclusive, so both 2 and 64 points are accepted.
     */
    private static final int MAX_CONTROL_POINTS = 64;
    private static final double MAX_LENGTH_METERS = 1000d;
    private static final int MIN_CONTROL_POINTS = 2;

    public FreeCurveResult addFreeCurve(
            PlanModel source,
            String id,
            List<PlanModel.Point> sourceControlPoints,
            boolean closed,
            double gridMeters
    ) {
        requireFinite(source, id, sourceControlPoints, gridMeters);
        if (sourceControlPoints.size() < MIN_CONTROL_POINTS
                || sourceControlPoints.size() > MAX_CONTROL_POINTS) {
            throw new IllegalArgumentException(
                    "free curve needs 2 to 64 control points");
        }

        List<PlanModel.Point> snapped =
                new ArrayList<>(sourceControlPoints.size());
        for (PlanModel.Point point : sourceControlPoints) {
            snapped.add(snap(point, gridMeters));
        }
        // Snapping can merge neighbours: with grid 0.5, (0.1,0) and (0.2,0) both become (0,0). The
        // curve is rejected outright rather than having the point dropped.
        for (int index = 1; index < snapped.size(); index++) {
            if (same(snapped.get(index - 1), snapped.get(index))) {
                throw new IllegalArgumentException(
                        "adjacent control points collapse on the metric grid");
            }
        }
        if (closed && snapped.size() < 3) {
            throw new IllegalArgumentException(
                    "closed free curve needs at least 3 control points");
        }
        // Only first against last is tested here; because the closing point is appended below, a
        // repeated endpoint would yield a zero-length wall.
        if (closed && same(snapped.get(0), snapped.get(snapped.size() - 1))) {
            throw new IllegalArgumentException(
                    "closed free curve must not repeat its first point");
        }

        // n control points yield n-1 segments for an open curve and n for a closed one, whose list
        // gains the first point again at the end.
        List<PlanModel.Point> tessellated = new ArrayList<>(snapped);
        if (closed) {
            tessellated.add(snapped.get(0));
        }
        // Runs on the list that already includes the closing point, before the length sum and
        // before any wall is added.
        rejectSelfIntersection(tessellated, closed);

        // Example: a closed unit square of four control points sums four segments to 4.0 metres.
        double lengthMeters = 0d;
        for (int index = 0; index < tessellated.size() - 1; index++) {
            lengthMeters += distance(
                    tessellated.get(index), tessellated.get(index + 1));
        }
        // isFinite catches a sum that overflowed to infinity before the 1000 metre cap is
        // compared.
        if (!Double.isFinite(lengthMeters)
                || lengthMeters > MAX_LENGTH_METERS) {
            throw new IllegalArgumentException(
                    "free curve total length exceeds 1000 metres");
        }

        PlanModel result = copy(source);
        for (int index = 0; index < tessellated.size() - 1; index++) {
            PlanModel.Point start = tessellated.get(index);
            PlanModel.Point end = tessellated.get(index + 1);
            // The check runs against result before each add, so it also sees segments this curve
            // added earlier in the loop.
            rejectDuplicateSegment(result, start, end);
            result.addWall(start, end);
        }
        // Validation runs on the finished copy; a failure discards it and reports the validator's
        // issues.
        PlanSafetyValidator.Result safety =
                new PlanSafetyValidator().validate(result, 1e-7);
        if (!safety.passes()) {
            throw new IllegalArgumentException(
                    "free curve violates plan safety: " + safety.issues());
        }

        // The record keeps the snapped control points, not the raw inputs, and the length rounded
        // by clean.
        FreeCurve curve = new FreeCurve(
                id,
                snapped,
                tessellated,
                closed,
                tessellated.size() - 1,
                clean(lengthMeters));
        return new FreeCurveResult(result, curve);
    }

    private static void rejectSelfIntersection(
            List<PlanModel.Point> points,
            boolean closed
    ) {
        // Segment i runs from points[i] to points[i+1]. Each pair i < j is checked: non-neighbours
        // fail on any contact, neighbours only on overlap.
        int segmentCount = points.size() - 1;
        for (int left = 0; left < segmentCount; left++) {
            for (int right = left + 1; right < segmentCount; right++) {
                // Consecutive segments share a vertex, and in a closed curve the first and last
                // share the start point. Both are expected contacts, so only folding back counts.
                if (right == left + 1
                        || (closed
                        && left == 0
                        && right == segmentCount - 1)) {
                    // wrap is true only for the closing pair. Its triple is (start of last
                    // segment, points[0], points[1]), centred on the shared start point; otherwise
                    // it is (points[left], points[right], points[right+1]), centred on their
                    // common vertex.
                    boolean wrap = right != left + 1;
                    if (foldsBack(points.get(wrap ? right : left),
                            points.get(wrap ? 0 : right),
                            points.get(wrap ? 1 : right + 1))) {
                        throw new IllegalArgumentException(
                                "free curve self-intersects or overlaps");
                    }
                    continue;
                }
                // Non-adjacent segments may not even touch, because segmentsIntersect also counts
                // endpoint contact and collinear overlap.
                if (segmentsIntersect(
                        points.get(left), points.get(left + 1),
                        points.get(right), points.get(right + 1))) {
                    throw new IllegalArgumentException(
                            "free curve self-intersects or overlaps");
                }
            }
        }
    }

    private static boolean segmentsIntersect(
            PlanModel.Point a,
            PlanModel.Point b,
            PlanModel.Point c,
            PlanModel.Point d
    ) {
        double abC = orientation(a, b, c);
        double abD = orientation(a, b, d);
        double cdA = orientation(c, d, a);
        double cdB = orientation(c, d, b);
        // Strict opposite signs on both sides mean a proper crossing. Otherwise a near-zero
        // orientation plus the bounding-box test catches an endpoint touching or lying along the
        // other segment.
        if (oppositeSigns(abC, abD) && oppositeSigns(cdA, cdB)) {
            return true;
        }
        return (nearZero(abC) && onSegment(c, a, b))
                || (nearZero(abD) && onSegment(d, a, b))
                || (nearZero(cdA) && onSegment(a, c, d))
                || (nearZero(cdB) && onSegment(b, c, d));
    }

    /**
     * True when two segments joined at shared overlap, that is when either far endpoint lies on the
     * other segment.
     */
    private static boolean foldsBack(
            PlanModel.Point first,
            PlanModel.Point shared,
            PlanModel.Point last
    ) {
        // Example: (0,0),(2,0),(1,0) is collinear and (1,0) lies on the first segment, so it folds
        // back. (0,0),(1,0),(2,0) continues straight, and neither far endpoint lies on the other
        // segment.
        return (nearZero(orientation(first, shared, last)) && onSegment(last, first, shared))
                || (nearZero(orientation(shared, last, first)) && onSegment(first, shared, last));
    }

    private static boolean oppositeSigns(double first, double second) {
        // Both values must clear EPSILON with opposite signs; a value within EPSILON of zero is
        // never opposite.
        return (first > EPSILON && second < -EPSILON)
                || (first < -EPSILON && second > EPSILON);
    }

    private static boolean nearZero(double value) {
        return Math.abs(value) <= EPSILON;
    }

    private static boolean onSegment(
            PlanModel.Point point,
            PlanModel.Point start,
            PlanModel.Point end
    ) {
        // Bounding-box test widened by EPSILON; callers pair it with a near-zero orientation so
        // the point is also on the line.
        return point.x() >= Math.min(start.x(), end.x()) - EPSILON
                && point.x() <= Math.max(start.x(), end.x()) + EPSILON
                && point.y() >= Math.min(start.y(), end.y()) - EPSILON
                && point.y() <= Math.max(start.y(), end.y()) + EPSILON;
    }

    private static double orientation(
            PlanModel.Point a,
            PlanModel.Point b,
            PlanModel.Point c
    ) {
        return (b.x() - a.x()) * (c.y() - a.y())
                - (b.y() - a.y()) * (c.x() - a.x());
    }

    private static PlanModel copy(PlanModel source) {
        // Builds new Floor records from each floor's id, name, elevation and element lists, then
        // restores the same active floor id.
        List<PlanModel.Floor> floors = new ArrayList<>();
        for (PlanModel.Floor floor : source.floors()) {
            floors.add(new PlanModel.Floor(floor.id(), floor.name(),
                    floor.elevationMeters(), floor.walls(), floor.rooms(),
                    floor.openings(), floor.furniture()));
        }
        return PlanModel.fromFloors(floors, source.activeFloorId());
    }

    private static void rejectDuplicateSegment(
            PlanModel plan,
            PlanModel.Point start,
            PlanModel.Point end
    ) {
        for (PlanModel.Wall wall : plan.walls()) {
            // Either direction matches, so an existing wall from end to start also counts as a
            // duplicate.
            if ((same(wall.start(), start) && same(wall.end(), end))
                    || (same(wall.start(), end) && same(wall.end(), start))) {
                throw new IllegalArgumentException(
                        "free curve segment duplicates an existing wall");
            }
        }
    }

    private static void requireFinite(
            PlanModel source,
            String id,
            List<PlanModel.Point> points,
            double gridMeters
    ) {
        // A null or blank id, a null list or element, a non-finite coordinate, or a grid not above
        // zero all fail with one message.
        if (source == null || id == null || id.isBlank() || points == null
                || !Double.isFinite(gridMeters) || gridMeters <= 0d
                || points.stream().anyMatch(point -> point == null
                || !finite(point))) {
            throw new IllegalArgumentException(
                    "finite free curve geometry and positive grid required");
        }
    }

    private static PlanModel.Point snap(
            PlanModel.Point point,
            double gridMeters
    ) {
        return new PlanModel.Point(
                snap(point.x(), gridMeters), snap(point.y(), gridMeters));
    }

    private static double snap(double value, double gridMeters) {
        // With grid 0.25, 0.3/0.25 = 1.2 rounds to 1, giving 0.25; clean then removes residue.
        return clean(Math.rint(value / gridMeters) * gridMeters);
    }

    private static double distance(
            PlanModel.Point first,
            PlanModel.Point second
    ) {
        return Math.hypot(first.x() - second.x(), first.y() - second.y());
    }

    private static boolean finite(PlanModel.Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y());
    }

    private static boolean same(
            PlanModel.Point first,
            PlanModel.Point second
    ) {
        // Per-axis tolerance: points within EPSILON on x and on y count as the same, even if their
        // straight-line distance is slightly larger.
        return Math.abs(first.x() - second.x()) <= EPSILON
                && Math.abs(first.y() - second.y()) <= EPSILON;
    }

    private static double clean(double value) {
        // Rounds to nine decimals, so 0.1 + 0.2 = 0.30000000000000004 becomes 0.3. Magnitudes up
        // to EPSILON, including -0.0, become 0.
        double cleaned = Math.rint(value * 1_000_000_000d) / 1_000_000_000d;
        return Math.abs(cleaned) <= EPSILON ? 0d : cleaned;
    }

    /** Descriptor of an added free curve and its tessellation. */
    public record FreeCurve(
            String id,
            List<PlanModel.Point> controlPoints,
            List<PlanModel.Point> tessellatedPoints,
            boolean closed,
            int segmentCount,
            double lengthMeters
    ) {
        public FreeCurve {
            // The checks match what addFreeCurve produces: at least one segment, one more vertex
            // than segments, and a positive finite length.
            if (id == null || id.isBlank()
                    || controlPoints == null
                    || tessellatedPoints == null
                    || controlPoints.size() < MIN_CONTROL_POINTS
                    || segmentCount < 1
                    || tessellatedPoints.size() != segmentCount + 1
                    || !Double.isFinite(lengthMeters)
                    || lengthMeters <= 0d) {
                throw new IllegalArgumentException(
                        "valid free curve metadata required");
            }
            // List.copyOf makes both lists unmodifiable and rejects null elements.
            controlPoints = List.copyOf(controlPoints);
            tessellatedPoints = List.copyOf(tessellatedPoints);
        }
    }

    public record FreeCurveResult(PlanModel plan, FreeCurve curve) {
        public FreeCurveResult {
            if (plan == null || curve == null) {
                throw new IllegalArgumentException("plan and curve required");
            }
        }
    }
}
