/*
 * For each room other than the named corridor, finds the plan wall it shares with the corridor,
 * picking the longest collinear overlap that fits a door plus clearance on both sides, and centers
 * a door there. Every candidate is computed against the source plan before any edit is made.
 * Candidates are then handled in the plan's room order: a matching door already on that wall is
 * reused, otherwise a new one is added through PlanInteractionEditor, and each updated plan feeds
 * the next step. A room with no wide enough shared boundary aborts the whole call.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Places clearance-checked corridor doors for every other room of a plan. */
public final class SharedBoundaryDoorPlanner {
    /**
     * Shared tolerance for point matching, collinearity, clearance comparisons and snapping
     * rounded values to zero.
     */
    private static final double EPSILON = 0.00000001;

    /**
     * Clearance may be zero, but the door width must be positive. Offsets in the result are meters
     * from the host wall's start point.
     */
    public Result placeDoors(PlanModel source, String corridorId, double doorWidth, double cornerClearance) {
        if (source == null || corridorId == null || corridorId.isBlank()
            || !Double.isFinite(doorWidth) || doorWidth <= 0
            || !Double.isFinite(cornerClearance) || cornerClearance < 0) {
            throw new IllegalArgumentException("plan, corridor id, door width, and corner clearance required");
        }
        PlanModel.Room corridor = source.rooms().stream()
            .filter(room -> room.id().equals(corridorId)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("corridor room not found: " + corridorId));
        List<Candidate> candidates = new ArrayList<>();
        for (PlanModel.Room room : source.rooms()) {
            if (room.id().equals(corridorId)) continue;
            // bestCandidate throws for a room that cannot take a door, so one unreachable room
            // fails the whole plan rather than being skipped.
            candidates.add(bestCandidate(source, room, corridor, doorWidth, cornerClearance));
        }
        // Reached when the corridor is the plan's only room.
        if (candidates.isEmpty()) throw new IllegalArgumentException("no rooms require corridor doors");
        // Reassigned after each added door, so later lookups and id checks also see doors added
        // for earlier rooms.
        PlanModel working = source;
        List<Placement> placements = new ArrayList<>();
        PlanInteractionEditor editor = new PlanInteractionEditor();
        for (Candidate candidate : candidates) {
            PlanModel.Opening existing = findExistingDoor(working, candidate, doorWidth, cornerClearance);
            if (existing != null) {
                // A reused door is not recentered; its clearances are measured from the
                // candidate's overlap edges, not from the wall ends.
                placements.add(new Placement(candidate.roomId(), existing.wallIndex(), existing.offsetMeters(),
                    existing.widthMeters(), existing.offsetMeters() - candidate.overlapStart(),
                    candidate.overlapEnd() - existing.offsetMeters() - existing.widthMeters(), true));
                continue;
            }
            String id = uniqueDoorId(working, candidate.roomId());
            working = editor.addOpening(working, id, PlanModel.OpeningType.DOOR, candidate.wallIndex(),
                candidate.offset(), doorWidth, 0.01);
            placements.add(new Placement(candidate.roomId(), candidate.wallIndex(), candidate.offset(), doorWidth,
                candidate.before(), candidate.after(), false));
        }
        return new Result(working, placements);
    }

    private static Candidate bestCandidate(PlanModel plan, PlanModel.Room room, PlanModel.Room corridor,
                                           double doorWidth, double clearance) {
        List<Candidate> eligible = new ArrayList<>();
        // Walks each outline edge, wrapping the last vertex back to the first. Edges that match no
        // wall in either direction are skipped.
        for (int roomEdge = 0; roomEdge < room.outline().size(); roomEdge++) {
            PlanModel.Point start = room.outline().get(roomEdge);
            PlanModel.Point end = room.outline().get((roomEdge + 1) % room.outline().size());
            int wallIndex = findWallIndex(plan, start, end);
            if (wallIndex < 0) continue;
            PlanModel.Wall wall = plan.walls().get(wallIndex);
            for (int corridorEdge = 0; corridorEdge < corridor.outline().size(); corridorEdge++) {
                PlanModel.Point otherStart = corridor.outline().get(corridorEdge);
                PlanModel.Point otherEnd = corridor.outline().get((corridorEdge + 1) % corridor.outline().size());
                // Overlap is projected onto the wall's own direction, so the positions are
                // distances from wall.start() and not from the room edge's start.
                double[] overlap = overlapOnHost(wall.start(), wall.end(), otherStart, otherEnd);
                if (overlap == null) continue;
                double available = overlap[1] - overlap[0];
                // With an overlap of 3.0, a door of 0.9 and a clearance of 0.3, at least 1.5 is
                // needed. The door sits at overlapStart + 1.05, leaving 1.05 on each side.
                if (available + EPSILON < doorWidth + clearance * 2.0) continue;
                double offset = clean(overlap[0] + (available - doorWidth) / 2.0);
                eligible.add(new Candidate(room.id(), wallIndex, clean(overlap[0]), clean(overlap[1]),
                    offset, clean(offset - overlap[0]),
                    clean(overlap[1] - offset - doorWidth)));
            }
        }
        // Picks the longest overlap. Because the wall index is negated, ties go to the lower wall
        // index.
        return eligible.stream()
            .max(Comparator.comparingDouble(Candidate::overlapLength)
                .thenComparing(candidate -> -candidate.wallIndex()))
            .orElseThrow(() -> new IllegalArgumentException(
                "room has no corridor boundary long enough for door: " + room.id()));
    }

