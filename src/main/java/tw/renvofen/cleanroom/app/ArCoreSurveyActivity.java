/*
 * Runs an ARCore measurement screen on three threads: the UI thread handles lifecycle, permission
 * and button taps; a continuously rendering GL thread polls the session each frame; and one serial
 * worker decodes, persists and fuses raw depth frames and writes exports. Taps never touch the
 * Frame; they set a pending slot or the volatile scanning flag, which onDrawFrame reads on its
 * next pass. Two captured points give a distance that lockMeasurement checks, publishes to
 * ArCoreSurveyResultHolder and returns in the result intent before finishing. Threads share state
 * through volatile fields, atomic counters and a synchronized evidence list, and each status
 * change from another thread is posted back with runOnUiThread.
 */
package tw.renvofen.cleanroom.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;

import tw.renvofen.cleanroom.ArCameraRangefinder;
import tw.renvofen.cleanroom.ArCoreRawDepthFrameAdapter;
import tw.renvofen.cleanroom.DepthBackProjector;
import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.MeasurementRecordExporter;
import tw.renvofen.cleanroom.SceneMeshExporter;
import tw.renvofen.cleanroom.SpatialSurveySession;
import tw.renvofen.cleanroom.SurveyCaptureCoordinator;

/**
 * ARCore-backed AR measurement with depth-fusion capture.
 *
 * <p>Lifecycle: availability check → install request → camera permission →
 * session open → camera-texture attach → resume on the GL thread → per-frame
 * tracking/point/depth routing → pause → close.
 *
 * <p>Two independent capture paths:
 * <ul>
 *   <li>Point capture: a center hit test yields a
 *       {@link com.google.ar.core.DepthPoint} when the device produced one,
 *       otherwise a plane/feature world point, otherwise (when depth is
 *       enabled) a depth back-projection of the viewport center. No point
 *       source means no capture.</li>
 *   <li>3D scan: opt-in; consume {@code acquireRawDepthImage16Bits} /
 *       {@code acquireRawDepthConfidenceImage}, decode via
 *       {@link ArCoreRawDepthFrameAdapter} off the GL thread, persist the
 *       source frame through {@link DepthFrameArtifactStore} and fuse it
 *       through {@link SurveyCaptureCoordinator}.</li>
 * </ul>
 *
 * <p>Fail-closed: non-TRACKING rejects point taking and skips depth capture;
 * a rejected depth frame never enters the fusion model; a failed point source
 * says why instead of inventing coordinates.
 */
public final class ArCoreSurveyActivity extends Activity {

    /**
     * Result-intent key set by lockMeasurement; its value is the JSON from
     * ArCameraRangefinder.toJson for the reading just locked.
     */
    public static final String EXTRA_MEASUREMENT_JSON = "tw.renvofen.cleanroom.app.extra.AR_MEASUREMENT_JSON";

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores callbacks that
     * carry any other code.
     */
    private static final int REQUEST_AR_CAMERA = 95;
    /**
     * Subfolder name used by writeExport, under Downloads on API 29+ and under the app's external
     * documents directory on older releases.
     */
    private static final String EXPORT_DIRECTORY = "ContosoArSurvey";
    /**
     * Minimum gap between status posts from the GL thread; with continuous rendering, this caps
     * per-frame status posts at one every 150 ms.
     */
    private static final long STATUS_THROTTLE_MILLIS = 150L;
    /**
     * Back-projection fallback settings passed to DepthBackProjector.sample: the minimum
     * confidence a sample must reach, and the pixel radius of the window sampled around the
     * viewport center.
     */
    private static final double BACKPROJECT_MIN_CONFIDENCE = 0.3d;
    private static final int BACKPROJECT_WINDOW_RADIUS_PX = 3;

    /**
     * Owns the ARCore session. open, pauseSession and close are called from the UI thread;
     * setCameraTextureName, resumeSession and update are called on the GL thread.
     */
    private final ArCoreSessionController controller = new ArCoreSessionController();
    /**
     * Its texture is created in onSurfaceCreated, and its name is handed to the controller before
     * the session is resumed.
     */
    private final ArCoreCameraBackgroundRenderer background = new ArCoreCameraBackgroundRenderer();
    /**
     * Used only inside fuseRawDepth, so only the single fusion worker touches it.
     */
    private final ArCoreRawDepthFrameAdapter rawDepthAdapter = new ArCoreRawDepthFrameAdapter();

    // Decoding, fusion and export run on one serial worker, off the GL and
    // UI threads.
    private final ExecutorService fusionExecutor = Executors.newSingleThreadExecutor();

    // A tap sets the next capture target (POINT_A/POINT_B); the GL thread that
    // owns the Frame consumes it on the next frame.
    private final AtomicInteger pendingPointRequest = new AtomicInteger(POINT_NONE);
    /**
     * Slot values for pendingPointRequest. Static constants are initialized before instance
     * fields, so the field above can use POINT_NONE even though it is declared below.
     */
    private static final int POINT_NONE = 0;
    private static final int POINT_A = 1;
    private static final int POINT_B = 2;

    /**
     * Incremented by the worker and by rejectFrame from both the GL and the worker threads; read
     * on the UI thread for the status text and the handoff payload.
     */
    private final AtomicInteger acceptedFrames = new AtomicInteger();
    private final AtomicInteger rejectedFrames = new AtomicInteger();

    /**
     * Locked readings, appended only on the UI thread; exportArtifacts copies this list before
     * handing it to the worker.
     */
    private final List<ArCameraRangefinder.Measurement> measurements = new ArrayList<>();
    /**
     * JSON of each locked reading, in lock order; after an export, the last entry is republished
     * as the latest measurement.
     */
    private final List<String> measurementJsonHistory = new ArrayList<>();
    /**
     * Content URI plus digest of each persisted depth frame. It is guarded by its own monitor,
     * because the worker appends while the UI thread copies it through evidenceSnapshot.
     */
    private final List<String> evidenceReferences = new ArrayList<>();
    /**
     * New random id for each activity instance; it tags the coordinator, the decoded frames, the
     * OBJ header and the measurement record.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Replaced in onCreate by the runtime probe; it is also written into the measurement record as
     * the measured-on value.
     */
    private String arCoreRuntimeVersion = "UNKNOWN";

