/*
 * Keeps one project's design history as a list of immutable snapshots whose last element is the
 * active state, with undone snapshots held on a separate redo stack. Every commit overload funnels
 * into the seven-argument commit, which builds a version id from the project id and a running
 * counter, appends the snapshot and empties the redo stack. Restore replaces the whole history
 * with one snapshot under a caller-given id and moves the counter past a matching numeric suffix
 * so later commits don't reuse it. Undo and redo move snapshots between the two lists, and current
 * reads the end of the history.
 */
package tw.renvofen.cleanroom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Versioned design state with undo and redo history. */
public final class DesignProject {
    /**
     * Frozen copy of a plan plus its style, MEP and survey data; style and planningEnvelope may be
     * null, while every list and the survey contour are required.
     */
    public record Snapshot(
            String versionId,
            String note,
            Instant createdAt,
            List<PlanModel.Wall> walls,
            List<PlanModel.Room> rooms,
            List<PlanModel.Opening> openings,
            List<PlanModel.Furniture> furniture,
            List<PlanModel.Floor> floors,
            String activeFloorId,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles,
            SurveyContour surveyContour,
            PlanningEnvelope planningEnvelope) {
        public Snapshot {
            if (versionId == null || versionId.isBlank() || note == null || createdAt == null) {
                throw new IllegalArgumentException("snapshot metadata required");
            }
            // List.copyOf copies these lists into unmodifiable lists, so later edits to the
            // caller's lists don't reach the snapshot; a null list or a null element throws
            // NullPointerException.
            walls = List.copyOf(walls);
            rooms = List.copyOf(rooms);
            openings = List.copyOf(openings);
            furniture = List.copyOf(furniture);
            floors = List.copyOf(java.util.Objects.requireNonNull(floors, "floors required"));
            // The active floor id must match one of the floor ids, so floors F1 and F2 with active
            // floor "F3" are rejected, as is an empty floor list.
            if (floors.isEmpty() || activeFloorId == null || activeFloorId.isBlank()
                    || floors.stream().noneMatch(floor -> floor.id().equals(activeFloorId))) {
                throw new IllegalArgumentException("snapshot needs floors and a valid active floor");
            }
            routes = List.copyOf(java.util.Objects.requireNonNull(routes, "MEP routes required"));
            obstacles = List.copyOf(java.util.Objects.requireNonNull(obstacles,
                    "MEP obstacles required"));
            surveyContour = java.util.Objects.requireNonNull(surveyContour,
                    "survey contour required");
        }
    }

    private final String projectId;
    /**
     * Oldest snapshot first; the last element is what current() returns.
     */
    private final List<Snapshot> history = new ArrayList<>();
    /**
     * Used as a stack: the most recently undone snapshot sits at the end.
     */
    private final List<Snapshot> redoHistory = new ArrayList<>();
    /**
     * Starts at 1, so the first commit of project "p" gets id "p-v1".
     */
    private int nextVersionNumber = 1;

