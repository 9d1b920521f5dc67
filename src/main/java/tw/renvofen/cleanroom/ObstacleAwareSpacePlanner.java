/*
 * Lays out a room program inside an envelope that has obstacles, and returns the best-scoring
 * alternatives. generate checks the inputs and then builds a list of candidate rectangles for each
 * room with placementsFor. Those rectangles take their edges from coordinates and are thinned out
 * by diversePlacements. search then works depth-first through the program order and its reverse.
 * Both passes share one accepted list and one fingerprint set, so a layout the first pass found is
 * not added again by the second. Each complete layout is turned into a PlanModel, checked for
 * adjacency and constraints, scored, and finally sorted by score and then by arrangement text.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Generates bounded room arrangements inside a planning envelope while avoiding its obstacles. */
public final class ObstacleAwareSpacePlanner {
    /**
     * Tolerance for the length, area, aspect and edge-coincidence comparisons, so floating
     * rounding at a shared edge does not flip a result.
     */
    private static final double EPSILON = 1.0e-9;
    /**
     * Spacing of the edge grid, and also the slack added to a room's minimum area when its upper
     * area limit is computed.
     */
    private static final double GRID_METERS = 0.2;
    /**
     * Caps each room's candidate list, which bounds how wide the depth-first search can branch at
     * each level.
     */
    private static final int MAX_PLACEMENTS_PER_ROOM = 1_500;

    /**
     * Returns at most maximumAlternatives candidates. If it fails, it returns an empty candidate
     * list with a single issue describing the first failure it met.
     */
    public RectangularProgramGenerator.Result generate(
            PlanningEnvelope envelope,
            SpaceProgram program,
            SpacePlanningConstraints constraints,
            int maximumAlternatives) {
        // Preconditions: one to twenty alternatives and at most seven rooms. Breaking them throws
        // an exception instead of returning an issue.
        if (envelope == null || program == null || constraints == null
                || maximumAlternatives < 1 || maximumAlternatives > 20
                || program.requirements().size() > 7) {
            throw new IllegalArgumentException(
                    "envelope, constraints, one to seven rooms, and bounded alternatives required");
        }
        // This cheap whole-program check runs before the rectangle enumeration, which is
        // expensive.
        if (envelope.usableAreaSquareMeters() + EPSILON < program.minimumAreaSquareMeters()) {
            return new RectangularProgramGenerator.Result(List.of(), List.of(
                    new RectangularProgramGenerator.ProgramIssue(
                            "PROGRAM_USABLE_AREA_INSUFFICIENT",
                            "obstacle-reduced usable area is below the program minimum")));
        }
        // Insertion order follows the program. If any room has no options, the method returns
        // early, before any search.
        Map<String, List<Placement>> placements = new LinkedHashMap<>();
        for (var room : program.requirements()) {
            var options = placementsFor(envelope, room, constraints);
            if (options.isEmpty()) {
                return new RectangularProgramGenerator.Result(List.of(), List.of(
                        new RectangularProgramGenerator.ProgramIssue(
                                "PROGRAM_ROOM_PLACEMENT_UNAVAILABLE",
                                "no obstacle-free rectangle can satisfy " + room.id())));
            }
            placements.put(room.id(), options);
        }
        var accepted = new ArrayList<RectangularProgramGenerator.Candidate>();
        var fingerprints = new LinkedHashSet<String>();
        // The search collects more candidates than it returns, so the final sort has a pool to
        // choose from. For example, 3 alternatives gives max(72, 48) = 72, 1 gives 48 and 20 gives
        // 480.
        int searchBudget = Math.max(maximumAlternatives * 24, 48);
        // Each order starts with a fresh selection map. Once the budget is filled, the reverse
        // order is never tried.
        for (var order : searchOrders(program.requirements())) {
            search(envelope, program, constraints, order, placements, 0,
                    new LinkedHashMap<>(), accepted, fingerprints, searchBudget);
            if (accepted.size() >= searchBudget) {
                break;
            }
        }
        if (accepted.isEmpty()) {
            return new RectangularProgramGenerator.Result(List.of(), List.of(
                    new RectangularProgramGenerator.ProgramIssue(
                            "PROGRAM_NONRECTANGULAR_CONSTRAINTS_UNSATISFIED",
                            "no concave-envelope layout satisfies adjacency, circulation, and obstacle constraints")));
        }
        // Sorts by descending score, and breaks ties by ascending arrangement text, so equal
        // scores still come out in a fixed order.
        accepted.sort(Comparator
                .comparingDouble(RectangularProgramGenerator.Candidate::score).reversed()
                .thenComparing(RectangularProgramGenerator.Candidate::arrangement));
        // For example, with 72 accepted and 3 requested, the first three after sorting are
        // returned as a subList view.
        return new RectangularProgramGenerator.Result(
                accepted.subList(0, Math.min(maximumAlternatives, accepted.size())), List.of());
    }

