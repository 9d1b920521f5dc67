/*
 * Builds a read-only room adjacency graph from a plan and answers neighbour and path queries on
 * it. from makes one node per room id, with its area and the mean of its outline vertices. It adds
 * one edge for each room pair whose collinear outline edges overlap by more than a tolerance,
 * weighted by the summed overlap. shortestRoomPath runs a breadth-first search over neighbors, so
 * it minimises the number of rooms crossed rather than distance.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Topology layer derived from the room outlines of a plan. */
public final class PlanSceneGraph {
    private final Map<String, RoomNode> rooms;
    private final List<Adjacency> adjacencies;

    private PlanSceneGraph(Map<String, RoomNode> rooms, List<Adjacency> adjacencies) {
        // Map.copyOf does not keep the LinkedHashMap's order, which is why rooms() sorts by id.
        this.rooms = Map.copyOf(rooms);
        this.adjacencies = List.copyOf(adjacencies);
    }

    public static PlanSceneGraph from(PlanModel plan) {
        if (plan == null) throw new IllegalArgumentException("plan required");
        Map<String, RoomNode> nodes = new LinkedHashMap<>();
        for (PlanModel.Room room : plan.rooms()) {
            // Rooms sharing an id collapse into one node, with the later room replacing the
            // earlier.
            nodes.put(room.id(), new RoomNode(room.id(), room.areaSquareMeters(), centroid(room)));
        }
        List<Adjacency> edges = new ArrayList<>();
        List<PlanModel.Room> rooms = plan.rooms();
        for (int i = 0; i < rooms.size(); i++) {
            for (int j = i + 1; j < rooms.size(); j++) {
                // firstRoomId comes from the earlier room in plan order, so it is not necessarily
                // the smaller id.
                double shared = sharedBoundary(rooms.get(i), rooms.get(j));
                if (shared > 1e-9) {
                    edges.add(new Adjacency(rooms.get(i).id(), rooms.get(j).id(), shared));
                }
            }
        }
        edges.sort(Comparator.comparing(Adjacency::firstRoomId)
            .thenComparing(Adjacency::secondRoomId));
        return new PlanSceneGraph(nodes, edges);
    }

    public List<RoomNode> rooms() {
        List<RoomNode> values = new ArrayList<>(rooms.values());
        values.sort(Comparator.comparing(RoomNode::id));
        return List.copyOf(values);
    }

    public List<Adjacency> adjacencies() { return adjacencies; }

    /**
     * An unknown id throws. The set drops duplicate ids when several edges join the same pair, and
     * the result is in ascending id order.
     */
    public List<String> neighbors(String roomId) {
        requireRoom(roomId);
        Set<String> values = new LinkedHashSet<>();
        for (Adjacency edge : adjacencies) {
            if (edge.firstRoomId().equals(roomId)) values.add(edge.secondRoomId());
            if (edge.secondRoomId().equals(roomId)) values.add(edge.firstRoomId());
        }
        List<String> sorted = new ArrayList<>(values);
        sorted.sort(String::compareTo);
        return List.copyOf(sorted);
    }

    /**
     * Neighbours are visited in ascending id order, and each room keeps the predecessor that first
     * reached it. When start equals end, the result is a one-room list. An unreachable end gives
     * an empty list.
     */
    public List<String> shortestRoomPath(String startRoomId, String endRoomId) {
        requireRoom(startRoomId);
        requireRoom(endRoomId);
        ArrayDeque<String> queue = new ArrayDeque<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> seen = new HashSet<>();
        queue.add(startRoomId);
        seen.add(startRoomId);
        while (!queue.isEmpty()) {
            String current = queue.remove();
            if (current.equals(endRoomId)) return rebuildPath(previous, endRoomId);
            for (String neighbor : neighbors(current)) {
                // seen.add returns false for rooms already queued, so each room is queued at most
                // once and gets one predecessor.
                if (seen.add(neighbor)) {
                    previous.put(neighbor, current);
                    queue.add(neighbor);
                }
            }
        }
        return Collections.emptyList();
    }

    private void requireRoom(String id) {
        if (!rooms.containsKey(id)) throw new IllegalArgumentException("unknown room: " + id);
    }

    private static List<String> rebuildPath(Map<String, String> previous, String end) {
        List<String> path = new ArrayList<>();
        // The walk stops at the start room, the only visited room with no predecessor.
        for (String current = end; current != null; current = previous.get(current)) {
            path.add(current);
        }
        Collections.reverse(path);
        return List.copyOf(path);
    }

    private static PlanModel.Point centroid(PlanModel.Room room) {
        double x = 0, y = 0;
        for (PlanModel.Point point : room.outline()) {
            x += point.x();
            y += point.y();
        }
        // An empty outline divides 0 by 0, giving NaN coordinates.
        return new PlanModel.Point(x / room.outline().size(), y / room.outline().size());
    }

    private static double sharedBoundary(PlanModel.Room first, PlanModel.Room second) {
        double total = 0;
        for (int i = 0; i < first.outline().size(); i++) {
            PlanModel.Point a = first.outline().get(i);
            PlanModel.Point b = first.outline().get((i + 1) % first.outline().size());
            for (int j = 0; j < second.outline().size(); j++) {
                PlanModel.Point c = second.outline().get(j);
                PlanModel.Point d = second.outline().get((j + 1) % second.outline().size());
                total += collinearOverlap(a, b, c, d);
            }
        }
        return total;
    }

    /**
     * Returns zero unless c and d both lie on the line through a and b. The overlap is measured
     * along the axis the first edge spans more of: a = (0,0), b = (4,0), c = (3,0) and d = (6,0)
     * give min(4, 6) - max(0, 3) = 1. For a diagonal edge, this is the length projected on that
     * axis.
     */
    private static double collinearOverlap(PlanModel.Point a, PlanModel.Point b,
            PlanModel.Point c, PlanModel.Point d) {
        double dx = b.x() - a.x();
        double dy = b.y() - a.y();
        if (Math.abs((c.y() - a.y()) * dx - (c.x() - a.x()) * dy) > 1e-9
                || Math.abs((d.y() - a.y()) * dx - (d.x() - a.x()) * dy) > 1e-9) {
            return 0;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            return Math.max(0, Math.min(Math.max(a.x(), b.x()), Math.max(c.x(), d.x()))
                - Math.max(Math.min(a.x(), b.x()), Math.min(c.x(), d.x())));
        }
        return Math.max(0, Math.min(Math.max(a.y(), b.y()), Math.max(c.y(), d.y()))
            - Math.max(Math.min(a.y(), b.y()), Math.min(c.y(), d.y())));
    }

    public record RoomNode(String id, double areaSquareMeters, PlanModel.Point centroid) {}
    public record Adjacency(String firstRoomId, String secondRoomId, double sharedBoundaryMeters) {}
}
