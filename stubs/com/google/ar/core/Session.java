// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

/**
 * Stand-in for ARCore's session (ARCore is not served by any registry here; see README). It
 * simulates one device in the box room of {@link Plane}: the camera stands at eye height at the
 * middle of the room and turns slowly about the vertical, one step per frame.
 */
public class Session {
    private static final long FRAME_NANOS = 33_333_333L;
    /** A whole turn takes 1800 frames, a minute at 30 frames a second. */
    private static final double YAW_PER_FRAME = Math.toRadians(0.2);
    private static final double EYE_HEIGHT_METERS = 1.5;

    private final Context context;
    private Config config = new Config();
    private int viewportWidth = Camera.IMAGE_WIDTH;
    private int viewportHeight = Camera.IMAGE_HEIGHT;
    private boolean displayGeometryChanged = true;
    private boolean resumed;
    private long frames;

    public Session(Context context) throws UnavailableDeviceNotCompatibleException {
        if (!ArCoreApk.getInstance().checkAvailability(context).isSupported()) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        this.context = context;
    }

    /** The simulated device measures depth, so every mode is supported. */
    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return true;
    }

    public Config getConfig() {
        return new Config(config);
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    /** The simulated camera draws no picture, so the texture stays as the app made it. */
    public void setCameraTextureName(int textureName) {
    }

    /** The simulated display keeps the camera's orientation, so only the size counts. */
    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        viewportWidth = widthPx;
        viewportHeight = heightPx;
        displayGeometryChanged = true;
    }

    /** Another app holding the camera is not simulated; a missing camera permission is. */
    public void resume() throws CameraNotAvailableException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission is not granted");
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    /** The next frame; depth follows from the second frame on, once the camera has moved. */
    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new IllegalStateException("session is paused");
        }
        frames++;
        Camera camera = new Camera(Pose.turned(frames * YAW_PER_FRAME, 0, EYE_HEIGHT_METERS, 0),
                TrackingState.TRACKING, viewportWidth, viewportHeight);
        Frame frame = new Frame(frames * FRAME_NANOS, camera, displayGeometryChanged, config.depthMode, frames > 1);
        displayGeometryChanged = false;
        return frame;
    }

    public void close() {
        resumed = false;
    }
}
