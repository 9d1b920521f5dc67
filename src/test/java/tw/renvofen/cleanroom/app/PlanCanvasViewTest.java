/*
 * Touch tests for PlanCanvasView on a rectangular 10 × 8 m room. Before each test the view is laid
 * out at 1000 × 800 px and drawn once. Listeners collect each status text and each selection. The
 * room fits at 87.5 px per metre: 10 m takes 875 px, leaving (1000 − 875) / 2 = 62.5 px on each
 * side, and 8 m takes 700 px, leaving 50 px above. world() applies that mapping, and touch()
 * builds events with one pointer per x, y pair. The tests check that pinches neither select nor
 * edit, that both measure points snap, that a tap near a wall splits it, and that taps which
 * change nothing keep redo.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.renvofen.cleanroom.PlanEditor;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlanViewportModel;

/** Touch on a 10 × 8 m room drawn at 87.5 px per metre from (62.5, 50) on a 1000 × 800 canvas. */
@RunWith(RobolectricTestRunner.class)
public class PlanCanvasViewTest {
    private PlanCanvasView canvas;
    /**
     * Each status text that the plan-edit listener reports, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Each value the interaction listener reports; a pinch must add none.
     */
    private final List<String> selections = new ArrayList<>();

    @Before public void drawRoom() {
        canvas = new PlanCanvasView(RuntimeEnvironment.getApplication());
        canvas.setPlan(new PlanEditor().addRectangularRoom(new PlanModel(), "room", 0, 0, 10, 8));
        canvas.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 1000, 800);
        // Draws once onto an offscreen bitmap before any touch arrives.
        canvas.draw(new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)));
        canvas.setPlanEditListener((plan, status) -> statuses.add(status));
        canvas.setInteractionListener(selections::add);
    }

    @Test public void pinchIsNeitherTapNorStroke() {
        // Repeats the pinch in every stroke mode, NONE included.
        for (PlanCanvasView.StrokeMode mode : PlanCanvasView.StrokeMode.values()) {
            canvas.setStrokeMode(mode);
            touch(MotionEvent.ACTION_DOWN, 300, 300);
            // Pointer index 1 goes down at (400, 400) while pointer 0 stays at (300, 300).
            touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 300, 400, 400);
            // The second finger moves 40 px per step along the diagonal, ending at (600, 600).
            for (int step = 1; step <= 5; step++) touch(MotionEvent.ACTION_MOVE, 300, 300, 400 + 40 * step, 400 + 40 * step);
            touch(MotionEvent.ACTION_POINTER_UP, 300, 300, 600, 600);
            // In the drawing modes, the finger left after the pinch also moves once more before
            // lifting; it must not start a stroke either.
            if (mode != PlanCanvasView.StrokeMode.NONE) touch(MotionEvent.ACTION_MOVE, 600, 600);
            touch(MotionEvent.ACTION_UP, 600, 600);
        }
        assertEquals(List.of(), selections);
        assertEquals(0, canvas.undoCount());
    }

    @Test public void twoTapMeasureSnapsBothPoints() {
        canvas.setInteractionMode(PlanViewportModel.Mode.MEASURE);
        // Both taps are 0.1 m inside a corner of the top wall. A reading of 10.00 m means both
        // were snapped to (0, 0) and (10, 0).
        tap(world(0.1, 0.1));
        tap(world(9.9, 0.1));
        // The second status belongs to the second tap.
        assertTrue(statuses.toString(), statuses.get(1).startsWith("量測 10.00 m"));
    }

    @Test public void splitTapNearTheWallSplitsIt() {
        canvas.setInteractionMode(PlanViewportModel.Mode.SPLIT_WALL);
        // A tap 0.11 m below the top wall at x = 5 splits it, leaving one undo step.
        tap(world(5, 0.11));
        assertEquals(statuses.toString(), 1, canvas.undoCount());
    }

    @Test public void tapThatDrawsNothingOrRefusedDeleteKeepsRedo() {
        canvas.addWallByCoordinates(5, 0, 5, 8);
        // Undoing the added wall leaves one redo step.
        canvas.undoStroke();
        canvas.setStrokeMode(PlanCanvasView.StrokeMode.STRAIGHT);
        // A one-point straight stroke draws nothing, so it must not clear redo.
        tap(world(2, 2));
        assertEquals(1, canvas.redoCount());
        // A delete refused for an unknown opening id must not clear redo either.
        assertFalse(canvas.removeOpeningById("door-9"));
        assertEquals(1, canvas.redoCount());
    }

    private static float[] world(double x, double y) {
        return new float[] {(float) (62.5 + x * 87.5), (float) (50 + y * 87.5)};
    }

    private void tap(float[] screen) {
        touch(MotionEvent.ACTION_DOWN, screen[0], screen[1]);
        touch(MotionEvent.ACTION_UP, screen[0], screen[1]);
    }

    /** One event whose pointers are at the given x, y pairs. */
    private void touch(int action, float... xy) {
        // Two floats per pointer; pointer ids are the indices 0, 1, …
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int index = 0; index < count; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = xy[2 * index];
            coords[index].y = xy[2 * index + 1];
        }
        // Builds the event from the pointer arrays, all at time 0.
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
