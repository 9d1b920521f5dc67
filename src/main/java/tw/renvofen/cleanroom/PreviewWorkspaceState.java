/*
 * Binds the 3D preview's view state to one project and one floor, and turns it into ten
 * newline-separated lines and back. capture wraps a state, and forFloor rebinds the same camera to
 * another floor of the same project. serialize and deserialize agree on a fixed line order, and
 * any text that does not fit that order becomes one IllegalArgumentException. Ids may not contain
 * a newline, because one would shift every later line by one.
 */
package tw.renvofen.cleanroom;

import java.util.Objects;

/** The 3D preview's camera and toggles, kept for one project and floor. */
public final class PreviewWorkspaceState {
    /**
     * The first serialized line. deserialize refuses any text whose first line differs from it, so
     * states written in another layout are never read field by field.
     */
    private static final String FORMAT = "preview-workspace-state-v1";

    private final String projectId;
    private final String floorId;
    private final SpatialSceneComposer.ViewState viewState;

    /**
     * Every path into the class passes through this constructor: capture, forFloor and
     * deserialize. So both ids are checked for blankness and newlines however the state was made,
     * and the ids are kept as given, without trimming.
     */
    private PreviewWorkspaceState(String projectId, String floorId, SpatialSceneComposer.ViewState viewState) {
        this.projectId = requireId(projectId, "project id required");
        this.floorId = requireId(floorId, "floor id required");
        this.viewState = Objects.requireNonNull(viewState, "view state required");
    }

    public static PreviewWorkspaceState capture(String projectId, String floorId,
                                                SpatialSceneComposer.ViewState viewState) {
        return new PreviewWorkspaceState(projectId, floorId, viewState);
    }

    public String projectId() { return projectId; }

    public String floorId() { return floorId; }

    public SpatialSceneComposer.ViewState viewState() { return viewState; }

    /** The same camera bound to the active floor; a state of another project throws. */
    public PreviewWorkspaceState forFloor(String expectedProjectId, String activeFloorId) {
        // Only the project is compared. The new floor id is not checked against the old one, but
        // it still passes requireId in the constructor.
        if (!projectId.equals(expectedProjectId)) {
            throw new IllegalArgumentException("preview state belongs to another project");
        }
        return new PreviewWorkspaceState(projectId, activeFloorId, viewState);
    }

    /**
     * The ten lines are: format, project, floor, mode name, yaw, tilt, zoom, walls, sketch and
     * furniture. deserialize reads them by these indexes. Double.toString round-trips through
     * Double.parseDouble, so the numbers come back exactly.
     */
    public String serialize() {
        return String.join("\n", FORMAT, projectId, floorId, viewState.mode().name(),
            Double.toString(viewState.yawDegrees()), Double.toString(viewState.tilt()),
            Double.toString(viewState.zoom()), Boolean.toString(viewState.wallsVisible()),
            Boolean.toString(viewState.sketch()), Boolean.toString(viewState.furnitureVisible()));
    }

    public static PreviewWorkspaceState deserialize(String text) {
        // The limit of -1 keeps trailing empty parts. Text that ends in an extra newline therefore
        // gives eleven parts and fails the length check, so no field is dropped without notice.
        var lines = Objects.requireNonNull(text, "preview state required").split("\n", -1);
        if (lines.length != 10 || !FORMAT.equals(lines[0])) {
            throw new IllegalArgumentException("corrupt preview state");
        }
        try {
            // NumberFormatException from parseDouble is an IllegalArgumentException, as are the
            // errors from valueOf, flag and requireId. They, and any NullPointerException, are
            // rethrown as one corrupt-state error with the cause kept.
            return new PreviewWorkspaceState(lines[1], lines[2], new SpatialSceneComposer.ViewState(
                SpatialSceneComposer.ViewMode.valueOf(lines[3]), Double.parseDouble(lines[4]),
                Double.parseDouble(lines[5]), Double.parseDouble(lines[6]), flag(lines[7]),
                flag(lines[8]), flag(lines[9])));
        } catch (NullPointerException | IllegalArgumentException corrupt) {
            throw new IllegalArgumentException("corrupt preview state", corrupt);
        }
    }

    private static boolean flag(String value) {
        // Boolean.parseBoolean ignores case and reads every other word as false. So the exact
        // lowercase words are checked first: "TRUE" or "yes" is refused rather than read as a
        // value.
        if (!"true".equals(value) && !"false".equals(value)) throw new IllegalArgumentException("corrupt preview flag");
        return Boolean.parseBoolean(value);
    }

    private static String requireId(String value, String message) {
        // A newline inside an id would split it across two serialized lines and shift every later
        // field.
        if (value == null || value.isBlank() || value.contains("\n")) throw new IllegalArgumentException(message);
        return value;
    }
}
