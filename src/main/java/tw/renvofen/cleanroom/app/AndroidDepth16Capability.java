/*
 * Reports what a camera2 camera advertises for depth output and derives depth intrinsics from its
 * calibration. inspect reads one camera's characteristics, checks for the DEPTH_OUTPUT capability,
 * picks the largest DEPTH16 output size by area and records a readable reason. inspectAll runs
 * inspect for every camera id and returns an unmodifiable list sorted by id. readIntrinsics takes
 * a CameraDepthSupport that reports usable and rescales the lens calibration from the active pixel
 * array to that largest DEPTH16 size. It returns empty when the calibration is missing or
 * rejected.
 */
package tw.renvofen.cleanroom.app;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;

final class AndroidDepth16Capability {
    CameraDepthSupport inspect(CameraManager manager, String cameraId) throws CameraAccessException {
        if (manager == null) throw new IllegalArgumentException("camera manager is required");
        if (cameraId == null || cameraId.isBlank()) throw new IllegalArgumentException("camera id is required");
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        // A null capability array counts as no capability, because contains returns false for it.
        boolean depthOutputCapability = contains(
                characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT
        );
        StreamConfigurationMap streamMap = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        );
        Size[] outputSizes = streamMap == null ? null : streamMap.getOutputSizes(ImageFormat.DEPTH16);
        int largestWidth = 0;
        int largestHeight = 0;
        if (outputSizes != null) {
            for (Size size : outputSizes) {
                if (size == null) continue;
                // Areas are compared as longs, and null entries are skipped; because the
                // comparison is strictly greater-than, the first of several equally large sizes is
                // kept.
                long area = (long) size.getWidth() * size.getHeight();
                long current = (long) largestWidth * largestHeight;
                if (area > current) {
                    largestWidth = size.getWidth();
                    largestHeight = size.getHeight();
                }
            }
        }
        // Both dimensions stay zero when no DEPTH16 size was found, which the record constructor
        // requires to match depth16Output being false.
        boolean depth16Output = largestWidth > 0 && largestHeight > 0;
        String reason;
        // The reason reflects the first failing check, so a camera lacking the capability reports
        // that even if it lists DEPTH16 sizes.
        if (!depthOutputCapability) {
            reason = "camera does not advertise DEPTH_OUTPUT capability";
        } else if (!depth16Output) {
            reason = "camera advertises depth but no DEPTH16 output size";
        } else {
            reason = "DEPTH16 output is advertised; runtime frame delivery still requires a reader test";
        }
        return new CameraDepthSupport(
                cameraId,
                depthOutputCapability,
                depth16Output,
                largestWidth,
                largestHeight,
                reason
        );
    }

    List<CameraDepthSupport> inspectAll(CameraManager manager) throws CameraAccessException {
        if (manager == null) throw new IllegalArgumentException("camera manager is required");
        List<CameraDepthSupport> values = new ArrayList<>();
        for (String cameraId : manager.getCameraIdList()) {
            values.add(inspect(manager, cameraId));
        }
        // Sorting by id gives an order that does not depend on the order getCameraIdList returns.
        values.sort(Comparator.comparing(CameraDepthSupport::cameraId));
        return List.copyOf(values);
    }

    Optional<DepthFrameMeshBuilder.Intrinsics> readIntrinsics(CameraManager manager, CameraDepthSupport support)
            throws CameraAccessException {
        if (manager == null) throw new IllegalArgumentException("camera manager is required");
        if (support == null || !support.usable()) {
            throw new IllegalArgumentException("usable DEPTH16 camera support is required");
        }
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(support.cameraId());
        float[] calibration = characteristics.get(
                CameraCharacteristics.LENS_INTRINSIC_CALIBRATION
        );
        Rect activeArray = characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
        );
        // Only the first four calibration entries are read, which in camera2's order are f_x, f_y,
        // c_x and c_y, so a shorter array gives no intrinsics.
        if (calibration == null || calibration.length < 4 || activeArray == null
                || activeArray.width() <= 0 || activeArray.height() <= 0) {
            return Optional.empty();
        }
        // Rescale the active-array calibration to the largest DEPTH16 output size.
        double xScale = (double) support.largestWidth() / activeArray.width();
        double yScale = (double) support.largestHeight() / activeArray.height();
        try {
            // The principal point is first made relative to the active array's top-left corner and
            // then scaled; the focal lengths need only scaling.
            return Optional.of(new DepthFrameMeshBuilder.Intrinsics(
                    calibration[0] * xScale,
                    calibration[1] * yScale,
                    (calibration[2] - activeArray.left) * xScale,
                    (calibration[3] - activeArray.top) * yScale
            ));
        } catch (IllegalArgumentException invalid) {
            // When the Intrinsics constructor rejects the derived values, the result is empty
            // instead of an exception.
            return Optional.empty();
        }
    }

    private static boolean contains(int[] values, int expected) {
        if (values == null) return false;
        for (int value : values) if (value == expected) return true;
        return false;
    }

    /**
     * Holds one camera's depth support. Its constructor requires a non-blank identity and reason
     * and non-negative dimensions, and depth16Output must be true exactly when both dimensions are
     * positive.
     */
    record CameraDepthSupport(
            String cameraId,
            boolean depthOutputCapability,
            boolean depth16Output,
            int largestWidth,
            int largestHeight,
            String reason
    ) {
        CameraDepthSupport {
            if (cameraId == null || cameraId.isBlank() || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("camera capability identity and reason are required");
            }
            if (largestWidth < 0 || largestHeight < 0) {
                throw new IllegalArgumentException("camera capability dimensions cannot be negative");
            }
            if (depth16Output != (largestWidth > 0 && largestHeight > 0)) {
                throw new IllegalArgumentException("DEPTH16 dimensions must agree with capability flag");
            }
        }

        boolean usable() {
            // Both the capability and a DEPTH16 size are needed; readIntrinsics refuses support
            // that is not usable.
            return depthOutputCapability && depth16Output;
        }
    }
}