    /**
     * Tries every pair of x edges against every pair of y edges. Each surviving rectangle gets a
     * quality score, and the list is sorted best first before it is diversified.
     */
    private static List<Placement> placementsFor(
            PlanningEnvelope envelope,
            SpaceProgram.RoomRequirement room,
            SpacePlanningConstraints constraints) {
        var xs = coordinates(envelope, true);
        var ys = coordinates(envelope, false);
        var output = new ArrayList<Placement>();
        // Rooms listed as exterior only keep rectangles that touchesExterior accepts.
        boolean mustTouchExterior = constraints.exteriorRoomIds().contains(room.id());
        for (int left = 0; left < xs.size() - 1; left++) {
            for (int right = left + 1; right < xs.size(); right++) {
                double width = xs.get(right) - xs.get(left);
                // A width that is too narrow is pruned here, before the two inner y loops run.
                if (width + EPSILON < constraints.minimumRoomClearWidthMeters()) {
                    continue;
                }
                for (int bottom = 0; bottom < ys.size() - 1; bottom++) {
                    for (int top = bottom + 1; top < ys.size(); top++) {
                        double depth = ys.get(top) - ys.get(bottom);
                        double minimumDimension = Math.min(width, depth);
                        // For example, a 2.0 by 3.0 rectangle has an aspect of 1.5.
                        double aspect = Math.max(width, depth) / minimumDimension;
                        double area = width * depth;
                        // The upper area limit is max(preferred × 1.35, minimum + 0.2). For
                        // example, preferred 10 and minimum 8 gives max(13.5, 8.2) = 13.5, so an
                        // area of 14 is skipped.
                        if (minimumDimension + EPSILON
                                < constraints.minimumRoomClearWidthMeters()
                                || aspect > constraints.maximumRoomAspectRatio() + EPSILON
                                || area + EPSILON < room.minimumAreaSquareMeters()
                                || area > Math.max(
                                room.preferredAreaSquareMeters() * 1.35,
                                room.minimumAreaSquareMeters() + GRID_METERS) + EPSILON) {
                            continue;
                        }
                        // Containment against the envelope and its obstacles is checked only after
                        // the cheaper numeric filters pass.
                        if (!envelope.containsRectangle(xs.get(left), ys.get(bottom),
                                xs.get(right), ys.get(top))) {
                            continue;
                        }
                        // A PlanModel.Room is built here only because touchesExterior takes one.
                        var candidate = rectangleRoom(room.id(), xs.get(left), ys.get(bottom),
                                xs.get(right), ys.get(top));
                        boolean exterior = envelope.touchesExterior(candidate);
                        if (mustTouchExterior && !exterior) {
                            continue;
                        }
                        // Quality combines area fit, squareness and an exterior bonus, and its
                        // most is 1.0. For example, a 3×4 room with preferred area 10 gives 0.55 ×
                        // 0.833 + 0.35 × 0.75 + 0.10 = 0.821.
                        double areaFit = Math.min(area, room.preferredAreaSquareMeters())
                                / Math.max(area, room.preferredAreaSquareMeters());
                        double quality = 0.55 * areaFit
                                + 0.35 * (minimumDimension / Math.max(width, depth))
                                + (exterior ? 0.10 : 0.0);
                        output.add(new Placement(room.id(), xs.get(left), ys.get(bottom),
                                xs.get(right), ys.get(top), area, quality));
                    }
                }
            }
        }
        // Ties in quality are broken by position (minY, minX, maxY, maxX), so the list order never
        // depends on the enumeration order.
        output.sort(Comparator.comparingDouble(Placement::quality).reversed()
                .thenComparingDouble(Placement::minY)
                .thenComparingDouble(Placement::minX)
                .thenComparingDouble(Placement::maxY)
                .thenComparingDouble(Placement::maxX));
        return diversePlacements(output, envelope.bounds());
    }

