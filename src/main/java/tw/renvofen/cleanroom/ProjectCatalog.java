/*
 * Keeps the stored projects as a sorted, unmodifiable list, and makes new entries from it without
 * changing it. create, duplicate and save each return an Entry for the caller to store, and open
 * reads a stored package back through ProjectExchange against its stored hash. The sort happens
 * once, in the constructor: newest update first, ties broken by id. The constructor does not
 * refuse duplicate ids; find and contains use the first match in that sorted order.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** The local projects: one verified exchange package per project, newest update first. */
public final class ProjectCatalog {
    /**
     * Sorted and unmodifiable. list() hands this out as it is, so callers see the same order the
     * constructor set.
     */
    private final List<Entry> entries;

    public ProjectCatalog(List<Entry> entries) {
        // Copied before sorting, so the caller's list keeps its own order.
        var sorted = new ArrayList<>(Objects.requireNonNull(entries, "entries"));
        // The store falls back to the first entry, so the order is fixed: newest update, then id.
        sorted.sort(Comparator.comparingLong(Entry::updatedAtEpochMillis).reversed()
            .thenComparing(Entry::projectId));
        this.entries = List.copyOf(sorted);
    }

    public Entry create(String projectId, String title, ProjectExchange.Exported exported,
                        long nowEpochMillis, int floorCount) {
        // A new project gets now as both its creation and its update time. Entry refuses a time of
        // zero or less, so the caller's clock must give a positive value.
        if (contains(projectId)) throw new IllegalArgumentException("project already exists: " + projectId);
        return entry(projectId, title, nowEpochMillis, nowEpochMillis, exported, floorCount);
    }

    public Entry duplicate(String sourceProjectId, String newProjectId, long nowEpochMillis) {
        // An unknown source throws before the new id is checked. The copy reuses the source's
        // stored JSON and hash unchanged, so opening it checks against the same SHA-256. Its title
        // gets the suffix " 副本".
        var source = find(sourceProjectId);
        if (contains(newProjectId)) throw new IllegalArgumentException("project already exists: " + newProjectId);
        return new Entry(newProjectId, source.title() + " 副本", nowEpochMillis, nowEpochMillis,
            source.floorCount(), source.exchangeJson(), source.sha256());
    }

    public Entry save(String projectId, String title, ProjectExchange.Exported exported,
                      long nowEpochMillis, int floorCount) {
        // An unknown id throws. The creation time is kept, and the update time is clamped up to
        // it. For example, created 2000 and now 1500 gives updated 2000, which still passes
        // Entry's time check.
        var current = find(projectId);
        return entry(projectId, title, current.createdAtEpochMillis(),
            Math.max(nowEpochMillis, current.createdAtEpochMillis()), exported, floorCount);
    }

    public List<Entry> list() {
        return entries;
    }

    public boolean contains(String projectId) {
        return entries.stream().anyMatch(entry -> entry.projectId().equals(projectId));
    }

    /** Reads a project back, checking its stored SHA-256; an unknown id or a bad hash throws. */
    public ProjectExchange.Imported open(String projectId) {
        var entry = find(projectId);
        // A fresh ProjectExchange is made for each call. The hash is the one stored with the
        // entry, not one recomputed from the JSON, so a changed stored text fails the readback.
        return new ProjectExchange().verifyReadback(entry.exchangeJson(), entry.sha256());
    }

    private Entry find(String projectId) {
        return entries.stream().filter(entry -> entry.projectId().equals(projectId)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("project not found: " + projectId));
    }

    /**
     * The JSON and the hash both come from the same exported package, so they describe the same
     * text when stored.
     */
    private static Entry entry(String projectId, String title, long created, long updated,
                               ProjectExchange.Exported exported, int floorCount) {
        Objects.requireNonNull(exported, "exported project required");
        return new Entry(projectId, title, created, updated, floorCount, exported.json(), exported.sha256());
    }

    /** One stored project; the constructor rejects what a missing or damaged stored value gives. */
    public record Entry(String projectId, String title, long createdAtEpochMillis,
                        long updatedAtEpochMillis, int floorCount, String exchangeJson, String sha256) {
        public Entry {
            // The id and title are only checked for blankness, not trimmed.
            if (projectId == null || projectId.isBlank()) throw new IllegalArgumentException("project id required");
            if (title == null || title.isBlank()) throw new IllegalArgumentException("project title required");
            if (exchangeJson == null || exchangeJson.isBlank()) throw new IllegalArgumentException("project json required");
            // Times must be positive, and updated may equal created but not come before it.
            if (createdAtEpochMillis <= 0 || updatedAtEpochMillis < createdAtEpochMillis) {
                throw new IllegalArgumentException("valid project times required");
            }
            if (floorCount < 1) throw new IllegalArgumentException("at least one floor required");
            // Exactly 64 hex digits, upper or lower case. A digest written shorter, for example
            // without leading zeros, is refused.
            if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
                throw new IllegalArgumentException("SHA-256 of 64 hex digits required");
            }
        }
    }
}