    private static PlanModel.Opening findExistingDoor(PlanModel plan, Candidate candidate, double doorWidth,
                                                      double clearance) {
        for (PlanModel.Opening opening : plan.openings()) {
            if (opening.type() != PlanModel.OpeningType.DOOR || opening.wallIndex() != candidate.wallIndex()) continue;
            double before = opening.offsetMeters() - candidate.overlapStart();
            double after = candidate.overlapEnd() - opening.offsetMeters() - opening.widthMeters();
            // Only a door on the candidate's wall counts, with a width within 0.011 of the
            // requested width and at least the required clearance from both overlap edges.
            if (Math.abs(opening.widthMeters() - doorWidth) <= 0.011
                && before + EPSILON >= clearance && after + EPSILON >= clearance) return opening;
        }
        return null;
    }

    private static int findWallIndex(PlanModel plan, PlanModel.Point start, PlanModel.Point end) {
        for (int index = 0; index < plan.walls().size(); index++) {
            PlanModel.Wall wall = plan.walls().get(index);
            if (same(wall.start(), start) && same(wall.end(), end)) return index;
            if (same(wall.start(), end) && same(wall.end(), start)) return index;
        }
        return -1;
    }

    private static double[] overlapOnHost(PlanModel.Point start, PlanModel.Point end,
                                          PlanModel.Point otherStart, PlanModel.Point otherEnd) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double length = Math.hypot(dx, dy);
        // A zero-length wall has no direction and never hosts a door.
        if (length <= EPSILON) return null;
        // The cross product divided by the wall length is the perpendicular distance, so both
        // corridor endpoints must lie on the wall's line within EPSILON.
        if (Math.abs(cross(dx, dy, otherStart.x() - start.x(), otherStart.y() - start.y())) > length * EPSILON
            || Math.abs(cross(dx, dy, otherEnd.x() - start.x(), otherEnd.y() - start.y())) > length * EPSILON) {
            return null;
        }
        double ux = dx / length;
        double uy = dy / length;
        double first = (otherStart.x() - start.x()) * ux + (otherStart.y() - start.y()) * uy;
        double second = (otherEnd.x() - start.x()) * ux + (otherEnd.y() - start.y()) * uy;
        // Projections are clamped to the wall's extent. On a wall of length 5, a corridor edge
        // projecting to -1 and 6 gives an overlap of [0, 5].
        double overlapStart = Math.max(0, Math.min(first, second));
        double overlapEnd = Math.min(length, Math.max(first, second));
        return overlapEnd - overlapStart > EPSILON ? new double[] {overlapStart, overlapEnd} : null;
    }

    private static String uniqueDoorId(PlanModel plan, String roomId) {
        // Every character that is not a letter, digit, dot, underscore or hyphen becomes a hyphen,
        // so room "Lab A" yields "auto-door-Lab-A". Collisions are tried with -2, then -3, and so
        // on.
        String base = "auto-door-" + roomId.replaceAll("[^\\p{L}\\p{N}._-]", "-");
        String candidate = base;
        int suffix = 2;
        while (containsOpeningId(plan, candidate)) candidate = base + "-" + suffix++;
        return candidate;
    }

    private static boolean containsOpeningId(PlanModel plan, String id) {
        return plan.openings().stream().anyMatch(opening -> opening.id().equals(id));
    }

    private static double cross(double ax, double ay, double bx, double by) { return ax * by - ay * bx; }
    private static boolean same(PlanModel.Point first, PlanModel.Point second) {
        return Math.abs(first.x() - second.x()) <= EPSILON && Math.abs(first.y() - second.y()) <= EPSILON;
    }
    private static double clean(double value) {
        // Rounds to nine decimals and snaps values within EPSILON to 0, so tiny floating residuals
        // and -0.0 do not appear in the stored offsets.
        double result = Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0;
        return Math.abs(result) < EPSILON ? 0 : result;
    }

    public record Placement(String roomId, int wallIndex, double offsetMeters, double widthMeters,
                            double clearanceBeforeMeters, double clearanceAfterMeters, boolean existing) {}
    public record Result(PlanModel plan, List<Placement> placements) {
        public Result {
            if (plan == null || placements == null) throw new IllegalArgumentException("plan and placements required");
            // Stores an unmodifiable copy, so callers cannot change the result's list afterwards.
            placements = List.copyOf(placements);
        }
    }

    private record Candidate(String roomId, int wallIndex, double overlapStart, double overlapEnd,
                             double offset, double before, double after) {
        /**
         * The usable length of shared boundary, used only to rank a room's candidates.
         */
        double overlapLength() { return overlapEnd - overlapStart; }
    }
}
