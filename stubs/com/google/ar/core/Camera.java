// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

import java.util.Arrays;

/**
 * Stand-in for ARCore's camera of one frame (ARCore is not served by any registry here; see
 * README). The simulated camera makes a 640 × 480 image with a 500 px focal length; the display
 * shows it scaled to cover the viewport, centred.
 */
public class Camera {
    static final int IMAGE_WIDTH = 640;
    static final int IMAGE_HEIGHT = 480;
    private static final float FOCAL_PX = 500f;

    private final Pose pose;
    private final TrackingState trackingState;
    private final int viewportWidth;
    private final int viewportHeight;

    Camera(Pose pose, TrackingState trackingState, int viewportWidth, int viewportHeight) {
        this.pose = pose;
        this.trackingState = trackingState;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** Camera-to-world in OpenGL camera axes: x right, y up, looking along −z. */
    public Pose getPose() {
        return pose;
    }

    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics(new float[] {FOCAL_PX, FOCAL_PX},
                new float[] {IMAGE_WIDTH / 2f, IMAGE_HEIGHT / 2f}, new int[] {IMAGE_WIDTH, IMAGE_HEIGHT});
    }

    /** World-to-camera, the inverse of the rigid pose: transposed rotation, turned back translation. */
    public void getViewMatrix(float[] dest, int offset) {
        float[] m = pose.matrix;
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 3; row++) {
                dest[offset + column * 4 + row] = column < 3 ? m[row * 4 + column]
                        : -(m[row * 4] * m[12] + m[row * 4 + 1] * m[13] + m[row * 4 + 2] * m[14]);
            }
            dest[offset + column * 4 + 3] = column < 3 ? 0f : 1f;
        }
    }

    /** The perspective of the viewport, with the image's focal length at the cover scale. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Arrays.fill(dest, offset, offset + 16, 0f);
        double focal = FOCAL_PX * coverScale();
        dest[offset] = (float) (2 * focal / viewportWidth);
        dest[offset + 5] = (float) (2 * focal / viewportHeight);
        dest[offset + 10] = -(far + near) / (far - near);
        dest[offset + 11] = -1f;
        dest[offset + 14] = -2f * far * near / (far - near);
    }

    /** The image pixel that a viewport pixel shows. */
    double[] viewToImage(double viewX, double viewY) {
        double scale = coverScale();
        return new double[] {(viewX - viewportWidth / 2.0) / scale + IMAGE_WIDTH / 2.0,
                (viewY - viewportHeight / 2.0) / scale + IMAGE_HEIGHT / 2.0};
    }

    /** The viewport pixel of normalised device coordinates (y up). */
    double[] ndcToView(double x, double y) {
        return new double[] {(x + 1) / 2 * viewportWidth, (1 - y) / 2 * viewportHeight};
    }

    /** The world direction through an image pixel, one metre deep along the camera's view axis. */
    double[] ray(double imageX, double imageY) {
        return pose.rotate(new double[] {(imageX - IMAGE_WIDTH / 2.0) / FOCAL_PX,
                -(imageY - IMAGE_HEIGHT / 2.0) / FOCAL_PX, -1});
    }

    private double coverScale() {
        return Math.max(viewportWidth / (double) IMAGE_WIDTH, viewportHeight / (double) IMAGE_HEIGHT);
    }
}
