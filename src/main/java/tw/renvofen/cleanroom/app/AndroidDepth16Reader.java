/*
 * Wraps an ImageReader in DEPTH16 format. Each image that becomes available is acquired on the
 * supplied handler, paired with a pose, and decoded by AndroidDepth16Adapter into a depth frame
 * tagged with a sequential id and a wall-clock time, then passed to the listener. Pose or decode
 * errors become rejections that carry the frame id, and each acquired image is closed before the
 * callback returns.
 */
package tw.renvofen.cleanroom.app;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.SpatialSurveySession;

/**
 * Camera2 {@code ImageReader} adapter that decodes DEPTH16 images into depth frames.
 *
 * <p>Each image is paired with a pose from the injected {@link PoseProvider}; images
 * for which no pose is returned are rejected through the listener.
 */
final class AndroidDepth16Reader implements AutoCloseable {
    /**
     * Returning null makes the image a rejection rather than a frame.
     */
    interface PoseProvider {
        DepthFrameMeshBuilder.Pose poseFor(Image image);
    }

    interface Listener {
        void onFrame(DepthFrameMeshBuilder.DepthFrame frame);

        void onRejected(String reason);
    }

    private final ImageReader reader;
    private final AndroidDepth16Adapter adapter = new AndroidDepth16Adapter();
    private final String sessionId;
    private final DepthFrameMeshBuilder.Intrinsics intrinsics;
    private final PoseProvider poseProvider;
    private final SpatialSurveySession.EvidenceStatus scaleStatus;
    private final LongSupplier epochMillis;
    private final Listener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Counts image callbacks, not delivered frames, and is guarded by the nextFrameId() lock.
     */
    private long frameSequence;

    AndroidDepth16Reader(
            int width,
            int height,
            int maxImages,
            String sessionId,
            DepthFrameMeshBuilder.Intrinsics intrinsics,
            PoseProvider poseProvider,
            SpatialSurveySession.EvidenceStatus scaleStatus,
            LongSupplier epochMillis,
            Handler handler,
            Listener listener) {
        // The same limits as the controller's Config and SurfaceHandle, enforced here for any
        // other caller.
        if (width <= 0 || height <= 0 || maxImages < 2) {
            throw new IllegalArgumentException("positive DEPTH16 dimensions and maxImages >= 2 required");
        }
        this.sessionId = required(sessionId, "sessionId");
        this.intrinsics = Objects.requireNonNull(intrinsics, "camera intrinsics required");
        this.poseProvider = Objects.requireNonNull(poseProvider, "pose provider required");
        this.scaleStatus = Objects.requireNonNull(scaleStatus, "scale status required");
        this.epochMillis = Objects.requireNonNull(epochMillis, "epoch clock required");
        this.listener = Objects.requireNonNull(listener, "depth listener required");
        reader = ImageReader.newInstance(
                width, height, ImageFormat.DEPTH16, maxImages);
        // The image callback runs on this handler's thread.
        reader.setOnImageAvailableListener(this::onImageAvailable,
                Objects.requireNonNull(handler, "image reader handler required"));
    }

    Surface surface() {
        return reader.getSurface();
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    @Override
    public void close() {
        // Only the first call closes the ImageReader; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            reader.close();
        }
    }

    private void onImageAvailable(ImageReader source) {
        if (closed.get()) {
            return;
        }
        Image image = null;
        // The id is taken before an image is acquired, so an empty callback still uses up a
        // number. Example: if callback 3 finds no image, the next decoded frame is
        // "<session>-depth-4".
        String frameId = nextFrameId();
        try {
            // acquireLatestImage discards older queued images, so under load frames are skipped
            // rather than queued.
            image = source.acquireLatestImage();
            if (image == null) {
                return;
            }
            DepthFrameMeshBuilder.Pose pose = poseProvider.poseFor(image);
            if (pose == null) {
                throw new IllegalArgumentException("pose provider returned null");
            }
            DepthFrameMeshBuilder.DepthFrame frame = adapter.decode(
                    image, sessionId, frameId, epochMillis.getAsLong(), intrinsics, pose,
                    scaleStatus);
            // Checked again after decoding, because close() may run during the decode.
            if (!closed.get()) {
                listener.onFrame(frame);
            }
        } catch (RuntimeException exception) {
            if (!closed.get()) {
                listener.onRejected(frameId + ": " + exception.getMessage());
            }
        } finally {
            // Closing in finally returns the buffer to the maxImages pool on every path, including
            // rejections.
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * The first call returns "<session>-depth-1"; incrementExact throws ArithmeticException
     * instead of wrapping past Long.MAX_VALUE.
     */
    private synchronized String nextFrameId() {
        frameSequence = Math.incrementExact(frameSequence);
        return sessionId + "-depth-" + frameSequence;
    }

    /**
     * Rejects null, empty and whitespace-only values, and returns the trimmed text.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value.trim();
    }
}
