package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

/**
 * Adding a room edits the active floor only; the other floors and the floor names stay. A room may
 * share a wall but not overlap, a wall that ends on a slanted wall joins it there, and a curve that
 * folds back on itself is refused.
 */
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

    @Test public void roomOverlappingAnotherBetweenTheSameSideWallsIsRefused() {
        PlanEditor editor = new PlanEditor();
        PlanModel plan = editor.addRectangularRoom(new PlanModel(), "a", 0, 0, 4, 3);
        assertEquals(2, editor.addRectangularRoom(plan, "b", 4, 0, 3, 3).rooms().size());
        assertThrows(IllegalArgumentException.class, () -> editor.addRectangularRoom(plan, "c", 0, 1, 4, 3));
    }

    @Test public void wallEndingOnASlantedWallJoinsItWhereItEnds() {
        List<PlanModel.Point> triangle = List.of(new PlanModel.Point(0, 0), new PlanModel.Point(4, 0), new PlanModel.Point(0, 4));
        PlanModel plan = new PlanModel();
        for (int index = 0; index < 3; index++) plan.addWall(triangle.get(index), triangle.get((index + 1) % 3));
        plan.addRoom("R", triangle);
        PlanModel edited = new PlanInteractionEditor().addWall(plan, new PlanModel.Point(0, 2), new PlanModel.Point(2, 2), 0.1);
        assertEquals(new PlanModel.Point(2, 2), edited.walls().get(1).end());
    }

    @Test public void curveFoldingBackOnItselfIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new PlanFreeCurveEditor().addFreeCurve(new PlanModel(), "c",
                List.of(new PlanModel.Point(0, 0), new PlanModel.Point(2, 0), new PlanModel.Point(1, 0)), false, 0.1));
    }
}
