/*
 * Opens a stored two-room project (living room 5 × 4 m, bedroom 3 × 4 m, sharing the wall at x =
 * 5) from the projects screen, then exercises the editor's 3D preview. Covered are the rail
 * (hiding walls and toggling furniture), walkthrough movement and its wall stop, keeping yaw and
 * zoom across leaving and reopening, and style DNA validation and storage. The last test builds a
 * PlanGlSceneView directly. It reads the renderer's private renderer and pending fields and pose,
 * and calls cameraMatrix through reflection, to check that the walkthrough camera looks along the
 * walking direction. Views are found by type or label, and gestures are sent as synthetic
 * MotionEvents.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.findOrNull;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.PlanEditor;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlannerWorkspace;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.SpatialSceneComposer;
import tw.renvofen.cleanroom.WalkthroughNavigator;

/**
 * The 3D preview from the editor: its rail, walkthrough, kept camera and category fan, the style DNA,
 * and the GL walkthrough camera's direction.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Native graphics, so drawing produces real pixels that the bitmap comparison below can tell
     * apart.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void railHidesWallsAndMoreCountsFollowTheFurnitureToggle() {
        MainActivity main = twoRoomEditor();
        click(main, "3D");
        PlanPerspectiveView view = perspective(main);
        // The preview's content description sums up its mode and whether walls are shown.
        assertTrue(String.valueOf(view.getContentDescription()).contains("模式 鳥瞰，牆體 顯示"));
        Bitmap withWalls = picture(view);
        click(main, "無牆");
        assertTrue(String.valueOf(view.getContentDescription()).contains("牆體 隱藏"));
        assertFalse(withWalls.sameAs(picture(view)));
        click(main, "更多");
        // 更多 toggles furniture: the first press shows 0 of the 2 pieces and the second shows both.
        // The 7 parts are the pieces' combined components.
        assertTrue(dialogMessage(), dialogMessage().contains("家具 2 件（7 個部件），顯示 0 件"));
        click(main, "更多");
        assertTrue(dialogMessage(), dialogMessage().contains("家具 2 件（7 個部件），顯示 2 件"));
        click(main, "硬裝");
        assertNotNull(findOrNull(main.getWindow().getDecorView(), "風格 DNA"));
    }

    private static Bitmap picture(View view) {
        // Renders the view at its laid-out size, so it must already have been measured and laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test public void walkingForwardFollowsTheViewUntilTheWallStopsIt() {
        MainActivity main = twoRoomEditor();
        click(main, "漫遊");
        PlanPerspectiveView view = perspective(main);
        // The start yaw comes from the exported view state; the walking direction is checked
        // against it below.
        double yaw = Math.toRadians(view.exportWorkspaceState("p", "f").viewState().yawDegrees());
        double[] start = position(main);
        // Each upward 170 px drag moves the camera forward; three drags are enough to reach the
        // shared wall.
        for (int step = 0; step < 3; step++) drag(view, 0, -170);
        double[] end = position(main);
        assertTrue(status(main), status(main).endsWith("牆體阻擋"));
        // Stopped within a 5 cm step of the camera radius (0.18 m) before the shared wall at x = 5, having walked
        // along (cos yaw, sin yaw).
        assertEquals(4.8, end[0], 0.03);
        // The path's slope matches tan(yaw), so the walk followed the view direction.
        assertEquals(Math.tan(yaw), (end[1] - start[1]) / (end[0] - start[0]), 0.02);
        click(main, "2D");
        // 2D brings back the plan canvas.
        assertTrue(all(main.getWindow().getDecorView()).stream().anyMatch(shown -> shown instanceof PlanCanvasView));
    }

    @Test public void leavingAndReopeningThePreviewKeepsYawAndZoom() {
        MainActivity main = twoRoomEditor();
        click(main, "3D");
        PlanPerspectiveView view = perspective(main);
        // A horizontal drag turns the view.
        drag(view, 100, 0);
        long now = android.os.SystemClock.uptimeMillis();
        // The second finger lands at a spread of 200 px and then spreads to 410 px; the zoom ends
        // at 1.5 below.
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, 410));
        // The first finger lifts; the other, at 705, drags on by 10 px, which turns 3° more.
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_UP, 410));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 715, 800, 0));
        SpatialSceneComposer.ViewState turned = view.exportWorkspaceState("p", "f").viewState();
        assertEquals(41.0, turned.yawDegrees(), 1e-4);
        assertEquals(1.5, turned.zoom(), 1e-6);
        // Goes back to the projects list and reopens the same project, so the preview is built
        // anew.
        main.onBackPressed();
        click(main, "兩房");
        click(main, "3D");
        SpatialSceneComposer.ViewState restored = perspective(main).exportWorkspaceState("p", "f").viewState();
        // The reopened preview's yaw and zoom match the values from before leaving.
        assertEquals(turned.yawDegrees(), restored.yawDegrees(), 1e-9);
        assertEquals(turned.zoom(), restored.zoom(), 1e-9);
    }

    @Test public void styleWithoutAccentIsFlaggedAndAFullOneIsSavedWithTheProject() {
        MainActivity main = twoRoomEditor();
        click(main, "3D");
        click(main, "設置");
        // Clearing the accent colour must flag PALETTE_ACCENT_MISSING.
        type("輔色（#RRGGBB）", "");
        confirm();
        assertTrue(dialogMessage(), dialogMessage().contains("PALETTE_ACCENT_MISSING"));
        // A separate toolbox activity saves a complete style, which validates as 通過.
        MainActivity toolbox = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "toolbox")).setup().get();
        click(toolbox, "風格 DNA");
        type("風格名稱", "清水模"); type("輔色（#RRGGBB）", "#2F6F8F");
        confirm();
        assertEquals("通過", dialogMessage());
        // Reopens without storing the plan again, so the style saved from the toolbox is what the
        // dialog loads.
        MainActivity reopened = twoRoomEditor(false);
        click(reopened, "3D");
        click(reopened, "設置");
        assertEquals("清水模", field("風格名稱"));
        assertEquals("#2F6F8F", field("輔色（#RRGGBB）"));
    }

    /** The GL walkthrough camera looks where the navigator walks: along (cos yaw, sin yaw). */
    @Test public void glWalkthroughCameraLooksWhereTheNavigatorWalks() throws Exception {
        PlanModel plan = new NewProjectPlanFactory().rectangularShell(6, 4);
        PlanGlSceneView view = new PlanGlSceneView(RuntimeEnvironment.getApplication());
        // Imports a bird's-eye state for this project and floor before the plan and walkthrough
        // mode are set.
        view.importWorkspaceState(PreviewWorkspaceState.capture("p", plan.activeFloorId(),
                SpatialSceneComposer.ViewState.birdEye()), "p", plan.activeFloorId());
        view.setPlan(plan);
        view.setViewMode(SpatialSceneComposer.ViewMode.WALKTHROUGH);
        Object renderer = field(view, "renderer");
        Object frame = field(renderer, "pending");
        Method cameraMatrix = renderer.getClass().getDeclaredMethod("cameraMatrix", frame.getClass(), float.class);
        cameraMatrix.setAccessible(true);
        // Takes the view-projection matrix from the frame before the drag, with a second argument
        // of 1.
        float[] viewProjection = (float[]) cameraMatrix.invoke(renderer, frame, 1f);
        var before = (WalkthroughNavigator.Pose) field(frame, "pose");
        // An upward 85 px drag walks 0.5 m.
        drag(view, 0, -85);
        var after = (WalkthroughNavigator.Pose) field(field(renderer, "pending"), "pose");
        double walked = Math.hypot(after.x() - before.x(), after.y() - before.y());
        assertEquals(0.5, walked, 1e-6);
        // The spot walked to, on the gaze line (eye 1.62 m, dipping 0.14 m per metre), is at the screen centre.
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, viewProjection, 0,
                new float[] {(float) after.x(), (float) (1.62 - 0.14 * walked), (float) after.y(), 1f}, 0);
        // A positive w puts the point in front of the camera; x/w = y/w = 0 places it at the
        // screen centre.
        assertTrue(clip[3] > 0);
        assertEquals(0f, clip[0] / clip[3], 1e-4f);
        assertEquals(0f, clip[1] / clip[3], 1e-4f);
    }

    private static MainActivity twoRoomEditor() {
        return twoRoomEditor(true);
    }

    /** The projects screen over a stored plan of two rooms (door between them, a window, a sofa and a bed), opened. */
    private static MainActivity twoRoomEditor(boolean store) {
        if (store) {
            PlanModel plan = new PlanEditor().addRectangularRoom(new PlanModel(), "客廳", 0, 0, 5, 4);
            // The bedroom starts at x = 5, where the living room ends, so the two rooms share that
            // wall.
            plan = new PlanEditor().addRectangularRoom(plan, "臥室", 5, 0, 3, 4);
            plan.addOpening("門", PlanModel.OpeningType.DOOR, 1, 2.6, 0.9);
            plan.addOpening("窗", PlanModel.OpeningType.WINDOW, 0, 1.5, 1.5);
            plan.addFurniture("沙發", "sofa", 0.5, 3.0, 2.0, 0.8, 0.2);
            plan.addFurniture("床", "bed", 6.0, 1.0, 1.5, 2.0, 0.2);
            PlannerWorkspace workspace = new PlannerWorkspace("two-rooms");
            workspace.replacePlan(plan);
            workspace.commit("兩房");
            // Stores the committed plan under id two-rooms with the display name 兩房, which the
            // projects screen lists.
            new AndroidPlanStore(RuntimeEnvironment.getApplication()).create("two-rooms", "兩房", workspace.exportLatest(), 1);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "projects")).setup().get();
        // Opens the project by its listed name.
        click(main, "兩房");
        return main;
    }

    private static PlanPerspectiveView perspective(MainActivity main) {
        for (View view : all(main.getWindow().getDecorView())) if (view instanceof PlanPerspectiveView found) return found;
        throw new AssertionError("no 2.5D preview");
    }

    private static String status(MainActivity main) {
        for (View view : all(main.getWindow().getDecorView())) {
            // The walkthrough status is the text that starts with 漫遊模式.
            if (view instanceof TextView text && text.getText().toString().startsWith("漫遊模式")) return text.getText().toString();
        }
        throw new AssertionError("no walkthrough status");
    }

    private static double[] position(MainActivity main) {
        // Reads the position from "位置 x, y m"; the pattern matches only digits and dots, so
        // negative coordinates do not match.
        Matcher matcher = Pattern.compile("位置 ([\\d.]+), ([\\d.]+) m").matcher(status(main));
        assertTrue(status(main), matcher.find());
        return new double[] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))};
    }

    private static String field(String label) {
        for (View view : all(latestDialog().getWindow().getDecorView())) {
            // Matches an input by its content description, which holds the field's label.
            if (view instanceof EditText input && label.contentEquals(input.getContentDescription())) return input.getText().toString();
        }
        throw new AssertionError("no field labelled " + label);
    }

    private static void drag(View view, float dx, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        // A one-finger drag from (500, 800): down, a single move by (dx, dy) at +20 ms, then up at
        // +40 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 800, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 500 + dx, 800 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 500 + dx, 800 + dy, 0));
    }

    /** Two fingers on a horizontal line, spread apart by the given distance. */
    private static MotionEvent pinch(long time, int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int index = 0; index < 2; index++) {
            properties[index].id = index;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Pointer 0 sits left of x = 500 and pointer 1 to its right. For example, a spread of
            // 410 places them at 295 and 705.
            coords[index].x = 500 + (index == 0 ? -spread : spread) / 2;
            coords[index].y = 800;
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
