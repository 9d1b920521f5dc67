/*
 * Holds a plan view's mutable state: mode, zoom clamped to MIN_ZOOM..MAX_ZOOM, pan offset, grid
 * and dimension toggles, and the selected room. Non-finite input is ignored, and reset restores
 * every field to its initial value.
 */
package tw.renvofen.cleanroom;

public final class PlanViewportModel {
    public static final double MIN_ZOOM = 0.5;
    public static final double MAX_ZOOM = 4.0;

    private Mode mode = Mode.SELECT;
    private double zoom = 1.0;
    private double panX;
    private double panY;
    private boolean showGrid = true;
    private boolean showDimensions = true;
    private String selectedRoomId;

    public Mode mode() { return mode; }
    public double zoom() { return zoom; }
    public double panX() { return panX; }
    public double panY() { return panY; }
    public boolean showGrid() { return showGrid; }
    public boolean showDimensions() { return showDimensions; }
    public String selectedRoomId() { return selectedRoomId; }

    public void setMode(Mode value) { mode = value == null ? Mode.SELECT : value; }

    public void panBy(double deltaX, double deltaY) {
        // Dropping non-finite deltas keeps NaN or infinity out of the pan offset.
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY)) return;
        panX += deltaX;
        panY += deltaY;
    }

    public void zoomBy(double factor, double focalX, double focalY) {
        if (!Double.isFinite(factor) || factor <= 0 || !Double.isFinite(focalX)
                || !Double.isFinite(focalY)) {
            return;
        }
        // The zoom is clamped first, and the pan then uses only the ratio actually reached: at
        // zoom 4 with factor 2, applied is 1 and the pan stays put.
        double next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        double applied = next / zoom;
        // Scales the focal point's offset from the pan by that ratio. From zoom 1, pan 0, factor 2
        // and focalX 100, panX becomes 100 - 100 * 2 = -100.
        panX = focalX - (focalX - panX) * applied;
        panY = focalY - (focalY - panY) * applied;
        zoom = next;
    }

    public boolean toggleGrid() { showGrid = !showGrid; return showGrid; }
    public boolean toggleDimensions() { showDimensions = !showDimensions; return showDimensions; }

    public String selectRoom(PlanModel plan, double worldX, double worldY) {
        // Clearing first means a miss or invalid input leaves nothing selected. The loop runs last
        // to first, so where outlines overlap the later room wins.
        selectedRoomId = null;
        if (plan == null || !Double.isFinite(worldX) || !Double.isFinite(worldY)) return null;
        for (int i = plan.rooms().size() - 1; i >= 0; i--) {
            PlanModel.Room room = plan.rooms().get(i);
            if (contains(room, worldX, worldY)) {
                selectedRoomId = room.id();
                break;
            }
        }
        return selectedRoomId;
    }

    public void reset() {
        mode = Mode.SELECT;
        zoom = 1.0;
        panX = 0;
        panY = 0;
        showGrid = true;
        showDimensions = true;
        selectedRoomId = null;
    }

    /** Even-odd ray casting test against the room outline. */
    private static boolean contains(PlanModel.Room room, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = room.outline().size() - 1; i < room.outline().size(); j = i++) {
            PlanModel.Point a = room.outline().get(i);
            PlanModel.Point b = room.outline().get(j);
            // There is no on-edge check, so a point exactly on an outline may count either way.
            // The half-open y test skips horizontal edges, so the division never divides by zero.
            boolean crosses = (a.y() > y) != (b.y() > y)
                && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x();
            if (crosses) inside = !inside;
        }
        return inside;
    }

    public enum Mode {
        SELECT, EDIT_GEOMETRY, SPLIT_WALL, MERGE_WALL, PAN, MEASURE, DRAW_STRAIGHT, DRAW_DIAGONAL
    }
}
