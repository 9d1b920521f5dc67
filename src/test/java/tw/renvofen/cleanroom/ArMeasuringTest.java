/*
 * Checks the AR measuring path on plain values: a two-point rangefinder that accepts or rejects a
 * pair by tracking state, a pose adapter that turns an OpenGL camera matrix into a room pose, a
 * raw depth decoder whose frames that pose places, and a depth volume whose voxel weights stop at
 * a cap. The depth test reuses the pose test's matrix, so its centre vertex must land where the
 * pose test puts a point 2 m ahead.
 */
package tw.renvofen.cleanroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The AR camera's rangefinder, its pose convention and the raw depth frames built with it. */
@RunWith(RobolectricTestRunner.class)
public class ArMeasuringTest {
    /** A camera 1.5 m up, looking along −z: ARCore's column-major OpenGL camera-to-world. */
    private static final float[] CAMERA_UP_1_5 = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1.5f, 0, 1};

    /**
     * Both points share y and z and differ by 3 in x, so the distance is exactly 3 m.
     */
    @Test public void rangefinderAcceptsAThreeMetrePairAndRejectsAPointNotTracking() {
        var a = new ArCameraRangefinder.WorldPoint("A-1", 0, 1, -1.5, "PLANE", true, 1, Double.NaN);
        var b = new ArCameraRangefinder.WorldPoint("B-2", 3, 1, -1.5, "PLANE", true, 2, Double.NaN);
        ArCameraRangefinder.Measurement measured = ArCameraRangefinder.measure("m-1", a, b);
        assertTrue(measured.accepted());
        assertEquals(3.0, measured.meters(), 1e-9);
        assertTrue(Double.isFinite(measured.uncertaintyMeters()) && measured.uncertaintyMeters() > 0);
        assertTrue(ArCameraRangefinder.toJson(measured).contains("\"distance_m\":3.0"));

        // Same place as B but not tracking; the single expected issue names point B, so the
        // tracking point A adds no issue.
        var lost = new ArCameraRangefinder.WorldPoint("B-3", 3, 1, -1.5, "PLANE", false, 3, 0.9);
        ArCameraRangefinder.Measurement rejected = ArCameraRangefinder.measure("m-2", a, lost);
        assertFalse(rejected.accepted());
        assertEquals(List.of("POINT_B_NOT_TRACKING"), rejected.issues());
    }

    @Test public void poseAdapterPutsDepthInFrontOfTheCamera() {
        // The matrix's translation column holds (0, 1.5, 0), so a point at depth 2 straight ahead
        // comes out 1.5 m up and 2 m along −z.
        ArCorePoseAdapter.Result pose = ArCorePoseAdapter.fromOpenGlCameraPose(CAMERA_UP_1_5, true);
        assertTrue(pose.accepted());
        SceneMeshModel.Vec3 centre = pose.pose().transform(0, 0, 2);
        assertArrayEquals(new double[] {0, 1.5, -2}, new double[] {centre.x(), centre.y(), centre.z()}, 1e-9);
        // Right and down in the image are right and down in the room.
        SceneMeshModel.Vec3 rightBelow = pose.pose().transform(0.5, 0.5, 2);
        // x = 0.5 passes through while y = 0.5 lowers the height from 1.5 to 1.0, so camera +y
        // points down in the room.
        assertArrayEquals(new double[] {0.5, 1.0, -2}, new double[] {rightBelow.x(), rightBelow.y(), rightBelow.z()}, 1e-9);
        assertEquals(List.of("ARCORE_POSE_NOT_TRACKING"), ArCorePoseAdapter.fromOpenGlCameraPose(CAMERA_UP_1_5, false).issues());
    }

    @Test public void rawDepthFrameIsPosedByThePoseAdapter() {
        // 3 × 3 at 2 m (little-endian millimetres, rows padded to 8 bytes), one sample missing.
        byte[] depth = new byte[24];
        byte[] confidence = new byte[9];
        // Each row starts 8 bytes after the last and each sample takes 2 bytes, so pixel 4 (row 1,
        // column 1) sits at 8 + 2 = 10; 0xD0, 0x07 read little-endian give 2000 mm.
        for (int pixel = 0; pixel < 9; pixel++) {
            int offset = pixel / 3 * 8 + pixel % 3 * 2;
            depth[offset] = (byte) 0xD0; depth[offset + 1] = 0x07;
            confidence[pixel] = (byte) 255;
        }
        // Zeroing pixel 0 is the missing sample, which the decoder must turn into NaN rather than
        // 0 m.
        depth[0] = 0; depth[1] = 0;
        var intrinsics = new DepthFrameMeshBuilder.Intrinsics(2, 2, 1, 1);
        var adapter = new ArCoreRawDepthFrameAdapter();
        ArCoreRawDepthFrameAdapter.Result decoded = adapter.decode(new ArCoreRawDepthFrameAdapter.Input("s", "f-1", 1000, 7, 7,
                3, 3, 8, depth, 3, confidence, CAMERA_UP_1_5, true, intrinsics, SpatialSurveySession.EvidenceStatus.INFERRED));
        assertTrue(decoded.accepted());
        assertTrue(Float.isNaN(decoded.frame().depthMeters()[0]));
        assertEquals(2.0f, decoded.frame().depthMeters()[4], 0f);
        DepthFrameMeshBuilder.Result mesh = new DepthFrameMeshBuilder().build(decoded.frame());
        // Nine samples less the zeroed one leave eight vertices, and the fourth must sit at (0,
        // 1.5, −2), the point the pose test puts 2 m ahead.
        assertEquals(8, mesh.vertices().size());
        SceneMeshModel.Vec3 centre = mesh.vertices().get(3);
        assertArrayEquals(new double[] {0, 1.5, -2}, new double[] {centre.x(), centre.y(), centre.z()}, 1e-6);

        // Only the tracking flag and frame ids change, and the rejection carries the pose
        // adapter's issue code.
        assertEquals(List.of("ARCORE_POSE_NOT_TRACKING"), adapter.decode(new ArCoreRawDepthFrameAdapter.Input("s", "f-2", 1000, 8, 8,
                3, 3, 8, depth, 3, confidence, CAMERA_UP_1_5, false, intrinsics, SpatialSurveySession.EvidenceStatus.INFERRED)).issues());
    }

    @Test public void scanVolumeStaysBoundedOnceVoxelsReachTheirWeightCap() {
        // One pixel at 2 m, fully confident, seen 65 times: one more than the 64 weight cap.
        DepthTsdfVolume volume = new DepthTsdfVolume();
        for (int frame = 1; frame <= 65; frame++) {
            assertTrue(volume.integrate(new DepthFrameMeshBuilder.DepthFrame("s", "f-" + frame, frame, 1, 1,
                    new float[] {2f}, new float[] {1f}, new DepthFrameMeshBuilder.Intrinsics(1, 1, 0, 0),
                    DepthFrameMeshBuilder.Pose.identity(), SpatialSurveySession.EvidenceStatus.INFERRED)).accepted());
        }
        // After 65 integrations of the same confident 2 m sample, every voxel holds weight 64, so
        // the weight does not grow past the cap.
        for (DepthTsdfVolume.VoxelSample voxel : volume.snapshot()) assertEquals(64.0, voxel.weight(), 1e-9);
    }
}
