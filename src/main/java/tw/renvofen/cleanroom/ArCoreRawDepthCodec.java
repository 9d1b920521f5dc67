/*
 * Decodes an ARCore D_16 depth plane and a Y8 confidence plane, each stored as rows padded to a
 * byte stride, into two packed row-major float arrays of width*height. decode checks dimensions,
 * strides and plane lengths before reading any byte, then converts each pixel to metres and a 0..1
 * score. decodeFrame runs decode and places its arrays, with the caller's ids, intrinsics, pose
 * and scale status, into a DepthFrameMeshBuilder.DepthFrame. Decoded checks its arrays against its
 * dimensions and clones them on the way in and out.
 */
package tw.renvofen.cleanroom;

import java.util.Objects;

/**
 * Converts ARCore's image-resolution {@code D_16} depth array and Y8 confidence array into
 * frame arrays. Sensor-invalid depth becomes {@code NaN}; well-observed points have a
 * finite depth and finite [0,1] confidence.
 */
public final class ArCoreRawDepthCodec {
    /**
     * Checked as a long product in validateDimensions, so width*height always fits in an int
     * before Math.multiplyExact and the array allocation.
     */
    private static final int MAX_PIXELS = 8_000_000;

    public Decoded decode(int width, int height, int depthRowStrideBytes, byte[] depthPlaneBytes, int confidenceRowStrideBytes, byte[] confidencePlaneBytes) {
        validateDimensions(width, height);
        Objects.requireNonNull(depthPlaneBytes, "ARCore raw depth plane bytes required");
        Objects.requireNonNull(confidencePlaneBytes, "ARCore confidence plane bytes required");
        // Each sample takes two bytes, so a 640-wide image needs a stride of at least 1280, and an
        // odd stride is refused.
        if (depthRowStrideBytes < width * 2 || (depthRowStrideBytes & 1) != 0) throw new IllegalArgumentException("D_16 row stride must fit 16-bit samples");
        if (confidenceRowStrideBytes < width) throw new IllegalArgumentException("Y8 row stride must fit one byte per sample");
        long depthRequired = (long) depthRowStrideBytes * height;
        long confidenceRequired = (long) confidenceRowStrideBytes * height;
        // The whole stride*height span is required, including the last row's padding; for example
        // 640x480 with stride 1280 needs 614,400 depth bytes.
        if (depthRequired > depthPlaneBytes.length || confidenceRequired > confidencePlaneBytes.length) {
            throw new IllegalArgumentException("ARCore depth/confidence plane is shorter than its stride");
        }
        int pixels = Math.multiplyExact(width, height);
        float[] depths = new float[pixels];
        float[] confidence = new float[pixels];
        for (int y = 0; y < height; y++) {
            // Because stride*height fits inside an int-length array after the check above, this
            // int product cannot overflow.
            int depthRow = y * depthRowStrideBytes;
            int confidenceRow = y * confidenceRowStrideBytes;
            for (int x = 0; x < width; x++) {
                // At x = 3 the sample starts six bytes into the row; padding past width*2 is never
                // read.
                int depthOffset = depthRow + x * 2;
                // Little-endian 16-bit sample in millimetres.
                int millimetres = (depthPlaneBytes[depthOffset] & 0xff) | ((depthPlaneBytes[depthOffset + 1] & 0xff) << 8);
                // Output indices drop the stride padding, so pixel (x, y) lands at y*width + x.
                int target = y * width + x;
                int score = confidencePlaneBytes[confidenceRow + x] & 0xff;
                // A zero reading marks a pixel with no depth, so its confidence is forced to 0
                // whatever the Y8 byte says.
                if (millimetres == 0) {
                    depths[target] = Float.NaN;
                    confidence[target] = 0F;
                } else {
                    // For example 1000 mm gives 1.0 m, and a confidence byte of 255 gives 1.0
                    // while 128 gives about 0.502.
                    depths[target] = millimetres / 1_000F;
                    confidence[target] = score / 255F;
                }
            }
        }
        return new Decoded(width, height, depths, confidence);
    }

    /**
     * Assembles the exact frame contract consumed by {@link DepthFrameMeshBuilder}.
     */
    public DepthFrameMeshBuilder.DepthFrame decodeFrame(
        String sessionId,
        String frameId,
        long capturedAtEpochMillis,
        int width,
        int height,
        int depthRowStrideBytes,
        byte[] depthPlaneBytes,
        int confidenceRowStrideBytes,
        byte[] confidencePlaneBytes,
        DepthFrameMeshBuilder.Intrinsics intrinsics,
        DepthFrameMeshBuilder.Pose cameraToWorld,
        SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        // Any IllegalArgumentException from decode propagates unchanged to the caller.
        Decoded decoded = decode(
            width,
            height,
            depthRowStrideBytes,
            depthPlaneBytes,
            confidenceRowStrideBytes,
            confidencePlaneBytes
        );
        return new DepthFrameMeshBuilder.DepthFrame(
            sessionId,
            frameId,
            capturedAtEpochMillis,
            decoded.width(),
            decoded.height(),
            decoded.depthMeters(),
            decoded.confidence(),
            intrinsics,
            cameraToWorld,
            scaleStatus
        );
    }

    private static void validateDimensions(int width, int height) {
        // The long product keeps very large inputs such as 100000x100000 from wrapping to a value
        // that would pass.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
            throw new IllegalArgumentException("raw depth dimensions are outside the supported bound");
        }
    }

    public record Decoded(int width, int height, float[] depthMeters, float[] confidence) {
        /**
         * Checks run again here so a Decoded cannot hold arrays whose length disagrees with
         * width*height; both arrays are cloned so later writes by the caller cannot change them.
         */
        public Decoded {
            validateDimensions(width, height);
            int pixels = Math.multiplyExact(width, height);
            if (depthMeters == null || depthMeters.length != pixels
                || confidence == null || confidence.length != pixels) {
                throw new IllegalArgumentException("decoded arrays must match raw depth dimensions");
            }
            depthMeters = depthMeters.clone();
            confidence = confidence.clone();
        }
        @Override public float[] depthMeters() { return depthMeters.clone(); }
        @Override public float[] confidence() { return confidence.clone(); }
    }
}
