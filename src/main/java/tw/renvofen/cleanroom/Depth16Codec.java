/*
 * Decodes a DEPTH16 plane of little-endian 16-bit samples into per-pixel depth in metres and
 * confidence in [0, 1], reading row by row with a stride that may be wider than the packed row.
 * decode checks the dimensions, stride and buffer length before reading any byte. decodeFrame runs
 * decode and wraps its arrays, together with caller-supplied ids, timestamp, intrinsics, pose and
 * scale status, in a DepthFrameMeshBuilder.DepthFrame.
 */
package tw.renvofen.cleanroom;

import java.util.Objects;

/** Pure codec for the repository's DEPTH16 evidence contract. */
public final class Depth16Codec {
    /**
     * The low 13 bits of each sample hold the range in millimetres, so the largest range is 8191
     * mm, about 8.19 m.
     */
    private static final int RANGE_MASK = 0x1FFF;
    /**
     * The three bits above the range, bits 13 to 15, hold the confidence code.
     */
    private static final int CONFIDENCE_SHIFT = 13;

    public Decoded decode(int width, int height, int rowStrideBytes, byte[] planeBytes) {
        if (width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0) {
            throw new IllegalArgumentException("DEPTH16 requires positive even dimensions");
        }
        // The stride is in bytes and must hold width two-byte samples; an odd stride is rejected,
        // so every row starts on an even byte offset.
        if (rowStrideBytes < width * 2 || (rowStrideBytes & 1) != 0) {
            throw new IllegalArgumentException("DEPTH16 row stride must fit 16-bit samples");
        }
        Objects.requireNonNull(planeBytes, "DEPTH16 plane bytes required");
        // This is computed as a long so that a large stride times height cannot wrap before the
        // length check. Once the check passes, every byteOffset + 1 read below stays inside the
        // array.
        final long requiredBytes = (long) rowStrideBytes * height;
        if (requiredBytes > planeBytes.length) {
            throw new IllegalArgumentException(
                "DEPTH16 plane is shorter than row stride times height");
        }
        final float[] depthMeters = new float[Math.multiplyExact(width, height)];
        final float[] confidence = new float[depthMeters.length];
        for (int y = 0; y < height; y++) {
            final int rowOffset = y * rowStrideBytes;
            for (int x = 0; x < width; x++) {
                final int byteOffset = rowOffset + (x * 2);
                // The low byte comes first: bytes 0xE8 then 0x03 form 0x03E8 = 1000, which gives a
                // range of 1000 mm (1.0 m) and confidence code 0.
                final int sample =
                    (planeBytes[byteOffset] & 0xFF) |
                        ((planeBytes[byteOffset + 1] & 0xFF) << 8);
                final int rangeMillimetres = sample & RANGE_MASK;
                final int confidenceCode =
                    (sample >>> CONFIDENCE_SHIFT) & 0x7;
                final int index = y * width + x;
                // A zero range marks a pixel with no measurement: its depth becomes NaN and its
                // confidence 0, which DepthBackProjector's finite-depth filter skips.
                if (rangeMillimetres == 0) {
                    depthMeters[index] = Float.NaN;
                    confidence[index] = 0f;
                } else {
                    depthMeters[index] =
                        rangeMillimetres / 1000.0f;
                    // Code 0 maps to full confidence, and codes 1 to 7 map linearly from 0 to 6/7;
                    // for example, code 4 gives 3/7 ≈ 0.43, so code 7 stays below 1.0.
                    confidence[index] = confidenceCode == 0
                        ? 1.0f
                        : (confidenceCode - 1) / 7.0f;
                }
            }
        }
        return new Decoded(
            width,
            height,
            depthMeters,
            confidence
        );
    }

    public DepthFrameMeshBuilder.DepthFrame decodeFrame(
        String sessionId,
        String frameId,
        long capturedAtEpochMillis,
        int width,
        int height,
        int rowStrideBytes,
        byte[] planeBytes,
        DepthFrameMeshBuilder.Intrinsics intrinsics,
        DepthFrameMeshBuilder.Pose cameraToWorld,
        SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        final Decoded decoded = decode(
            width,
            height,
            rowStrideBytes,
            planeBytes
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

    /**
     * Holds the decoded arrays, indexed y * width + x. It rejects non-positive sizes and arrays
     * whose length is not width * height. The constructor and the accessors both clone the arrays,
     * so no caller can change the stored values.
     */
    public record Decoded(int width, int height, float[] depthMeters, float[] confidence) {
        public Decoded {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("positive depth dimensions required");
            }
            final int pixels = Math.multiplyExact(width, height);
            if (depthMeters == null || depthMeters.length != pixels
                || confidence == null || confidence.length != pixels) {
                throw new IllegalArgumentException(
                    "decoded arrays must match depth dimensions");
            }
            depthMeters = depthMeters.clone();
            confidence = confidence.clone();
        }

        @Override
        public float[] depthMeters() { return depthMeters.clone(); }

        @Override
        public float[] confidence() { return confidence.clone(); }
    }
}