    public DesignProject(String projectId) {
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("project id required");
        }
        this.projectId = projectId;
    }

    public Snapshot commit(String note, PlanModel model) {
        // Shortest form: no style, no routes or obstacles, an empty survey contour and no planning
        // envelope.
        return commit(note, model, null, Collections.emptyList(), Collections.emptyList(),
                SurveyContour.empty(), null);
    }

    public Snapshot commit(
            String note, PlanModel model, StyleProfile style, List<MepRoute> routes) {
        return commit(note, model, style, routes, Collections.emptyList(), SurveyContour.empty(), null);
    }

    public Snapshot commit(
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles) {
        return commit(note, model, style, routes, obstacles, SurveyContour.empty(), null);
    }

    public Snapshot commit(
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles,
            SurveyContour surveyContour) {
        return commit(note, model, style, routes, obstacles, surveyContour, null);
    }

    public Snapshot commit(
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles,
            SurveyContour surveyContour,
            PlanningEnvelope planningEnvelope) {
        // These checks and the note check run before the counter is incremented, so rejecting
        // these inputs leaves the next version number unchanged.
        java.util.Objects.requireNonNull(model, "plan");
        java.util.Objects.requireNonNull(routes, "MEP routes required");
        java.util.Objects.requireNonNull(obstacles, "MEP obstacles required");
        java.util.Objects.requireNonNull(surveyContour, "survey contour required");
        if (note == null || note.isBlank()) {
            throw new IllegalArgumentException("commit note required");
        }
        // Post-increment uses the current value and then advances it: with the counter at 3 the id
        // is "p-v3" and the counter becomes 4.
        String versionId = projectId + "-v" + nextVersionNumber++;
        Snapshot snapshot = new Snapshot(
                versionId,
                note,
                Instant.now(),
                model.walls(),
                model.rooms(),
                model.openings(),
                model.furniture(),
                model.floors(),
                model.activeFloorId(),
                style,
                routes,
                obstacles,
                surveyContour,
                planningEnvelope);
        history.add(snapshot);
        // A new commit discards the redo branch, so after an undo followed by a commit the undone
        // snapshot can no longer be redone.
        redoHistory.clear();
        return snapshot;
    }

    public Snapshot restore(
            String versionId,
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes) {
        return restore(versionId, note, model, style, routes, Collections.emptyList(),
                SurveyContour.empty(), null);
    }

    public Snapshot restore(
            String versionId,
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles) {
        return restore(versionId, note, model, style, routes, obstacles,
                SurveyContour.empty(), null);
    }

    public Snapshot restore(
            String versionId,
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles,
            SurveyContour surveyContour) {
        return restore(versionId, note, model, style, routes, obstacles, surveyContour, null);
    }

    public Snapshot restore(
            String versionId,
            String note,
            PlanModel model,
            StyleProfile style,
            List<MepRoute> routes,
            List<MepObstacle> obstacles,
            SurveyContour surveyContour,
            PlanningEnvelope planningEnvelope) {
        // Unlike commit, no note check is made here; the Snapshot constructor rejects a null note
        // or a null or blank version id but accepts a blank note.
        java.util.Objects.requireNonNull(model, "plan");
        java.util.Objects.requireNonNull(routes, "MEP routes required");
        java.util.Objects.requireNonNull(obstacles, "MEP obstacles required");
        java.util.Objects.requireNonNull(surveyContour, "survey contour required");
        // The snapshot is built before the lists are cleared, so invalid input throws and leaves
        // the existing history intact.
        Snapshot snapshot = new Snapshot(
                versionId,
                note,
                Instant.now(),
                model.walls(),
                model.rooms(),
                model.openings(),
                model.furniture(),
                model.floors(),
                model.activeFloorId(),
                style,
                routes,
                obstacles,
                surveyContour,
                planningEnvelope);
        // History is replaced by the single restored snapshot, so undo directly after a restore
        // throws.
        history.clear();
        redoHistory.clear();
        history.add(snapshot);
        String prefix = projectId + "-v";
        // For project "p" restoring "p-v7" with the counter at 3 sets it to 8; with the counter at
        // 10 it stays 10; ids such as "q-v7" or "p-vx" leave it unchanged.
        if (versionId.startsWith(prefix)) {
            try {
                int restoredNumber = Integer.parseInt(versionId.substring(prefix.length()));
                nextVersionNumber = Math.max(nextVersionNumber, restoredNumber + 1);
            } catch (NumberFormatException ignored) {
                // Non-numeric version suffix: keep the current version counter.
            }
        }
        return snapshot;
    }

    public Snapshot current() {
        // Throws until the first commit or restore.
        if (history.isEmpty()) {
            throw new IllegalStateException("project has no snapshot");
        }
        return history.get(history.size() - 1);
    }

    public Snapshot undo() {
        // At least two snapshots are needed, so the first one in the history is never moved to the
        // redo stack.
        if (history.size() < 2) {
            throw new IllegalStateException("cannot undo initial snapshot");
        }
        redoHistory.add(history.remove(history.size() - 1));
        return current();
    }

    public Snapshot redo() {
        if (redoHistory.isEmpty()) {
            throw new IllegalStateException("no snapshot available to redo");
        }
        // The most recently undone snapshot comes back first: from [a,b,c], two undos leave redo
        // [c,b], and a redo returns b.
        Snapshot snapshot = redoHistory.remove(redoHistory.size() - 1);
        history.add(snapshot);
        return snapshot;
    }

    public boolean canRedo() { return !redoHistory.isEmpty(); }
    /**
     * Returns a copy, so callers cannot change the internal history through it.
     */
    public List<Snapshot> history() { return List.copyOf(history); }
}