    private DepthFrameArtifactStore artifactStore;
    private SurveyCaptureCoordinator coordinator;
    private ArCoreSessionController.Availability availability;
    /**
     * GL-thread only. It holds the timestamp of the last raw depth image taken, so an image
     * repeated across frames is decoded once; its starting value is 0.
     */
    private long lastRawDepthTimestampNanos;
    /**
     * GL-thread only; it is compared with the current wall clock in postStatusThrottled.
     */
    private long lastStatusPostMillis;

    private GLSurfaceView glView;
    private SurveyOverlayView overlay;
    private TextView statusView;
    private TextView distanceView;
    private Button installButton;
    private Button pointAButton;
    private Button pointBButton;
    private Button lockButton;
    private Button scanButton;
    private Button exportButton;

    // Shared between the UI, GL and fusion threads.
    private volatile ArCameraRangefinder.WorldPoint pointA;
    private volatile ArCameraRangefinder.WorldPoint pointB;
    private volatile DepthFrameMeshBuilder.DepthFrame latestDepthFrame;
    private volatile DepthFrameMeshBuilder.Result observedSurface;
    private volatile boolean scanning;
    private volatile String trackingLabel = "尚未啟動";
    private volatile String meshExportUri = "";
    private volatile String meshExportSha256 = "";
    private volatile String recordExportUri = "";
    private volatile String recordExportSha256 = "";
    /**
     * Message line shown at the bottom of the status text. It is written only on the UI thread;
     * other threads change it through runOnUiThread.
     */
    private String openIssues = "";
    /**
     * Set once the permission result comes back denied, so later onResume calls do not open the
     * permission dialog again.
     */
    private boolean cameraPermissionDenied;
    /**
     * Written in onSurfaceChanged and read only on the GL thread (in pickCenterPoint and the
     * marker projection), so plain fields are enough; both are 0 until the surface is first sized.
     */
    private int viewportWidth;
    private int viewportHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinator is started before any depth capture can reach it, since scanning needs a
        // resumed session that does not exist yet.
        coordinator = new SurveyCaptureCoordinator(sessionId);
        coordinator.start();
        artifactStore = new DepthFrameArtifactStore(this);
        // A fresh visit never redelivers a previous visit's OBJ/evidence URIs.
        ArCoreSurveyResultHolder.clear();
        // The layout has to exist first, because refreshControlState and postStatus dereference
        // the buttons and the status view it creates.
        setContentView(buildLayout());
        availability = ArCoreSessionController.checkAvailability(this);
        arCoreRuntimeVersion = ArCoreRuntimeProbe.probe(this).runtimeVersion();
        refreshControlState();
        postStatus(true);
    }

    private View buildLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(16, 18, 22));

        glView = new GLSurfaceView(this);
        // Requests an OpenGL ES 3 context with 8-bit RGBA color, a 16-bit depth buffer and no
        // stencil buffer.
        glView.setEGLContextClientVersion(3);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(new SurveyRenderer());
        // Continuous mode makes onDrawFrame run every frame, and that loop is what polls
        // controller.update, consumes taps and captures depth.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        root.addView(glView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the GL view, so the crosshair and marker overlay draws on top of the camera
        // image.
        overlay = new SurveyOverlayView(this);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView statusScroll = new ScrollView(this);
        statusScroll.setBackgroundColor(Color.argb(200, 12, 14, 18));
        statusView = new TextView(this);
        statusView.setTextColor(Color.rgb(226, 234, 240));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusView.setPadding(24, 24, 24, 24);
        statusView.setText("正在檢查 ARCore（Google Play Services for AR）執行環境…");
        statusScroll.addView(statusView);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
        // A fixed 168 dp status panel, converted to pixels for this display's density.
        statusParams.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 168, getResources().getDisplayMetrics());
        root.addView(statusScroll, statusParams);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(Color.argb(216, 12, 14, 18));
        controls.setPadding(20, 16, 20, 24);

        distanceView = new TextView(this);
        distanceView.setTextColor(Color.rgb(120, 220, 232));
        distanceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        distanceView.setText("距離：尚未取得 A／B 兩點。");
        controls.addView(distanceView);

        // Shown only when the availability check reports that an install is required;
        // refreshControlState toggles its visibility.
        installButton = controlButton(controls, "安裝 ARCore（Google Play Services for AR）",
                v -> requestArCoreInstall());

        LinearLayout pointRow = new LinearLayout(this);
        pointRow.setOrientation(LinearLayout.HORIZONTAL);
        controls.addView(pointRow);
        // These taps only record which slot to fill; the GL thread does the hit test on its next
        // frame.
        pointAButton = rowButton(pointRow, "取點 A（畫面中心）", v -> requestPoint(POINT_A));
        pointBButton = rowButton(pointRow, "取點 B（畫面中心）", v -> requestPoint(POINT_B));

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        controls.addView(actionRow);
        lockButton = rowButton(actionRow, "鎖定為讀值", v -> lockMeasurement());
        scanButton = rowButton(actionRow, "開始 3D 掃描", v -> toggleScanning());
        exportButton = rowButton(actionRow, "匯出", v -> exportArtifacts());

        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(controls, controlsParams);
        return root;
    }

    /**
     * Adds a button at full width in the vertical control column, with its label case kept as
     * given.
     */
    private Button controlButton(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(action);
        parent.addView(button);
        return button;
    }

    /**
     * Width 0 with weight 1 splits each row equally: the three action buttons each get a third of
     * the row, and the two point buttons each get half.
     */
    private Button rowButton(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        parent.addView(button, params);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, because the install flow may have changed the result
        // while the activity was in the background.
        availability = ArCoreSessionController.checkAvailability(this);
        if (!availability.supported() || availability.installRequired()) {
            refreshControlState();
            postStatus(true);
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission request itself is asynchronous. This pass returns without opening the
            // session, and a later onResume opens it once permission is granted.
            if (!cameraPermissionDenied) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_AR_CAMERA);
            }
            refreshControlState();
            postStatus(true);
            return;
        }
        // Open issues are joined with commas into the message line; an empty list clears it.
        ArCoreSessionController.OpenResult open = controller.open(this);
        openIssues = open.issues().isEmpty() ? "" : String.join(",", open.issues());
        if (open.outcome() == ArCoreSessionController.OpenOutcome.OPENED
                || open.outcome() == ArCoreSessionController.OpenOutcome.ALREADY_OPEN) {
            // glView.onResume() resumes only the GL thread; the ARCore resume
            // itself must land on the GL thread too, once the camera texture
            // exists (it may not on the first onResume).
            glView.onResume();
            // Runs on the GL thread. If the texture is not ready yet, this does nothing, and
            // onSurfaceCreated resumes the session instead once the texture exists; the resumed
            // check stops a second resume.
            glView.queueEvent(() -> {
                if (controller.cameraTextureReady() && !controller.resumed()) {
                    String resumeIssue = controller.resumeSession();
                    if (resumeIssue != null) {
                        runOnUiThread(() -> {
                            openIssues = resumeIssue;
                            postStatus(true);
                        });
                    }
                }
            });
        }
        refreshControlState();
        postStatus(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is switched off and its label reset, so returning to the screen never resumes
        // depth capture without a new tap.
        scanning = false;
        scanButton.setText("開始 3D 掃描");
        // The render thread is paused before the session, so onDrawFrame is not calling
        // controller.update while the session pauses.
        glView.onPause();
        controller.pauseSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanning = false;
        // The session is closed before the executor stops; shutdownNow interrupts the worker and
        // drops any queued fusion or export tasks.
        controller.close();
        fusionExecutor.shutdownNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_AR_CAMERA) {
            return;
        }
        // Granted only if at least one result came back and every result is granted; an empty
        // array, as from a cancelled dialog, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        cameraPermissionDenied = !granted;
        if (!granted) {
            openIssues = "CAMERA_PERMISSION_DENIED";
            refreshControlState();
            postStatus(true);
        }
        // granted → onResume (the next lifecycle leg) opens and resumes.
    }

    private void requestArCoreInstall() {
        // Installation starts only from this button tap; the controller's message is shown as is.
        ArCoreSessionController.InstallResult install = ArCoreSessionController.requestInstall(this);
        openIssues = install.message();
        postStatus(true);
    }

    private void requestPoint(int slot) {
        // Without a resumed session no frame will consume the request, so it is refused here
        // instead of being left pending.
        if (!controller.resumed()) {
            openIssues = "ARCore session 未啟動，未取點。";
            postStatus(true);
            return;
        }
        // set overwrites any request not yet consumed, so if A and B are tapped within one frame,
        // only the last tap is handled.
        pendingPointRequest.set(slot);
    }

    private void toggleScanning() {
        if (!controller.resumed()) {
            openIssues = "ARCore session 未啟動，未開始掃描。";
            postStatus(true);
            return;
        }
        // A device without depth can still measure points through planes and features, but cannot
        // scan.
        if (!controller.depthEnabled()) {
            openIssues = "此裝置的 ARCore 無深度能力（DepthMode=DISABLED），無法 3D 掃描；"
                    + "只能平面／特徵點測距。";
            postStatus(true);
            return;
        }
        // Only the flag flips here; the GL thread reads the volatile flag and starts or stops
        // depth capture on its next frame.
        scanning = !scanning;
        scanButton.setText(scanning ? "停止 3D 掃描" : "開始 3D 掃描");
        postStatus(true);
    }

    private void lockMeasurement() {
        // Both volatile points are read once, so the null checks and the measurement use the same
        // pair even if the GL thread replaces one meanwhile.
        ArCameraRangefinder.WorldPoint a = pointA;
        ArCameraRangefinder.WorldPoint b = pointB;
        if (a == null || b == null) {
            openIssues = "尚未取得 A／B 兩點，未鎖定任何讀值。";
            postStatus(true);
            return;
        }
        // Each locked reading gets a fresh random id, unlike the fixed id used for the live
        // preview.
        ArCameraRangefinder.Measurement measurement = ArCameraRangefinder.measure(
                UUID.randomUUID().toString(), a, b);
        // A reading the core check rejects is neither stored nor returned, and the activity stays
        // open with the issues shown.
        if (!measurement.accepted()) {
            openIssues = "核心量測驗收未通過，未鎖定：" + String.join(",", measurement.issues());
            postStatus(true);
            return;
        }
        String json = ArCameraRangefinder.toJson(measurement);
        measurements.add(measurement);
        measurementJsonHistory.add(json);
        // Publish the confirmed reading to the parent before finishing.
        ArCoreSurveyResultHolder.publish(payload(json));
        Intent result = new Intent();
        result.putExtra(EXTRA_MEASUREMENT_JSON, json);
        setResult(RESULT_OK, result);
        finish();
    }

    private void exportArtifacts() {
        // Everything the export needs is copied on the UI thread first, so locks or captures made
        // while the worker runs do not change what this export writes.
        DepthFrameMeshBuilder.Result surface = observedSurface;
        List<ArCameraRangefinder.Measurement> snapshot = new ArrayList<>(measurements);
        List<String> referenceSnapshot = evidenceSnapshot();
        String measuredOn = arCoreRuntimeVersion;
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        // One millisecond timestamp names both files, pairing the OBJ and the JSON from the same
        // tap.
        String stamp = Long.toString(System.currentTimeMillis());
        openIssues = "匯出中…";
        postStatus(true);
        // The OBJ serialization and both SHA-256 hashers run off the UI
        // thread — a dense observed surface must not freeze the screen.
        fusionExecutor.execute(() -> {
            StringBuilder report = new StringBuilder();
            // An OBJ is written only for an accepted surface; otherwise the report says why,
            // either no fused frame yet or the surface's own issues.
            if (surface != null && surface.accepted()) {
                try {
                    // The frame count in the OBJ header is read when the task runs, so it can
                    // include frames fused after the tap.
                    String obj = SceneMeshExporter.toObj(surface,
                            "contoso ar survey " + sessionId + " frames=" + acceptedFrames.get());
                    WrittenFile written = writeExport("contoso-ar-scan-" + stamp + ".obj",
                            "application/octet-stream", obj);
                    meshExportUri = written.uri();
                    meshExportSha256 = written.sha256();
                    report.append("OBJ 已匯出：").append(written.uri())
                            .append(" · SHA-256=").append(written.sha256())
                            .append(" · 頂點 ").append(surface.vertices().size());
                } catch (IOException | RuntimeException failure) {
                    report.append("OBJ 匯出失敗：").append(failure.getClass().getSimpleName())
                            .append(" · ").append(failure.getMessage());
                }
            } else {
                report.append("觀測表面尚未成形，未匯出 OBJ：")
                        .append(surface == null ? "尚無融合影格" : String.join(",", surface.issues()));
            }
            // With no locked readings there is nothing to record, so no JSON file is written.
            if (snapshot.isEmpty()) {
                report.append("\n尚無已鎖定的量測，未匯出量測紀錄 JSON。");
            } else {
                try {
                    String recordJson = MeasurementRecordExporter.toMeasurementRecordJson(
                            "ar-record-" + stamp, sessionId, snapshot, deviceModel,
                            measuredOn, referenceSnapshot);
                    WrittenFile written = writeExport("contoso-ar-measurements-" + stamp + ".json",
                            "application/json", recordJson);
                    recordExportUri = written.uri();
                    recordExportSha256 = written.sha256();
                    report.append("\n量測紀錄 JSON 已匯出：").append(written.uri())
                            .append(" · SHA-256=").append(written.sha256());
                } catch (IOException | RuntimeException failure) {
                    report.append("\n量測紀錄匯出失敗：").append(failure.getClass().getSimpleName())
                            .append(" · ").append(failure.getMessage());
                }
            }
            String message = report.toString();
            // Back on the UI thread the report replaces the message line, and the payload is
            // rebuilt so it carries the URIs and digests set above; with no history, the latest
            // reading is an empty string.
            runOnUiThread(() -> {
                openIssues = message;
                // Republish so the handoff payload carries the export URIs
                // and digests written just now.
                ArCoreSurveyResultHolder.publish(payload(measurementJsonHistory.isEmpty()
                        ? "" : measurementJsonHistory.get(measurementJsonHistory.size() - 1)));
                postStatus(true);
            });
        });
    }

    private List<String> evidenceSnapshot() {
        // Copies under the same monitor the worker appends under, so the copy never sees a list in
        // the middle of a change.
        synchronized (evidenceReferences) {
            return new ArrayList<>(evidenceReferences);
        }
    }

    /**
     * Current handoff bundle: the latest locked reading plus the observed
     * surface, with export URIs as observed right now.
     */
    private ArCoreSurveyResultHolder.Payload payload(String latestMeasurementJson) {
        // History and evidence are copied. The observed surface, counters and export URIs are read
        // at call time, so each publish reflects the state at that moment.
        return new ArCoreSurveyResultHolder.Payload(sessionId, controller.depthModeLabel(),
                latestMeasurementJson, new ArrayList<>(measurementJsonHistory),
                observedSurface, acceptedFrames.get(), rejectedFrames.get(),
                evidenceSnapshot(), meshExportUri, meshExportSha256,
                recordExportUri, recordExportSha256);
    }

    private int displayRotation() {
        // API 30+ asks the activity's own display and falls back to ROTATION_0 when there is none;
        // older releases use the window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getDisplay() == null ? Surface.ROTATION_0 : getDisplay().getRotation();
        }
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    // ------------------------------------------------------------ GL thread

    private final class SurveyRenderer implements GLSurfaceView.Renderer {
        /**
         * Reused every frame and touched only on the GL thread; viewProjection is filled in
         * projectMarkers before project reads it.
         */
        private final float[] viewMatrix = new float[16];
        private final float[] projectionMatrix = new float[16];
        private final float[] viewProjection = new float[16];

        @Override
        public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 glUnused,
                                     EGLConfig config) {
            GLES20.glClearColor(0.06f, 0.07f, 0.09f, 1f);
            // On success, the texture name must reach the controller before resumeSession, because
            // the session draws the camera feed into it. On failure, the session is not resumed
            // here and the shader error is shown.
            if (background.createOnGlThread()) {
                controller.setCameraTextureName(background.textureName());
                String resumeIssue = controller.resumeSession();
                if (resumeIssue != null) {
                    runOnUiThread(() -> {
                        openIssues = resumeIssue;
                        postStatus(true);
                    });
                }
            } else {
                String failure = background.lastError();
                runOnUiThread(() -> {
                    openIssues = "相機背景著色器建立失敗，未開啟 AR：" + failure;
                    postStatus(true);
                });
            }
        }

        @Override
        public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 glUnused,
                                     int width, int height) {
            // The size is kept for the hit-test center and the marker projection, and is passed to
            // the controller with the current rotation so frames match the view.
            GLES20.glViewport(0, 0, width, height);
            viewportWidth = width;
            viewportHeight = height;
            controller.setDisplayGeometry(displayRotation(), width, height);
        }

        @Override
        public void onDrawFrame(javax.microedition.khronos.opengles.GL10 glUnused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            Frame frame;
            try {
                // A camera failure, or any other runtime failure, only updates the tracking label
                // and skips this frame; the render loop keeps going.
                frame = controller.update();
            } catch (CameraNotAvailableException cameraException) {
                trackingLabel = "相機不可用";
                postStatusThrottled();
                return;
            } catch (RuntimeException unexpected) {
                // Always routed to the status surface — never crash the loop
                // and never go silent.
                trackingLabel = "更新失敗:" + unexpected.getClass().getSimpleName();
                postStatusThrottled();
                return;
            }
            // update yields no frame while the session is not resumed, so nothing below runs.
            if (frame == null) {
                trackingLabel = "session 未啟動";
                postStatusThrottled();
                return;
            }
            // Texture coordinates are recomputed on the first frame and whenever rotation or size
            // changes; otherwise the camera image would be drawn with stale geometry.
            if (!background.geometryReady() || frame.hasDisplayGeometryChanged()) {
                background.updateGeometry(frame);
            }
            background.draw();

            Camera camera = frame.getCamera();
            TrackingState tracking = camera.getTrackingState();
            // Exhaustive over the three tracking states, so no default branch is needed.
            trackingLabel = switch (tracking) {
                case TRACKING -> "TRACKING（追蹤中）";
                case PAUSED -> "PAUSED（暫停追蹤）";
                case STOPPED -> "STOPPED（已停止）";
            };

            // Runs in this order on the same Frame: the pending tap, then depth capture if
            // scanning, then markers, then a throttled status update.
            handlePointRequest(frame, camera, tracking);
            if (scanning) {
                captureRawDepth(frame, camera, tracking);
            }
            projectMarkers(camera);
            postStatusThrottled();
        }

        private void projectMarkers(Camera camera) {
            // Before the first onSurfaceChanged, the viewport is 0×0 and projection would divide
            // into nothing useful.
            if (viewportWidth <= 0 || viewportHeight <= 0) {
                return;
            }
            // Without tracking the camera pose is not usable, so the markers are hidden instead of
            // drawn in wrong places.
            if (camera.getTrackingState() != TrackingState.TRACKING) {
                runOnUiThread(() -> overlay.setMarkers(null, null));
                return;
            }
            camera.getViewMatrix(viewMatrix, 0);
            // The projection uses a near plane of 0.1 and a far plane of 100 in ARCore world units
            // (meters).
            camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100f);
            // Projection times view, so a world point multiplied by this matrix goes to camera
            // space first, then to clip space.
            Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0);
            final float[] screenA = project(pointA);
            final float[] screenB = project(pointB);
            runOnUiThread(() -> overlay.setMarkers(screenA, screenB));
        }

        private float[] project(ArCameraRangefinder.WorldPoint point) {
            if (point == null) {
                return null;
            }
            // w = 1 marks a position, so the translation in the view matrix applies.
            float[] world = { (float) point.x(), (float) point.y(), (float) point.z(), 1f };
            float[] clip = new float[4];
            Matrix.multiplyMV(clip, 0, viewProjection, 0, world, 0);
            // A clip w at or near zero means the point is on or behind the camera plane; such
            // points get no marker instead of a mirrored one.
            if (clip[3] <= 1e-6f) {
                return null;
            }
            float ndcX = clip[0] / clip[3];
            float ndcY = clip[1] / clip[3];
            // NDC maps to pixels with Y flipped. For example, in a 1080×1920 viewport, ndc (0.5,
            // 0.5) gives x = 0.75 × 1080 = 810 and y = (1 − 0.75) × 1920 = 480.
            float screenX = (ndcX * 0.5f + 0.5f) * viewportWidth;
            float screenY = (1f - (ndcY * 0.5f + 0.5f)) * viewportHeight;
            if (!Float.isFinite(screenX) || !Float.isFinite(screenY)) {
                return null;
            }
            return new float[] { screenX, screenY };
        }
    }

    // ------------------------------------------------------------ capture

    private void handlePointRequest(Frame frame, Camera camera, TrackingState tracking) {
        // getAndSet reads and clears in one step, so a tap that lands while this frame is being
        // handled stays pending for the next frame.
        int slot = pendingPointRequest.getAndSet(POINT_NONE);
        if (slot == POINT_NONE) {
            return;
        }
        // Points are taken only while tracking; otherwise the request is dropped and the user must
        // tap again.
        if (tracking != TrackingState.TRACKING) {
            runOnUiThread(() -> {
                openIssues = "ARCore 目前非 TRACKING（追蹤中），已拒絕取點。";
                postStatus(true);
            });
            return;
        }
        // A null result means no source at the center gave a point, and the current A or B value
        // is left unchanged.
        ArCameraRangefinder.WorldPoint picked = pickCenterPoint(frame, camera, slot);
        if (picked == null) {
            runOnUiThread(() -> {
                openIssues = "畫面中心沒有可用的深度點／平面／特徵點，未取點。";
                postStatus(true);
            });
            return;
        }
        // Stored as volatile, so the UI thread (refreshDistance, lockMeasurement) sees the new
        // point.
        if (slot == POINT_A) {
            pointA = picked;
        } else {
            pointB = picked;
        }
        runOnUiThread(() -> {
            openIssues = (slot == POINT_A ? "已取點 A（" : "已取點 B（")
                    + picked.hitMethod() + "）。";
            refreshDistance();
            postStatus(true);
        });
    }

    /**
     * Center-of-frame point source, best evidence first: depth point, plane,
     * feature point, then a raw-depth back-projection of the viewport center.
     * A failing hit test yields no point.
     */
    private ArCameraRangefinder.WorldPoint pickCenterPoint(Frame frame, Camera camera, int slot) {
        // The hit test takes view pixel coordinates, so the center is half of the GL viewport
        // size.
        float centerX = viewportWidth / 2f;
        float centerY = viewportHeight / 2f;
        long timestamp = frame.getTimestamp();
        // The id pairs the slot with the frame's timestamp, e.g. slot A at timestamp 987654321
        // gives "A-987654321".
        String id = (slot == POINT_A ? "A-" : "B-") + timestamp;

        HitResult depthHit = null;
        HitResult planeHit = null;
        HitResult featureHit = null;
        try {
            // Only the first hit of each kind, in the order hitTest returns them, is kept.
            for (HitResult hit : frame.hitTest(centerX, centerY)) {
                Trackable trackable = hit.getTrackable();
                if (trackable instanceof DepthPoint && depthHit == null) {
                    depthHit = hit;
                } else if (trackable instanceof Plane
                        && planeHit == null
                        && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                    planeHit = hit;
                } else if (trackable instanceof Point && featureHit == null) {
                    featureHit = hit;
                }
            }
        } catch (RuntimeException hitTestFailed) {
            // A throwing hit test yields no point at all; the back-projection fallback is not
            // tried.
            return null;
        }
        // Priority is depth point, then plane, then feature point; the method label records which
        // one won.
        HitResult chosen = depthHit != null ? depthHit : (planeHit != null ? planeHit : featureHit);
        if (chosen != null) {
            float[] translation = chosen.getHitPose().getTranslation();
            String method = chosen == depthHit ? "DEPTH_POINT"
                    : (chosen == planeHit ? "PLANE" : "FEATURE_POINT");
            // Hit-test points carry NaN confidence, since only the back-projection path has a
            // confidence value.
            return new ArCameraRangefinder.WorldPoint(id, translation[0], translation[1],
                    translation[2], method, true, timestamp, Double.NaN);
        }

        // No interpretable hit: back-project the depth image at the viewport
        // center instead of inventing a point.
        DepthFrameMeshBuilder.DepthFrame depthFrame = latestDepthFrame;
        // latestDepthFrame is set only after a frame is accepted into fusion, so this fallback
        // works only once a scan has fused at least one frame.
        if (!controller.depthEnabled() || depthFrame == null) {
            return null;
        }
        // Samples at the normalized frame center (0.5, 0.5), within a 3-pixel window, and accepts
        // only at confidence 0.3 or higher.
        DepthBackProjector.Sample sample = DepthBackProjector.sample(depthFrame,
                0.5d, 0.5d, BACKPROJECT_WINDOW_RADIUS_PX, BACKPROJECT_MIN_CONFIDENCE);
        if (!sample.accepted()) {
            return null;
        }
        return new ArCameraRangefinder.WorldPoint(id, sample.x(), sample.y(), sample.z(),
                "RAW_DEPTH_BACKPROJECT", true, timestamp, sample.confidence());
    }

    /**
     * Runs on the UI thread. The preview uses the fixed id "preview" and is never stored; it just
     * shows the distance A and B would lock to.
     */
    private void refreshDistance() {
        ArCameraRangefinder.WorldPoint a = pointA;
        ArCameraRangefinder.WorldPoint b = pointB;
        if (a == null || b == null) {
            distanceView.setText("距離：尚未取得 A／B 兩點。");
            return;
        }
        ArCameraRangefinder.Measurement preview = ArCameraRangefinder.measure("preview", a, b);
        if (!preview.accepted()) {
            distanceView.setText("距離：核心驗收未通過（" + String.join(",", preview.issues()) + "）。");
            return;
        }
        // Locale.ROOT keeps the decimal point fixed. For example, 1.2 m with 0.005 m of
        // uncertainty prints 1200 mm, ±5 mm and 1.200 m.
        distanceView.setText(String.format(Locale.ROOT,
                "距離：%.0f mm（±%.0f mm）／%.3f m · A=%s · B=%s",
                preview.meters() * 1000d, preview.uncertaintyMeters() * 1000d, preview.meters(),
                a.hitMethod(), b.hitMethod()));
    }

    /**
     * Consumes the raw-depth/confidence pair for one frame and hands a copy
     * of it to the fusion worker. A repeated depth timestamp is skipped.
     */
    private void captureRawDepth(Frame frame, Camera camera, TrackingState tracking) {
        // Depth is captured only while tracking with depth enabled; otherwise the frame is skipped
        // without counting as rejected.
        if (tracking != TrackingState.TRACKING || !controller.depthEnabled()) {
            return;
        }
        Image depthImage = null;
        Image confidenceImage = null;
        try {
            // The depth image is acquired first. If the confidence acquisition then throws, the
            // depth image is already held, which is why both catch paths close whatever is
            // non-null.
            depthImage = frame.acquireRawDepthImage16Bits();
            confidenceImage = frame.acquireRawDepthConfidenceImage();
        } catch (NotYetAvailableException notYet) {
            // Depth may not be available yet for this frame; close whatever
            // one side produced and wait for the next frame.
            closeImages(depthImage, confidenceImage);
            return;
        } catch (RuntimeException unexpected) {
            closeImages(depthImage, confidenceImage);
            rejectFrame("ARCORE_RAW_DEPTH_ACQUIRE_FAILED:" + unexpected.getClass().getSimpleName());
            return;
        }
        try {
            // The same depth image can be returned on several render frames; an unchanged
            // timestamp means it was already handled, and the finally block still closes it.
            if (depthImage.getTimestamp() == lastRawDepthTimestampNanos) {
                return;
            }
            long depthTimestamp = depthImage.getTimestamp();
            long confidenceTimestamp = confidenceImage.getTimestamp();
            // The timestamp is recorded before validation, so a frame rejected below is not
            // rejected again on each following frame.
            lastRawDepthTimestampNanos = depthTimestamp;
            int width = depthImage.getWidth();
            int height = depthImage.getHeight();
            // The decoder pairs depth and confidence pixel by pixel, so sizes that differ make the
            // pair unusable.
            if (confidenceImage.getWidth() != width || confidenceImage.getHeight() != height) {
                rejectFrame("ARCORE_DEPTH_CONFIDENCE_DIMENSION_MISMATCH");
                return;
            }
            Image.Plane depthPlane = depthImage.getPlanes()[0];
            Image.Plane confidencePlane = confidenceImage.getPlanes()[0];
            // Copy the planes: the images are closed below, before the worker
            // runs.
            byte[] copiedDepth = copyPlane(depthPlane.getBuffer());
            byte[] copiedConfidence = copyPlane(confidencePlane.getBuffer());
            int depthStride = depthPlane.getRowStride();
            int confidenceStride = confidencePlane.getRowStride();

            // Intrinsics live in the CPU-image coordinate system; the decoder
            // and back-projector work in the (possibly different) raw-depth
            // resolution, so they are rescaled per axis.
            CameraIntrinsics imageIntrinsics = camera.getImageIntrinsics();
            float[] focal = imageIntrinsics.getFocalLength();
            float[] principal = imageIntrinsics.getPrincipalPoint();
            int[] imageDimensions = imageIntrinsics.getImageDimensions();
            float[] cameraPoseMatrix = new float[16];
            camera.getPose().toMatrix(cameraPoseMatrix, 0);
            // The wall-clock capture time is kept separate from the sensor timestamps in
            // nanoseconds that identify the images.
            long capturedAt = System.currentTimeMillis();

            // Guards the division below; a zero dimension would make the scale infinite.
            if (imageDimensions[0] <= 0 || imageDimensions[1] <= 0) {
                rejectFrame("ARCORE_IMAGE_INTRINSICS_DIMENSIONS_INVALID");
                return;
            }
            // Per-axis scaling from CPU-image pixels to depth pixels. For example, 640×480
            // intrinsics with a 160×120 depth image give 0.25 on both axes, so a focal length of
            // 500 becomes 125.
            double scaleX = width / (double) imageDimensions[0];
            double scaleY = height / (double) imageDimensions[1];
            DepthFrameMeshBuilder.Intrinsics intrinsics = new DepthFrameMeshBuilder.Intrinsics(
                    focal[0] * scaleX, focal[1] * scaleY, principal[0] * scaleX, principal[1] * scaleY);

            // Everything the task captures is a copy or a primitive, so it does not depend on the
            // Frame or the images after this method returns.
            fusionExecutor.execute(() -> fuseRawDepth(new ArCoreRawDepthFrameAdapter.Input(
                    sessionId, "arcore-raw-" + depthTimestamp, capturedAt, depthTimestamp,
                    confidenceTimestamp, width, height, depthStride, copiedDepth,
                    confidenceStride, copiedConfidence, cameraPoseMatrix, true, intrinsics,
                    SpatialSurveySession.EvidenceStatus.INFERRED)));
        } catch (RuntimeException unexpected) {
            rejectFrame("ARCORE_RAW_DEPTH_ACQUIRE_FAILED:" + unexpected.getClass().getSimpleName());
        } finally {
            // Runs on every path once both images are held, including the early returns for a
            // duplicate timestamp or a size mismatch.
            closeImages(depthImage, confidenceImage);
        }
    }

    /**
     * Runs on the fusion worker: decode, persist, then fuse, with each failure counted as a
     * rejected frame.
     */
    private void fuseRawDepth(ArCoreRawDepthFrameAdapter.Input input) {
        ArCoreRawDepthFrameAdapter.Result decoded;
        try {
            decoded = rawDepthAdapter.decode(input);
        } catch (RuntimeException unexpected) {
            rejectFrame("ARCORE_RAW_DEPTH_DECODE_FAILED:" + unexpected.getMessage());
            return;
        }
        if (!decoded.accepted()) {
            rejectFrame(String.join(",", decoded.issues()));
            return;
        }
        DepthFrameMeshBuilder.DepthFrame frame = decoded.frame();
        DepthFrameArtifactStore.Artifact artifact = null;
        try {
            // The frame is persisted first, because the camera frame record handed to the
            // coordinator needs the artifact's content URI and digest.
            artifact = artifactStore.persist(frame);
            SpatialSurveySession.CameraFrame cameraFrame = new SpatialSurveySession.CameraFrame(
                    frame.sessionId(), frame.frameId(), artifact.contentUri(), artifact.sha256(),
                    frame.capturedAtEpochMillis(), true, true);
            SurveyCaptureCoordinator.Decision decision = coordinator.addDepthCapture(
                    new SurveyCaptureCoordinator.DepthCapture(frame, cameraFrame));
            if (!decision.accepted()) {
                // A frame the coordinator refuses has its stored artifact deleted, so no orphan
                // evidence file remains.
                artifactStore.delete(artifact);
                rejectFrame(String.join(",", decision.issues()));
                return;
            }
            // The shared frame and surface are updated only after acceptance, so the
            // back-projection fallback and the exports never see a rejected frame.
            latestDepthFrame = frame;
            observedSurface = coordinator.observedSurface();
            acceptedFrames.incrementAndGet();
            synchronized (evidenceReferences) {
                // Each evidence entry is the content URI with its SHA-256 appended after a
                // #sha256= marker.
                evidenceReferences.add(artifact.contentUri() + "#sha256=" + artifact.sha256());
            }
            runOnUiThread(() -> postStatus(true));
        } catch (IOException | RuntimeException failure) {
            // The artifact is null when persist itself threw, so there is nothing to delete.
            if (artifact != null) {
                artifactStore.delete(artifact);
            }
            rejectFrame("DEPTH_EVIDENCE_OR_FUSION_FAILED:" + failure.getMessage());
        }
    }

    /**
     * Called from both the GL thread and the worker. The counter is atomic, and the message is
     * applied on the UI thread.
     */
    private void rejectFrame(String reason) {
        rejectedFrames.incrementAndGet();
        runOnUiThread(() -> {
            openIssues = "深度影格已拒絕，未污染融合模型：" + reason;
            postStatus(true);
        });
    }

    private static byte[] copyPlane(ByteBuffer buffer) {
        // Copies from the buffer's current position to its limit; reading advances the position,
        // so a second copy from the same buffer would come out empty.
        byte[] copy = new byte[buffer.remaining()];
        buffer.get(copy);
        return copy;
    }

    private void closeImages(Image depthImage, Image confidenceImage) {
        // Null-safe, so callers can pass whichever images were acquired before a failure.
        if (confidenceImage != null) {
            confidenceImage.close();
        }
        if (depthImage != null) {
            depthImage.close();
        }
    }

    // ------------------------------------------------------------ UI thread

    private void refreshControlState() {
        // Point and lock buttons need an open session, scanning also needs depth, and export stays
        // enabled because it reports on its own when there is nothing to write.
        boolean install = availability != null && availability.installRequired();
        boolean ready = controller.sessionOpen();
        installButton.setVisibility(install ? View.VISIBLE : View.GONE);
        pointAButton.setEnabled(ready);
        pointBButton.setEnabled(ready);
        lockButton.setEnabled(ready);
        scanButton.setEnabled(ready && controller.depthEnabled());
        exportButton.setEnabled(true);
    }

    private void postStatusThrottled() {
        long now = System.currentTimeMillis();
        // Called only on the GL thread, so the plain timestamp field needs no synchronization.
        if (now - lastStatusPostMillis < STATUS_THROTTLE_MILLIS) {
            return;
        }
        lastStatusPostMillis = now;
        // Throttled posts skip the control and distance refresh and rebuild only the text.
        runOnUiThread(() -> postStatus(false));
    }

    private void postStatus(boolean refreshControls) {
        // Guards calls made before buildLayout has assigned the status view.
        if (statusView == null) {
            return;
        }
        if (refreshControls) {
            refreshControlState();
            refreshDistance();
        }
        DepthFrameMeshBuilder.Result surface = observedSurface;
        StringBuilder status = new StringBuilder();
        status.append("AR 相機測距與 3D 掃描（ARCore）");
        status.append("\n可用性回讀=").append(availability == null ? "檢查中" : availability.label());
        status.append(" · runtime（執行環境）版本=").append(arCoreRuntimeVersion);
        status.append("\nDepthMode（深度模式）=").append(controller.depthModeLabel());
        status.append(" · AUTOMATIC 支援=").append(controller.automaticDepthSupported());
        status.append(" · RAW_DEPTH_ONLY 支援=").append(controller.rawDepthSupported());
        status.append("\n追蹤狀態=").append(trackingLabel);
        status.append(" · 掃描=").append(scanning ? "進行中" : "未進行");
        status.append("\n影格：接受=").append(acceptedFrames.get());
        status.append(" · 拒絕=").append(rejectedFrames.get());
        status.append(" · 觀測表面頂點=").append(surface == null ? 0 : surface.vertices().size());
        if (surface != null && !surface.accepted()) {
            status.append("（尚未成形：").append(String.join(",", surface.issues())).append("）");
        }
        // Only one availability notice is shown: a required install first, then an unsupported
        // device, then an open session without depth.
        if (availability != null && availability.installRequired()) {
            status.append("\nARCore 未安裝／版本過舊：請按「安裝 ARCore」；本畫面不會自動安裝，"
                    + "也不會用普通相機畫面冒充深度。");
        } else if (availability != null && !availability.supported()) {
            status.append("\n這台裝置不支援 ARCore，AR 測距與 3D 掃描已停用。");
        } else if (!controller.depthEnabled() && controller.sessionOpen()) {
            status.append("\n無深度：只能平面／特徵點測距，無法 3D 掃描。");
        }
        // Export lines appear once the worker has set a URI; they stay empty strings until then.
        if (!meshExportUri.isEmpty()) {
            status.append("\nOBJ=").append(meshExportUri).append(" · SHA-256=").append(meshExportSha256);
        }
        if (!recordExportUri.isEmpty()) {
            status.append("\n量測紀錄=").append(recordExportUri).append(" · SHA-256=").append(recordExportSha256);
        }
        if (!openIssues.isEmpty()) {
            status.append("\n訊息：").append(openIssues);
        }
        // This line is appended unconditionally, so every status text carries the inferred-scale
        // notice.
        status.append("\n尺度證據=INFERRED（推斷）；未經真機校正，不得宣稱量測精度。");
        statusView.setText(status.toString());
    }

    // ------------------------------------------------------------ export

    private record WrittenFile(String uri, String sha256) {}

    /**
     * On API 29+ writes to the public Downloads collection via MediaStore;
     * earlier, to the app's own external documents directory. The digest is
     * computed by reading the written file back, so it covers the bytes that
     * persisted.
     */
    private WrittenFile writeExport(String fileName, String mimeType, String content) throws IOException {
        // The content is encoded as UTF-8 once; both branches write these same bytes.
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_DIRECTORY);
            Uri target = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when no Downloads entry could be created; this is turned into an
            // IOException so the caller reports it.
            if (target == null) {
                throw new IOException("cannot create Downloads entry for " + fileName);
            }
            try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                if (output == null) {
                    throw new IOException("cannot open Downloads stream");
                }
                output.write(payload);
            } catch (IOException | RuntimeException failure) {
                getContentResolver().delete(target, null, null);
                throw failure instanceof IOException ? (IOException) failure : new IOException(failure);
            }
            // The file is opened again for reading, so the digest is computed from what the
            // provider actually stored.
            try (InputStream input = getContentResolver().openInputStream(target)) {
                if (input == null) {
                    throw new IOException("cannot read the export back");
                }
                return new WrittenFile(target.toString(), sha256(input));
            }
        }
        File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), EXPORT_DIRECTORY);
        // The directory is created on demand; a failed mkdirs on a missing directory aborts the
        // export.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create export directory");
        }
        File file = new File(directory, fileName);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(payload);
            // sync flushes the bytes to storage before the file is read back for hashing.
            output.getFD().sync();
        }
        try (InputStream input = new FileInputStream(file)) {
            return new WrittenFile(Uri.fromFile(file).toString(), sha256(input));
        }
    }

    /**
     * Streams the input through SHA-256 and returns lowercase hex; the algorithm is required on
     * every Java platform, so a missing one is treated as an assertion failure.
     */
    private static String sha256(InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        byte[] buffer = new byte[8192];
        int read;
        // Reads until end of stream (-1); a zero-length read adds nothing to the digest.
        while ((read = input.read(buffer)) >= 0) {
            if (read > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        // Each of the 32 digest bytes becomes two hex digits, giving the 64 characters the builder
        // was sized for.
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------ overlay

    private static final class SurveyOverlayView extends View {
        private final Paint crosshairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] markerA;
        private float[] markerB;

        SurveyOverlayView(Context context) {
            super(context);
            // A plain View skips onDraw by default; clearing this flag makes the crosshair and
            // markers draw.
            setWillNotDraw(false);
            crosshairPaint.setColor(Color.argb(230, 120, 220, 232));
            crosshairPaint.setStrokeWidth(4f);
            markerPaint.setColor(Color.argb(235, 255, 196, 84));
            markerPaint.setStrokeWidth(5f);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextSize(42f);
            setContentDescription("AR 準心與已取得的 A／B 量測點投影");
        }

        /**
         * Called on the UI thread through runOnUiThread; a null array hides that marker, and
         * invalidate schedules a redraw.
         */
        void setMarkers(float[] a, float[] b) {
            markerA = a;
            markerB = b;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            // The crosshair arm is 4.5% of the shorter side; for example, a 1080-pixel-wide
            // portrait view gives arms of about 48.6 px.
            float arm = Math.min(getWidth(), getHeight()) * 0.045f;
            canvas.drawLine(centerX - arm, centerY, centerX + arm, centerY, crosshairPaint);
            canvas.drawLine(centerX, centerY - arm, centerX, centerY + arm, crosshairPaint);
            drawMarker(canvas, markerA, "A");
            drawMarker(canvas, markerB, "B");
            // The connecting line is drawn only when both points are on screen, since a marker
            // behind the camera projects to null.
            if (markerA != null && markerB != null) {
                canvas.drawLine(markerA[0], markerA[1], markerB[0], markerB[1], markerPaint);
            }
        }

        private void drawMarker(Canvas canvas, float[] point, String label) {
            if (point == null) {
                return;
            }
            // Draws a circle with an 18 px radius at the projected point, with the label offset up
            // and to the right so it does not cover the circle.
            canvas.drawCircle(point[0], point[1], 18f, markerPaint);
            canvas.drawText(label, point[0] + 24f, point[1] - 16f, labelPaint);
        }
    }
}
