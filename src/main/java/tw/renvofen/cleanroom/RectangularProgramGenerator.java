/*
 * Splits a rectangular envelope into one strip per room, either stacked along the depth (each
 * strip spans the full width) or placed side by side along the width (each spans the full depth).
 * Room areas come from allocateAreas: each room gets its minimum plus a share of the surplus, so
 * the strips fill the envelope. generate tries forward and reversed room order in both
 * orientations, and generateAllPermutations tries every order of up to seven rooms. In both,
 * candidates that miss a required shared boundary are dropped, and the rest are ranked by a
 * weighted score. A Result holds either ranked candidates or a single issue explaining why there
 * are none.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generates rectangular-envelope arrangements for a space program.
 * Every candidate fills the envelope and is scored.
 */
public final class RectangularProgramGenerator {
    /**
     * Tolerance for area checks and also for comparing coordinates and boundary lengths, where
     * strip edges come from divisions and rarely match exactly.
     */
    private static final double AREA_EPSILON = 1.0e-9;
    /**
     * The three weights sum to 1.0, so with every component in [0, 1] a total also stays in [0,
     * 1].
     */
    private static final double ASPECT_RATIO_WEIGHT = 0.60;
    private static final double AREA_WEIGHT = 0.25;
    private static final double ADJACENCY_WEIGHT = 0.15;

