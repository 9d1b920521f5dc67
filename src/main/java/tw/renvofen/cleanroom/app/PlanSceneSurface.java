/*
 * Builds exactly one preview renderer when it is constructed and then sends every call to that one
 * instance, so callers never need to know which renderer is active. Each method checks whether
 * metricRenderer is null to decide where the call goes. Calls that only the GL path supports
 * become no-ops or return zero on the Canvas path. Lifecycle pause and resume calls reach only the
 * GL view, and the paused flag keeps them alternating.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.view.View;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.SpatialSceneComposer;
import tw.renvofen.cleanroom.StyleProfile;

/**
 * 預覽場景的唯一切換點：
 * delegates to the metric OpenGL ES renderer, or to the legacy Canvas 2.5D fallback
 * renderer. Observed-surface meshes and mesh statistics exist only in the GL path.
 */
final class PlanSceneSurface {

    /**
     * Only the constructor reads this value. A null selection fails the equality test and so gets
     * the Canvas renderer, just as LEGACY_CANVAS_2_5D does.
     */
    enum RendererSelection { METRIC_OPENGL_ES, LEGACY_CANVAS_2_5D }

    /**
     * Each renderer takes its own listener type. This interface is adapted to it through a method
     * reference in setInteractionListener.
     */
    interface InteractionListener {
        void onStatus(String status);
    }

    /**
     * Exactly one of these two fields is non-null, and that is fixed by the constructor. Every
     * later method relies on this, so the legacy branch can dereference legacyRenderer without its
     * own null check.
     */
    private final PlanGlSceneView metricRenderer;
    private final PlanPerspectiveView legacyRenderer;
    // Tracks the GL view's pause state so onPause/onResume are forwarded only once each.
    private boolean paused;

    /**
     * The selection cannot be changed later. Switching renderers means building a new surface and
     * adding its view() to the layout again.
     */
    PlanSceneSurface(Context context, RendererSelection selection) {
        if (selection == RendererSelection.METRIC_OPENGL_ES) {
            metricRenderer = new PlanGlSceneView(context);
            legacyRenderer = null;
        } else {
            metricRenderer = null;
            legacyRenderer = new PlanPerspectiveView(context);
        }
    }

    /**
     * Returns the single live view. Because one field is always null, this never returns null for
     * a constructed surface.
     */
    View view() { return metricRenderer != null ? metricRenderer : legacyRenderer; }

    void setPlan(PlanModel plan) {
        if (metricRenderer != null) metricRenderer.setPlan(plan);
        else legacyRenderer.setPlan(plan);
    }

    /**
     * On the Canvas path the mesh and accent are dropped without any signal. Callers cannot tell
     * the difference except through meshCount() staying at 0.
     */
    void setObservedSurface(DepthFrameMeshBuilder.Result mesh, SpatialSceneComposer.Rgb accent) {
        if (metricRenderer != null) metricRenderer.setObservedSurface(mesh, accent);
    }

    void clearObservedSurface() {
        if (metricRenderer != null) metricRenderer.clearObservedSurface();
    }

    void setStyle(StyleProfile style) {
        if (metricRenderer != null) metricRenderer.setStyle(style);
        else legacyRenderer.setStyle(style);
    }

    void setViewMode(SpatialSceneComposer.ViewMode mode) {
        if (metricRenderer != null) metricRenderer.setViewMode(mode);
        else legacyRenderer.setViewMode(mode);
    }

    void setInteractionListener(InteractionListener listener) {
        // The listener::onStatus reference evaluates its receiver at once. Passing a null listener
        // therefore throws NullPointerException before either renderer is touched.
        if (metricRenderer != null) metricRenderer.setInteractionListener(listener::onStatus);
        else legacyRenderer.setInteractionListener(listener::onStatus);
    }

    SpatialSceneComposer.ViewMode viewMode() {
        return metricRenderer != null ? metricRenderer.viewMode() : legacyRenderer.viewMode();
    }

    boolean wallsVisible() {
        return metricRenderer != null ? metricRenderer.wallsVisible() : legacyRenderer.wallsVisible();
    }

    boolean sketchEnabled() {
        return metricRenderer != null ? metricRenderer.sketchEnabled() : legacyRenderer.sketchEnabled();
    }

    boolean furnitureVisible() {
        return metricRenderer != null ? metricRenderer.furnitureVisible() : legacyRenderer.furnitureVisible();
    }

    void importWorkspaceState(PreviewWorkspaceState state, String projectId, String floorId) {
        if (metricRenderer != null) metricRenderer.importWorkspaceState(state, projectId, floorId);
        else legacyRenderer.importWorkspaceState(state, projectId, floorId);
    }

    PreviewWorkspaceState exportWorkspaceState(String projectId, String floorId) {
        return metricRenderer != null
                ? metricRenderer.exportWorkspaceState(projectId, floorId)
                : legacyRenderer.exportWorkspaceState(projectId, floorId);
    }

    /**
     * Restores the bird-eye camera on whichever renderer is active.
     */
    void resetBirdEye() {
        if (metricRenderer != null) metricRenderer.resetBirdEye();
        else legacyRenderer.resetBirdEye();
    }

    boolean toggleWalls() {
        return metricRenderer != null ? metricRenderer.toggleWalls() : legacyRenderer.toggleWalls();
    }

    boolean toggleSketch() {
        return metricRenderer != null ? metricRenderer.toggleSketch() : legacyRenderer.toggleSketch();
    }

    boolean toggleFurniture() {
        return metricRenderer != null
                ? metricRenderer.toggleFurniture()
                : legacyRenderer.toggleFurniture();
    }

    String materialSummary() {
        return metricRenderer != null
                ? metricRenderer.materialSummary()
                : legacyRenderer.materialSummary();
    }

    int furnitureCount() {
        return metricRenderer != null
                ? metricRenderer.furnitureCount()
                : legacyRenderer.furnitureCount();
    }

    int furniturePartCount() {
        return metricRenderer != null
                ? metricRenderer.furniturePartCount()
                : legacyRenderer.furniturePartCount();
    }

    String surfacePatternLabel() {
        return metricRenderer != null
                ? metricRenderer.surfacePatternLabel()
                : legacyRenderer.surfacePatternLabel();
    }

    String walkthroughStatus() {
        return metricRenderer != null
                ? metricRenderer.walkthroughStatus()
                : legacyRenderer.walkthroughStatus();
    }

    /**
     * The Canvas renderer is not asked for a summary. This fixed label is returned in its place.
     */
    String rendererSummary() {
        return metricRenderer != null
                ? metricRenderer.rendererSummary()
                : "舊版 Canvas 2.5D（回退路徑）";
    }

    /**
     * Both counts are 0 on the Canvas path, which matches setObservedSurface being ignored there.
     */
    int meshCount() { return metricRenderer == null ? 0 : metricRenderer.meshCount(); }
    int triangleCount() { return metricRenderer == null ? 0 : metricRenderer.triangleCount(); }

    void setContentDescription(CharSequence description) {
        // Going through view() means the description is set on whichever renderer is displayed.
        view().setContentDescription(description);
    }

    /**
     * paused starts false, so the first onPause is forwarded and any repeat is ignored until
     * onResume runs. On the Canvas path nothing is forwarded and the flag stays false.
     */
    void onPause() {
        if (metricRenderer != null && !paused) {
            metricRenderer.onPause();
            paused = true;
        }
    }

    /**
     * A resume that comes before any pause is ignored. The GL view is therefore resumed only after
     * this class has paused it.
     */
    void onResume() {
        if (metricRenderer != null && paused) {
            metricRenderer.onResume();
            paused = false;
        }
    }
}
