/*
 * Holds one set of plan constraints and normalizes them at construction. The compact constructor
 * rejects non-finite or out-of-range numbers, a blank entrance and null room sets, then trims ids
 * and stores immutable sets.
 */
package tw.renvofen.cleanroom;

import java.util.LinkedHashSet;
import java.util.Set;

/** Human-tunable constraints on a candidate plan. */
public record SpacePlanningConstraints(
        double minimumRoomClearWidthMeters,
        double maximumRoomAspectRatio,
        String entranceRoomId,
        int maximumCirculationHops,
        Set<String> exteriorRoomIds,
        Set<String> wetRoomIds) {

    public SpacePlanningConstraints {
        // The clear width must be finite and above zero, the aspect ratio must be finite and at
        // least 1, and the hop limit may be zero but not negative.
        if (!Double.isFinite(minimumRoomClearWidthMeters)
                || minimumRoomClearWidthMeters <= 0
                || !Double.isFinite(maximumRoomAspectRatio)
                || maximumRoomAspectRatio < 1
                || entranceRoomId == null || entranceRoomId.isBlank()
                || maximumCirculationHops < 0
                || exteriorRoomIds == null
                || wetRoomIds == null) {
            throw new IllegalArgumentException(
                    "valid room geometry and circulation constraints are required");
        }
        // Reassigning the parameters inside a compact constructor changes the values stored in the
        // fields, so the record keeps the trimmed id.
        entranceRoomId = entranceRoomId.trim();
        exteriorRoomIds = immutableRoomIds(exteriorRoomIds, "exterior");
        wetRoomIds = immutableRoomIds(wetRoomIds, "wet");
    }

    private static Set<String> immutableRoomIds(
            final Set<String> ids, final String label) {
        // Null and blank ids are rejected before trimming, because trim() would fail on null.
        if (ids.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new IllegalArgumentException(label + " room ids cannot be blank");
        }
        // Trims every id and returns an immutable copy.
        Set<String> normalized = new LinkedHashSet<>();
        for (String id : ids) {
            normalized.add(id.trim());
        }
        // Trimming can merge ids, so " a" and "a" become a single entry.
        return Set.copyOf(normalized);
    }
}
