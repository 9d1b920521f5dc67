/*
 * Turns an Android camera DEPTH16 Image into a depth frame. decode checks the image format and
 * plane layout, then copies the single plane's rows into a byte array sized stride × height. It
 * passes that array, along with the caller's session, timing, intrinsics, pose and scale status,
 * to a Depth16Codec. decodeAndClose wraps decode and releases the Image whether decoding succeeds
 * or throws.
 */
package tw.renvofen.cleanroom.app;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import tw.renvofen.cleanroom.Depth16Codec;
import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.SpatialSurveySession;

final class AndroidDepth16Adapter {
    private final Depth16Codec codec = new Depth16Codec();

    DepthFrameMeshBuilder.DepthFrame decode(
            Image image,
            String sessionId,
            String frameId,
            long capturedAtEpochMillis,
            DepthFrameMeshBuilder.Intrinsics intrinsics,
            DepthFrameMeshBuilder.Pose cameraToWorld,
            SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        if (image == null) throw new IllegalArgumentException("DEPTH16 image is required");
        if (image.getFormat() != ImageFormat.DEPTH16) {
            throw new IllegalArgumentException("unsupported depth image format: " + image.getFormat());
        }
        Image.Plane[] planes = image.getPlanes();
        // Depth images carry a single plane of 16-bit samples; anything else, including a null
        // plane array, is rejected before any pixel is read.
        if (planes == null || planes.length != 1 || planes[0] == null) {
            throw new IllegalArgumentException("DEPTH16 image must contain exactly one plane");
        }
        Image.Plane plane = planes[0];
        if (plane.getPixelStride() != 2) {
            throw new IllegalArgumentException("DEPTH16 pixel stride must be 2 bytes");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int stride = plane.getRowStride();
        // Each row needs at least two bytes per pixel; the stride may be larger when rows are
        // padded.
        if (stride < width * 2) {
            throw new IllegalArgumentException("DEPTH16 row stride is shorter than one row");
        }
        // Computed as a long so that stride × height cannot overflow int before it is checked
        // against the largest Java array size.
        long copied = (long) stride * height;
        if (copied > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("DEPTH16 plane is too large");
        }
        // Copy from a duplicate so the image buffer's own position is left untouched.
        ByteBuffer buffer = plane.getBuffer().duplicate();
        buffer.position(0);
        // The last row may end without padding, so only its samples must be present in the buffer.
        long required = copied - stride + (long) width * 2;
        if (buffer.remaining() < required) {
            throw new IllegalArgumentException("DEPTH16 plane buffer is shorter than its stride");
        }
        byte[] input = new byte[(int) copied];
        try {
            // Copies at most copied bytes; when the final padding is absent, the tail of input
            // past the buffer's end stays zero.
            buffer.get(input, 0, (int) Math.min(buffer.remaining(), copied));
        } catch (BufferUnderflowException error) {
            throw new IllegalArgumentException("DEPTH16 plane could not be copied", error);
        }
        return codec.decodeFrame(
                sessionId,
                frameId,
                capturedAtEpochMillis,
                width,
                height,
                stride,
                input,
                intrinsics,
                cameraToWorld,
                scaleStatus
        );
    }

    DepthFrameMeshBuilder.DepthFrame decodeAndClose(
            Image image,
            String sessionId,
            String frameId,
            long capturedAtEpochMillis,
            DepthFrameMeshBuilder.Intrinsics intrinsics,
            DepthFrameMeshBuilder.Pose cameraToWorld,
            SpatialSurveySession.EvidenceStatus scaleStatus
    ) {
        try {
            return decode(
                    image,
                    sessionId,
                    frameId,
                    capturedAtEpochMillis,
                    intrinsics,
                    cameraToWorld,
                    scaleStatus
            );
        } finally {
            // Closing in finally returns the Image to its reader even when decode throws; a null
            // image is still handed to decode, which reports it.
            if (image != null) image.close();
        }
    }
}
