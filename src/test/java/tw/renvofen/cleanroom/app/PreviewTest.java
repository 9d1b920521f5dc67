package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.SpatialSceneComposer;
import tw.renvofen.cleanroom.WalkthroughNavigator;

/** The 3D preview: V1–V3, D1, and the GL walkthrough camera's direction. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /** The slip: the GL walkthrough camera looked along (sin yaw, cos yaw) while walking went along (cos yaw, sin yaw). */
    @Test public void glWalkthroughCameraLooksWhereTheNavigatorWalks() throws Exception {
        PlanModel plan = new NewProjectPlanFactory().rectangularShell(6, 4);
        PlanGlSceneView view = new PlanGlSceneView(RuntimeEnvironment.getApplication());
        view.importWorkspaceState(PreviewWorkspaceState.capture("p", plan.activeFloorId(),
                SpatialSceneComposer.ViewState.birdEye()), "p", plan.activeFloorId());
        view.setPlan(plan);
        view.setViewMode(SpatialSceneComposer.ViewMode.WALKTHROUGH);
        Object renderer = field(view, "renderer");
        Object frame = field(renderer, "pending");
        Method camera = renderer.getClass().getDeclaredMethod("cameraMatrix", frame.getClass(), float.class);
        camera.setAccessible(true);
        float[] viewProjection = (float[]) camera.invoke(renderer, frame, 1f);
        var before = (WalkthroughNavigator.Pose) field(frame, "pose");
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 800, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500, 715, 0));
        var after = (WalkthroughNavigator.Pose) field(field(renderer, "pending"), "pose");
        double walked = Math.hypot(after.x() - before.x(), after.y() - before.y());
        assertEquals(0.5, walked, 1e-6);
        // The spot walked to, on the gaze line (eye 1.62 m, dipping 0.14 m per metre), is at the screen centre.
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, viewProjection, 0,
                new float[] {(float) after.x(), (float) (1.62 - 0.14 * walked), (float) after.y(), 1f}, 0);
        assertTrue(clip[3] > 0);
        assertEquals(0f, clip[0] / clip[3], 1e-4f);
        assertEquals(0f, clip[1] / clip[3], 1e-4f);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