    /** Takes placements round-robin from nine spatial regions, best first, up to the per-room limit. */
    private static List<Placement> diversePlacements(
            List<Placement> sorted, PlanningEnvelope.Bounds bounds) {
        // Nine buckets, numbered row × 3 + column over a 3×3 split of the bounds. The
        // LinkedHashMap keeps them in order 0 to 8 for the round-robin.
        var buckets = new LinkedHashMap<Integer, List<Placement>>();
        for (int bucket = 0; bucket < 9; bucket++) {
            buckets.put(bucket, new ArrayList<>());
        }
        for (var placement : sorted) {
            double centerX = (placement.minX() + placement.maxX()) / 2.0;
            double centerY = (placement.minY() + placement.maxY()) / 2.0;
            // The center's fraction of the width is scaled by 3, truncated and clamped to 0..2.
            // For example, width 6 and centerX 5 gives 2.5, which becomes column 2. centerX 6
            // gives 3, which is clamped to 2.
            int column = Math.min(2, Math.max(0, (int)
                    ((centerX - bounds.minX()) / bounds.width() * 3.0)));
            int row = Math.min(2, Math.max(0, (int)
                    ((centerY - bounds.minY()) / bounds.depth() * 3.0)));
            // The input is sorted, so each bucket stays best first.
            buckets.get(row * 3 + column).add(placement);
        }
        var output = new ArrayList<Placement>();
        // Pass number depth takes the depth-th entry from each bucket in turn. The loop stops at
        // the cap, or when no bucket has that many entries.
        for (int depth = 0; output.size() < MAX_PLACEMENTS_PER_ROOM; depth++) {
            boolean added = false;
            for (var bucket : buckets.values()) {
                if (depth < bucket.size()) {
                    output.add(bucket.get(depth));
                    added = true;
                    if (output.size() == MAX_PLACEMENTS_PER_ROOM) {
                        break;
                    }
                }
            }
            if (!added) {
                break;
            }
        }
        return List.copyOf(output);
    }

    /**
     * Returns the program order and its reverse. The reverse is left out when it equals the
     * original, as with a single room.
     */
    private static List<List<SpaceProgram.RoomRequirement>> searchOrders(
            List<SpaceProgram.RoomRequirement> requirements) {
        List<List<SpaceProgram.RoomRequirement>> orders = new ArrayList<>();
        orders.add(List.copyOf(requirements));
        var reversed = new ArrayList<>(requirements);
        Collections.reverse(reversed);
        if (!reversed.equals(requirements)) {
            orders.add(List.copyOf(reversed));
        }
        return orders;
    }