    public Result generate(double widthMeters, double depthMeters, SpaceProgram program) {
        if (!Double.isFinite(widthMeters) || !Double.isFinite(depthMeters)
                || widthMeters <= 0.0 || depthMeters <= 0.0 || program == null) {
            throw new IllegalArgumentException("finite positive envelope and space program are required");
        }
        double envelopeArea = widthMeters * depthMeters;
        // The epsilon lets an envelope whose area equals the program minimum pass despite
        // floating-point rounding in the product.
        if (envelopeArea + AREA_EPSILON < program.minimumAreaSquareMeters()) {
            return new Result(Collections.emptyList(), List.of(new ProgramIssue(
                    "PROGRAM_AREA_INSUFFICIENT", "envelope area is below the program minimum area")));
        }
        List<Candidate> candidates = new ArrayList<>();
        List<SpaceProgram.RoomRequirement> ordered = program.requirements();
        // Reverses a copy, so the program's own requirement list keeps its order.
        List<SpaceProgram.RoomRequirement> reversed = new ArrayList<>(ordered);
        Collections.reverse(reversed);
        candidates.add(buildHorizontal("horizontal-forward", widthMeters, depthMeters,
                ordered, allocateAreas(envelopeArea, ordered), program.adjacencies()));
        candidates.add(buildVertical("vertical-forward", widthMeters, depthMeters,
                ordered, allocateAreas(envelopeArea, ordered), program.adjacencies()));
        candidates.add(buildHorizontal("horizontal-reverse", widthMeters, depthMeters,
                reversed, allocateAreas(envelopeArea, reversed), program.adjacencies()));
        candidates.add(buildVertical("vertical-reverse", widthMeters, depthMeters,
                reversed, allocateAreas(envelopeArea, reversed), program.adjacencies()));
        // Filtering runs after scoring, so the adjacency component of each survivor is 1 or within
        // rounding of it.
        candidates.removeIf(candidate -> !satisfiesAdjacencies(candidate.plan(), program.adjacencies()));
        if (candidates.isEmpty()) {
            return new Result(Collections.emptyList(), List.of(new ProgramIssue(
                    "PROGRAM_ADJACENCY_UNSATISFIED", "no generated layout meets all required shared boundaries")));
        }
        // Highest score first; equal scores fall back to ascending arrangement name, so the order
        // is deterministic.
        candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::arrangement));
        return new Result(candidates, Collections.emptyList());
    }

    public Result generateAllPermutations(double widthMeters, double depthMeters,
            SpaceProgram program, int maximumAlternatives) {
        if (!Double.isFinite(widthMeters) || !Double.isFinite(depthMeters)
                || widthMeters <= 0.0 || depthMeters <= 0.0 || program == null
                || maximumAlternatives < 1 || maximumAlternatives > 10080
                || program.requirements().size() > 7) {
            throw new IllegalArgumentException("finite envelope, one to seven rooms, and bounded alternatives are required");
        }
        double envelopeArea = widthMeters * depthMeters;
        if (envelopeArea + AREA_EPSILON < program.minimumAreaSquareMeters()) {
            return new Result(Collections.emptyList(), List.of(new ProgramIssue(
                    "PROGRAM_AREA_INSUFFICIENT", "envelope area is below the program minimum area")));
        }
        List<List<SpaceProgram.RoomRequirement>> permutations = new ArrayList<>();
        // Permutes a copy, since permute swaps elements in place.
        permute(new ArrayList<>(program.requirements()), 0, permutations);
        List<Candidate> candidates = new ArrayList<>();
        for (List<SpaceProgram.RoomRequirement> permutation : permutations) {
            // Each room's allocated area depends only on its own requirement and the totals, so a
            // room gets the same area in every permutation; only its position changes.
            double[] areas = allocateAreas(envelopeArea, permutation);
            List<String> roomIds = new ArrayList<>();
            for (SpaceProgram.RoomRequirement requirement : permutation) {
                roomIds.add(requirement.id());
            }
            // Labels look like "horizontal:a>b>c", which keeps arrangement names unique for
            // distinct orders and gives the tie-break sort its key.
            String sequence = String.join(">", roomIds);
            candidates.add(buildHorizontal("horizontal:" + sequence,
                    widthMeters, depthMeters, permutation, areas, program.adjacencies()));
            candidates.add(buildVertical("vertical:" + sequence,
                    widthMeters, depthMeters, permutation, areas, program.adjacencies()));
        }
        candidates.removeIf(candidate -> !satisfiesAdjacencies(candidate.plan(), program.adjacencies()));
        if (candidates.isEmpty()) {
            return new Result(Collections.emptyList(), List.of(new ProgramIssue(
                    "PROGRAM_ADJACENCY_UNSATISFIED", "no generated layout meets all required shared boundaries")));
        }
        candidates.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparing(Candidate::arrangement));
        // Keeps at most maximumAlternatives of the best-ranked candidates; the Result constructor
        // copies the sublist.
        return new Result(candidates.subList(0, Math.min(maximumAlternatives, candidates.size())),
                Collections.emptyList());
    }

    /**
     * Recursive swap permutation: it fixes each remaining element at position start, recurses,
     * then swaps back to restore the list. For [a,b,c] it emits abc, acb, bac, bca, cba, cab.
     */
    private static void permute(List<SpaceProgram.RoomRequirement> working, int start,
            List<List<SpaceProgram.RoomRequirement>> output) {
        if (start == working.size()) {
            // Snapshots the list, because working keeps changing after this point.
            output.add(List.copyOf(working));
            return;
        }
        for (int index = start; index < working.size(); index++) {
            Collections.swap(working, start, index);
            permute(working, start + 1, output);
            Collections.swap(working, start, index);
        }
    }

    /**
     * Each room gets its minimum plus a share of the surplus in proportion to its
     * preferred-minus-minimum range. For an envelope of 30 and rooms (min 8, preferred 12) and
     * (min 10, preferred 12), the surplus is 12, shared 4:2, giving 16 and 14. In both branches
     * the areas sum to the envelope area.
     */
    private static double[] allocateAreas(double envelopeArea, List<SpaceProgram.RoomRequirement> requirements) {
        double minimumTotal = requirements.stream()
                .mapToDouble(SpaceProgram.RoomRequirement::minimumAreaSquareMeters).sum();
        double flexibilityTotal = requirements.stream().mapToDouble(requirement ->
                requirement.preferredAreaSquareMeters() - requirement.minimumAreaSquareMeters()).sum();
        double remaining = envelopeArea - minimumTotal;
        double[] areas = new double[requirements.size()];
        for (int index = 0; index < requirements.size(); index++) {
            SpaceProgram.RoomRequirement requirement = requirements.get(index);
            // When no room has any range, the surplus is split evenly.
            double extra = flexibilityTotal == 0.0 ? remaining / requirements.size()
                    : remaining * (requirement.preferredAreaSquareMeters()
                            - requirement.minimumAreaSquareMeters()) / flexibilityTotal;
            areas[index] = requirement.minimumAreaSquareMeters() + extra;
        }
        return areas;
    }

    private static Candidate buildHorizontal(String arrangement, double width, double depth,
            List<SpaceProgram.RoomRequirement> requirements, double[] areas,
            List<SpaceProgram.AdjacencyRequirement> adjacencies) {
        PlanModel plan = new PlanModel();
        double cursor = 0.0;
        for (int index = 0; index < requirements.size(); index++) {
            // Strip height is area divided by width: with width 5 and area 16 the strip spans y 0
            // to 3.2. The last strip ends at depth exactly, which absorbs accumulated rounding.
            double next = index == requirements.size() - 1 ? depth : cursor + areas[index] / width;
            addRectangle(plan, requirements.get(index).id(), 0.0, cursor, width, next);
            cursor = next;
        }
        ScoreBreakdown breakdown = scoreBreakdown(plan, requirements, adjacencies);
        // The allocated area recorded is the whole envelope, because the strips fill it.
        return new Candidate(arrangement, plan, breakdown.total(), width * depth, breakdown);
    }

    private static Candidate buildVertical(String arrangement, double width, double depth,
            List<SpaceProgram.RoomRequirement> requirements, double[] areas,
            List<SpaceProgram.AdjacencyRequirement> adjacencies) {
        PlanModel plan = new PlanModel();
        double cursor = 0.0;
        for (int index = 0; index < requirements.size(); index++) {
            // Same as the horizontal case but along x: width is area divided by depth, and the
            // last strip snaps to the envelope width.
            double next = index == requirements.size() - 1 ? width : cursor + areas[index] / depth;
            addRectangle(plan, requirements.get(index).id(), cursor, 0.0, next, depth);
            cursor = next;
        }
        ScoreBreakdown breakdown = scoreBreakdown(plan, requirements, adjacencies);
        return new Candidate(arrangement, plan, breakdown.total(), width * depth, breakdown);
    }

    private static void addRectangle(PlanModel plan, String roomId,
            double minX, double minY, double maxX, double maxY) {
        // Corners go min-corner, then +x, then the opposite corner, then +y. aspectScore relies on
        // this order to read width from points 0–1 and depth from points 1–2.
        List<PlanModel.Point> outline = List.of(
                new PlanModel.Point(minX, minY), new PlanModel.Point(maxX, minY),
                new PlanModel.Point(maxX, maxY), new PlanModel.Point(minX, maxY));
        for (int index = 0; index < outline.size(); index++) {
            // The modulo closes the outline with a wall from the last corner back to the first.
            plan.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        plan.addRoom(roomId, outline);
    }

    private static double aspectScore(PlanModel plan) {
        return plan.rooms().stream().mapToDouble(room -> {
            List<PlanModel.Point> outline = room.outline();
            double width = Math.abs(outline.get(1).x() - outline.get(0).x());
            double depth = Math.abs(outline.get(2).y() - outline.get(1).y());
            // Shorter side over longer side gives 1 for a square and approaches 0 for a long thin
            // strip. These ratios are averaged over the rooms.
            return Math.min(width, depth) / Math.max(width, depth);
        }).average().orElse(0.0);
    }

    private static ScoreBreakdown scoreBreakdown(PlanModel plan,
            List<SpaceProgram.RoomRequirement> requirements,
            List<SpaceProgram.AdjacencyRequirement> adjacencies) {
        double preferredFit = 0.0;
        for (SpaceProgram.RoomRequirement requirement : requirements) {
            // Every requirement was added as a room with its id, so the lookup finds it; if ids
            // repeat, the first match is used.
            double actual = plan.rooms().stream()
                    .filter(room -> room.id().equals(requirement.id()))
                    .findFirst().orElseThrow().areaSquareMeters();
            // Ratio of the smaller to the larger of actual and preferred area, e.g. actual 16
            // against preferred 12 gives 0.75, whether the room is over or under its preferred
            // size.
            preferredFit += Math.min(actual, requirement.preferredAreaSquareMeters())
                    / Math.max(actual, requirement.preferredAreaSquareMeters());
        }
        return new ScoreBreakdown(
                aspectScore(plan),
                preferredFit / requirements.size(),
                adjacencyScore(plan, adjacencies));
    }

    private static boolean satisfiesAdjacencies(PlanModel plan,
            List<SpaceProgram.AdjacencyRequirement> adjacencies) {
        // allMatch is true for an empty adjacency list, so such programs keep every candidate.
        return adjacencies.stream().allMatch(requirement -> sharedBoundary(plan,
                requirement.firstRoomId(), requirement.secondRoomId()) + AREA_EPSILON
                >= requirement.minimumSharedBoundaryMeters());
    }

    private static double adjacencyScore(PlanModel plan,
            List<SpaceProgram.AdjacencyRequirement> adjacencies) {
        if (adjacencies.isEmpty()) {
            // With nothing required, the adjacency component gets full credit.
            return 1.0;
        }
        // Each requirement scores its shared length over the required length, capped at 1, so
        // extra contact earns no more.
        return adjacencies.stream().mapToDouble(requirement -> Math.min(1.0,
                sharedBoundary(plan, requirement.firstRoomId(),
                        requirement.secondRoomId()) / requirement.minimumSharedBoundaryMeters()))
                .average().orElse(0.0);
    }

    /**
     * Works on axis-aligned bounding boxes. If the two boxes touch along a vertical line, the
     * shared length is their y-overlap; if they touch along a horizontal line, it is their
     * x-overlap. For horizontal strips spanning y 0–3.2 and 3.2–6 at width 5, the shared length is
     * 5. In these strip layouts only neighbouring strips return a nonzero value.
     */
    private static double sharedBoundary(PlanModel plan, String firstId, String secondId) {
        PlanModel.Room first = plan.rooms().stream().filter(room -> room.id().equals(firstId))
                .findFirst().orElseThrow();
        PlanModel.Room second = plan.rooms().stream().filter(room -> room.id().equals(secondId))
                .findFirst().orElseThrow();
        Bounds b = bounds(first);
        Bounds c = bounds(second);
        if (same(b.maxX, c.minX) || same(c.maxX, b.minX)) {
            return overlap(b.minY, b.maxY, c.minY, c.maxY);
        }
        if (same(b.maxY, c.minY) || same(c.maxY, b.minY)) {
            return overlap(b.minX, b.maxX, c.minX, c.maxX);
        }
        return 0.0;
    }

    /**
     * Starts from the opposite infinities so the first point sets every bound.
     */
    private static Bounds bounds(PlanModel.Room room) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (PlanModel.Point point : room.outline()) {
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        return new Bounds(minX, minY, maxX, maxY);
    }

    private static double overlap(double firstMin, double firstMax, double secondMin, double secondMax) {
        // Clamped at zero, so disjoint ranges give no negative length.
        return Math.max(0.0, Math.min(firstMax, secondMax) - Math.max(firstMin, secondMin));
    }

    private static boolean same(double first, double second) {
        return Math.abs(first - second) < AREA_EPSILON;
    }

    public record Candidate(String arrangement, PlanModel plan, double score,
            double allocatedAreaSquareMeters, ScoreBreakdown scoreBreakdown) {
        public Candidate {
            // Rejects a score that disagrees with its breakdown by more than the tolerance, so
            // ranking always reflects the recorded components.
            if (scoreBreakdown == null || Math.abs(score - scoreBreakdown.total()) > AREA_EPSILON) {
                throw new IllegalArgumentException("candidate score must match its breakdown");
            }
        }
    }
    public record ScoreBreakdown(double aspectRatio, double preferredAreaFit, double adjacencyFit) {
        public ScoreBreakdown {
            if (!unit(aspectRatio) || !unit(preferredAreaFit) || !unit(adjacencyFit)) {
                throw new IllegalArgumentException("score components must be finite values between zero and one");
            }
        }

        public double total() {
            // Example: aspect 0.5, area fit 0.75 and adjacency 1.0 give 0.30 + 0.1875 + 0.15 =
            // 0.6375.
            return ASPECT_RATIO_WEIGHT * aspectRatio
                    + AREA_WEIGHT * preferredAreaFit
                    + ADJACENCY_WEIGHT * adjacencyFit;
        }

        private static boolean unit(double value) {
            return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
        }
    }
    public record Result(List<Candidate> candidates, List<ProgramIssue> issues) {
        /**
         * List.copyOf makes both lists unmodifiable and rejects null lists or elements.
         */
        public Result { candidates = List.copyOf(candidates); issues = List.copyOf(issues); }
        /**
         * The generators return either candidates or one issue, never both, so this is true
         * exactly when at least one candidate survived.
         */
        public boolean feasible() { return !candidates.isEmpty() && issues.isEmpty(); }
    }
    public record ProgramIssue(String code, String detail) {}

    /**
     * Axis-aligned box around a room outline, used only for shared-boundary measurement.
     */
    private record Bounds(double minX, double minY, double maxX, double maxY) {}
}
