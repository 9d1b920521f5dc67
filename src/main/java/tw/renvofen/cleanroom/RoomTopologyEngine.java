/*
 * Splits one room of a plan into two along a straight chord whose endpoints lie on that room's
 * boundary. splitByChord tries the rooms in list order. For each room it matches each endpoint to
 * a vertex or inserts it into an edge, checks that the chord runs through the interior, then walks
 * the outline forward from one endpoint to the other and back to form the two halves. The first
 * room that passes every check is replaced in place by its halves. If none passes, the input list
 * comes back with changed set to false. All geometric comparisons share one absolute tolerance.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Splits a room along a chord between two distinct boundary points. */
public final class RoomTopologyEngine {
    /**
     * Absolute tolerance in plan units for point equality and point-to-segment distance; it also
     * bounds edge projection ratios away from 0.
     */
    private static final double EPSILON = 1.0E-7;

    public Result splitByChord(List<PlanModel.Room> source, PlanModel.Point start, PlanModel.Point end) {
        if (source == null || start == null || end == null || !finite(start) || !finite(end) || same(start, end)) {
            throw new IllegalArgumentException("rooms and two distinct finite chord endpoints required");
        }

        // Collects every existing id so that new halves get names that clash with no room already
        // in the plan.
        Set<String> ids = new HashSet<>();
        for (PlanModel.Room room : source) {
            ids.add(room.id());
        }

        for (int roomIndex = 0; roomIndex < source.size(); roomIndex++) {
            PlanModel.Room room = source.get(roomIndex);
            List<PlanModel.Point> outline = insertBoundaryPoint(room.outline(), start);
            if (outline == null) {
                continue;
            }
            outline = insertBoundaryPoint(outline, end);
            // The chord must not cross an edge or touch another vertex, and the points at t = 0.1
            // through 0.9 must lie strictly inside the outline and not on an edge.
            if (outline == null || !chordInterior(outline, start, end)) {
                continue;
            }

            // Both lookups find a vertex because the two insertions above made each endpoint part
            // of the outline.
            int startIndex = indexOf(outline, start);
            int endIndex = indexOf(outline, end);
            // Both halves include the two chord endpoints. With six vertices, start at index 1 and
            // end at index 4, the first half is 1,2,3,4 and the second is 4,5,0,1.
            List<PlanModel.Point> first = path(outline, startIndex, endIndex);
            List<PlanModel.Point> second = path(outline, endIndex, startIndex);
            if (first.size() < 3 || second.size() < 3) {
                continue;
            }

            PlanModel.Room firstRoom = new PlanModel.Room(uniqueId(room.id() + "-A", ids), first);
            ids.add(firstRoom.id());
            PlanModel.Room secondRoom = new PlanModel.Room(uniqueId(room.id() + "-B", ids), second);
            // A sliver smaller than 0.01 square meters skips this room instead of failing the
            // whole call.
            if (firstRoom.areaSquareMeters() < 0.01 || secondRoom.areaSquareMeters() < 0.01) {
                continue;
            }

            double original = room.areaSquareMeters();
            double rebuilt = firstRoom.areaSquareMeters() + secondRoom.areaSquareMeters();
            // Relative tolerance is one part per million, with a floor of 1e-6, so a 20 m² room
            // allows 2e-5. Unlike the checks above, a mismatch here throws.
            if (Math.abs(original - rebuilt) > Math.max(1.0E-6, original * 1.0E-6)) {
                throw new IllegalArgumentException("room split does not conserve area: " + room.id());
            }

            // Preserves room order: the two halves take the original room's position in the list.
            List<PlanModel.Room> rebuiltRooms = new ArrayList<>();
            rebuiltRooms.addAll(source.subList(0, roomIndex));
            rebuiltRooms.add(firstRoom);
            rebuiltRooms.add(secondRoom);
            rebuiltRooms.addAll(source.subList(roomIndex + 1, source.size()));
            return new Result(rebuiltRooms, true, room.id());
        }

        return new Result(source, false, null);
    }

    /**
     * Returns a copy that has the point as a vertex, or null when the point is neither a vertex
     * nor within EPSILON of an edge's interior. The point goes right after the start vertex of the
     * first matching edge.
     */
    private static List<PlanModel.Point> insertBoundaryPoint(List<PlanModel.Point> outline, PlanModel.Point point) {
        if (indexOf(outline, point) >= 0) {
            return new ArrayList<>(outline);
        }

        List<PlanModel.Point> result = new ArrayList<>();
        boolean inserted = false;
        for (int index = 0; index < outline.size(); index++) {
            PlanModel.Point start = outline.get(index);
            PlanModel.Point end = outline.get((index + 1) % outline.size());
            result.add(start);
            // The projection bounds exclude the ends of an edge, since points there were already
            // caught by the vertex lookup.
            if (!inserted
                    && distanceToSegment(point, start, end) <= EPSILON
                    && projection(point, start, end) > EPSILON
                    && projection(point, start, end) < 0.9999999) {
                result.add(point);
                inserted = true;
            }
        }
        return inserted ? result : null;
    }

