/*
 * Decides from two launch strings whether a visual comparison mode is on, and supplies a fixed set
 * of project-card texts for it. parse trims both inputs and enables the mode only when each
 * exactly equals its constant. The resulting Request never restores the workspace on create and
 * preloads it after the first frame only when the mode is off. sourceIndex maps display positions
 * onto however many items exist by wrapping.
 */
package tw.renvofen.cleanroom;

import java.util.List;

/** Parses visual comparison launch extras; only the projects reference fixture enables it. */
public final class VisualComparisonLaunch {
    public static final String EXTRA_SURFACE = "tw.renvofen.cleanroom.surface";
    public static final String EXTRA_FIXTURE = "tw.renvofen.cleanroom.fixture";
    public static final String SURFACE_PROJECTS = "projects";
    public static final String FIXTURE_PROJECTS_REFERENCE_V1 = "projects-reference-v1";

    /**
     * Immutable list of three cards; the first has an empty floor label.
     */
    private static final List<ProjectCardText> PROJECTS_REFERENCE_V1 = List.of(
            new ProjectCardText("阿明的家", "2026-08-16 22:50", ""),
            new ProjectCardText("透天住宅出租（副本） 38號", "2026-08-16 22:48", "4層"),
            new ProjectCardText("透天住宅出租(AI試做)（副本） 38號", "2026-08-16 22:37", "4層"));

    public record Request(boolean enabled, String surface, String fixture) {
        /**
         * Returns false whether or not the mode is enabled.
         */
        public boolean restoreWorkspaceOnCreate() {
            return false;
        }

        public boolean preloadWorkspaceAfterFirstFrame() {
            return !enabled;
        }
    }

    public record ProjectCardText(String title, String dateLabel, String floorLabel) {
        /**
         * Null components become empty strings, so the accessors never return null.
         */
        public ProjectCardText {
            title = title == null ? "" : title;
            dateLabel = dateLabel == null ? "" : dateLabel;
            floorLabel = floorLabel == null ? "" : floorLabel;
        }
    }

    private VisualComparisonLaunch() {
    }

    public static Request parse(String surface, String fixture) {
        // Null becomes empty; matching below is case-sensitive, so "Projects" does not enable the
        // mode.
        String normalizedSurface = surface == null ? "" : surface.trim();
        String normalizedFixture = fixture == null ? "" : fixture.trim();
        boolean enabled = SURFACE_PROJECTS.equals(normalizedSurface)
                && FIXTURE_PROJECTS_REFERENCE_V1.equals(normalizedFixture);
        return new Request(enabled, normalizedSurface, normalizedFixture);
    }

    public static List<ProjectCardText> referenceProjectCards() {
        return PROJECTS_REFERENCE_V1;
    }

    /**
     * Wraps positions: index 5 with 3 items available gives 2. A negative index throws before the
     * count is checked; zero or fewer items give -1.
     */
    public static int sourceIndex(int visualIndex, int availableCount) {
        if (visualIndex < 0) {
            throw new IllegalArgumentException("visual index must be non-negative");
        }
        if (availableCount <= 0) {
            return -1;
        }
        return visualIndex % availableCount;
    }
}
