/*
 * Checks the envelope's three guards on small boundaries: obstacle overlap, rectangles crossing a
 * notch, and a self-crossing outline refused by the constructor.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The layout planners' envelope: rooms keep off obstacles, rectangles off notches, and the boundary is simple. */
public class PlanningEnvelopeTest {
    @Test public void roomOverAnObstacleRectangleAcrossANotchAndACrossingBoundaryAreCaught() {
        PlanningEnvelope box = new PlanningEnvelope(points(0, 0, 10, 0, 10, 10, 0, 10),
                List.of(new MepObstacle("column", MepObstacle.Kind.COLUMN, 2, 2, 4, 4, 0, 3, 0)));
        assertTrue(box.intersectsForbiddenVolume(new PlanModel.Room("on", points(2, 2, 4, 2, 4, 4, 2, 4))));
        // This room only shares the column's edge at x = 4, so touching does not count as
        // intersecting.
        assertFalse(box.intersectsForbiddenVolume(new PlanModel.Room("beside", points(4, 2, 6, 2, 6, 4, 4, 4))));

        // A 0.2 m notch from the bottom edge up to y = 8.
        PlanningEnvelope notched = new PlanningEnvelope(points(0, 0, 3, 0, 3, 8, 3.2, 8, 3.2, 0, 10, 0, 10, 10, 0, 10), List.of());
        // Read as corners (1, 2)–(9, 6), this rectangle spans the notch at x 3–3.2 below y = 8,
        // while the next one starts right of it.
        assertFalse(notched.containsRectangle(1, 2, 9, 6));
        assertTrue(notched.containsRectangle(4, 1, 9, 6));

        // The edge from (1, 2) down to (1, −1) crosses the bottom edge at y = 0, so construction
        // throws.
        assertThrows(IllegalArgumentException.class,
                () -> new PlanningEnvelope(points(0, 0, 4, 0, 4, 2, 1, 2, 1, -1, 2, -1, 2, 3, 0, 3), List.of()));
    }

    /**
     * Reads the numbers as consecutive x, y pairs.
     */
    private static List<PlanModel.Point> points(double... xy) {
        List<PlanModel.Point> points = new ArrayList<>();
        for (int index = 0; index < xy.length; index += 2) points.add(new PlanModel.Point(xy[index], xy[index + 1]));
        return points;
    }
}
