package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Adding a room edits the active floor only; the other floors and the floor names stay. */
public class PlanEditorTest {
    @Test public void roomOnUpperFloorKeepsTheOtherFloors() {
        PlanModel plan = new PlanEditor().addRectangularRoom(new PlanModel(), "living", 0, 0, 4, 3);
        plan.addFloor("floor-2", "2F", 3);
        plan.selectFloor("floor-2");
        PlanModel edited = new PlanEditor().addRectangularRoom(plan, "bed", 0, 0, 3, 3);
        assertEquals("floor-2", edited.activeFloorId());
        assertEquals(List.of("1F", "2F"), edited.floors().stream().map(PlanModel.Floor::name).toList());
        assertEquals("living", edited.floors().get(0).rooms().get(0).id());
        assertEquals("bed", edited.rooms().get(0).id());
    }
}
