/*
 * Holds a validated, immutable list of room requirements and adjacency requirements between those
 * rooms. The constructor first collects room ids, because adjacency validation needs them. Each
 * adjacency must name two known rooms, and a pair may appear only once in either direction. The
 * nested records check their own fields, so the constructor only checks cross-record rules.
 */
package tw.renvofen.cleanroom;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validated room demands and adjacency demands for floor-plan generation.
 */
public final class SpaceProgram {

    private final List<RoomRequirement> requirements;
    private final List<AdjacencyRequirement> adjacencies;

    public SpaceProgram(final List<RoomRequirement> requirements) {
        // A program built from rooms alone has no adjacency demands.
        this(requirements, Collections.emptyList());
    }

    public SpaceProgram(
            final List<RoomRequirement> requirements,
            final List<AdjacencyRequirement> adjacencies) {
        if (requirements == null || requirements.isEmpty()) {
            throw new IllegalArgumentException(
                    "space program needs at least one room requirement");
        }
        Set<String> ids = new HashSet<>();
        for (RoomRequirement requirement : requirements) {
            // Ids are compared exactly as given, so "a" and "a " count as different rooms.
            if (requirement == null
                    || !ids.add(requirement.id())) {
                throw new IllegalArgumentException(
                        "space program room ids must be unique");
            }
        }
        if (adjacencies == null) {
            throw new IllegalArgumentException("adjacency list required");
        }
        Set<String> adjacencyKeys = new HashSet<>();
        for (AdjacencyRequirement adjacency : adjacencies) {
            if (adjacency == null
                    || !ids.contains(adjacency.firstRoomId())
                    || !ids.contains(adjacency.secondRoomId())) {
                throw new IllegalArgumentException(
                        "adjacency rooms must exist in the program");
            }
            // Keep A-B and B-A as the same user demand.
            String key = adjacency.firstRoomId().compareTo(adjacency.secondRoomId()) < 0
                    ? adjacency.firstRoomId() + "|" + adjacency.secondRoomId()
                    : adjacency.secondRoomId() + "|" + adjacency.firstRoomId();
            if (!adjacencyKeys.add(key)) {
                throw new IllegalArgumentException(
                        "adjacency pair must be unique");
            }
        }
        // The stored lists are unmodifiable copies, so later changes to the caller's lists do not
        // reach the program.
        this.requirements = List.copyOf(requirements);
        this.adjacencies = List.copyOf(adjacencies);
    }

    public List<RoomRequirement> requirements() {
        return requirements;
    }

    public List<AdjacencyRequirement> adjacencies() {
        return adjacencies;
    }

    /** Returns the sum of minimum room areas in this program. */
    public double minimumAreaSquareMeters() {
        // The program always has at least one room with a positive minimum, so the sum is above
        // zero.
        return requirements.stream()
                .mapToDouble(RoomRequirement::minimumAreaSquareMeters)
                .sum();
    }

    /** A room demand measured in square meters. */
    public record RoomRequirement(
            String id,
            double minimumAreaSquareMeters,
            double preferredAreaSquareMeters) {
        public RoomRequirement {
            // The preferred area must be at least the minimum, so it is positive too; equal values
            // are allowed.
            if (id == null || id.isBlank()
                    || !Double.isFinite(minimumAreaSquareMeters)
                    || !Double.isFinite(preferredAreaSquareMeters)
                    || minimumAreaSquareMeters <= 0
                    || preferredAreaSquareMeters < minimumAreaSquareMeters) {
                throw new IllegalArgumentException(
                        "room requirement needs id and positive minimum/preferred areas");
            }
        }
    }

    /** A shared-boundary demand between two rooms. */
    public record AdjacencyRequirement(
            String firstRoomId,
            String secondRoomId,
            double minimumSharedBoundaryMeters) {
        public AdjacencyRequirement {
            // A room cannot be adjacent to itself, and the shared boundary must be a finite length
            // above zero.
            if (firstRoomId == null || firstRoomId.isBlank()
                    || secondRoomId == null || secondRoomId.isBlank()
                    || firstRoomId.equals(secondRoomId)
                    || !Double.isFinite(minimumSharedBoundaryMeters)
                    || minimumSharedBoundaryMeters <= 0) {
                throw new IllegalArgumentException(
                        "adjacency needs two different rooms and positive shared boundary");
            }
        }
    }
}
