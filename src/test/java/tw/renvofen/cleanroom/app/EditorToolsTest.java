/*
 * Robolectric tests of the plan editor on a 4 × 3 m project made in the app, driving its rail,
 * menus, dialogs and bottom bar by label. Every action goes through shared helpers. menu opens a
 * button's list, revealing hidden buttons through 更多, and picks an item by prefix. form types
 * label/value pairs and confirms. saved() saves and restores the plan from AndroidPlanStore.
 * Selection and status text are read by fixed child positions near the 量測 button. tap and drag
 * draw the canvas once, then dispatch touch events at screen coordinates.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.find;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.projectsWith;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.PlanModel;

/**
 * The editor's floors, tools, undo and bottom actions, through its rail, menus, dialogs and buttons,
 * on a 4 × 3 m project made in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts on its own freshly
     * made project.
     */
    private final MainActivity main = projectsWith("客廳", "4", "3");

    @Test public void railModesTogglesAndDrawingDialogs() {
        PlanCanvasView canvas = editor();
        // The main tools are shown on the rail at first, while 選取 stays hidden until 更多 is opened.
        for (String tool : List.of("直線", "斜線", "牆厚", "輸入模式", "重置", "更多")) assertTrue(view(tool).isShown());
        assertFalse(view("選取").isShown());
        click(main, "更多");
        assertTrue(view("選取").isShown());
        click(main, "直線");
        // A horizontal drag at mid height, from 30% to 70% of the width, draws one wall and so
        // leaves one undo entry.
        drag(canvas, 0.3f, 0.7f);
        assertEquals(1, canvas.undoCount());
        click(main, "牆厚");
        click(main, "網格");
        // 牆厚 turns on without clearing 直線, and 網格, on before, toggles off.
        assertTrue(view("牆厚").isSelected() && view("直線").isSelected());
        assertFalse(view("網格").isSelected());
        click(main, "重置");
        // 重置 restores 選取 and 網格 and clears the drawing tool.
        assertTrue(view("選取").isSelected() && view("網格").isSelected());
        assertFalse(view("直線").isSelected());
        click(main, "量距");
        drag(canvas, 0.5f, 0.5f);
        // Equal start and end fractions make the drag a tap, which places the first measuring
        // point.
        assertTrue(status(), status().startsWith("量距第一點已吸附"));

        // A non-numeric last field is rejected with that field named in the message, and no wall
        // is added.
        form("輸入模式", "起點 X（公尺）", "2", "起點 Y（公尺）", "0", "終點 X（公尺）", "2", "終點 Y（公尺）", "x");
        assertEquals("終點 Y需為數字", dialogMessage());
        form("輸入模式", "起點 X（公尺）", "3", "起點 Y（公尺）", "0", "終點 X（公尺）", "3", "終點 Y（公尺）", "3");
        // "1,1 1" holds three numbers in one pair, so parsing fails and the message quotes that
        // pair.
        form("自由曲線", "控制點（x,y; x,y; …）", "0.5,0.5; 1,1 1");
        assertEquals("控制點需寫成「x,y; x,y」：1,1 1", dialogMessage());
        form("自由曲線", "控制點（x,y; x,y; …）", "0.5,0.5; 1,1; 1.5,0.5");
        // Three undo entries: the dragged wall, the typed wall at x = 3 and the curve; the
        // rejected forms add none.
        assertEquals(status(), 3, canvas.undoCount());
    }

    @Test public void clockwiseArcTurnsClockwiseAsDrawn() {
        editor();
        click(main, "弧牆");
        find(latestDialog().getWindow().getDecorView(), "順時針").performClick();
        // Start (1.8, 2.2) and end (0.8, 3.2) both lie 1.0 m from centre (0.8, 2.2). The start is
        // due +x of the centre and the end due +y, so the arc must span 90°.
        form(null, "起點 X（公尺）", "1.8", "起點 Y（公尺）", "2.2", "終點 X（公尺）", "0.8", "終點 Y（公尺）", "3.2",
                "圓心 X（公尺）", "0.8", "圓心 Y（公尺）", "2.2");
        // With y drawn downward, east of the centre to south of it clockwise is the quarter turn (+90° with y up).
        assertTrue(status(), status().startsWith("已新增弧形牆：90.0°"));
    }

    /**
     * Places two doors, edits one, then adds a window and a piece of furniture. The furniture is
     * rotated and deleted, and the saved openings are checked.
     */
    @Test public void objectMenuPlacesEditsAndRemoves() throws ReflectiveOperationException {
        PlanCanvasView canvas = editor();
        menu("物件", "門");
        for (View view : all(latestDialog().getWindow().getDecorView()))
            if (view instanceof Spinner operation && "型式".contentEquals(operation.getContentDescription())) operation.setSelection(1);
        form(null, "距牆起點（公尺）", "1", "寬度（公尺）", "0.8");
        menu("物件", "門");
        // find throws when the label is missing, so this asserts that the door dialog opens in add
        // mode.
        find(latestDialog().getWindow().getDecorView(), "新增門");
        form(null, "距牆起點（公尺）", "2.5", "寬度（公尺）", "0.8");
        click(main, "更多");
        click(main, "編輯");
        // In edit mode, a tap at world point (1.4, 0) on the wall selects a door, which the next
        // dialog must open in edit mode.
        tap(canvas, 1.4, 0);
        menu("物件", "門");
        find(latestDialog().getWindow().getDecorView(), "編輯門");
        form(null, "寬度（公尺）", "0.9");
        menu("物件", "窗");
        form(null, "牆編號", "1", "距牆起點（公尺）", "1", "寬度（公尺）", "1.2");
        menu("物件", "家具");
        form(null, "X（公尺）", "1", "Y（公尺）", "1", "寬度（公尺）", "oops", "深度（公尺）", "0.6");
        // A non-numeric width is rejected with the field named, and nothing is placed.
        assertEquals("寬度需為數字", dialogMessage());
        menu("物件", "家具");
        form(null, "X（公尺）", "1", "Y（公尺）", "1", "寬度（公尺）", "1", "深度（公尺）", "0.6");
        menu("物件", "旋轉家具");
        confirm();
        // Rotating the 1 × 0.6 m piece swaps its sides, so its width becomes 0.6.
        assertEquals(0.6, saved().furniture().get(0).widthMeters(), 1e-9);
        menu("物件", "刪除所選");
        PlanModel plan = saved();
        assertEquals(List.of(), plan.furniture());
        // Expected opening ids, in saved list order, after the door edit and the window placement.
        assertEquals(List.of("door-2", "door-1", "window-3"), plan.openings().stream().map(PlanModel.Opening::id).toList());
        PlanModel.Opening door = plan.openings().get(1);
        assertEquals(List.of(PlanModel.OpeningOperation.SLIDING, 0.9), List.of(door.operation(), door.widthMeters()));
        // The window, placed without choosing an operation, must be saved as FIXED.
        assertEquals(PlanModel.OpeningOperation.FIXED, plan.openings().get(2).operation());
    }

    @Test public void mepMenuRoutesObstaclesAndChecks() {
        PlanCanvasView canvas = editor();
        menu("管線", "新增或更新管線");
        form(null, "起點 X（公尺）", "0.5", "起點 Y（公尺）", "1.5", "終點 X（公尺）", "3.5", "終點 Y（公尺）", "1.5");
        // Giving the existing id route-1 updates that route to y = 1.2 instead of adding one, so
        // only one route remains.
        menu("管線", "新增或更新管線");
        form(null, "管線編號", "route-1", "起點 X（公尺）", "0.5", "起點 Y（公尺）", "1.2", "終點 X（公尺）", "3.5",
                "終點 Y（公尺）", "1.2");
        assertTrue(status().startsWith("已更新三維 MEP 路由「route-1」"));
        menu("管線", "新增障礙物");
        // The obstacle's plan box spans x 1.8–2.2 and y 0.8–1.6, across the route at y = 1.2, and
        // must report exactly one clash.
        form(null, "最小 X（公尺）", "1.8", "最小 Y（公尺）", "0.8", "最大 X（公尺）", "2.2", "最大 Y（公尺）", "1.6",
                "底部高程（公尺）", "2.2", "頂部高程（公尺）", "2.8");
        assertTrue(status().contains("現有路由衝突=1"));
        assertEquals(1, canvas.mepRoutes().size());
        assertEquals("obstacle-1", canvas.mepObstacles().get(0).id());
        menu("管線", "檢核管線");
        assertTrue(dialogMessage().startsWith("MEP_OBSTACLE_CLASH（route-1）"));
        menu("管線", "刪除障礙物");
        form(null, "障礙物編號", "obstacle-1");
        // With the obstacle removed, the check must pass.
        menu("管線", "檢核管線");
        assertEquals("通過", dialogMessage());
    }

    @Test public void undoRedoCountsStatusOverlayAndSelection() {
        editor();
        form("輸入模式", "起點 X（公尺）", "2", "起點 Y（公尺）", "0", "終點 X（公尺）", "2", "終點 Y（公尺）", "3");
        // The badge counts one undo entry for the typed wall, which also becomes the selection.
        assertEquals("1", badge("可復原筆數"));
        assertTrue(selection().startsWith("已選取牆"));
        click(main, "復原");
        // Undo moves the entry to the redo count and clears the selection.
        assertEquals(List.of("0", "1"), List.of(badge("可復原筆數"), badge("可重做筆數")));
        assertEquals("未選取物件", selection());
        click(main, "重做");
        assertEquals(List.of("1", "0"), List.of(badge("可復原筆數"), badge("可重做筆數")));
        View overlay = view("已重做上一筆平面編輯。");
        int overlayMillis = MobileUiFidelitySpec.referenceMobile().layout().workspaceStatusOverlayDurationMillis();
        // Idling one millisecond short of the configured duration must leave the overlay up; one
        // more millisecond must hide it.
        ShadowLooper.idleMainLooper(overlayMillis - 1, TimeUnit.MILLISECONDS);
        assertTrue(overlay.isShown());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(overlay.isShown());
    }

    @Test public void floorsDialogAddsRenamesSelectsAndRemoves() {
        editor();
        menu("1F", "新增樓層");
        confirm();
        // Adding a floor makes it current, so the floor button now reads 2F.
        assertEquals("2F", ((TextView) view("1F")).getText().toString());
        menu("1F", "重新命名");
        // Renames the current floor, 2F, to 二樓.
        form(null, "樓層名稱", "二樓");
        // Switches back to 1F, which must keep the shell's original room.
        menu("1F", "1F");
        PlanModel plan = saved();
        assertEquals(List.of("1F", "二樓"), plan.floors().stream().map(PlanModel.Floor::name).toList());
        assertEquals("1F", ((TextView) view("1F")).getText().toString());
        assertEquals("初始空間", plan.rooms().get(0).id());
        // Deleting the current floor, 1F, must leave only 二樓.
        menu("1F", "刪除樓層");
        confirm();
        assertEquals(List.of("二樓"), saved().floors().stream().map(PlanModel.Floor::name).toList());
    }

    @Test public void bottomActionsSitAtTheirCentresAndAddARoomOnTheCurrentFloor() {
        editor();
        List<Double> centres = MobileUiFidelitySpec.referenceMobile().workspaceBottomActionCenterRatios();
        List<String> actions = List.of("量測", "藍牙", "重設座標", "新增房間");
        for (int index = 0; index < actions.size(); index++) {
            View action = view(actions.get(index));
            View bar = (View) action.getParent();
            // Each action's centre, as a fraction of its bar's width, must lie within 0.01 of the
            // reference ratio for that position.
            assertEquals(centres.get(index), (action.getX() + action.getWidth() / 2.0) / bar.getWidth(), 0.01);
        }
        click(main, "更多");
        click(main, "平移");
        // After 平移, 重設座標 must also hand the tool back to 選取.
        click(main, "重設座標");
        assertTrue(view("選取").isSelected());
        menu("1F", "新增樓層");
        confirm();
        click(main, "新增房間");
        // The room is added to the newly made second floor, while the first floor keeps only its
        // original room.
        form(null, "寬度（公尺）", "3", "深度（公尺）", "2.5");
        PlanModel plan = saved();
        assertEquals(List.of("初始空間"), plan.floors().get(0).rooms().stream().map(PlanModel.Room::id).toList());
        assertEquals(List.of("room-1"), plan.floors().get(1).rooms().stream().map(PlanModel.Room::id).toList());
    }

    private PlanCanvasView editor() {
        // Opens the project's editor and returns the first PlanCanvasView in the window; throws if
        // none is found.
        click(main, "客廳");
        for (View view : all(main.getWindow().getDecorView())) if (view instanceof PlanCanvasView canvas) return canvas;
        throw new AssertionError("no editor canvas");
    }

    private View view(String label) {
        return find(main.getWindow().getDecorView(), label);
    }

    private String badge(String label) {
        return ((TextView) view(label)).getText().toString();
    }

    private String selection() {
        // Selection text is the third child of the 量測 button's grandparent; it depends on that
        // layout order.
        return ((TextView) ((android.view.ViewGroup) view("量測").getParent().getParent()).getChildAt(2)).getText().toString();
    }

    /** The status overlay's text. */
    private String status() {
        // The fourth child of the same parent holds the status overlay text.
        return ((TextView) ((android.view.ViewGroup) view("量測").getParent().getParent()).getChildAt(3)).getText().toString();
    }

    /** Opens the dialog by its button (unless null), types label/value pairs and confirms. */
    private void form(String button, String... labelsAndValues) {
        if (button != null) click(main, button);
        // Labels and values alternate, so an odd count of strings ends in an
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < labelsAndValues.length; index += 2) type(labelsAndValues[index], labelsAndValues[index + 1]);
        confirm();
    }

    /** Opens a menu by its button (behind 更多 when needed) and picks the item that starts with the label. */
    private void menu(String button, String item) {
        // 更多 is opened only when the button is hidden. The first item whose text starts with the
        // given label is picked; none throws.
        if (!view(button).isShown()) click(main, "更多");
        click(main, button);
        ListView list = latestDialog().getListView();
        for (int index = 0; index < list.getCount(); index++) {
            if (list.getItemAtPosition(index).toString().startsWith(item)) {
                list.performItemClick(null, index, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private PlanModel saved() {
        click(main, "儲存");
        return new AndroidPlanStore(main).restore().orElseThrow();
    }

    /** Taps where the canvas draws the world point. */
    private static void tap(PlanCanvasView canvas, double x, double y) throws ReflectiveOperationException {
        // Draws once into an off-screen bitmap, then reaches the private toScreenX and toScreenY
        // by reflection, so the tap lands where that draw put the world point.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        Method toScreenX = PlanCanvasView.class.getDeclaredMethod("toScreenX", double.class);
        Method toScreenY = PlanCanvasView.class.getDeclaredMethod("toScreenY", double.class);
        toScreenX.setAccessible(true);
        toScreenY.setAccessible(true);
        float screenX = (float) toScreenX.invoke(canvas, x), screenY = (float) toScreenY.invoke(canvas, y);
        // Down and up at the same point 50 ms apart make a tap with no movement.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, screenX, screenY, 0));
    }

    private static void drag(PlanCanvasView canvas, float from, float to) {
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // Drags at mid height between fractions of the width, with down, move and up events at 0,
        // 50 and 100 ms.
        float y = canvas.getHeight() * 0.5f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, canvas.getWidth() * from, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, canvas.getWidth() * to, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, canvas.getWidth() * to, y, 0));
    }
}
