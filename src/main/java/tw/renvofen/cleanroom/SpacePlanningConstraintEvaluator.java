/*
 * Checks a room layout against planning rules and collects every violation as an Issue instead of
 * stopping at the first. Per-room geometry checks run first: clear width, aspect ratio, staying
 * inside the envelope and avoiding forbidden volumes. Next, the constraints' room references are
 * checked against the plan's room ids. Only when the entrance room exists does it build the room
 * adjacency graph and check corridor layout, hop distance from the entrance, exterior contact and
 * wet-room clustering. The returned Evaluation is feasible exactly when no issue was recorded.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpacePlanningConstraintEvaluator {
    /**
     * Tolerance for floating-point comparisons: a clear width up to 1e-9 below the minimum, or an
     * aspect ratio up to 1e-9 above the maximum, is still accepted.
     */
    private static final double EPSILON = 0.000000001;

    /**
     * Builds a rectangular planning envelope from width and depth, then delegates.
     */
    public Evaluation evaluate(
            PlanModel plan,
            double envelopeWidthMeters,
            double envelopeDepthMeters,
            SpacePlanningConstraints constraints) {
        return evaluate(plan, PlanningEnvelope.rectangle(envelopeWidthMeters, envelopeDepthMeters), constraints);
    }

    public Evaluation evaluate(
            PlanModel plan,
            PlanningEnvelope envelope,
            SpacePlanningConstraints constraints) {
        if (plan == null || constraints == null || envelope == null) {
            throw new IllegalArgumentException("plan, constraints, and planning envelope are required");
        }
        // If two rooms share an id, the later one wins in this map, while the per-room loop below
        // still checks both.
        Map<String, PlanModel.Room> rooms = new HashMap<>();
        for (PlanModel.Room room : plan.rooms()) rooms.put(room.id(), room);
        List<Issue> issues = new ArrayList<>();

        for (PlanModel.Room room : plan.rooms()) {
            boolean circulationRoom = isCirculationRoom(room.id());
            // Width and depth come from the outline's axis-aligned bounding box, so an L-shaped
            // room is judged by its enclosing rectangle. Example: a 2.4 by 6.0 room has clear
            // width 2.4 and aspect ratio 2.5.
            Bounds bounds = bounds(room);
            double width = bounds.maxX - bounds.minX;
            double depth = bounds.maxY - bounds.minY;
            double clear = Math.min(width, depth);
            double aspect = Math.max(width, depth) / clear;
            if (clear + EPSILON < constraints.minimumRoomClearWidthMeters()) {
                issues.add(new Issue("ROOM_CLEAR_WIDTH_BELOW_MINIMUM", room.id(), "clear width=" + clear));
            }
            // Circulation rooms are exempt from the aspect-ratio rule, so long corridors are
            // allowed, but they must still meet the clear-width minimum.
            if (!circulationRoom && aspect > constraints.maximumRoomAspectRatio() + EPSILON) {
                issues.add(new Issue("ROOM_ASPECT_RATIO_EXCEEDED", room.id(), "aspect ratio=" + aspect));
            }
            if (!envelope.containsRoom(room)) {
                issues.add(new Issue("ROOM_OUTSIDE_PLANNING_ENVELOPE", room.id(), "room leaves the surveyed boundary"));
            }
            if (envelope.intersectsForbiddenVolume(room)) {
                issues.add(new Issue("ROOM_INTERSECTS_FORBIDDEN_VOLUME", room.id(), "room overlaps obstacle clearance"));
            }
        }
        validateReferences(rooms.keySet(), constraints, issues);
        // Without the entrance the graph checks have no start point; UNKNOWN_ENTRANCE_ROOM was
        // already recorded by validateReferences.
        if (!rooms.containsKey(constraints.entranceRoomId())) return new Evaluation(issues);

        PlanSceneGraph graph = PlanSceneGraph.from(plan);
        List<String> circulationRooms = new ArrayList<>();
        for (String roomId : rooms.keySet()) {
            if (isCirculationRoom(roomId)) circulationRooms.add(roomId);
        }
        circulationRooms.sort((first, second) -> first.compareTo(second));
        // With no dedicated corridor, the entrance must end the circulation and have at most one
        // neighbour. With corridors present, exactly one is allowed, the entrance must touch it,
        // and every non-circulation room, including the entrance itself, must be its neighbour.
        if (circulationRooms.isEmpty() && graph.neighbors(constraints.entranceRoomId()).size() > 1) {
            issues.add(new Issue(
                    "ENTRANCE_NOT_AT_CIRCULATION_END",
                    constraints.entranceRoomId(),
                    "entrance room must terminate rather than split circulation"));
        } else if (!circulationRooms.isEmpty()) {
            if (circulationRooms.size() != 1) {
                issues.add(new Issue("DEDICATED_CORRIDOR_COUNT_INVALID", "", "exactly one dedicated corridor is required"));
            } else {
                String corridor = circulationRooms.get(0);
                if (!graph.neighbors(constraints.entranceRoomId()).contains(corridor)) {
                    issues.add(new Issue("ENTRANCE_NOT_CONNECTED_TO_CORRIDOR", constraints.entranceRoomId(), "entrance must touch the dedicated corridor"));
                }
                for (String roomId : rooms.keySet()) {
                    if (!isCirculationRoom(roomId) && !graph.neighbors(corridor).contains(roomId)) {
                        issues.add(new Issue("ROOM_NOT_CONNECTED_TO_CORRIDOR", roomId, "every programmed room must touch the dedicated corridor"));
                    }
                }
            }
        }
        // Hops are the path length minus one, so a path of entrance, hall, bedroom is two hops.
        // Every room, circulation rooms included, is checked, and an empty path means the room
        // cannot be reached.
        for (String roomId : rooms.keySet()) {
            List<String> path = graph.shortestRoomPath(constraints.entranceRoomId(), roomId);
            if (path.isEmpty()) {
                issues.add(new Issue("ROOM_DISCONNECTED_FROM_ENTRANCE", roomId, "no room path from entrance"));
            } else if (path.size() - 1 > constraints.maximumCirculationHops()) {
                issues.add(new Issue("CIRCULATION_HOPS_EXCEEDED", roomId, "hops=" + (path.size() - 1)));
            }
        }

        // Unknown exterior ids were already reported by validateReferences, so they are skipped
        // here rather than reported twice.
        for (String roomId : constraints.exteriorRoomIds()) {
            PlanModel.Room room = rooms.get(roomId);
            if (room != null && !envelope.touchesExterior(room)) {
                issues.add(new Issue("EXTERIOR_CONTACT_REQUIRED", roomId, "room does not touch the envelope"));
            }
        }
        validateWetCluster(graph, rooms.keySet(), constraints.wetRoomIds(), issues);
        return new Evaluation(issues);
    }

    /**
     * Only records missing references and never stops evaluation, so a missing entrance yields
     * this issue followed by the early return in evaluate.
     */
    private static void validateReferences(
            Set<String> roomIds,
            SpacePlanningConstraints constraints,
            List<Issue> issues) {
        if (!roomIds.contains(constraints.entranceRoomId())) {
            issues.add(new Issue("UNKNOWN_ENTRANCE_ROOM", constraints.entranceRoomId(), "entrance room is absent"));
        }
        for (String id : constraints.exteriorRoomIds()) {
            if (!roomIds.contains(id)) {
                issues.add(new Issue("UNKNOWN_EXTERIOR_ROOM", id, "exterior room is absent"));
            }
        }
        for (String id : constraints.wetRoomIds()) {
            if (!roomIds.contains(id)) {
                issues.add(new Issue("UNKNOWN_WET_ROOM", id, "wet room is absent"));
            }
        }
    }

    /**
     * Breadth-first search from the first existing wet room, stepping only into wet rooms; each
     * wet room not reached is reported. Example: with wet rooms A, B and C, where A touches B but
     * C touches only dry rooms, one issue is raised for C. Fewer than two existing wet rooms need
     * no check.
     */
    private static void validateWetCluster(
            PlanSceneGraph graph,
            Set<String> roomIds,
            Set<String> wetRoomIds,
            List<Issue> issues) {
        // LinkedHashSet keeps the constraint set's iteration order, so the start room and the
        // order of issues follow it.
        Set<String> existingWet = new LinkedHashSet<>();
        for (String id : wetRoomIds) {
            if (roomIds.contains(id)) existingWet.add(id);
        }
        if (existingWet.size() < 2) return;
        String start = existingWet.iterator().next();
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            for (String neighbor : graph.neighbors(queue.remove())) {
                if (existingWet.contains(neighbor) && seen.add(neighbor)) queue.add(neighbor);
            }
        }
        for (String id : existingWet) {
            if (!seen.contains(id)) {
                issues.add(new Issue("WET_CLUSTER_DISCONNECTED", id, "wet rooms must form one connected cluster"));
            }
        }
    }

    /**
     * A room counts as circulation when its id equals the fixed corridor id or starts with
     * "_circulation"; the test looks at the id only, not at geometry.
     */
    private static boolean isCirculationRoom(String roomId) {
        return "走廊".equals(roomId) || roomId.startsWith("_circulation");
    }

    private static Bounds bounds(PlanModel.Room room) {
        // Starting from opposite infinities lets the first outline point set every bound.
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

    public record Issue(String code, String roomId, String detail) {}
    public record Evaluation(List<Issue> issues) {
        /**
         * The copy means later changes to the caller's list cannot alter the result.
         */
        public Evaluation { issues = List.copyOf(issues); }
        public boolean feasible() { return issues.isEmpty(); }
    }
    private record Bounds(double minX, double minY, double maxX, double maxY) {}
}
