/*
 * Drives a Camera2 depth stream through a small state machine. start() checks for the camera
 * manager and the permission, picks a camera, starts a handler thread and an AndroidDepth16Reader,
 * then asks to open the camera. The device callback creates a capture session with one output
 * surface, and the session callback sets a repeating preview request and moves the state to
 * RUNNING. Each callback checks again under the controller's lock that the state is still STARTING
 * and the controller is not closed, and releases what it was handed if not. Errors go through
 * fail(), which marks FAILED once and tears down through stopInternal(), the same teardown that
 * stop() and close() use.
 */
package tw.renvofen.cleanroom.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.SpatialSurveySession;

/**
 * Runs a DEPTH16 camera capture stream on a dedicated handler thread and forwards
 * decoded depth frames, rejections, state changes and failures to a listener.
 *
 * <p>Automatic mode uses the first camera that declares usable DEPTH16 output;
 * otherwise the configured camera id must match a usable camera.
 */
final class AndroidDepth16CaptureController implements AutoCloseable {
    /**
     * IDLE until the first start(), STARTING while the camera and session open, RUNNING once the
     * repeating request is set, STOPPED after stop() or close(), and FAILED after fail(); start()
     * is accepted again from IDLE, STOPPED or FAILED as long as close() has not run.
     */
    enum State {
        IDLE,
        STARTING,
        RUNNING,
        STOPPED,
        FAILED
    }

    /**
     * Callbacks run outside the controller's lock: on the worker thread for camera and reader
     * events, or on the caller's thread when start() fails before the camera is opened; onFrame is
     * forwarded only while RUNNING.
     */
    interface Listener {
        void onState(String message);
        void onFrame(DepthFrameMeshBuilder.DepthFrame frame);
        void onRejected(String reason);
        void onFailure(String reason);
    }

    /**
     * An empty camera id selects automatic mode in chooseCamera(); maxImages becomes the
     * ImageReader's buffer count.
     */
    record Config(String cameraId, int maxImages) {
        Config {
            // Null becomes empty and surrounding whitespace is trimmed, so an id of only spaces
            // also means automatic.
            cameraId = cameraId == null ? "" : cameraId.trim();
            if (maxImages < 2) {
                throw new IllegalArgumentException("maxImages must be at least 2");
            }
        }

        /**
         * Automatic mode with three image buffers.
         */
        static Config automatic() {
            return new Config("", 3);
        }
    }

