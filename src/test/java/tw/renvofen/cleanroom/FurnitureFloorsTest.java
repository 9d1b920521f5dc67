package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Furniture suggestions on a two-floor plan keep both floors and the active floor's identity. */
public class FurnitureFloorsTest {
    @Test public void suggestionsKeepEveryFloor() {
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
        assertEquals(plan.floors().get(0), suggested.floors().get(0));
        assertEquals(1, suggested.furniture().size());
    }

    private static void room(PlanModel plan, String id) {
        List<PlanModel.Point> outline = List.of(new PlanModel.Point(0, 0), new PlanModel.Point(4, 0),
                new PlanModel.Point(4, 3), new PlanModel.Point(0, 3));
        for (int index = 0; index < 4; index++) plan.addWall(outline.get(index), outline.get((index + 1) % 4));
        plan.addRoom(id, outline);
    }
}
