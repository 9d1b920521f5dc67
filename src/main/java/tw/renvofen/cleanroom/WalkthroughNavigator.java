/*
 * Computes camera positions for a ground-level walkthrough of a PlanModel floor plan, treating the
 * camera as a disc of fixed radius. initialPose picks a start in the largest room, turn rotates
 * the yaw, and move advances in sub-steps of at most 0.05 m. move and isWalkable both test
 * positions through blockReason. A position is free only when its centre and 16 points on the
 * camera circle lie inside some room outline, it is outside every grown furniture rectangle, and
 * every wall nearer than the radius is spanned by a door wide enough for the disc. The only fields
 * are the plan and radius, both set in the constructor.
 */
package tw.renvofen.cleanroom;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Deterministic ground-level navigation with camera-radius wall collision. */
public final class WalkthroughNavigator {
    /**
     * When several obstacles apply at once, the order of checks in blockReason decides which
     * reason is reported: OUTSIDE_PLAN, then FURNITURE, then WALL.
     */
    public enum BlockReason { NONE, WALL, FURNITURE, OUTSIDE_PLAN }

    /** Camera position in metres and a normalized horizontal viewing direction. */
    public record Pose(double x, double y, double yawDegrees) {
        public Pose {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(yawDegrees)) {
                throw new IllegalArgumentException("finite camera pose required");
            }
            // Keeps yaw in [0, 360); for example -90 becomes 270 and 725 becomes 5.
            yawDegrees = normalizeDegrees(yawDegrees);
        }
    }

    public record MoveResult(Pose pose, boolean moved, BlockReason reason) {
        public MoveResult {
            Objects.requireNonNull(pose, "pose required");
            Objects.requireNonNull(reason, "block reason required");
            // A moved result must carry NONE, and a blocked result from move always carries the
            // obstacle that stopped it.
            if (moved && reason != BlockReason.NONE) {
                throw new IllegalArgumentException("successful movement cannot have a block reason");
            }
        }
    }

    /**
     * Longest sub-step that move takes between checks; for example a 0.23 m move is checked at
     * five points 0.046 m apart.
     */
    private static final double MAX_STEP_METERS = 0.05;
    /**
     * Tolerance for floating-point comparisons of distances, cross products and polygon areas.
     */
    private static final double EPSILON = 1e-8;
    private final PlanModel plan;
    private final double cameraRadiusMeters;

    public WalkthroughNavigator(PlanModel plan, double cameraRadiusMeters) {
        this.plan = Objects.requireNonNull(plan, "plan required");
        // Rejecting an empty room list here means the orElseThrow in initialPose cannot fail on an
        // empty plan.
        if (plan.rooms().isEmpty()
                || !Double.isFinite(cameraRadiusMeters)
                || cameraRadiusMeters < .1 || cameraRadiusMeters > .5) {
            throw new IllegalArgumentException("rooms and camera radius 0.1..0.5m required");
        }
        this.cameraRadiusMeters = cameraRadiusMeters;
    }

    public Pose initialPose() {
        PlanModel.Room largest = plan.rooms().stream()
                .max(Comparator.comparingDouble(PlanModel.Room::areaSquareMeters))
                .orElseThrow();
        // The centroid of a concave outline can fall outside the room or too close to a wall, so
        // the grid scan below is the fallback.
        PlanModel.Point centroid = polygonCentroid(largest.outline());
        if (isWalkable(centroid.x(), centroid.y())) return new Pose(centroid.x(), centroid.y(), 0);
        Bounds bounds = bounds(largest.outline());
        // Scans a 0.2 m grid row by row, starting one radius inside the room's bounding box, and
        // returns the first walkable point, so the same plan always gives the same start. If the
        // box is narrower than twice the radius, the loops never run.
        for (double y = bounds.minY + cameraRadiusMeters; y <= bounds.maxY - cameraRadiusMeters; y += .2) {
            for (double x = bounds.minX + cameraRadiusMeters; x <= bounds.maxX - cameraRadiusMeters; x += .2) {
                if (isWalkable(x, y)) return new Pose(x, y, 0);
            }
        }
        throw new IllegalStateException("plan has no camera-sized walkable start point");
    }

    /** Applies a yaw change to the pose. */
    public Pose turn(Pose pose, double deltaDegrees) {
        Objects.requireNonNull(pose, "pose required");
        if (!Double.isFinite(deltaDegrees)) throw new IllegalArgumentException("finite turn required");
        // The Pose constructor normalizes the sum; for example 350 + 20 gives yaw 10.
        return new Pose(pose.x(), pose.y(), pose.yawDegrees() + deltaDegrees);
    }

    /**
     * Moves along the pose's forward and strafe directions in small steps,
     * stopping at the last free position before any blocked step.
     */
    public MoveResult move(Pose pose, double forwardMeters, double strafeMeters) {
        Objects.requireNonNull(pose, "pose required");
        if (!Double.isFinite(forwardMeters) || !Double.isFinite(strafeMeters)) {
            throw new IllegalArgumentException("finite movement required");
        }
        double radians = Math.toRadians(pose.yawDegrees());
        // Forward follows the yaw and strafe is 90 degrees counter-clockwise of it. At yaw 0,
        // strafe 1 gives dx 0, dy 1. At yaw 90, forward 1 gives dx ≈ 0, dy 1.
        double dx = Math.cos(radians) * forwardMeters - Math.sin(radians) * strafeMeters;
        double dy = Math.sin(radians) * forwardMeters + Math.cos(radians) * strafeMeters;
        double distance = Math.hypot(dx, dy);
        // A near-zero move counts as a success and returns the input pose unchanged.
        if (distance < EPSILON) return new MoveResult(pose, true, BlockReason.NONE);
        // For example a 0.12 m move gives ceil(2.4) = 3 steps.
        int steps = Math.max(1, (int) Math.ceil(distance / MAX_STEP_METERS));
        Pose current = pose;
        for (int i = 1; i <= steps; i++) {
            // Each sub-step is measured from the original pose, not accumulated, so rounding does
            // not drift and the last step lands exactly on the target.
            double x = pose.x() + dx * i / steps;
            double y = pose.y() + dy * i / steps;
            BlockReason reason = blockReason(x, y);
            // Returns the last free sub-step. If the first sub-step is blocked, this is the input
            // pose, which itself is never tested.
            if (reason != BlockReason.NONE) return new MoveResult(current, false, reason);
            current = new Pose(x, y, pose.yawDegrees());
        }
        return new MoveResult(current, true, BlockReason.NONE);
    }

    public boolean isWalkable(double x, double y) {
        return blockReason(x, y) == BlockReason.NONE;
    }

    private BlockReason blockReason(double x, double y) {
        if (!insidePlanWithClearance(x, y)) return BlockReason.OUTSIDE_PLAN;
        if (hitsFurniture(x, y)) return BlockReason.FURNITURE;
        if (hitsSolidWall(x, y)) return BlockReason.WALL;
        return BlockReason.NONE;
    }

    private boolean insidePlanWithClearance(double x, double y) {
        if (!insideAnyRoom(x, y)) return false;
        // Samples the camera circle at 22.5-degree intervals; points between the samples are not
        // tested.
        for (int i = 0; i < 16; i++) {
            double angle = 2 * Math.PI * i / 16;
            if (!insideAnyRoom(x + Math.cos(angle) * cameraRadiusMeters,
                    y + Math.sin(angle) * cameraRadiusMeters)) return false;
        }
        return true;
    }

    private boolean insideAnyRoom(double x, double y) {
        for (PlanModel.Room room : plan.rooms()) {
            if (pointInPolygon(x, y, room.outline())) return true;
        }
        return false;
    }

    private boolean hitsFurniture(double x, double y) {
        for (PlanModel.Furniture item : plan.furniture()) {
            // Grows the item's rectangle, which spans width along x and depth along y from (x, y),
            // by the radius plus the item's clearance. The clamped point equals the position only
            // when it lies inside the grown rectangle. For example, with radius 0.2, clearance 0.1
            // and an item at x 1 with width 2, x from 0.7 to 3.3 is blocked.
            double reserve = cameraRadiusMeters + item.clearanceMeters();
            double closestX = clamp(x, item.x() - reserve, item.x() + item.widthMeters() + reserve);
            double closestY = clamp(y, item.y() - reserve, item.y() + item.depthMeters() + reserve);
            if (Math.hypot(x - closestX, y - closestY) < EPSILON) return true;
        }
        return false;
    }

    private boolean hitsSolidWall(double x, double y) {
        PlanModel.Point point = new PlanModel.Point(x, y);
        for (PlanModel.Wall wall : plan.walls()) {
            // Walls at least one radius away are ignored; a nearer wall blocks unless a door
            // clears the position.
            if (distanceToSegment(point, wall.start(), wall.end()) >= cameraRadiusMeters - EPSILON) {
                continue;
            }
            if (!doorClears(wall, point)) return true;
        }
        return false;
    }

    private boolean doorClears(PlanModel.Wall tested, PlanModel.Point point) {
        for (PlanModel.Opening opening : plan.openings()) {
            if (opening.type() != PlanModel.OpeningType.DOOR) continue;
            // A door counts for any wall that is collinear with and overlaps its host wall, so a
            // wall split into segments still honours a door on a neighbouring segment.
            PlanModel.Wall host = plan.walls().get(opening.wallIndex());
            if (!collinearOverlapping(tested, host)) continue;
            double hostLength = host.length();
            double along = projectionDistance(point, host.start(), host.end());
            // The position must be within one radius of the host wall, the door must be at least
            // twice the radius wide, and the disc must fit between the door's edges along the
            // wall. For example, offset 1, width 0.9 and radius 0.2 allow along-wall positions 1.2
            // to 1.7.
            boolean insideDoor = distanceToSegment(point, host.start(), host.end())
                    <= cameraRadiusMeters + EPSILON
                    && opening.widthMeters() + EPSILON >= 2 * cameraRadiusMeters
                    && along >= opening.offsetMeters() + cameraRadiusMeters - EPSILON
                    && along <= opening.offsetMeters() + opening.widthMeters()
                    - cameraRadiusMeters + EPSILON
                    && along >= -EPSILON && along <= hostLength + EPSILON;
            if (insideDoor) return true;
        }
        return false;
    }

    private static boolean collinearOverlapping(PlanModel.Wall first, PlanModel.Wall second) {
        double cross = cross(first.end().x() - first.start().x(), first.end().y() - first.start().y(),
                second.end().x() - second.start().x(), second.end().y() - second.start().y());
        // A near-zero cross product of the two direction vectors means the walls are parallel. The
        // next test puts them on the same line, and the final test needs an endpoint of one wall
        // to lie on the other.
        if (Math.abs(cross) > EPSILON) return false;
        if (distanceToLine(second.start(), first.start(), first.end()) > EPSILON) return false;
        return distanceToSegment(second.start(), first.start(), first.end()) < EPSILON
                || distanceToSegment(second.end(), first.start(), first.end()) < EPSILON
                || distanceToSegment(first.start(), second.start(), second.end()) < EPSILON
                || distanceToSegment(first.end(), second.start(), second.end()) < EPSILON;
    }

    private static double projectionDistance(PlanModel.Point point,
            PlanModel.Point start, PlanModel.Point end) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double length = Math.hypot(dx, dy);
        // Signed distance along start→end, measured from start: negative before start and greater
        // than the length beyond end.
        return ((point.x() - start.x()) * dx + (point.y() - start.y()) * dy) / length;
    }

    private static double distanceToSegment(PlanModel.Point point,
            PlanModel.Point start, PlanModel.Point end) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double lengthSquared = dx * dx + dy * dy;
        // Clamping t to [0, 1] projects onto the segment rather than the infinite line; a
        // zero-length segment measures to its start point.
        double t = lengthSquared == 0 ? 0 : clamp(((point.x() - start.x()) * dx
                + (point.y() - start.y()) * dy) / lengthSquared, 0, 1);
        return Math.hypot(point.x() - (start.x() + t * dx), point.y() - (start.y() + t * dy));
    }

    private static double distanceToLine(PlanModel.Point point,
            PlanModel.Point start, PlanModel.Point end) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        return Math.abs(cross(point.x() - start.x(), point.y() - start.y(), dx, dy)) / Math.hypot(dx, dy);
    }

    private static boolean pointInPolygon(double x, double y, List<PlanModel.Point> polygon) {
        boolean inside = false;
        // Even-odd ray casting toward +x. The early return makes any point within EPSILON of an
        // edge count as inside, so boundary points are accepted.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PlanModel.Point a = polygon.get(j);
            PlanModel.Point b = polygon.get(i);
            if (distanceToSegment(new PlanModel.Point(x, y), a, b) < EPSILON) return true;
            boolean crosses = a.y() > y != b.y() > y
                    && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x();
            if (crosses) inside = !inside;
        }
        return inside;
    }

    private static PlanModel.Point polygonCentroid(List<PlanModel.Point> polygon) {
        double area = 0;
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < polygon.size(); i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get((i + 1) % polygon.size());
            double cross = a.x() * b.y() - b.x() * a.y();
            area += cross;
            cx += (a.x() + b.x()) * cross;
            cy += (a.y() + b.y()) * cross;
        }
        // The shoelace sum is twice the signed area, hence the divisor 3 * area. For the unit
        // square, area sums to 2 and cx to 3, giving x 0.5. A degenerate outline falls back to its
        // first vertex.
        if (Math.abs(area) < EPSILON) return polygon.get(0);
        return new PlanModel.Point(cx / (3 * area), cy / (3 * area));
    }

    private static Bounds bounds(List<PlanModel.Point> polygon) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (PlanModel.Point p : polygon) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y());
        }
        return new Bounds(minX, minY, maxX, maxY);
    }

    private static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double normalizeDegrees(double value) {
        // Java's % keeps the dividend's sign, so -90 % 360 is -90, which the next line shifts to
        // 270.
        value %= 360;
        // Adding 0.0 turns -0.0 into 0.0, so a pose turned by -360 equals one made at yaw 0.
        return value < 0 ? value + 360 : value + 0.0;
    }

    private record Bounds(double minX, double minY, double maxX, double maxY) {}
}