    /**
     * A snapshot of the reader's output surface and its size, for callers that need to attach or
     * size against it.
     */
    record SurfaceHandle(Surface surface, int width, int height) {
        SurfaceHandle {
            Objects.requireNonNull(surface, "depth output surface required");
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("surface dimensions required");
            }
        }
    }

    private final Context context;
    private final CameraManager cameraManager;
    private final Config config;
    private final DepthFrameMeshBuilder.Intrinsics intrinsics;
    private final AndroidDepth16Reader.PoseProvider poseProvider;
    private final SpatialSurveySession.EvidenceStatus scaleStatus;
    private final LongSupplier epochMillis;
    private final Listener listener;
    /**
     * Set only by close() and never cleared; checked together with state so that callbacks
     * arriving after close() release what they hold instead of storing it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Set during start() and its callbacks and cleared together by stopInternal(), which then
     * releases them.
     */
    private HandlerThread worker;
    private Handler handler;
    private CameraDevice camera;
    private CameraCaptureSession captureSession;
    private AndroidDepth16Reader reader;
    private State state = State.IDLE;
    /**
     * Keeps the last chosen camera id; stopInternal() does not reset it, so it still names the
     * camera after a stop or failure.
     */
    private String activeCameraId = "";

    AndroidDepth16CaptureController(
            Context context,
            Config config,
            DepthFrameMeshBuilder.Intrinsics intrinsics,
            AndroidDepth16Reader.PoseProvider poseProvider,
            SpatialSurveySession.EvidenceStatus scaleStatus,
            LongSupplier epochMillis,
            Listener listener) {
        // Only the application context is kept, so the controller does not hold on to the context
        // it was given.
        this.context = Objects.requireNonNull(context, "context required").getApplicationContext();
        this.config = Objects.requireNonNull(config, "capture config required");
        this.intrinsics = Objects.requireNonNull(intrinsics, "camera intrinsics required");
        this.poseProvider = Objects.requireNonNull(poseProvider, "pose provider required");
        this.scaleStatus = Objects.requireNonNull(scaleStatus, "scale status required");
        this.epochMillis = Objects.requireNonNull(epochMillis, "epoch clock required");
        this.listener = Objects.requireNonNull(listener, "capture listener required");
        // getSystemService can return null; start() turns that case into a failure instead of a
        // crash.
        this.cameraManager = this.context.getSystemService(CameraManager.class);
    }

    synchronized State state() {
        return state;
    }

    synchronized String activeCameraId() {
        return activeCameraId;
    }

    /**
     * Null before start() has created a reader and again after teardown; a new handle is built on
     * each call.
     */
    synchronized SurfaceHandle surfaceHandle() {
        return reader == null ? null : new SurfaceHandle(reader.surface(), reader.width(), reader.height());
    }

    /**
     * Returns once the camera open has been requested; RUNNING is reached later on the worker
     * thread. Problems found before that point are reported through fail() on the calling thread.
     */
    void start() {
        synchronized (this) {
            // Only STARTING and RUNNING are refused, which is what lets a stopped or failed
            // controller be started again.
            if (state == State.STARTING || state == State.RUNNING) {
                throw new IllegalStateException("DEPTH16 capture is already running");
            }
            if (closed.get()) {
                throw new IllegalStateException("DEPTH16 capture controller is closed");
            }
            // Claiming STARTING inside the lock makes concurrent start() calls exclusive: the
            // second caller sees STARTING and throws.
            state = State.STARTING;
        }
        if (cameraManager == null) {
            fail("系統未提供 CameraManager（相機管理器）");
            return;
        }
        // Checked before any thread or reader exists, so a denial leaves nothing to release.
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            fail("CAMERA（相機）權限尚未允許，未開啟鏡頭");
            return;
        }

        try {
            // Throws IllegalStateException when no camera fits; the catch below reports it through
            // fail().
            AndroidDepth16Capability.CameraDepthSupport support = chooseCamera();
            activeCameraId = support.cameraId();
            HandlerThread startedWorker = new HandlerThread("renvofen-depth16-capture");
            startedWorker.start();
            Handler startedHandler = new Handler(startedWorker.getLooper());
            // A stop() or close() during camera selection has already moved the state off
            // STARTING; the new thread is then quit here, because stopInternal() ran before it was
            // stored and never saw it.
            synchronized (this) {
                if (state != State.STARTING || closed.get()) {
                    startedWorker.quitSafely();
                    return;
                }
                worker = startedWorker;
                handler = startedHandler;
            }
            // Sized to the camera's largest DEPTH16 output, and it delivers images on the worker
            // thread's handler.
            AndroidDepth16Reader startedReader = new AndroidDepth16Reader(
                    support.largestWidth(),
                    support.largestHeight(),
                    config.maxImages(),
                    "depth-capture-" + activeCameraId,
                    intrinsics,
                    poseProvider,
                    scaleStatus,
                    epochMillis,
                    startedHandler,
                    new AndroidDepth16Reader.Listener() {
                        @Override
                        public void onFrame(DepthFrameMeshBuilder.DepthFrame frame) {
                            // Drops frames that arrive before the repeating request is confirmed
                            // or after teardown has started.
                            synchronized (AndroidDepth16CaptureController.this) {
                                if (state != State.RUNNING) {
                                    return;
                                }
                            }
                            listener.onFrame(frame);
                        }

                        @Override
                        public void onRejected(String reason) {
                            // Rejections are forwarded in every state.
                            listener.onRejected(reason);
                        }
                    });
            boolean keep;
            // Same check as above, repeated because a stop can land while the reader is being
            // built.
            synchronized (this) {
                keep = state == State.STARTING && !closed.get();
                if (keep) {
                    reader = startedReader;
                }
            }
            if (!keep) {
                startedReader.close();
                return;
            }
            listener.onState("DEPTH16 相機串流啟動中：鏡頭 " + activeCameraId
                    + " · " + support.largestWidth() + "×" + support.largestHeight());
            // The open result arrives in cameraCallback on the worker thread.
            cameraManager.openCamera(activeCameraId, cameraCallback, handler);
        } catch (CameraAccessException | RuntimeException exception) {
            fail("DEPTH16 相機串流啟動失敗：" + exception.getClass().getSimpleName()
                    + " · " + exception.getMessage());
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close() tear down; later calls do nothing, and no
        // state message is sent.
        if (closed.compareAndSet(false, true)) {
            stopInternal(false, "DEPTH16 相機串流已關閉");
        }
    }

    /**
     * Ignored after close(); otherwise tears down and announces the stop message. The state
     * becomes STOPPED unless it is already FAILED.
     */
    void stop() {
        if (!closed.get()) {
            stopInternal(true, "DEPTH16 相機串流已停止");
        }
    }

    /**
     * Keeps usable entries in the order inspectAll() returns them, then takes the first one in
     * automatic mode, or the one whose id equals the configured id. Example: with configured id
     * "1" and only camera "0" usable, nothing is left and the exception names "1".
     */
    private AndroidDepth16Capability.CameraDepthSupport chooseCamera() throws CameraAccessException {
        return new AndroidDepth16Capability().inspectAll(cameraManager).stream()
                .filter(AndroidDepth16Capability.CameraDepthSupport::usable)
                .filter(item -> config.cameraId().isEmpty()
                        || config.cameraId().equals(item.cameraId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(config.cameraId().isEmpty()
                        ? "沒有宣告 DEPTH16 輸出的鏡頭"
                        : "指定鏡頭沒有可用 DEPTH16 輸出：" + config.cameraId()));
    }

    /**
     * Runs on the worker handler passed to openCamera().
     */
    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice opened) {
            AndroidDepth16Reader depthReader;
            synchronized (AndroidDepth16CaptureController.this) {
                // If a stop or close happened while the camera was opening, the device is closed
                // here, because stopInternal() never received it.
                if (state != State.STARTING || closed.get()) {
                    opened.close();
                    return;
                }
                camera = opened;
                // The reader is taken under the lock, so the session is built on the same instance
                // even if teardown clears the field afterwards.
                depthReader = reader;
            }
            try {
                CameraCaptureSession.StateCallback sessionCallback =
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession configured) {
                                synchronized (AndroidDepth16CaptureController.this) {
                                    // A session configured after a stop is closed here for the
                                    // same reason the device is closed in onOpened.
                                    if (state != State.STARTING || closed.get()) {
                                        configured.close();
                                        return;
                                    }
                                    captureSession = configured;
                                }
                                try {
                                    CaptureRequest.Builder request =
                                            opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(depthReader.surface());
                                    // There is no capture callback; depth data reaches the code
                                    // only through the reader's image callback.
                                    configured.setRepeatingRequest(request.build(), null, handler);
                                    // RUNNING is set only after setRepeatingRequest returns, so
                                    // frames delivered earlier are dropped by the reader listener.
                                    synchronized (AndroidDepth16CaptureController.this) {
                                        state = State.RUNNING;
                                    }
                                    listener.onState("DEPTH16 相機串流已啟動；等待姿態與深度影格回呼。");
                                } catch (CameraAccessException | IllegalStateException exception) {
                                    fail("DEPTH16 重複擷取設定失敗：" + exception.getMessage());
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession failed) {
                                // Configuration failure, disconnection and device errors all go
                                // through fail(), which sends the first of them to the listener
                                // and drops the rest.
                                fail("DEPTH16 相機輸出面配置失敗");
                            }
                        };
                opened.createCaptureSession(
                        List.of(depthReader.surface()), sessionCallback, handler);
            } catch (CameraAccessException | IllegalStateException exception) {
                fail("DEPTH16 相機輸出面建立失敗：" + exception.getMessage());
            }
        }

        @Override
        public void onDisconnected(CameraDevice disconnected) {
            fail("DEPTH16 相機已斷線");
        }

        @Override
        public void onError(CameraDevice errored, int error) {
            // The numeric error code is passed on unchanged in the message.
            fail("DEPTH16 相機錯誤，系統碼=" + error);
        }
    };

    /**
     * Announces only the first failure: once the state is FAILED or STOPPED, later reasons are
     * dropped. This also silences errors raised by callbacks after an orderly stop. Teardown
     * finishes before onFailure, so the listener sees resources that are already released.
     */
    private void fail(String reason) {
        boolean announce;
        synchronized (this) {
            announce = state != State.FAILED && state != State.STOPPED;
            if (announce) {
                state = State.FAILED;
            }
        }
        if (!announce) {
            return;
        }
        // Passes false because the reason is delivered through onFailure rather than onState.
        stopInternal(false, reason);
        listener.onFailure(reason);
    }

    /**
     * Takes every handle out under the lock and releases them outside it, so when calls overlap
     * each object is released by one caller only; the other finds nulls.
     */
    private void stopInternal(boolean announce, String message) {
        CameraCaptureSession session;
        CameraDevice device;
        AndroidDepth16Reader depthReader;
        HandlerThread depthWorker;
        synchronized (this) {
            session = captureSession;
            device = camera;
            depthReader = reader;
            depthWorker = worker;
            captureSession = null;
            camera = null;
            reader = null;
            worker = null;
            handler = null;
            // Keeps FAILED so that a failure is still visible after the teardown that fail()
            // triggers.
            if (state != State.FAILED) {
                state = State.STOPPED;
            }
        }
        // Releases in order: the session, then the device that owns it, then the reader whose
        // surface they targeted, then the thread whose handler they posted to. A failing
        // stopRepeating() does not prevent the session from closing.
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (CameraAccessException | IllegalStateException ignored) {
                // Stopping the repeating request is best-effort; the session is closed regardless.
            }
            session.close();
        }
        if (device != null) {
            device.close();
        }
        if (depthReader != null) {
            depthReader.close();
        }
        if (depthWorker != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            depthWorker.quitSafely();
        }
        if (announce) {
            listener.onState(message);
        }
    }
}
