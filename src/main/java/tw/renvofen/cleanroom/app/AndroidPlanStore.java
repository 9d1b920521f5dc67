/*
 * Keeps a catalog of projects in one private SharedPreferences file, with a group of keys per
 * project under a shared prefix, a set of all project ids and the id of the active project. Each
 * call rebuilds a ProjectCatalog from those keys and lets it do the creating, saving, duplicating
 * or opening. persist writes the result back in one synchronous commit and raises
 * IllegalStateException when the commit fails. Tags and preview state sit beside each project's
 * keys but outside the catalog entry. A plan kept under the older single-plan keys is turned into
 * a project once, when the store is built and holds no projects.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.ProjectCatalog;
import tw.renvofen.cleanroom.ProjectExchange;
import tw.renvofen.cleanroom.ProjectSearchIndex;

/** Durable, verified storage for the app's multi-floor project catalog. */
final class AndroidPlanStore {
    private static final String STORE = "cleanroom-plan-store";
    private static final String PROJECT_IDS = "catalog-project-ids-v1";
    private static final String ACTIVE_PROJECT_ID = "catalog-active-project-id-v1";
    private static final String PREFIX = "catalog-project-v1.";
    private static final String PREVIEW_STATE = "preview-workspace-state-v1";
    private static final String LEGACY_PLAN_JSON = "latest-plan-json";
    private static final String LEGACY_PLAN_SHA256 = "latest-plan-sha256";

    private final SharedPreferences preferences;

    AndroidPlanStore(Context context) {
        // Migration runs before any other call, so a plan kept under the older keys already shows
        // up as an ordinary project.
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        migrateLegacyPlanIfNeeded();
    }

    ProjectCatalog.Entry create(
        String projectId, String title, ProjectExchange.Exported exported, int floorCount) {
        // The catalog builds the entry from the exported data and the current time; persist then
        // stores it and marks it active.
        var entry = catalog().create(projectId, title, exported, System.currentTimeMillis(), floorCount);
        persist(entry, true);
        return entry;
    }

    ProjectCatalog.Entry create(String title, ProjectExchange.Exported exported, int floorCount) {
        return create(newProjectId(), title, exported, floorCount);
    }

    ProjectCatalog.Entry duplicate(String sourceProjectId) {
        // Tags live outside the catalog entry, so they are read before copying and written to the
        // new id afterwards; setTags needs the copy to be in the stored catalog, so it must follow
        // persist.
        var tags = tags(sourceProjectId);
        var copy = catalog().duplicate(
            sourceProjectId, newProjectId(), System.currentTimeMillis());
        persist(copy, true);
        setTags(copy.projectId(), tags);
        return copy;
    }

    void save(ProjectExchange.Exported exported) {
        // Verification comes first, so if it throws, nothing is written.
        var floorCount = verifiedFloorCount(exported);
        var active = activeEntry();
        // activeEntry is empty only when the catalog has no readable project, so the first save
        // starts a new project under a fixed default title.
        if (active.isEmpty()) {
            create("我的室內規劃", exported, floorCount);
            return;
        }
        var current = active.get();
        // The existing id and title are kept; only the data, update time and floor count change,
        // and the project stays active.
        var updated = catalog().save(
            current.projectId(), current.title(), exported, System.currentTimeMillis(), floorCount);
        persist(updated, true);
    }

    List<ProjectCatalog.Entry> list() {
        return catalog().list();
    }

    List<String> tags(String projectId) {
        var stored = preferences.getStringSet(
            keyPrefix(projectId) + "tags", Collections.emptySet());
        var values = new ArrayList<String>(stored == null
            ? Collections.emptySet()
            : stored);
        // The stored set has no order; sorting case-insensitively gives a stable list, e.g. {b, A,
        // c} becomes [A, b, c], and the result is unmodifiable.
        values.sort(String.CASE_INSENSITIVE_ORDER);
        return List.copyOf(values);
    }

