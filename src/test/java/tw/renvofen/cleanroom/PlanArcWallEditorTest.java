/*
 * Checks that a clockwise arc from (2, 0) to (0, 2) around (0, 0) takes the long way round.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A clockwise arc runs the other way round from the counter-clockwise one. */
public class PlanArcWallEditorTest {
    @Test public void clockwiseQuarterPointsSweepThreeQuarters() {
        PlanArcWallEditor.ArcWall arc = new PlanArcWallEditor().addCircularArcWall(new PlanModel(), "arc",
                new PlanModel.Point(2, 0), new PlanModel.Point(0, 2), new PlanModel.Point(0, 0), true, 0.1, 90).arc();
        // Counter-clockwise this pair is a quarter turn; clockwise it sweeps −270°, passing (0,
        // −2) and (−2, 0), which the tessellation must include.
        assertEquals(-270, arc.sweepDegrees(), 1e-9);
        assertTrue(arc.tessellatedPoints().contains(new PlanModel.Point(0, -2)));
        assertTrue(arc.tessellatedPoints().contains(new PlanModel.Point(-2, 0)));
    }
}
