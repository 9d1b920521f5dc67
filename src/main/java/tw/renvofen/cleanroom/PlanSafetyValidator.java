/*
 * Checks a plan's rooms for safety problems and collects all of them into an immutable Result,
 * rather than stopping at the first one. validate first checks each room on its own, for an area
 * below the caller's minimum and for an outline with crossing non-adjacent edges. It then checks
 * every unordered pair of rooms for overlapping interiors. All tests rest on the orientation cross
 * product compared against one tolerance. Outlines are closed rings, with the last point joining
 * the first.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class PlanSafetyValidator {
    /**
     * Tolerance for treating near-zero values as zero. It is applied to cross products and their
     * products as well as to coordinate bounds, so it is not a plain distance.
     */
    private static final double GEOMETRY_EPSILON_METERS = 1e-9;

    public Result validate(PlanModel plan, double minimumRoomAreaSquareMeters) {
        // A zero, negative, NaN or infinite minimum is rejected, so the area comparison always has
        // a meaningful threshold.
        if (plan == null || !Double.isFinite(minimumRoomAreaSquareMeters)
                || minimumRoomAreaSquareMeters <= 0) {
            throw new IllegalArgumentException("plan and minimum area required");
        }
        List<Issue> issues = new ArrayList<>();
        for (PlanModel.Room room : plan.rooms()) {
            if (room.areaSquareMeters() < minimumRoomAreaSquareMeters) {
                issues.add(new Issue("ROOM_AREA_BELOW_MINIMUM", room.id(),
                    "room area is below configured project minimum"));
            }
            if (selfIntersects(room.outline())) {
                issues.add(new Issue("ROOM_BOUNDARY_SELF_INTERSECTION", room.id(),
                    "room boundary self-intersects"));
            }
        }
        // Each pair is visited once with i < j, so an overlap is reported once, and its roomId
        // joins both ids with the earlier room first.
        for (int i = 0; i < plan.rooms().size(); i++) {
            for (int j = i + 1; j < plan.rooms().size(); j++) {
                PlanModel.Room a = plan.rooms().get(i);
                PlanModel.Room b = plan.rooms().get(j);
                // Four tests are needed. A vertex inside the other room catches containment. A
                // proper edge crossing catches overlaps with no vertex inside, such as two bars
                // forming a cross. A wall shared with both rooms on the same side catches
                // overlaps whose vertices all lie on the other boundary, such as identical
                // outlines. Rooms that only share a wall pass, because on-edge vertices count as
                // outside, collinear touching is not a proper crossing, and the rooms lie on
                // opposite sides of the shared wall.
                if (hasInteriorVertex(a.outline(), b.outline())
                        || hasInteriorVertex(b.outline(), a.outline())
                        || boundariesProperlyCross(a.outline(), b.outline())
                        || sharesWallOnSameSide(a.outline(), b.outline())) {
                    issues.add(new Issue("ROOM_INTERIOR_OVERLAP",
                        a.id() + "," + b.id(), "room polygons overlap"));
                }
            }
        }
        return new Result(issues);
    }

    /**
     * Returns true as soon as any candidate point lies strictly inside the polygon.
     */
    private static boolean hasInteriorVertex(List<PlanModel.Point> candidates,
            List<PlanModel.Point> polygon) {
        for (PlanModel.Point point : candidates) {
            if (inside(point, polygon)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only proper crossings count, so a ring that touches itself at a vertex or runs along itself
     * is not flagged. A triangle has no non-adjacent edge pair and so never self-intersects here.
     */
    private static boolean selfIntersects(List<PlanModel.Point> polygon) {
        int count = polygon.size();
        for (int left = 0; left < count; left++) {
            int leftEnd = (left + 1) % count;
            for (int right = left + 1; right < count; right++) {
                int rightEnd = (right + 1) % count;
                // leftEnd == right skips the edge that follows, and rightEnd == left skips the
                // closing edge that wraps to point 0. For a square, only edges 0 and 2, and edges
                // 1 and 3, are tested.
                if (left != right && leftEnd != right && rightEnd != left
                        && segmentsProperlyCross(
                        polygon.get(left), polygon.get(leftEnd),
                        polygon.get(right), polygon.get(rightEnd))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares every edge pair, closing edges included. Rooms that only meet along a wall or at a
     * corner return false here, because such contacts are not proper crossings.
     */
    private static boolean boundariesProperlyCross(List<PlanModel.Point> first,
            List<PlanModel.Point> second) {
        for (int a = 0; a < first.size(); a++) {
            PlanModel.Point aStart = first.get(a);
            PlanModel.Point aEnd = first.get((a + 1) % first.size());
            for (int b = 0; b < second.size(); b++) {
                if (segmentsProperlyCross(
                    aStart, aEnd,
                    second.get(b), second.get((b + 1) % second.size()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same side is read from edge direction together with winding: rooms with equal winding need
     * the edges to run the same way, and rooms with opposite winding need them to run opposite
     * ways. Two counter-clockwise squares sharing the wall x = 1 traverse it in opposite
     * directions, so dot is negative and the result is false.
     */
    private static boolean sharesWallOnSameSide(List<PlanModel.Point> first,
            List<PlanModel.Point> second) {
        // sides is 1 for equal winding and -1 for opposite winding. It is 0 when either outline
        // has zero signed area, and then this test never fires.
        double sides = Math.signum(signedArea(first)) * Math.signum(signedArea(second));
        for (int a = 0; a < first.size(); a++) {
            PlanModel.Point aStart = first.get(a);
            PlanModel.Point aEnd = first.get((a + 1) % first.size());
            double dx = aEnd.x() - aStart.x();
            double dy = aEnd.y() - aStart.y();
            for (int b = 0; b < second.size(); b++) {
                PlanModel.Point bStart = second.get(b);
                PlanModel.Point bEnd = second.get((b + 1) % second.size());
                if (Math.abs(orientation(aStart, aEnd, bStart)) > GEOMETRY_EPSILON_METERS
                        || Math.abs(orientation(aStart, aEnd, bEnd)) > GEOMETRY_EPSILON_METERS) {
                    continue;
                }
                // Projects the second edge's endpoints onto the first edge, scaled so that the
                // first edge spans 0 to dx*dx + dy*dy.
                double t0 = (bStart.x() - aStart.x()) * dx + (bStart.y() - aStart.y()) * dy;
                double t1 = (bEnd.x() - aStart.x()) * dx + (bEnd.y() - aStart.y()) * dy;
                // Example: first edge (0,0)-(2,0) and second edge (1,0)-(3,0) give a span of 0..4
                // with t0 = 2 and t1 = 6. The overlap is min(4, 6) - max(0, 2) = 2, which is the
                // shared length 1 times the first edge's length 2.
                double overlap = Math.min(dx * dx + dy * dy, Math.max(t0, t1))
                    - Math.max(0, Math.min(t0, t1));
                double dot = dx * (bEnd.x() - bStart.x()) + dy * (bEnd.y() - bStart.y());
                if (overlap > GEOMETRY_EPSILON_METERS && dot * sides > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shoelace formula over the closed ring. Only the sign is used: positive for counter-clockwise
     * order with y increasing upward.
     */
    private static double signedArea(List<PlanModel.Point> polygon) {
        double sum = 0;
        for (int current = 0, previous = polygon.size() - 1;
             current < polygon.size(); previous = current++) {
            sum += polygon.get(previous).x() * polygon.get(current).y()
                - polygon.get(current).x() * polygon.get(previous).y();
        }
        return sum / 2;
    }

    private static boolean segmentsProperlyCross(PlanModel.Point a, PlanModel.Point b,
            PlanModel.Point c, PlanModel.Point d) {
        double abC = orientation(a, b, c);
        double abD = orientation(a, b, d);
        double cdA = orientation(c, d, a);
        double cdB = orientation(c, d, b);
        // A shared endpoint or collinear contact makes one product zero, so only strict straddling
        // on both lines counts.
        return abC * abD < -GEOMETRY_EPSILON_METERS && cdA * cdB < -GEOMETRY_EPSILON_METERS;
    }

    private static double orientation(PlanModel.Point a, PlanModel.Point b, PlanModel.Point c) {
        // Positive when c lies left of the directed line from a to b, negative when right, and
        // near zero when collinear.
        return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
    }

    /** Even-odd ray casting; a point lying on an edge counts as outside. */
    private static boolean inside(PlanModel.Point point, List<PlanModel.Point> polygon) {
        boolean contained = false;
        for (int current = 0, previous = polygon.size() - 1;
             current < polygon.size(); previous = current++) {
            PlanModel.Point a = polygon.get(current);
            PlanModel.Point b = polygon.get(previous);
            // A point on any edge returns false at once, whatever crossings were counted before
            // it.
            if (onSegment(point, a, b)) {
                return false;
            }
            // The ray runs toward +x. The half-open y comparison counts a vertex on the ray once,
            // skips horizontal edges, and guarantees b.y() != a.y() before the division runs.
            boolean crosses = a.y() > point.y() != b.y() > point.y()
                && point.x() < (b.x() - a.x()) * (point.y() - a.y()) / (b.y() - a.y()) + a.x();
            if (crosses) {
                contained = !contained;
            }
        }
        return contained;
    }

    private static boolean onSegment(PlanModel.Point p, PlanModel.Point a, PlanModel.Point b) {
        double cross = (p.y() - a.y()) * (b.x() - a.x()) - (p.x() - a.x()) * (b.y() - a.y());
        if (Math.abs(cross) > GEOMETRY_EPSILON_METERS) {
            return false;
        }
        // The cross product above only puts p on the infinite line; this bounding box, with
        // tolerance slack, limits it to the segment.
        return p.x() >= Math.min(a.x(), b.x()) - GEOMETRY_EPSILON_METERS
            && p.x() <= Math.max(a.x(), b.x()) + GEOMETRY_EPSILON_METERS
            && p.y() >= Math.min(a.y(), b.y()) - GEOMETRY_EPSILON_METERS
            && p.y() <= Math.max(a.y(), b.y()) + GEOMETRY_EPSILON_METERS;
    }

    public record Result(List<Issue> issues) {
        /**
         * Copies the list, so later changes to the caller's list do not alter the result; a null
         * list fails inside List.copyOf.
         */
        public Result { issues = List.copyOf(issues); }
        public boolean passes() { return issues.isEmpty(); }
    }

    public record Issue(String code, String roomId, String detail) {}
}
