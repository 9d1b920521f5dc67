/*
 * Walks the plan's openings, skips any that is not a hinged door, and for each remaining door
 * places its closed leaf on the host wall, picks a swing side and builds the four-point swing
 * outline. The swing side is either fixed by the opening or, for AUTO_ROOM_SIDE, chosen by probing
 * rooms on both sides of the wall with an even-odd point-in-polygon test. Each analyzed door
 * yields one Zone listing its blocking furniture, and each blocking item also adds one Issue, so
 * Result passes only when no door is blocked.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes hinged-door swing zones and furniture collisions.
 *
 * <p>Each swing is approximated by the square spanned by the door leaf
 * (hinge, closed leaf tip, outer corner, open leaf tip). A furniture
 * footprint blocks the door when it overlaps the square's bounding box.
 * Doors that are not hinged get no swing zone.
 */
public final class DoorSwingClearanceAnalyzer {
    /**
     * Shrinks the overlap test so shapes that only touch, such as furniture flush against a zone
     * edge, do not count as collisions.
     */
    private static final double EPSILON = 1e-9;

    public record Zone(
            String openingId,
            List<PlanModel.Point> outline,
            double minX,
            double minY,
            double maxX,
            double maxY,
            List<String> collisionFurnitureIds) {
        public Zone {
            // The outline must be exactly four points, in the order hinge, closed tip, outer
            // corner, open tip.
            if (openingId == null || openingId.isBlank()
                    || outline == null || outline.size() != 4
                    || collisionFurnitureIds == null) {
                throw new IllegalArgumentException("door zone needs identity and geometry");
            }
            outline = List.copyOf(outline);
            collisionFurnitureIds = List.copyOf(collisionFurnitureIds);
        }
        public boolean passes() { return collisionFurnitureIds.isEmpty(); }
    }

    public record Issue(String code, String subjectId, String detail) {}
    public record Result(List<Zone> zones, List<Issue> issues) {
        public Result {
            zones = List.copyOf(zones);
            issues = List.copyOf(issues);
        }
        public boolean passes() { return issues.isEmpty(); }
    }

    public Result analyze(PlanModel plan) {
        if (plan == null) throw new IllegalArgumentException("plan required");
        List<Zone> zones = new ArrayList<>();
        List<Issue> issues = new ArrayList<>();
        for (PlanModel.Opening opening : plan.openings()) {
            if (opening.type() != PlanModel.OpeningType.DOOR
                    || opening.operation() != PlanModel.OpeningOperation.HINGED) continue;
            // wallIndex indexes plan.walls(); an index out of range throws
            // IndexOutOfBoundsException.
            PlanModel.Wall wall = plan.walls().get(opening.wallIndex());
            double length = wall.length();
            // Unit vector along the wall from start to end; offsets along the wall are scaled by
            // it.
            double ux = (wall.end().x() - wall.start().x()) / length;
            double uy = (wall.end().y() - wall.start().y()) / length;
            double closedStart = opening.offsetMeters();
            double closedEnd = opening.offsetMeters() + opening.widthMeters();
            // With offset 1.0 and width 0.9, a LEFT-handed door hinges at 1.0 with its tip at 1.9;
            // a RIGHT-handed door swaps the two.
            double hingeAlong = opening.hand() == PlanModel.DoorHand.LEFT
                    ? closedStart : closedEnd;
            double closedTipAlong = opening.hand() == PlanModel.DoorHand.LEFT
                    ? closedEnd : closedStart;
            PlanModel.Point hinge = point(
                    wall.start().x() + ux * hingeAlong,
                    wall.start().y() + uy * hingeAlong);
            PlanModel.Point closed = point(
                    wall.start().x() + ux * closedTipAlong,
                    wall.start().y() + uy * closedTipAlong);
            // (-uy, ux) is the wall direction rotated by +90 degrees; LEFT_OF_WALL swings along
            // that normal and RIGHT_OF_WALL along its opposite.
            double sideSign = switch (opening.swingSide()) {
                case LEFT_OF_WALL -> 1.0;
                case RIGHT_OF_WALL -> -1.0;
                case AUTO_ROOM_SIDE -> preferredRoomSide(
                        plan.rooms(), hinge, closed, -uy, ux, opening.widthMeters());
            };
            // For a wall along +x (ux 1, uy 0), width 0.9 and side +1, the offset is (0, 0.9), so
            // the leaf swings a full door width away from the wall.
            double swingOffsetX = -uy * opening.widthMeters() * sideSign;
            double swingOffsetY = ux * opening.widthMeters() * sideSign;
            PlanModel.Point open = point(
                    hinge.x() + swingOffsetX,
                    hinge.y() + swingOffsetY);
            PlanModel.Point outerCorner = point(
                    closed.x() + swingOffsetX,
                    closed.y() + swingOffsetY);
            List<PlanModel.Point> outline = List.of(hinge, closed, outerCorner, open);
            // For a wall that is not axis-aligned, this box is larger than the square itself, and
            // collisions are tested against the box.
            double minX = outline.stream().mapToDouble(PlanModel.Point::x).min().getAsDouble();
            double minY = outline.stream().mapToDouble(PlanModel.Point::y).min().getAsDouble();
            double maxX = outline.stream().mapToDouble(PlanModel.Point::x).max().getAsDouble();
            double maxY = outline.stream().mapToDouble(PlanModel.Point::y).max().getAsDouble();
            List<String> blockers = new ArrayList<>();
            for (PlanModel.Furniture item : plan.furniture()) {
                // The furniture footprint is taken as the unrotated rectangle from (x, y) to (x +
                // width, y + depth).
                if (intersects(minX, minY, maxX, maxY,
                        item.x(), item.y(),
                        item.x() + item.widthMeters(),
                        item.y() + item.depthMeters())) {
                    blockers.add(item.id());
                    // One issue per door and furniture pair, so an item blocking two doors is
                    // reported twice.
                    issues.add(new Issue("DOOR_SWING_BLOCKED", item.id(),
                            "furniture blocks door " + opening.id()));
                }
            }
            zones.add(new Zone(opening.id(), outline, minX, minY, maxX, maxY, blockers));
        }
        return new Result(zones, issues);
    }

