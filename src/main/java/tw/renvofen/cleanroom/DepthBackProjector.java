/*
 * Turns a normalised image point on a depth frame into a world-space position. sample checks its
 * arguments, gathers the valid readings in a square pixel window around the point and takes their
 * median depth. It then deprojects the window centre through the frame's pinhole intrinsics and
 * maps it by the camera-to-world pose. Every outcome is a Sample whose constructor requires
 * accepted results to carry no issues and a finite positive depth, and rejected results to name at
 * least one issue.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Back-projects a measured depth sample into world space through the
 * pinhole model and the frame's camera-to-world pose.
 */
public final class DepthBackProjector {
    /**
     * Static-only utility; it cannot be instantiated.
     */
    private DepthBackProjector() {}

    /**
     * u and v are fractions of the image width and height in [0, 1], windowRadiusPx is the
     * half-size of the pixel window, and minConfidence is the lowest confidence kept, in [0, 1].
     */
    public static Sample sample(
        DepthFrameMeshBuilder.DepthFrame frame,
        double u,
        double v,
        int windowRadiusPx,
        double minConfidence
    ) {
        Objects.requireNonNull(frame, "depth frame required");
        final List<String> issues = new ArrayList<>();

        if (!Double.isFinite(u) || !Double.isFinite(v) || u < 0.0 || u > 1.0 || v < 0.0 || v > 1.0) {
            issues.add("BACKPROJECT_UV_OUT_OF_RANGE");
        }
        if (windowRadiusPx < 0) {
            issues.add("BACKPROJECT_WINDOW_RADIUS_INVALID");
        }
        if (!Double.isFinite(minConfidence) || minConfidence < 0.0 || minConfidence > 1.0) {
            issues.add("BACKPROJECT_MIN_CONFIDENCE_INVALID");
        }
        // All argument problems are collected before returning, so a caller sees every failing
        // check at once, and the frame's pixels are never read on this path.
        if (!issues.isEmpty()) {
            return new Sample(false, 0.0, 0.0, 0.0, 0.0, 0.0, issues);
        }

        final int width = frame.width();
        final int height = frame.height();
        // Maps the fraction onto pixel indices 0 to width - 1; with width 640 and u = 0.5, 639 *
        // 0.5 = 319.5 rounds to 320.
        final int centerU = (int) Math.round((width - 1) * u);
        final int centerV = (int) Math.round((height - 1) * v);

        // Collect a small neighbourhood and report its median so one bad
        // pixel cannot become the answer.
        final int fromU = Math.max(0, centerU - windowRadiusPx);
        // Each bound is clamped to the image, so a window near an edge holds fewer pixels, and
        // radius 0 uses only the centre pixel.
        final int toU = Math.min(width - 1, centerU + windowRadiusPx);
        final int fromV = Math.max(0, centerV - windowRadiusPx);
        final int toV = Math.min(height - 1, centerV + windowRadiusPx);

        final float[] depth = frame.depthMeters();
        final float[] confidence = frame.confidence();
        final List<double[]> valid = new ArrayList<>();
        for (int py = fromV; py <= toV; py++) {
            for (int px = fromU; px <= toU; px++) {
                final int index = py * width + px;
                final double meters = depth[index];
                final double conf = confidence[index];
                // Keeps a pixel only if its depth is finite and positive and its confidence is
                // finite and within [minConfidence, 1]; NaN depths from Depth16Codec fail the
                // first test.
                if (Double.isFinite(meters) && meters > 0.0 && Double.isFinite(conf)
                    && conf >= minConfidence && conf <= 1.0) {
                    valid.add(new double[]{meters, conf});
                }
            }
        }
        // This case always returns the single fixed issue code.
        if (valid.isEmpty()) {
            return new Sample(
                false,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                List.of("BACKPROJECT_WINDOW_NO_VALID_SAMPLES")
            );
        }

        // The pairs are sorted by depth alone, so the reported confidence belongs to the
        // middle-depth samples rather than being the median of all confidences.
        valid.sort((a, b) -> Double.compare(a[0], b[0]));
        final int size = valid.size();
        final double medianMeters;
        final double medianConfidence;
        if (size % 2 == 1) {
            final double[] middle = valid.get(size / 2);
            medianMeters = middle[0];
            medianConfidence = middle[1];
        } else {
            // An even count averages the two middle entries: depths 1.0, 1.2, 1.4 and 5.0 give
            // (1.2 + 1.4) / 2 = 1.3 m, ignoring the 5.0 outlier.
            final double[] lower = valid.get(size / 2 - 1);
            final double[] upper = valid.get(size / 2);
            medianMeters = (lower[0] + upper[0]) / 2.0;
            medianConfidence = (lower[1] + upper[1]) / 2.0;
        }

        // Classic pinhole deprojection at the window centre.
        final double cameraX = (centerU - frame.intrinsics().cx()) * medianMeters / frame.intrinsics().fx();
        // Both axes use the rounded centre pixel, not the window pixels; for example, centre row
        // 340, cy 240, depth 2 m and fy 500 give Y = 100 * 2 / 500 = 0.4 m.
        final double cameraY = (centerV - frame.intrinsics().cy()) * medianMeters / frame.intrinsics().fy();
        // The camera-frame point (X, Y, depth) is mapped into world coordinates by the frame's
        // pose.
        final SceneMeshModel.Vec3 world = frame.cameraToWorld().transform(
            cameraX,
            cameraY,
            medianMeters
        );
        return new Sample(
            true,
            world.x(),
            world.y(),
            world.z(),
            medianMeters,
            medianConfidence,
            Collections.emptyList()
        );
    }

    /**
     * Outcome of sample; a rejected result carries zero coordinates, depth and confidence along
     * with its issue codes.
     */
    public record Sample(
        boolean accepted,
        double x,
        double y,
        double z,
        double depthMeters,
        double confidence,
        List<String> issues
    ) {
        public Sample {
            // Copies issues into an unmodifiable list, so later changes to the caller's list are
            // not seen; a null list throws NullPointerException.
            issues = List.copyOf(Objects.requireNonNull(issues, "issues"));
            if (accepted && !issues.isEmpty()) {
                throw new IllegalArgumentException("accepted sample must not carry issues");
            }
            if (!accepted && issues.isEmpty()) {
                throw new IllegalArgumentException("rejected sample must explain its issues");
            }
            if (accepted
                && (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(depthMeters) || depthMeters <= 0.0)) {
                throw new IllegalArgumentException(
                    "accepted sample must report a finite, positive depth"
                );
            }
        }
    }
}
