/*
 * Parses compact text fields into validated takeoff inputs: comma-separated wall indexes,
 * room=material pairs and door=kind pairs. The two pair parsers share splitAssignments, which cuts
 * the text on semicolons and requires exactly one equals sign per piece; each caller then trims,
 * checks and collects the two halves. Each rejection is an IllegalArgumentException with a fixed
 * message, and results come back as unmodifiable copies.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 建立材料計算輸入時使用的強型別解析器。
 */
public final class MaterialTakeoffMetadataParser {
    private MaterialTakeoffMetadataParser() { }

    /**
     * Null or blank text gives an empty list, unlike roomMaterials, which rejects it.
     */
    public static List<Integer> wallIndexes(String raw) {
        if (raw == null || raw.isBlank()) return Collections.emptyList();
        Set<Integer> indexes = new LinkedHashSet<>();
        // The -1 limit keeps trailing empty pieces, so "1,2," yields an empty last piece that
        // fails parseInt.
        for (String part : raw.split(",", -1)) {
            try { indexes.add(Integer.parseInt(part.trim())); }
            catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("wall index must be a comma-separated integer list");
            }
        }
        // A smaller set than piece count means a repeat: "1, 2, 1" has three pieces but the set
        // holds {1, 2}, so it is rejected.
        if (indexes.size() != raw.split(",", -1).length
            || indexes.stream().anyMatch(value -> value < 0)) {
            throw new IllegalArgumentException("wall indexes must be unique non-negative integers");
        }
        // The copy keeps the LinkedHashSet's first-seen order.
        return List.copyOf(indexes);
    }

    /**
     * Null or blank text throws through splitAssignments rather than returning an empty map.
     */
    public static Map<String, String> roomMaterials(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String assignment : splitAssignments(raw, "room material")) {
            // Because splitAssignments allows exactly one '=', this split always gives two
            // elements, even "A=" which gives ["A", ""].
            String[] pair = assignment.split("=", -1);
            String room = pair[0].trim();
            String material = pair[1].trim();
            // put returns the earlier value for a repeated room, so "A=tile;A=vinyl" fails; the
            // blank checks short-circuit before any put.
            if (room.isBlank() || material.isBlank() || values.put(room, material) != null) {
                throw new IllegalArgumentException("each room needs one non-empty material");
            }
        }
        // Map.copyOf is unmodifiable and its iteration order is unspecified, so insertion order is
        // not carried over.
        return Map.copyOf(values);
    }

    public static List<CanonicalMaterialTakeoffContract.OpeningMetadata> doorKinds(String raw) {
        if (raw == null || raw.isBlank()) return Collections.emptyList();
        List<CanonicalMaterialTakeoffContract.OpeningMetadata> values = new ArrayList<>();
        Set<String> identifiers = new LinkedHashSet<>();
        for (String assignment : splitAssignments(raw, "door kind")) {
            String[] pair = assignment.split("=", -1);
            String identifier = pair[0].trim();
            // Locale.ROOT makes "sliding" match SLIDING whatever the default locale.
            String kind = pair[1].trim().toUpperCase(Locale.ROOT);
            // Set.add returns false for an identifier seen before, which rejects repeated doors.
            if (identifier.isBlank() || !identifiers.add(identifier)) {
                throw new IllegalArgumentException("each door needs one unique door kind");
            }
            // Enum valueOf throws IllegalArgumentException for an unknown or blank kind; it is
            // rethrown with the list of accepted kinds.
            try {
                values.add(new CanonicalMaterialTakeoffContract.OpeningMetadata(
                    identifier, CanonicalMaterialTakeoffContract.DoorKind.valueOf(kind)));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("door kind must be SINGLE, DOUBLE, or SLIDING");
            }
        }
        return List.copyOf(values);
    }

    /**
     * Splits on semicolons keeping empty pieces, so a trailing ";" or ";;" leaves a piece with no
     * '=' and is rejected.
     */
    private static List<String> splitAssignments(String raw, String label) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(label + " assignments required");
        }
        List<String> values = new ArrayList<>();
        for (String part : raw.split(";", -1)) {
            // Counts '=' characters: "a=b=c" has two and "a" has none, and both fail.
            if (part.chars().filter(value -> value == '=').count() != 1) {
                throw new IllegalArgumentException(label + " must use name=value;name=value");
            }
            values.add(part);
        }
        return values;
    }
}