    private static PlanModel.Point point(double x, double y) {
        return new PlanModel.Point(x, y);
    }

    private static double preferredRoomSide(
            List<PlanModel.Room> rooms, PlanModel.Point hinge, PlanModel.Point closed,
            double normalX, double normalY, double width) {
        // Prefer the side whose probe point lies in a non-corridor room; ties
        // and misses keep the left side (+1).
        double bestSide = 1.0;
        // Starting at the lowest int lets any room containing a probe beat the default.
        int bestScore = Integer.MIN_VALUE;
        // Side +1 is probed first and only a strictly higher score replaces it, so if both sides
        // land in non-corridor rooms (score 2 each) the +1 side is kept.
        for (double side : new double[] {1.0, -1.0}) {
            // Each probe sits half a door width from the leaf's midpoint along the chosen normal.
            PlanModel.Point probe = point(
                    (hinge.x() + closed.x()) / 2.0 + normalX * width * side * 0.5,
                    (hinge.y() + closed.y()) / 2.0 + normalY * width * side * 0.5);
            for (PlanModel.Room room : rooms) {
                if (!contains(room.outline(), probe)) continue;
                String id = room.id().toLowerCase(java.util.Locale.ROOT);
                // Ids containing either corridor marker score 1 and all others 2; lowercasing only
                // affects the English marker.
                int score = id.contains("走廊") || id.contains("corridor") ? 1 : 2;
                if (score > bestScore) {
                    bestScore = score;
                    bestSide = side;
                }
            }
        }
        return bestSide;
    }

    private static boolean contains(List<PlanModel.Point> polygon, PlanModel.Point point) {
        boolean inside = false;
        // Even-odd ray casting: j trails i, so every edge, including the closing one from the last
        // point to the first, is checked once.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get(j);
            // An edge counts only if it straddles the probe's y, which also means a.y differs from
            // b.y, so the division cannot be by zero.
            if ((a.y() > point.y()) != (b.y() > point.y())
                    && point.x() < (b.x() - a.x()) * (point.y() - a.y())
                    / (b.y() - a.y()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean intersects(
            double aMinX, double aMinY, double aMaxX, double aMaxY,
            double bMinX, double bMinY, double bMaxX, double bMaxY) {
        // Strict comparisons inset by EPSILON require a positive overlap on both axes.
        return aMinX < bMaxX - EPSILON && aMaxX > bMinX + EPSILON
                && aMinY < bMaxY - EPSILON && aMaxY > bMinY + EPSILON;
    }
}