    void setTags(String projectId, List<String> tags) {
        if (!catalog().contains(projectId)) {
            throw new IllegalArgumentException("project not found: " + projectId);
        }
        // Joining with commas and parsing again runs the list through ProjectSearchIndex's tag
        // handling before it is stored as a set.
        var normalized = ProjectSearchIndex.parseTags(
            String.join(",", tags));
        var committed = preferences.edit()
            .putStringSet(keyPrefix(projectId) + "tags", new HashSet<>(normalized))
            .commit();
        if (!committed) throw new IllegalStateException("local project tags save failed");
    }

    Optional<String> activeProjectId() {
        return activeEntry().map(ProjectCatalog.Entry::projectId);
    }

    /**
     * Opening makes the project active, but only after catalog().open succeeds. Any
     * RuntimeException, from a missing or invalid project or from the failed commit thrown below,
     * becomes an empty result.
     */
    Optional<ProjectExchange.Imported> open(String projectId) {
        try {
            var imported = catalog().open(projectId);
            if (!preferences.edit().putString(ACTIVE_PROJECT_ID, projectId).commit()) {
                throw new IllegalStateException("active project update failed");
            }
            return Optional.of(imported);
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Same read as open without touching the active project id.
     */
    Optional<PlanModel> preview(String projectId) {
        try {
            return Optional.of(catalog().open(projectId).plan());
        } catch (RuntimeException invalid) {
            return Optional.empty();
        }
    }

    Optional<PlanModel> restore() {
        return restoreExchange().map(ProjectExchange.Imported::plan);
    }

    void savePreviewState(PreviewWorkspaceState state) {
        // Preview state is stored under the project's key prefix, so delete removes it with the
        // project.
        if (!preferences.edit()
            .putString(keyPrefix(state.projectId()) + PREVIEW_STATE, state.serialize())
            .commit()) {
            throw new IllegalStateException("local preview state save failed");
        }
    }

    Optional<PreviewWorkspaceState> loadPreviewState(String projectId, String activeFloorId) {
        // An absent or blank value means no saved state; a value that fails to deserialize or to
        // fit the project and floor through forFloor is treated the same way.
        var stored = preferences.getString(keyPrefix(projectId) + PREVIEW_STATE, "");
        if (stored == null || stored.isBlank()) return Optional.empty();
        try {
            return Optional.of(PreviewWorkspaceState.deserialize(stored)
                .forFloor(projectId, activeFloorId));
        } catch (RuntimeException corrupted) {
            return Optional.empty();
        }
    }

    Optional<ProjectExchange.Imported> restoreExchange() {
        // activeEntry may repair the stored active id first; open then writes that id again.
        var active = activeEntry();
        if (active.isEmpty()) return Optional.empty();
        return open(active.get().projectId());
    }

    boolean delete(String projectId) {
        var ids = projectIds();
        if (!ids.remove(projectId)) return false;
        var key = keyPrefix(projectId);
        // The new id set and every per-project key go into one editor, so a single commit applies
        // the delete as a whole.
        var editor = preferences.edit()
            .putStringSet(PROJECT_IDS, ids)
            .remove(key + "title")
            .remove(key + "created")
            .remove(key + "updated")
            .remove(key + "floors")
            .remove(key + "json")
            .remove(key + "sha256")
            .remove(key + "tags")
            .remove(key + PREVIEW_STATE);
        var active = preferences.getString(ACTIVE_PROJECT_ID, "");
        if (projectId.equals(active)) {
            // The smallest remaining id in string order takes over, e.g. remaining {project-b,
            // legacy-a} picks legacy-a; with none left the key is removed.
            var replacement = ids.stream().sorted().findFirst().orElse("");
            if (replacement.isEmpty()) editor.remove(ACTIVE_PROJECT_ID);
            else editor.putString(ACTIVE_PROJECT_ID, replacement);
        }
        if (!editor.commit()) throw new IllegalStateException("local project delete failed");
        return true;
    }

    void clear() {
        // Only the active project is deleted; other projects stay.
        activeProjectId().ifPresent(this::delete);
    }

    static String newProjectId() {
        return "project-" + UUID.randomUUID();
    }

    /**
     * Falls back to the first listed entry when the stored active id names no readable project,
     * and writes that id back so later calls agree.
     */
    private Optional<ProjectCatalog.Entry> activeEntry() {
        var entries = list();
        if (entries.isEmpty()) return Optional.empty();
        var active = preferences.getString(ACTIVE_PROJECT_ID, "");
        for (var entry : entries) {
            if (entry.projectId().equals(active)) return Optional.of(entry);
        }
        var first = entries.get(0);
        if (!preferences.edit().putString(ACTIVE_PROJECT_ID, first.projectId()).commit()) {
            throw new IllegalStateException("active project repair failed");
        }
        return Optional.of(first);
    }

    private ProjectCatalog catalog() {
        // Missing keys read as empty strings or zero, and the Entry constructor decides whether
        // such a project is kept.
        var entries = new ArrayList<ProjectCatalog.Entry>();
        for (var projectId : projectIds()) {
            var key = keyPrefix(projectId);
            try {
                entries.add(new ProjectCatalog.Entry(
                    projectId,
                    preferences.getString(key + "title", ""),
                    preferences.getLong(key + "created", 0L),
                    preferences.getLong(key + "updated", 0L),
                    preferences.getInt(key + "floors", 0),
                    preferences.getString(key + "json", ""),
                    preferences.getString(key + "sha256", "")));
            } catch (RuntimeException ignored) {
                // Invalid stored projects are left out of the catalog.
            }
        }
        return new ProjectCatalog(entries);
    }

    private Set<String> projectIds() {
        // A copy is returned because a set obtained from SharedPreferences must not be modified in
        // place; callers edit the copy and write it back.
        var stored = preferences.getStringSet(PROJECT_IDS, Collections.emptySet());
        return stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    private void persist(ProjectCatalog.Entry entry, boolean makeActive) {
        var ids = projectIds();
        // Adding an id that is already present changes nothing, so the same path serves both new
        // and existing projects.
        ids.add(entry.projectId());
        var key = keyPrefix(entry.projectId());
        var editor = preferences.edit()
            .putStringSet(PROJECT_IDS, ids)
            .putString(key + "title", entry.title())
            .putLong(key + "created", entry.createdAtEpochMillis())
            .putLong(key + "updated", entry.updatedAtEpochMillis())
            .putInt(key + "floors", entry.floorCount())
            .putString(key + "json", entry.exchangeJson())
            .putString(key + "sha256", entry.sha256());
        if (makeActive) editor.putString(ACTIVE_PROJECT_ID, entry.projectId());
        if (!editor.commit()) throw new IllegalStateException("local project save failed");
    }

    private void migrateLegacyPlanIfNeeded() {
        // Migration only fills an empty catalog, so once any project exists it no longer runs.
        if (!projectIds().isEmpty()) return;
        var legacy = preferences.getString(LEGACY_PLAN_JSON, "");
        if (legacy == null || legacy.isBlank()) return;
        try {
            var exchange = new ProjectExchange();
            var expected = preferences.getString(LEGACY_PLAN_SHA256, "");
            var imported = expected == null || expected.isBlank()
                ? exchange.importJson(legacy) : exchange.verifyReadback(legacy, expected);
            // The id comes from the first 12 characters of the plan's hash, so the same legacy
            // data always gets the same id.
            var projectId = "legacy-" + imported.sha256().substring(0, 12);
            var now = System.currentTimeMillis();
            var entry = new ProjectCatalog.Entry(
                projectId,
                "已儲存的室內規劃",
                now,
                now,
                imported.plan().floors().size(),
                legacy,
                imported.sha256());
            persist(entry, true);
            // Old keys are removed only after the project is stored; if any step throws they stay,
            // and migration runs again on the next construction while the catalog is still empty.
            preferences.edit().remove(LEGACY_PLAN_JSON).remove(LEGACY_PLAN_SHA256).commit();
        } catch (RuntimeException ignored) {
            // Corrupt legacy data is skipped.
        }
    }

    private static String keyPrefix(String projectId) {
        // E.g. project-abc gives catalog-project-v1.project-abc., to which field names such as
        // title or json are appended.
        return PREFIX + projectId + ".";
    }

    private static int verifiedFloorCount(ProjectExchange.Exported exported) {
        // Parses the exported JSON back with verifyReadback against its own hash and counts the
        // plan's floors; whatever that call throws reaches the caller.
        return new ProjectExchange()
            .verifyReadback(exported.json(), exported.sha256())
            .plan()
            .floors()
            .size();
    }
}
