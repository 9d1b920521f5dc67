/*
 * Checks that furniture suggestions from a two-floor plan keep both floors and the active floor,
 * and that a piece covering a room's notch is refused even when all four corners lie inside the
 * outline.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

/** Furniture suggestions keep every floor and the active floor's identity, and stay inside the room. */
public class FurnitureFloorsTest {
    @Test public void suggestionsKeepEveryFloor() {
        // The assertions expect a new plan to start with floor-1 named 1F, so the second room
        // lands on floor-2 once it is selected.
        PlanModel plan = new PlanModel();
        room(plan, "客廳");
        plan.addFloor("floor-2", "2F", 3);
        plan.selectFloor("floor-2");
        room(plan, "臥室");
        var catalog = FurnitureArrangementCatalog.generate(plan,
                List.of(new FurniturePlacementOptimizer.Requirement("bed", "床", "臥室", 2.0, 1.6, 0.6)), 0.1);
        PlanModel suggested = catalog.options().get(0).plan();
        assertEquals(List.of("floor-1", "floor-2"), suggested.floors().stream().map(PlanModel.Floor::id).toList());
        assertEquals(List.of("1F", "2F"), suggested.floors().stream().map(PlanModel.Floor::name).toList());
        assertEquals("floor-2", suggested.activeFloorId());
        // The first floor must come back equal to the input's, with the bed as the only furniture.
        assertEquals(plan.floors().get(0), suggested.floors().get(0));
        assertEquals(1, suggested.furniture().size());
    }

    @Test public void furnitureSpanningTheNotchOfAURoomIsNotPlaced() {
        // A 5 × 4 m room with a 1 m notch from the top down to y = 1: a 5 × 2 table's corners all
        // lie in the room at y = 0, but the table would cover the notch.
        PlanModel plan = new PlanModel();
        List<PlanModel.Point> outline = List.of(new PlanModel.Point(0, 0), new PlanModel.Point(5, 0),
                new PlanModel.Point(5, 4), new PlanModel.Point(3, 4), new PlanModel.Point(3, 1),
                new PlanModel.Point(2, 1), new PlanModel.Point(2, 4), new PlanModel.Point(0, 4));
        // The index (index + 1) % 8 closes the outline by joining the last point back to the
        // first.
        for (int index = 0; index < 8; index++) plan.addWall(outline.get(index), outline.get((index + 1) % 8));
        plan.addRoom("客廳", outline);
        // generate throws rather than returning an empty catalog when the only requirement cannot
        // be placed.
        assertThrows(IllegalArgumentException.class, () -> FurnitureArrangementCatalog.generate(plan,
                List.of(new FurniturePlacementOptimizer.Requirement("table", "桌", "客廳", 5.0, 2.0, 0.0)), 0.1));
    }

    /**
     * Builds a 4 × 3 m room on the active floor, walls first and then the room over the same
     * outline.
     */
    private static void room(PlanModel plan, String id) {
        List<PlanModel.Point> outline = List.of(new PlanModel.Point(0, 0), new PlanModel.Point(4, 0),
                new PlanModel.Point(4, 3), new PlanModel.Point(0, 3));
        for (int index = 0; index < 4; index++) plan.addWall(outline.get(index), outline.get((index + 1) % 4));
        plan.addRoom(id, outline);
    }
}