    /**
     * Backtracking over rooms in the given order. selected is changed in place and restored after
     * each recursive call, while accepted and fingerprints collect results across every branch and
     * both orders.
     */
    private static void search(
            PlanningEnvelope envelope,
            SpaceProgram program,
            SpacePlanningConstraints constraints,
            List<SpaceProgram.RoomRequirement> order,
            Map<String, List<Placement>> placements,
            int index,
            Map<String, Placement> selected,
            List<RectangularProgramGenerator.Candidate> accepted,
            Set<String> fingerprints,
            int searchBudget) {
        // Checked again on entry, so deeper calls stop as soon as another branch fills the budget.
        if (accepted.size() >= searchBudget) {
            return;
        }
        // Every room is placed. The plan is built in program order, and a layout that fails the
        // full adjacency check or the constraint evaluator is dropped with no issue.
        if (index == order.size()) {
            var plan = buildPlan(program.requirements(), selected);
            if (!satisfiesAdjacencies(selected, program.adjacencies())
                    || !new SpacePlanningConstraintEvaluator()
                            .evaluate(plan, envelope, constraints).feasible()) {
                return;
            }
            // The fingerprint uses program order and exact coordinates, so the same rectangles
            // reached through the reverse order collide and are skipped.
            String fingerprint = fingerprint(program.requirements(), selected);
            if (!fingerprints.add(fingerprint)) {
                return;
            }
            var breakdown = score(plan, envelope, program);
            // The candidate id embeds the search order. Its last figure besides the breakdown is
            // the summed room area.
            accepted.add(new RectangularProgramGenerator.Candidate(
                    "obstacle-grid:" + arrangement(order, selected), plan,
                    breakdown.total(),
                    plan.rooms().stream().mapToDouble(PlanModel.Room::areaSquareMeters).sum(),
                    breakdown));
            return;
        }
        var requirement = order.get(index);
        // Placements are tried in diversified order. A placement is pruned early if it overlaps a
        // room already placed, or falls short of an adjacency with one.
        for (var placement : placements.get(requirement.id())) {
            if (overlapsAny(placement, selected.values())
                    || !satisfiesKnownAdjacencies(placement, selected,
                            program.adjacencies())) {
                continue;
            }
            selected.put(requirement.id(), placement);
            search(envelope, program, constraints, order, placements, index + 1,
                    selected, accepted, fingerprints, searchBudget);
            // Removing the room restores selected for the next sibling placement.
            selected.remove(requirement.id());
            if (accepted.size() >= searchBudget) {
                break;
            }
        }
    }

