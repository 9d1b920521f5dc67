/*
 * Records which project, floor and plan fingerprint a 2D editor or 3D preview shows, together with
 * the preview mode and layer flags, all validated at construction. The editor factory fixes walls
 * and furniture on and sketch off; the preview factory takes every flag. sameWorkspace and
 * requireSameWorkspace compare only the three identity fields, so a switch between surfaces passes
 * while a changed floor or plan fails. The nested RenderReadiness counts frames and tracks
 * readiness, with every method synchronized on the instance.
 */
package tw.renvofen.cleanroom;

import java.util.Locale;

/** Identity and visibility state of the visible 2D/3D workspace. */
public record WorkspaceModeReceipt(
        String projectId,
        String floorId,
        String planFingerprint,
        Surface surface,
        SpatialSceneComposer.ViewMode previewMode,
        boolean wallsVisible,
        boolean sketchEnabled,
        boolean furnitureVisible) {

    public enum Surface { EDITOR_2D, PREVIEW_3D }

    public WorkspaceModeReceipt {
        // Identifiers are stored trimmed, so " a " and "a" compare equal in sameWorkspace.
        projectId = requireText(projectId, "project id required");
        floorId = requireText(floorId, "floor id required");
        // Exactly 64 hex characters, lowercased so that case alone never makes two fingerprints
        // differ.
        planFingerprint = requireFingerprint(planFingerprint);
        if (surface == null) throw new IllegalArgumentException("workspace surface required");
        // A preview mode is present exactly when the surface is PREVIEW_3D.
        if (surface == Surface.EDITOR_2D && previewMode != null) {
            throw new IllegalArgumentException("2D editor cannot carry a preview mode");
        }
        if (surface == Surface.PREVIEW_3D && previewMode == null) {
            throw new IllegalArgumentException("3D preview mode required");
        }
    }

    public static WorkspaceModeReceipt editor(
            String projectId, String floorId, String planFingerprint) {
        return new WorkspaceModeReceipt(projectId, floorId, planFingerprint,
                Surface.EDITOR_2D, null, true, false, true);
    }

    public static WorkspaceModeReceipt preview(
            String projectId,
            String floorId,
            String planFingerprint,
            SpatialSceneComposer.ViewMode previewMode,
            boolean wallsVisible,
            boolean sketchEnabled,
            boolean furnitureVisible) {
        return new WorkspaceModeReceipt(projectId, floorId, planFingerprint,
                Surface.PREVIEW_3D, previewMode, wallsVisible, sketchEnabled, furnitureVisible);
    }

    /**
     * Surface, preview mode and visibility flags are ignored; only project, floor and fingerprint
     * must match.
     */
    public boolean sameWorkspace(WorkspaceModeReceipt other) {
        return other != null
                && projectId.equals(other.projectId)
                && floorId.equals(other.floorId)
                && planFingerprint.equals(other.planFingerprint);
    }

    public static WorkspaceModeReceipt requireSameWorkspace(
            WorkspaceModeReceipt from, WorkspaceModeReceipt to) {
        // A null from or a null to both fail here; on success the target receipt is returned for
        // chaining.
        if (from == null || !from.sameWorkspace(to)) {
            throw new IllegalStateException("workspace identity changed during 2D/3D transition");
        }
        return to;
    }

    public String contentDescription() {
        String identity = "方案 " + projectId
                + "，樓層 " + floorId
                + "，平面指紋 " + planFingerprint.substring(0, 16);
        if (surface == Surface.EDITOR_2D) return "2D 工作區，" + identity;
        return "3D 工作區，" + identity
                + "，模式 " + (previewMode == SpatialSceneComposer.ViewMode.WALKTHROUGH
                ? "漫遊" : "鳥瞰")
                + "，牆體 " + (wallsVisible ? "顯示" : "隱藏")
                + "，手繪 " + (sketchEnabled ? "開啟" : "關閉")
                + "，家具 " + (furnitureVisible ? "顯示" : "隱藏");
    }

    private static String requireText(String value, String message) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(message);
        return value.trim();
    }

    private static String requireFingerprint(String value) {
        if (value == null || !value.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("64-character SHA-256 plan fingerprint required");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /** Thread-safe render milestone tracker. */
    public static final class RenderReadiness {
        public enum State { INITIALIZING, READY, FAILED }

        private int renderedFrameCount;
        private State state = State.INITIALIZING;

        public synchronized State state() {
            return state;
        }

        public synchronized boolean ready() {
            return state == State.READY;
        }

        public synchronized int renderedFrameCount() {
            return renderedFrameCount;
        }

        public synchronized String statusLabel() {
            return switch (state) {
                case INITIALIZING -> "渲染初始化中";
                case READY -> "渲染已就緒";
                case FAILED -> "渲染失敗";
            };
        }

        /** Counts every frame, but promotes to READY only on a rendered scene while initializing. */
        public synchronized boolean recordFrame(boolean sceneRendered) {
            renderedFrameCount++;
            // Frames are counted in every state. Only INITIALIZING moves to READY, so true is
            // returned at most once between resets, and FAILED persists until reset.
            if (!sceneRendered || state != State.INITIALIZING) return false;
            state = State.READY;
            return true;
        }

        public synchronized void fail() {
            state = State.FAILED;
        }

        /**
         * Clears both the state and the count, which lets the next rendered frame promote to READY
         * again.
         */
        public synchronized void reset() {
            state = State.INITIALIZING;
            renderedFrameCount = 0;
        }
    }
}
