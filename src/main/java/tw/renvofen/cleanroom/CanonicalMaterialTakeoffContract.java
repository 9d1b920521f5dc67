/*
 * Validates a plan against a caller-supplied wall classification, door kinds and per-room floor
 * materials, then writes it as a fixed-key JSON string with every length in whole millimetres.
 * exportJson runs all three validations before writing anything, so the writing loops can index
 * walls and look up door kinds and materials without further checks. Position maps built from the
 * two topology lists let each opening name its wall as a list kind plus a position in that list,
 * not as a plan wall index. Output follows the exterior loop order, then the interior list order,
 * then plan openings and rooms in plan order.
 */
package tw.renvofen.cleanroom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Generates the canonical material-takeoff input payload from a valid PlanModel. */
public final class CanonicalMaterialTakeoffContract {

    /**
     * Selects the door label that openingType writes for a DOOR opening.
     */
    public enum DoorKind {
        SINGLE, DOUBLE, SLIDING
    }

    /**
     * Null or blank ids are rejected, but doorKind may be null; validateOpeningMetadata then
     * treats a door with that id as lacking its kind.
     */
    public record OpeningMetadata(String openingId, DoorKind doorKind) {
        public OpeningMetadata {
            if (openingId == null || openingId.isBlank()) {
                throw new IllegalArgumentException("opening id required");
            }
        }
    }

    /**
     * Both lists are copied into unmodifiable lists, so later changes by the caller do not reach
     * an export; List.copyOf also rejects null lists and null elements.
     */
    public record WallTopology(List<Integer> exteriorWallOrder, List<Integer> interiorWallIndexes) {
        public WallTopology {
            exteriorWallOrder = List.copyOf(exteriorWallOrder);
            interiorWallIndexes = List.copyOf(interiorWallIndexes);
        }
    }

