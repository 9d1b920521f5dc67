/*
 * A catalog entry opens only while its stored JSON matches its SHA-256, and a preview view state
 * survives serialization and stays bound to one project.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

/** The catalog's hash check and the preview state's round trip and project binding. */
public class ProjectStorageModelTest {
    @Test public void openRefusesATamperedPackage() {
        PlannerWorkspace workspace = new PlannerWorkspace("p1");
        workspace.replacePlan(new NewProjectPlanFactory().rectangularShell(4, 3));
        workspace.commit("new");
        ProjectExchange.Exported exported = workspace.exportLatest();
        ProjectCatalog.Entry entry = new ProjectCatalog(List.of()).create("p1", "客廳", exported, 1000L, 1);
        // The package text is edited while the entry keeps the hash of the unedited export, so
        // open must throw.
        String tampered = exported.json().replace("初始空間", "改過空間");
        ProjectCatalog catalog = new ProjectCatalog(List.of(new ProjectCatalog.Entry("p1", "客廳", 1000L, 1000L, 1,
                tampered, entry.sha256())));
        assertThrows(IllegalArgumentException.class, () -> catalog.open("p1"));
        // The unedited entry opens, and a 4 × 3 shell gives four walls.
        assertEquals(4, new ProjectCatalog(List.of(entry)).open("p1").plan().walls().size());
    }

    @Test public void previewStateRoundTripsAndStaysWithItsProject() {
        // The chained changes make the round trip carry rotation, zoom, mode and both toggles.
        SpatialSceneComposer.ViewState view = SpatialSceneComposer.ViewState.birdEye().rotate(37).adjustZoom(0.4)
                .withMode(SpatialSceneComposer.ViewMode.WALKTHROUGH).toggleWalls().toggleSketch();
        PreviewWorkspaceState state = PreviewWorkspaceState.deserialize(
                PreviewWorkspaceState.capture("p1", "f1", view).serialize());
        assertEquals(view, state.viewState());
        // Moving to another floor of the same project is allowed; a different project id is
        // refused.
        assertEquals("f2", state.forFloor("p1", "f2").floorId());
        assertThrows(IllegalArgumentException.class, () -> state.forFloor("p2", "f1"));
        // Two lines of text are too few to rebuild a state.
        assertThrows(IllegalArgumentException.class, () -> PreviewWorkspaceState.deserialize("p1\nf1"));
    }
}
