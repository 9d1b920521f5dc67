// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Stand-in for ARCore's frame (ARCore is not served by any registry here; see README). Hit tests
 * and the raw depth images are cast from the camera into the simulated room of {@link Plane}.
 */
public class Frame {
    private static final int DEPTH_WIDTH = 160;
    private static final int DEPTH_HEIGHT = 120;

    private final long timestamp;
    private final Camera camera;
    private final boolean displayGeometryChanged;
    private final Config.DepthMode depthMode;
    private final boolean depthReady;

    Frame(long timestamp, Camera camera, boolean displayGeometryChanged, Config.DepthMode depthMode,
          boolean depthReady) {
        this.timestamp = timestamp;
        this.camera = camera;
        this.displayGeometryChanged = displayGeometryChanged;
        this.depthMode = depthMode;
        this.depthReady = depthReady;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** Only normalised device coordinates into camera-texture coordinates are needed here. */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType,
                                       float[] output) {
        // This stub converts only from normalised device coordinates to normalised texture
        // coordinates and throws for any other pair. ARCore's Frame also converts between its
        // other 2D coordinate systems.
        if (inputType != Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES
                || outputType != Coordinates2d.TEXTURE_NORMALIZED) {
            throw new IllegalArgumentException("unsupported transform " + inputType + " → " + outputType);
        }
        for (int i = 0; i + 1 < input.length; i += 2) {
            double[] view = camera.ndcToView(input[i], input[i + 1]);
            double[] image = camera.viewToImage(view[0], view[1]);
            output[i] = (float) (image[0] / Camera.IMAGE_WIDTH);
            output[i + 1] = (float) (image[1] / Camera.IMAGE_HEIGHT);
        }
    }

    /** The floor or wall that the ray through the viewport pixel meets first; none for the ceiling. */
    public List<HitResult> hitTest(float x, float y) {
        double[] image = camera.viewToImage(x, y);
        double[] direction = camera.ray(image[0], image[1]);
        float[] origin = camera.getPose().getTranslation();
        // Here a hit test gives at most one result, the first room surface along the ray, and none
        // for the ceiling. ARCore can return several hits, ordered by distance.
        double[] hit = Plane.cast(origin, direction);
        if (hit[1] == Plane.CEILING) {
            return List.of();
        }
        double t = hit[0];
        return List.of(new HitResult(Plane.ROOM[(int) hit[1]], Pose.turned(0, origin[0] + t * direction[0],
                origin[1] + t * direction[1], origin[2] + t * direction[2])));
    }

    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        return renderDepth(false);
    }

    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        return renderDepth(true);
    }

    /**
     * Depth in millimetres along the view axis (little-endian 16 bit), or its confidence: 255 ×
     * the cosine between the ray and the surface normal, so grazing surfaces are less sure.
     */
    private Image renderDepth(boolean confidence) throws NotYetAvailableException {
        if (depthMode == Config.DepthMode.DISABLED) {
            throw new IllegalStateException("depth is disabled in the session's config");
        }
        if (!depthReady) {
            throw new NotYetAvailableException();
        }
        int bytesPerPixel = confidence ? 1 : 2;
        // The depth and confidence images are a fixed 160 × 120 in this stub, whereas in ARCore
        // their size depends on the device.
        ByteBuffer buffer = ByteBuffer.allocateDirect(DEPTH_WIDTH * DEPTH_HEIGHT * bytesPerPixel)
                .order(ByteOrder.LITTLE_ENDIAN);
        float[] origin = camera.getPose().getTranslation();
        for (int v = 0; v < DEPTH_HEIGHT; v++) {
            for (int u = 0; u < DEPTH_WIDTH; u++) {
                double[] direction = camera.ray(u * (double) Camera.IMAGE_WIDTH / DEPTH_WIDTH,
                        v * (double) Camera.IMAGE_HEIGHT / DEPTH_HEIGHT);
                double[] hit = Plane.cast(origin, direction);
                if (confidence) {
                    double length = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1]
                            + direction[2] * direction[2]);
                    buffer.put((byte) Math.round(255 * Math.abs(direction[Plane.ROOM[(int) hit[1]].axis]) / length));
                } else {
                    buffer.putShort((short) Math.min(65535, Math.round(hit[0] * 1000)));
                }
            }
        }
        buffer.flip();
        return new RawImage(confidence ? ImageFormat.Y8 : ImageFormat.DEPTH16, bytesPerPixel, timestamp, buffer);
    }

    private static final class RawImage extends Image {
        private final int format;
        private final int bytesPerPixel;
        private final long timestamp;
        private final ByteBuffer buffer;
        private boolean closed;

        RawImage(int format, int bytesPerPixel, long timestamp, ByteBuffer buffer) {
            this.format = format;
            this.bytesPerPixel = bytesPerPixel;
            this.timestamp = timestamp;
            this.buffer = buffer;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return DEPTH_WIDTH;
        }

        @Override
        public int getHeight() {
            return DEPTH_HEIGHT;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        // Abstract in the platform's own Image, though not in its public API.
        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            if (closed) {
                throw new IllegalStateException("Image is already closed");
            }
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return DEPTH_WIDTH * bytesPerPixel;
                }

                @Override
                public int getPixelStride() {
                    return bytesPerPixel;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