    /**
     * Checks only the requirements that involve the current room and whose other room is already
     * placed. For example, with A–B needing 1.0 m, placing B against A with 0.8 m of shared edge
     * is rejected.
     */
    private static boolean satisfiesKnownAdjacencies(
            Placement current,
            Map<String, Placement> selected,
            List<SpaceProgram.AdjacencyRequirement> requirements) {
        for (var requirement : requirements) {
            String otherId = requirement.firstRoomId().equals(current.roomId())
                    ? requirement.secondRoomId()
                    : requirement.secondRoomId().equals(current.roomId())
                            ? requirement.firstRoomId() : null;
            if (otherId != null && selected.containsKey(otherId)
                    && sharedBoundary(current, selected.get(otherId))
                            + EPSILON < requirement.minimumSharedBoundaryMeters()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every requirement once all rooms are placed. Both room ids must be present in
     * selected.
     */
    private static boolean satisfiesAdjacencies(
            Map<String, Placement> selected,
            List<SpaceProgram.AdjacencyRequirement> requirements) {
        for (var requirement : requirements) {
            if (sharedBoundary(selected.get(requirement.firstRoomId()),
                    selected.get(requirement.secondRoomId()))
                    + EPSILON < requirement.minimumSharedBoundaryMeters()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The comparisons are strict and shrunk by EPSILON, so rectangles that only share an edge or a
     * corner do not count as overlapping.
     */
    private static boolean overlapsAny(
            Placement candidate, Collection<Placement> selected) {
        return selected.stream().anyMatch(other ->
                candidate.minX() < other.maxX() - EPSILON
                        && candidate.maxX() > other.minX() + EPSILON
                        && candidate.minY() < other.maxY() - EPSILON
                        && candidate.maxY() > other.minY() + EPSILON);
    }

    /**
     * Returns the length of a shared edge: a coincident vertical edge gives the overlap in y, and
     * a coincident horizontal edge gives the overlap in x. For example, [0,3]×[0,4] against
     * [3,6]×[1,5] gives overlap(0,4,1,5) = 3. Rectangles meeting only at a corner give 0.
     */
    private static double sharedBoundary(Placement first, Placement second) {
        if (same(first.maxX(), second.minX()) || same(second.maxX(), first.minX())) {
            return overlap(first.minY(), first.maxY(), second.minY(), second.maxY());
        }
        if (same(first.maxY(), second.minY()) || same(second.maxY(), first.minY())) {
            return overlap(first.minX(), first.maxX(), second.minX(), second.maxX());
        }
        return 0.0;
    }

    /**
     * Each room adds its own closed loop of four walls, where the modulo joins the last point back
     * to the first, and then adds the room itself with the same outline.
     */
    private static PlanModel buildPlan(
            List<SpaceProgram.RoomRequirement> requirements,
            Map<String, Placement> selected) {
        var plan = new PlanModel();
        for (var requirement : requirements) {
            var item = selected.get(requirement.id());
            var points = rectanglePoints(item.minX(), item.minY(), item.maxX(), item.maxY());
            for (int index = 0; index < points.size(); index++) {
                plan.addWall(points.get(index), points.get((index + 1) % points.size()));
            }
            plan.addRoom(requirement.id(), points);
        }
        return plan;
    }

    /**
     * The score has three parts. Controlled geometry is 0.8 × mean squareness + 0.2 × min(1,
     * utilization), capped at 1. Desirability is the mean of the area-fit ratios. Adjacency is the
     * mean of min(1, shared / required), and 1.0 when there are no requirements.
     */
    private static RectangularProgramGenerator.ScoreBreakdown score(
            PlanModel plan,
            PlanningEnvelope envelope,
            SpaceProgram program) {
        double controlledGeometry = 0.0;
        double desirability = 0.0;
        var roomById = new HashMap<String, SpaceProgram.RoomRequirement>();
        for (var requirement : program.requirements()) {
            roomById.put(requirement.id(), requirement);
        }
        for (var room : plan.rooms()) {
            // Sizes are recomputed from the plan's outlines rather than taken from the placements.
            var bounds = bounds(room);
            controlledGeometry += Math.min(bounds.width(), bounds.depth())
                    / Math.max(bounds.width(), bounds.depth());
            // Every plan room was added from a requirement, so this lookup finds an entry.
            double preferred = roomById.get(room.id()).preferredAreaSquareMeters();
            desirability += Math.min(room.areaSquareMeters(), preferred)
                    / Math.max(room.areaSquareMeters(), preferred);
        }
        double areaUtilization = plan.rooms().stream()
                .mapToDouble(PlanModel.Room::areaSquareMeters)
                .sum() / envelope.usableAreaSquareMeters();
        // For example, squareness values 0.75 and 1.0 average 0.875. With a utilization of 0.6
        // this gives 0.875 × 0.8 + 0.6 × 0.2 = 0.82.
        controlledGeometry = Math.min(1.0, controlledGeometry / plan.rooms().size()
                * 0.8 + Math.min(1.0, areaUtilization) * 0.2);
        double adjacency = program.adjacencies().isEmpty()
                ? 1.0
                : program.adjacencies().stream().mapToDouble(requirement ->
                        Math.min(1.0, sharedBoundary(
                                boundsPlacement(plan, requirement.firstRoomId()),
                                boundsPlacement(plan, requirement.secondRoomId()))
                                / requirement.minimumSharedBoundaryMeters()))
                        .average().orElse(0.0);
        return new RectangularProgramGenerator.ScoreBreakdown(
                controlledGeometry, desirability / plan.rooms().size(), adjacency);
    }

    /**
     * Rebuilds a Placement from a plan room so sharedBoundary can be reused. Its quality of 0 is
     * never read, and a missing id makes orElseThrow throw.
     */
    private static Placement boundsPlacement(PlanModel plan, String roomId) {
        var room = plan.rooms().stream().filter(candidate -> candidate.id().equals(roomId))
                .findFirst().orElseThrow();
        var bounds = bounds(room);
        return new Placement(roomId, bounds.minX(), bounds.minY(), bounds.maxX(), bounds.maxY(),
                room.areaSquareMeters(), 0.0);
    }

    /**
     * Returns the axis-aligned bounding box of the room's outline points.
     */
    private static PlanningEnvelope.Bounds bounds(PlanModel.Room room) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (var point : room.outline()) {
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        return new PlanningEnvelope.Bounds(minX, minY, maxX, maxY);
    }

    private static PlanModel.Room rectangleRoom(
            String id, double minX, double minY, double maxX, double maxY) {
        return new PlanModel.Room(id, rectanglePoints(minX, minY, maxX, maxY));
    }

    private static List<PlanModel.Point> rectanglePoints(
            double minX, double minY, double maxX, double maxY) {
        return List.of(new PlanModel.Point(minX, minY), new PlanModel.Point(maxX, minY),
                new PlanModel.Point(maxX, maxY), new PlanModel.Point(minX, maxY));
    }

    /** Candidate edge positions: grid steps, boundary vertices and obstacle clearance edges, rounded to 1e-6. */
    private static List<Double> coordinates(PlanningEnvelope envelope, boolean xAxis) {
        // Collects edge positions as micrometre-rounded long keys, so duplicates merge and
        // floating noise is removed before sorting. For example, 3 × 0.2 = 0.6000000000000001 is
        // stored as 600000 and read back as 0.6.
        var bounds = envelope.bounds();
        double start = xAxis ? bounds.minX() : bounds.minY();
        double end = xAxis ? bounds.maxX() : bounds.maxY();
        var fixed = new LinkedHashSet<Long>();
        // For example, a span of 0 to 1.1 gives ceil(5.5) = 6 steps. Step 6 (1.2) is clamped to
        // 1.1, so the far edge is always present.
        int gridStepCount = (int) Math.ceil((end - start) / GRID_METERS);
        for (int index = 0; index <= gridStepCount; index++) {
            addCoordinate(fixed, Math.min(end, start + index * GRID_METERS));
        }
        for (var point : envelope.boundary()) {
            addCoordinate(fixed, xAxis ? point.x() : point.y());
        }
        for (var obstacle : envelope.obstacles()) {
            // Obstacle edges are pushed outward by their clearance and are not clipped to the
            // bounds here.
            addCoordinate(fixed, (xAxis ? obstacle.minX() : obstacle.minY())
                    - obstacle.clearanceMeters());
            addCoordinate(fixed, (xAxis ? obstacle.maxX() : obstacle.maxY())
                    + obstacle.clearanceMeters());
        }
        var output = new ArrayList<Double>();
        for (long value : fixed) {
            output.add(value / 1_000_000.0);
        }
        output.sort(Double::compare);
        return output;
    }

    private static void addCoordinate(Set<Long> values, double coordinate) {
        values.add(Math.round(coordinate * 1_000_000.0));
    }

    private static String arrangement(
            List<SpaceProgram.RoomRequirement> order,
            Map<String, Placement> selected) {
        var values = new ArrayList<String>();
        for (var room : order) {
            var placement = selected.get(room.id());
            values.add(String.format(Locale.ROOT, "%s@%.1f,%.1f",
                    room.id(), placement.minX(), placement.minY()));
        }
        return String.join(">", values);
    }

    /**
     * Holds full-precision corners of every room in program order, which is what makes it usable
     * for deduplication.
     */
    private static String fingerprint(
            List<SpaceProgram.RoomRequirement> requirements,
            Map<String, Placement> selected) {
        var values = new ArrayList<String>();
        for (var requirement : requirements) {
            var placement = selected.get(requirement.id());
            values.add(requirement.id() + ":" + placement.minX() + ","
                    + placement.minY() + "," + placement.maxX() + "," + placement.maxY());
        }
        return String.join("|", values);
    }

    /**
     * Length of the intersection of two intervals, or 0 when they are disjoint. For example, (0,4)
     * and (1,5) gives 3.
     */
    private static double overlap(
            double firstStart, double firstEnd, double secondStart, double secondEnd) {
        return Math.max(0.0, Math.min(firstEnd, secondEnd) - Math.max(firstStart, secondStart));
    }

    private static boolean same(double first, double second) {
        return Math.abs(first - second) <= EPSILON;
    }

    /**
     * The area is cached at creation, and the quality is used only to rank the room's own
     * candidates.
     */
    private record Placement(
            String roomId, double minX, double minY, double maxX, double maxY,
            double area, double quality) {}
}
