/*
 * Places each furniture requirement, in list order, onto a copy of the plan made by copy. For each
 * one it scans grid positions over the target room's bounding box in both orientations. It drops
 * any box that leaves the room outline, overlaps a door swing zone widened by 0.05, or comes
 * within clearance of furniture already in the plan. It scores the remaining boxes by the chosen
 * strategy and adds the best one to the working plan, so later requirements must keep clear of it.
 * When all are placed, the finished plan is checked again for door clearance, and the result
 * carries the average score.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Places furniture into a floor plan.
 * It enforces room boundaries, furniture/door clearance, and the chosen strategy.
 */
public final class FurniturePlacementOptimizer {
    /**
     * Shared tolerance for grid snapping, boundary and collinearity tests and box overlap, so
     * values equal up to rounding count as equal.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * Convenience overload that uses the WALL_ANCHORED strategy.
     */
    public Result place(PlanModel source, List<Requirement> requirements, double gridMeters) {
        return place(source, requirements, gridMeters, Strategy.WALL_ANCHORED);
    }

    public Result place(
            PlanModel source,
            List<Requirement> requirements,
            double gridMeters,
            Strategy strategy
    ) {
        if (source == null || requirements == null || requirements.isEmpty()
                || !Double.isFinite(gridMeters) || gridMeters <= 0.0 || strategy == null) {
            throw new IllegalArgumentException("plan, furniture requirements, and positive grid required");
        }
        PlanModel working = copy(source);
        List<Placement> placements = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement == null) {
                throw new IllegalArgumentException("requirements cannot contain null");
            }
            // Checked against the working plan, so this catches clashes with the source's
            // furniture and with ids placed earlier in this same call.
            if (working.furniture().stream().anyMatch(item -> item.id().equals(requirement.id()))) {
                throw new IllegalArgumentException("furniture id already exists: " + requirement.id());
            }
            PlanModel.Room room = working.rooms().stream()
                    .filter(value -> value.id().equals(requirement.roomId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("room not found: " + requirement.roomId()));
            // Highest score wins; on a tie the smaller y and then the smaller x wins, e.g.
            // candidates scoring 0.5 at (1, 2) and (0, 3) resolve to (1, 2).
            Candidate best = candidates(working, room, requirement, gridMeters, strategy).stream()
                    .max(Comparator.comparingDouble(Candidate::score)
                            .thenComparingDouble(candidate -> -candidate.y())
                            .thenComparingDouble(candidate -> -candidate.x()))
                    .orElseThrow(() -> new IllegalArgumentException(
                            "no safe placement for furniture: " + requirement.id()));
            // Adding to the working plan before the next iteration makes later requirements treat
            // this item as an obstacle, so list order affects the outcome.
            working.addFurniture(
                    requirement.id(),
                    requirement.category(),
                    best.x(),
                    best.y(),
                    best.width(),
                    best.depth(),
                    requirement.clearanceMeters()
            );
            placements.add(new Placement(
                    requirement.id(),
                    requirement.roomId(),
                    best.x(),
                    best.y(),
                    best.width(),
                    best.depth(),
                    requirement.clearanceMeters(),
                    best.score()
            ));
        }
        // The whole finished plan is analysed once more, and a failure throws instead of returning
        // a partial result.
        if (!new DoorSwingClearanceAnalyzer().analyze(working).passes()) {
            throw new IllegalArgumentException("optimized furniture still blocks a door");
        }
        // Plain mean of the per-item scores, each in the range 0 to 1.
        double score = placements.stream().mapToDouble(Placement::score).average().orElse(0.0);
        return new Result(working, placements, score);
    }

    private static List<Candidate> candidates(
            PlanModel plan,
            PlanModel.Room room,
            Requirement requirement,
            double grid,
            Strategy strategy
    ) {
        // All bounds come from the outline's bounding box, so the scan and the wall and centre
        // scores use this box rather than the true polygon; an empty outline throws here.
        double minX = room.outline().stream().mapToDouble(PlanModel.Point::x).min().orElseThrow();
        double minY = room.outline().stream().mapToDouble(PlanModel.Point::y).min().orElseThrow();
        double maxX = room.outline().stream().mapToDouble(PlanModel.Point::x).max().orElseThrow();
        double maxY = room.outline().stream().mapToDouble(PlanModel.Point::y).max().orElseThrow();
        // Zones are computed from the plan as it stands, including furniture placed earlier in
        // this call.
        List<DoorSwingClearanceAnalyzer.Zone> doors = new DoorSwingClearanceAnalyzer().analyze(plan).zones();
        List<Candidate> result = new ArrayList<>();
        // A square footprint is tried once; otherwise the rotated footprint (width and depth
        // swapped) is tried as well.
        double[][] sizes = requirement.widthMeters() == requirement.depthMeters()
                ? new double[][]{{requirement.widthMeters(), requirement.depthMeters()}}
                : new double[][]{
                        {requirement.widthMeters(), requirement.depthMeters()},
                        {requirement.depthMeters(), requirement.widthMeters()}
                };
        for (double[] size : sizes) {
            // Rows start at the first grid multiple at or above minY, e.g. minY 0.3 with grid 0.5
            // starts at 0.5, and each step is rounded so float drift does not build up.
            for (double y = ceil(minY, grid); y + size[1] <= maxY + EPSILON; y = clean(y + grid)) {
                for (double x = ceil(minX, grid); x + size[0] <= maxX + EPSILON; x = clean(x + grid)) {
                    // The four corners and the outline's edges are tested against the box.
                    if (!inside(room.outline(), x, y, size[0], size[1])) {
                        continue;
                    }
                    if (blockedByDoor(doors, x, y, size[0], size[1], 0.05)) {
                        continue;
                    }
                    if (blockedByFurniture(plan.furniture(), x, y, size[0], size[1], requirement.clearanceMeters())) {
                        continue;
                    }
                    // Smallest gap from the box to a side of the bounding box; e.g. a room
                    // spanning 0..4 and a 1 m box at x = 0.5 gives gaps 0.5 and 2.5, and the
                    // smaller one is kept.
                    double wallDistance = Math.min(Math.min(x - minX, maxX - x - size[0]), Math.min(
                            y - minY,
                            maxY - y - size[1]
                    ));
                    double centerX = x + size[0] / 2.0;
                    double centerY = y + size[1] / 2.0;
                    double roomCenterX = (minX + maxX) / 2.0;
                    double roomCenterY = (minY + maxY) / 2.0;
                    // Touching a side scores 1.0 and a gap of 1 m scores 0.5, so WALL_ANCHORED
                    // favours boxes against the bounding box.
                    double wallScore = 1.0 / (Math.max(0.0, wallDistance) + 1.0);
                    double centerScore = 1.0 / (Math.hypot(
                            centerX - roomCenterX,
                            centerY - roomCenterY
                    ) + 1.0);
                    // The diagonal is kept above EPSILON so a degenerate room cannot cause a
                    // division by zero.
                    double diagonal = Math.max(EPSILON, Math.hypot(maxX - minX, maxY - minY));
                    // Distance from the box centre to the nearest door zone's centre, as a
                    // fraction of the diagonal; e.g. 2.5 m in a 3 by 4 room (diagonal 5) gives
                    // 0.5, and 0.5 is also used when there are no doors.
                    double entryScore = doors.isEmpty() ? 0.5 : doors.stream()
                            .mapToDouble(zone -> Math.hypot(
                                    centerX - (zone.minX() + zone.maxX()) / 2.0,
                                    centerY - (zone.minY() + zone.maxY()) / 2.0
                            ) / diagonal)
                            .min()
                            .orElse(0.5);
                    double score = switch (strategy) {
                        case WALL_ANCHORED -> wallScore;
                        case CENTER_BALANCED -> centerScore;
                        // Clamped because a distance can exceed the diagonal.
                        case ENTRY_CLEAR -> Math.min(1.0, entryScore);
                    };
                    result.add(new Candidate(clean(x), clean(y), size[0], size[1], score));
                }
            }
        }
        return result;
    }

    /**
     * Each door zone is grown by margin on every side before the overlap test.
     */
    private static boolean blockedByDoor(
            List<DoorSwingClearanceAnalyzer.Zone> zones,
            double x,
            double y,
            double width,
            double depth,
            double margin
    ) {
        for (DoorSwingClearanceAnalyzer.Zone zone : zones) {
            if (intersects(
                    x,
                    y,
                    x + width,
                    y + depth,
                    zone.minX() - margin,
                    zone.minY() - margin,
                    zone.maxX() + margin,
                    zone.maxY() + margin
            )) {
                return true;
            }
        }
        return false;
    }

    private static boolean blockedByFurniture(
            List<PlanModel.Furniture> furniture,
            double x,
            double y,
            double width,
            double depth,
            double clearance
    ) {
        for (PlanModel.Furniture item : furniture) {
            // The larger of the two clearances applies, e.g. 0.6 for the new item and 0.4 for the
            // existing one gives 0.6.
            double gap = Math.max(clearance, item.clearanceMeters());
            // Only the new box is widened by gap; the existing item's box is tested as it is.
            if (intersects(
                    x - gap,
                    y - gap,
                    x + width + gap,
                    y + depth + gap,
                    item.x(),
                    item.y(),
                    item.x() + item.widthMeters(),
                    item.y() + item.depthMeters()
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * All four corners must lie inside the outline or on it, and no outline edge may pass through
     * the box, which catches concave notches between corners.
     */
    private static boolean inside(List<PlanModel.Point> polygon, double x, double y, double width, double depth) {
        if (!(containsOrBoundary(polygon, new PlanModel.Point(x, y))
                && containsOrBoundary(polygon, new PlanModel.Point(x + width, y))
                && containsOrBoundary(polygon, new PlanModel.Point(x, y + depth))
                && containsOrBoundary(polygon, new PlanModel.Point(x + width, y + depth)))) {
            return false;
        }
        // The box is shrunk by EPSILON, so walls lying exactly along the box's sides do not count
        // as entering it.
        for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
            if (edgeEntersBox(polygon.get(previous), polygon.get(index),
                    x + EPSILON, y + EPSILON, x + width - EPSILON, y + depth - EPSILON)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Liang–Barsky style clipping of segment a–b against the box: it narrows the parameter range
     * [t0, t1] one side at a time and reports true only when part of the segment lies inside.
     */
    private static boolean edgeEntersBox(
            PlanModel.Point a,
            PlanModel.Point b,
            double minX,
            double minY,
            double maxX,
            double maxY
    ) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.x() - minX, maxX - a.x(), a.y() - minY, maxY - a.y()};
        double t0 = 0.0;
        double t1 = 1.0;
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this side lies wholly outside it, or on its line, when q is
            // zero or less, so it cannot enter.
            if (p[i] == 0.0) {
                if (q[i] <= 0.0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0.0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        // Equal values mean the clipped part shrank to a point, which does not count as entering.
        return t0 < t1;
    }

    /**
     * Even-odd ray casting toward +x, where a point on any edge counts as inside.
     */
    private static boolean containsOrBoundary(List<PlanModel.Point> polygon, PlanModel.Point point) {
        boolean inside = false;
        for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
            PlanModel.Point a = polygon.get(index);
            PlanModel.Point b = polygon.get(previous);
            if (onSegment(a, b, point)) {
                return true;
            }
            // The edge must straddle the point's horizontal line, and the crossing must lie to the
            // right of the point; the straddle test makes sure b.y differs from a.y before the
            // division.
            boolean crosses = (a.y() > point.y()) != (b.y() > point.y())
                    && point.x() < (b.x() - a.x()) * (point.y() - a.y())
                    / (b.y() - a.y()) + a.x();
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean onSegment(PlanModel.Point a, PlanModel.Point b, PlanModel.Point p) {
        // A near-zero cross product means collinear, and the range checks then limit the point to
        // the segment's extent.
        double cross = (p.x() - a.x()) * (b.y() - a.y()) - (p.y() - a.y()) * (b.x() - a.x());
        return Math.abs(cross) <= EPSILON
                && p.x() >= Math.min(a.x(), b.x()) - EPSILON
                && p.x() <= Math.max(a.x(), b.x()) + EPSILON
                && p.y() >= Math.min(a.y(), b.y()) - EPSILON
                && p.y() <= Math.max(a.y(), b.y()) + EPSILON;
    }

    private static boolean intersects(
            double ax1,
            double ay1,
            double ax2,
            double ay2,
            double bx1,
            double by1,
            double bx2,
            double by2
    ) {
        // Strict overlap by more than EPSILON, so boxes that only share an edge do not intersect.
        return ax1 < bx2 - EPSILON && ax2 > bx1 + EPSILON && ay1 < by2 - EPSILON && ay2 > by1 + EPSILON;
    }

    /**
     * Rebuilds walls, rooms, openings and furniture into a fresh PlanModel, so the furniture added
     * while placing goes to that model and not to source's lists.
     */
    private static PlanModel copy(PlanModel source) {
        PlanModel copy = new PlanModel();
        for (PlanModel.Wall wall : source.walls()) {
            copy.addWall(wall.start(), wall.end());
        }
        for (PlanModel.Room room : source.rooms()) {
            copy.addRoom(room.id(), room.outline());
        }
        for (PlanModel.Opening opening : source.openings()) {
            copy.addOpening(
                    opening.id(),
                    opening.type(),
                    opening.wallIndex(),
                    opening.offsetMeters(),
                    opening.widthMeters(),
                    opening.operation(),
                    opening.hand(),
                    opening.swingSide()
            );
        }
        for (PlanModel.Furniture item : source.furniture()) {
            copy.addFurniture(
                    item.id(),
                    item.category(),
                    item.x(),
                    item.y(),
                    item.widthMeters(),
                    item.depthMeters(),
                    item.clearanceMeters()
            );
        }
        // The other floors pass through unchanged, as in every rebuild of a plan's active floor.
        return PlanInteractionEditor.rebuild(source, copy.walls(), copy.rooms(), copy.openings(), copy.furniture());
    }

    private static double ceil(double value, double grid) {
        // Subtracting EPSILON stops near-multiples from jumping a step, e.g. value 0.5000000001
        // with grid 0.5 gives 0.5, not 1.0.
        return clean(Math.ceil((value / grid) - EPSILON) * grid);
    }

    private static double clean(double value) {
        // Rounds to nine decimals, e.g. 0.30000000000000004 becomes 0.3.
        return Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0;
    }

    /**
     * Chooses which score ranks candidates: nearness to the bounding box's sides, nearness to its
     * centre, or distance from door zones.
     */
    public enum Strategy { WALL_ANCHORED, CENTER_BALANCED, ENTRY_CLEAR }

    public record Requirement(
            String id,
            String category,
            String roomId,
            double widthMeters,
            double depthMeters,
            double clearanceMeters
    ) {
        /**
         * Clearance may be zero, but width and depth must be positive; all three must be finite.
         */
        public Requirement {
            if (id == null || id.isBlank() || category == null || category.isBlank()
                    || roomId == null || roomId.isBlank()
                    || !Double.isFinite(widthMeters) || !Double.isFinite(depthMeters)
                    || !Double.isFinite(clearanceMeters)
                    || widthMeters <= 0.0 || depthMeters <= 0.0 || clearanceMeters < 0.0) {
                throw new IllegalArgumentException(
                        "furniture requirement needs ids and positive finite dimensions");
            }
        }
    }

    public record Placement(
            String id,
            String roomId,
            double x,
            double y,
            double widthMeters,
            double depthMeters,
            double clearanceMeters,
            double score
    ) {}

    /**
     * List.copyOf gives an unmodifiable snapshot that later changes to the caller's list cannot
     * affect.
     */
    public record Result(PlanModel plan, List<Placement> placements, double score) {
        public Result {
            placements = List.copyOf(placements);
        }
    }

    /**
     * One feasible box in its tried orientation, with the score under the active strategy.
     */
    private record Candidate(double x, double y, double width, double depth, double score) {}
}