    public String exportJson(
            PlanModel plan, WallTopology topology, Map<String, String> floorMaterials,
            List<OpeningMetadata> openingMetadata) {
        if (plan == null || topology == null || floorMaterials == null || openingMetadata == null) {
            throw new IllegalArgumentException("plan, topology, materials, and opening metadata required");
        }
        // Validation runs first so every wall index is in range and classified exactly once; each
        // valid wall then appears in exactly one of the two position maps built below.
        validateTopology(plan, topology);
        Map<String, DoorKind> doorKinds = validateOpeningMetadata(plan, openingMetadata);
        validateRoomMaterials(plan, floorMaterials);
        // Maps plan wall index to its position in the list; e.g. exterior order [4,0,2] gives
        // {4→0, 0→1, 2→2}.
        Map<Integer, Integer> exteriorPosition = positionByWallIndex(topology.exteriorWallOrder());
        Map<Integer, Integer> interiorPosition = positionByWallIndex(topology.interiorWallIndexes());

        StringBuilder out = new StringBuilder();
        out.append("{\"schema\":\"canonical-material-takeoff-input.v1\",\"單位\":\"mm\",\"外牆迴圈\":[");
        // Only each exterior wall's start point is written; because validateTopology checked that
        // each end meets the next start, these starts are the loop's vertices in order, and
        // closure is implied.
        for (int i = 0; i < topology.exteriorWallOrder().size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            PlanModel.Wall wall = plan.walls().get(topology.exteriorWallOrder().get(i));
            appendPoint(out, wall.start());
        }
        out.append("],\"隔間牆\":[");
        // Interior walls have no ordering rule, so each one is written as a two-point line from
        // start to end.
        for (int i = 0; i < topology.interiorWallIndexes().size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            PlanModel.Wall wall = plan.walls().get(topology.interiorWallIndexes().get(i));
            out.append("{\"線\":[");
            appendPoint(out, wall.start());
            out.append(',');
            appendPoint(out, wall.end());
            out.append("]}");
        }
        out.append("],\"開口\":[");
        for (int i = 0; i < plan.openings().size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            PlanModel.Opening opening = plan.openings().get(i);
            Integer exterior = exteriorPosition.get(opening.wallIndex());
            Integer interior = interiorPosition.get(opening.wallIndex());
            // A wall sits in only one map, so a non-null exterior position means "ext" and
            // otherwise the interior position is used; e.g. an opening on wall 2 with exterior
            // order [4,0,2] is written as ["ext",2].
            String wallKind = exterior != null ? "ext" : "int";
            int wallPosition = exterior != null ? exterior : interior;
            // The width goes through mm, so 0.9 m is written as 900.
            out.append("{\"邊\":[\"").append(wallKind).append("\",")
                    .append(wallPosition).append("],\"類型\":\"")
                    .append(openingType(opening, doorKinds)).append("\",\"寬\":")
                    .append(mm(opening.widthMeters())).append('}');
        }
        out.append("],\"房間\":[");
        for (int i = 0; i < plan.rooms().size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            PlanModel.Room room = plan.rooms().get(i);
            // Room id and material pass through escape; validateRoomMaterials has already made
            // sure the material is present and non-blank.
            out.append("{\"名稱\":\"").append(escape(room.id()))
                    .append("\",\"地坪材質\":\"")
                    .append(escape(floorMaterials.get(room.id()))).append("\",\"多邊形\":[");
            for (int p = 0; p < room.outline().size(); p++) {
                if (p > 0) {
                    out.append(',');
                }
                appendPoint(out, room.outline().get(p));
            }
            out.append("]}");
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * Requires at least three exterior walls, each index in range and used once across both lists,
     * every plan wall covered, and exterior walls chained end to start cyclically.
     */
    private static void validateTopology(PlanModel plan, WallTopology topology) {
        if (topology.exteriorWallOrder().size() < 3) {
            throw new IllegalArgumentException("exterior wall loop needs at least three walls");
        }
        Set<Integer> all = new HashSet<>();
        for (int index : topology.exteriorWallOrder()) {
            addDistinctValidIndex(plan, all, index);
        }
        for (int index : topology.interiorWallIndexes()) {
            addDistinctValidIndex(plan, all, index);
        }
        // Duplicates and out-of-range indexes were already rejected, so a set smaller than the
        // wall list means some wall is unclassified; e.g. 5 walls with 3 exterior and 1 interior
        // gives 4 and fails.
        if (all.size() != plan.walls().size()) {
            throw new IllegalArgumentException("every plan wall must be classified exactly once");
        }
        for (int i = 0; i < topology.exteriorWallOrder().size(); i++) {
            PlanModel.Wall current = plan.walls().get(topology.exteriorWallOrder().get(i));
            PlanModel.Wall next = plan.walls().get(topology.exteriorWallOrder().get(
                    (i + 1) % topology.exteriorWallOrder().size()));
            if (!samePoint(current.end(), next.start())) {
                throw new IllegalArgumentException("exterior walls must form an ordered closed loop");
            }
        }
    }

    /**
     * Set.add returns false for a repeat, which catches an index repeated within one list or
     * listed as both exterior and interior.
     */
    private static void addDistinctValidIndex(PlanModel plan, Set<Integer> all, int index) {
        if (index < 0 || index >= plan.walls().size() || !all.add(index)) {
            throw new IllegalArgumentException("wall topology must contain each valid wall once");
        }
    }

    /**
     * Builds the id-to-kind lookup and rejects repeated ids; every DOOR in the plan needs a
     * non-null kind, while entries for windows or for ids absent from the plan are accepted and
     * not used.
     */
    private static Map<String, DoorKind> validateOpeningMetadata(
            PlanModel plan, List<OpeningMetadata> metadata) {
        Map<String, DoorKind> result = new HashMap<>();
        for (OpeningMetadata entry : metadata) {
            if (result.containsKey(entry.openingId())) {
                throw new IllegalArgumentException("opening metadata duplicated: " + entry.openingId());
            }
            result.put(entry.openingId(), entry.doorKind());
        }
        for (PlanModel.Opening opening : plan.openings()) {
            if (opening.type() == PlanModel.OpeningType.DOOR
                    && result.get(opening.id()) == null) {
                throw new IllegalArgumentException("door kind required: " + opening.id());
            }
        }
        return result;
    }

    /**
     * Only rooms in the plan are checked; extra keys in the map are ignored.
     */
    private static void validateRoomMaterials(PlanModel plan, Map<String, String> materials) {
        for (PlanModel.Room room : plan.rooms()) {
            String material = materials.get(room.id());
            if (material == null || material.isBlank()) {
                throw new IllegalArgumentException("floor material required: " + room.id());
            }
        }
    }

    /**
     * A repeated index would overwrite its earlier position, but validateTopology rejects repeats
     * before this runs.
     */
    private static Map<Integer, Integer> positionByWallIndex(List<Integer> indexes) {
        Map<Integer, Integer> result = new HashMap<>();
        for (int i = 0; i < indexes.size(); i++) {
            result.put(indexes.get(i), i);
        }
        return result;
    }

    /**
     * Windows get a fixed label; any other opening is labelled by its door kind, which
     * validateOpeningMetadata guarantees is non-null for DOOR openings.
     */
    private static String openingType(PlanModel.Opening opening, Map<String, DoorKind> doorKinds) {
        if (opening.type() == PlanModel.OpeningType.WINDOW) {
            return "窗";
        }
        return switch (doorKinds.get(opening.id())) {
            case SINGLE -> "單開門";
            case DOUBLE -> "雙開門";
            case SLIDING -> "推拉門";
        };
    }

    private static void appendPoint(StringBuilder out, PlanModel.Point point) {
        out.append('[').append(mm(point.x())).append(',').append(mm(point.y())).append(']');
    }

    /**
     * Math.round rounds half up to whole millimetres; e.g. 2.0004 m → 2000.4 → 2000.
     */
    private static long mm(double metres) {
        return Math.round(metres * 1000.0d);
    }

    /**
     * A per-axis tolerance of 1e-9 m, far finer than the 1 mm output resolution.
     */
    private static boolean samePoint(PlanModel.Point a, PlanModel.Point b) {
        return Math.abs(a.x() - b.x()) < 1e-9d && Math.abs(a.y() - b.y()) < 1e-9d;
    }

    private static String escape(String value) {
        return ProjectExchange.escape(value);
    }
}