    private static boolean chordInterior(
            List<PlanModel.Point> outline,
            PlanModel.Point start,
            PlanModel.Point end) {

        for (int index = 0; index < outline.size(); index++) {
            PlanModel.Point a = outline.get(index);
            PlanModel.Point b = outline.get((index + 1) % outline.size());
            if (!same(a, start) && !same(a, end) && distanceToSegment(a, start, end) <= EPSILON) {
                return false;
            }
            // The strict sign tests catch only proper crossings; touching and collinear cases are
            // left to the vertex test above and the interior samples below.
            if (cross(start, end, a) * cross(start, end, b) < 0
                    && cross(a, b, start) * cross(a, b, end) < 0) {
                return false;
            }
        }

        for (int step = 1; step < 10; step++) {
            double t = step / 10.0;
            PlanModel.Point sample = new PlanModel.Point(
                    start.x() + (end.x() - start.x()) * t,
                    start.y() + (end.y() - start.y()) * t);
            if (!strictlyInside(outline, sample)) {
                return false;
            }
        }
        return true;
    }

    private static double cross(PlanModel.Point origin, PlanModel.Point a, PlanModel.Point b) {
        return (a.x() - origin.x()) * (b.y() - origin.y()) - (a.y() - origin.y()) * (b.x() - origin.x());
    }

    /**
     * Points within EPSILON of any edge count as outside; all other points go through an even-odd
     * ray cast toward positive x.
     */
    private static boolean strictlyInside(List<PlanModel.Point> polygon, PlanModel.Point point) {
        for (int index = 0; index < polygon.size(); index++) {
            if (distanceToSegment(
                    point,
                    polygon.get(index),
                    polygon.get((index + 1) % polygon.size())) <= EPSILON) {
                return false;
            }
        }

        boolean inside = false;
        for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
            PlanModel.Point current = polygon.get(index);
            PlanModel.Point before = polygon.get(previous);
            // The half-open comparison counts a vertex lying on the ray's line only once, and the
            // y-difference divisor is nonzero whenever that first test holds.
            boolean crosses = (current.y() > point.y()) != (before.y() > point.y())
                    && point.x() < (before.x() - current.x())
                            * (point.y() - current.y())
                            / (before.y() - current.y())
                            + current.x();
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static List<PlanModel.Point> path(List<PlanModel.Point> outline, int start, int end) {
        List<PlanModel.Point> result = new ArrayList<>();
        int index = start;
        while (true) {
            result.add(outline.get(index));
            if (index == end) {
                return result;
            }
            index = (index + 1) % outline.size();
        }
    }

    private static int indexOf(List<PlanModel.Point> points, PlanModel.Point target) {
        for (int index = 0; index < points.size(); index++) {
            if (same(points.get(index), target)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Appends -2, -3 and so on: if room1-A is taken, room1-A-2 is tried next.
     */
    private static String uniqueId(String preferred, Set<String> used) {
        if (!used.contains(preferred)) {
            return preferred;
        }
        int suffix = 2;
        while (used.contains(preferred + "-" + suffix)) {
            suffix++;
        }
        return preferred + "-" + suffix;
    }

    /**
     * Parameter of the point's orthogonal projection onto the line through start and end: 0 at
     * start, 1 at end, 0.5 at the midpoint.
     */
    private static double projection(
            PlanModel.Point point,
            PlanModel.Point start,
            PlanModel.Point end) {

        double vx = end.x() - start.x();
        double vy = end.y() - start.y();
        double wx = point.x() - start.x();
        double wy = point.y() - start.y();
        return (wx * vx + wy * vy) / (vx * vx + vy * vy);
    }

    private static double distanceToSegment(
            PlanModel.Point point,
            PlanModel.Point start,
            PlanModel.Point end) {

        // Clamping to [0, 1] measures to the nearest point of the segment rather than of the
        // infinite line.
        double t = Math.max(0.0, Math.min(1.0, projection(point, start, end)));
        double x = start.x() + (end.x() - start.x()) * t;
        double y = start.y() + (end.y() - start.y()) * t;
        return Math.hypot(point.x() - x, point.y() - y);
    }

    private static boolean same(PlanModel.Point left, PlanModel.Point right) {
        return Math.abs(left.x() - right.x()) <= EPSILON
                && Math.abs(left.y() - right.y()) <= EPSILON;
    }

    private static boolean finite(PlanModel.Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y());
    }

    public record Result(List<PlanModel.Room> rooms, boolean changed, String sourceRoomId) {
        /**
         * Stores an unmodifiable copy, so later changes to the list that was passed in do not
         * alter the result.
         */
        public Result {
            rooms = List.copyOf(rooms);
        }
    }
}
