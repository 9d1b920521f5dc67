/*
 * Owns one ARCore Session from creation to release, and turns SDK exceptions into outcome enums or
 * message strings. The static checkAvailability and requestInstall methods need no instance. open
 * creates the session and configures it with the best supported depth mode. setCameraTextureName
 * and setDisplayGeometry pass values on to the session. resumeSession and pauseSession start and
 * stop the camera, update pulls frames, and close releases everything. resumeSession succeeds only
 * after open has succeeded and a non-negative texture name has been set; the texture may be set
 * before or after open. All of these methods share the session, depthMode, resumed and
 * cameraTextureName fields.
 */
package tw.renvofen.cleanroom.app;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ARCore Session 的受控生命週期。
 *
 * <ul>
 *   <li>安裝請求只在 {@link #requestInstall} 被呼叫時觸發，以 {@code userRequested=true}
 *       呼叫 {@link ArCoreApk#requestInstall}；失敗只回報結果，不重試。</li>
 *   <li>{@code Session.resume()} 只在 {@link #resumeSession()} 中、Session 已建立且相機貼圖已設定時呼叫。</li>
 *   <li>Depth 模式依裝置支援決定：{@code AUTOMATIC} 優先，否則 {@code RAW_DEPTH_ONLY}，
 *       再否則 {@code DISABLED}（僅平面／特徵點）。</li>
 *   <li>SDK 例外轉為結果狀態，不外洩給呼叫端。</li>
 * </ul>
 */
final class ArCoreSessionController implements AutoCloseable {

    /** 安裝請求的分類結果。 */
    enum InstallOutcome {
        /** runtime 已安裝，無需安裝。 */
        ALREADY_INSTALLED,
        /** 已交給 Play 進行安裝。 */
        REQUESTED,
        /** 裝置不相容 ARCore。 */
        DEVICE_NOT_COMPATIBLE,
        /** 使用者於安裝對話中拒絕。 */
        USER_DECLINED,
        /** 其他 SDK 例外。 */
        FAILED
    }

    /** Session 建立結果分類。 */
    enum OpenOutcome {
        /** Session 建立成功。 */
        OPENED,
        /** 已建立（重複呼叫冪等）。 */
        ALREADY_OPEN,
        /** runtime 不可用／裝置不相容。 */
        UNAVAILABLE,
        /** 其他 SDK 例外。 */
        FAILED
    }

    /** {@link #checkAvailability} 的可用性讀回。 */
    record Availability(
            ArCoreApk.Availability raw,
            boolean supported,
            boolean transientState,
            boolean installRequired,
            String label) {
        /**
         * Only raw and label are checked; the boolean flags are not validated against raw.
         */
        Availability {
            if (raw == null || label == null) {
                throw new IllegalArgumentException("availability readback is required");
            }
        }
    }

    /** {@link #requestInstall} 的結果（含使用者可見訊息）。 */
    record InstallResult(InstallOutcome outcome, String message) {
        InstallResult {
            if (outcome == null || message == null) {
                throw new IllegalArgumentException("install result fields are required");
            }
        }
    }

    /** {@link #open} 的結果。 */
    record OpenResult(
            OpenOutcome outcome,
            Config.DepthMode depthMode,
            boolean automaticDepthSupported,
            boolean rawDepthSupported,
            List<String> issues) {
        /**
         * A null issues list becomes an empty one, and a non-null list is copied so the result
         * cannot change later.
         */
        OpenResult {
            if (outcome == null) {
                throw new IllegalArgumentException("open outcome is required");
            }
            issues = issues == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(issues));
        }

        /** depth 是否啟用（非 null 且非 DISABLED）。 */
        boolean depthEnabled() {
            return depthMode != null && depthMode != Config.DepthMode.DISABLED;
        }
    }

    /**
     * Null until open configures a session successfully, and set back to null by close.
     */
    private Session session;
    private Config.DepthMode depthMode;
    private boolean automaticDepthSupported;
    private boolean rawDepthSupported;
    /**
     * Set only after session.resume() returns. update and pauseSession use it to decide whether to
     * act.
     */
    private boolean resumed;
    /** 相機貼圖名稱；-1 表示尚未設定。 */
    private int cameraTextureName = -1;

    /** 檢查 ARCore 可用性（不安裝；例外以狀態回報）。 */
    static Availability checkAvailability(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        ArCoreApk.Availability raw;
        try {
            // The catch covers LinkageError, so a missing or mismatched SDK class ends in
            // UNKNOWN_ERROR instead of an error escaping to the caller.
            raw = ArCoreApk.getInstance().checkAvailability(context);
        } catch (RuntimeException | LinkageError probeError) {
            // SDK／runtime failures are reported as UNKNOWN_ERROR, never a crash.
            return new Availability(
                    ArCoreApk.Availability.UNKNOWN_ERROR,
                    false,
                    false,
                    false,
                    "UNKNOWN_ERROR:" + probeError.getClass().getSimpleName());
        }
        // Both a missing runtime and an outdated one need an install; for example,
        // SUPPORTED_APK_TOO_OLD gives supported=true and installRequired=true.
        boolean installRequired = raw == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED
                || raw == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD;
        // On success the label is the plain enum name; the error path instead labels it
        // "UNKNOWN_ERROR:" plus the exception's simple class name.
        return new Availability(
                raw,
                raw.isSupported(),
                raw.isTransient(),
                installRequired,
                raw.name());
    }

    /**
     * 顯式安裝請求（userRequested=true，不重試）。
     */
    static InstallResult requestInstall(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is required");
        }
        try {
            // Passes true as the user-requested flag and makes exactly one call, with no retry
            // loop.
            ArCoreApk.InstallStatus status = ArCoreApk.getInstance().requestInstall(activity, true);
            // The switch expression covers both InstallStatus constants, so it needs no default
            // branch.
            return switch (status) {
                case INSTALL_REQUESTED -> new InstallResult(
                        InstallOutcome.REQUESTED,
                        "已交給 Google Play 進行 ARCore（Google Play Services for AR）安裝；"
                                + "完成後請回到本畫面。");
                case INSTALLED -> new InstallResult(
                        InstallOutcome.ALREADY_INSTALLED,
                        "ARCore runtime（執行環境）已安裝。");
            };
        } catch (UnavailableDeviceNotCompatibleException incompatible) {
            return new InstallResult(
                    InstallOutcome.DEVICE_NOT_COMPATIBLE,
                    "這台裝置不支援 ARCore，無法安裝；不會用普通相機冒充 AR 深度。");
        } catch (UnavailableUserDeclinedInstallationException declined) {
            return new InstallResult(
                    InstallOutcome.USER_DECLINED,
                    "已取消 ARCore 安裝；AR 測距與 3D 掃描保持停用。");
        } catch (RuntimeException | LinkageError failure) {
            // If the exception has no message, string concatenation appends the text "null".
            return new InstallResult(
                    InstallOutcome.FAILED,
                    "ARCore 安裝請求失敗：" + failure.getClass().getSimpleName()
                            + " · " + failure.getMessage());
        }
    }

    /**
     * 建立 Session 並依裝置支援決定 Depth 模式。冪等：已建立時回 {@link OpenOutcome#ALREADY_OPEN}。
     * SDK／runtime 例外轉為結果狀態。
     */
    OpenResult open(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        // Repeated calls return the cached depth mode and support flags with an empty issues list,
        // so issues from the first open, such as unsupported depth, are not reported again.
        if (session != null) {
            return new OpenResult(
                    OpenOutcome.ALREADY_OPEN,
                    depthMode,
                    automaticDepthSupported,
                    rawDepthSupported,
                    Collections.emptyList());
        }
        List<String> issues = new ArrayList<>();
        Session created;
        try {
            created = new Session(context);
        } catch (UnavailableException unavailable) {
            issues.add("ARCORE_SESSION_UNAVAILABLE:" + unavailable.getClass().getSimpleName());
            // A failed creation reports no depth mode and both support flags as false, and the
            // controller stays unopened.
            return new OpenResult(OpenOutcome.UNAVAILABLE, null, false, false, issues);
        } catch (RuntimeException | LinkageError failure) {
            issues.add("ARCORE_SESSION_CREATE_FAILED:" + failure.getClass().getSimpleName());
            return new OpenResult(OpenOutcome.FAILED, null, false, false, issues);
        }
        try {
            // Support is queried on the new session before it is configured. For example, a device
            // that supports only raw depth gets RAW_DEPTH_ONLY with no issue, while a device that
            // supports neither mode gets DISABLED plus an issue.
            automaticDepthSupported = created.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
            rawDepthSupported = created.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY);
            Config.DepthMode selected;
            if (automaticDepthSupported) {
                selected = Config.DepthMode.AUTOMATIC;
            } else if (rawDepthSupported) {
                selected = Config.DepthMode.RAW_DEPTH_ONLY;
            } else {
                selected = Config.DepthMode.DISABLED;
                issues.add("ARCORE_DEPTH_UNSUPPORTED_PLANE_AND_POINT_ONLY");
            }
            // Besides depth, it fixes autofocus, turns light estimation off and enables both
            // horizontal and vertical plane finding before a single configure call.
            Config config = created.getConfig();
            config.setDepthMode(selected);
            config.setFocusMode(Config.FocusMode.AUTO);
            config.setLightEstimationMode(Config.LightEstimationMode.DISABLED);
            config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
            created.configure(config);
            // The field is assigned only after configure succeeds, so a failure leaves session
            // null and open can be called again.
            session = created;
            depthMode = selected;
            // 相機貼圖名稱若已先設定，建立後補綁。
            if (cameraTextureName >= 0) {
                // Binds a texture name that was recorded before open, because setCameraTextureName
                // could not pass it on while session was null.
                session.setCameraTextureName(cameraTextureName);
            }
            return new OpenResult(
                    OpenOutcome.OPENED,
                    selected,
                    automaticDepthSupported,
                    rawDepthSupported,
                    issues);
        } catch (RuntimeException | LinkageError failure) {
            // The unassigned session is closed here. The support flags may already be set on the
            // fields and are still reported, but depthMode stays null.
            created.close();
            issues.add("ARCORE_SESSION_CONFIGURE_FAILED:" + failure.getClass().getSimpleName());
            return new OpenResult(
                    OpenOutcome.FAILED,
                    null,
                    automaticDepthSupported,
                    rawDepthSupported,
                    issues);
        }
    }

    /** 記錄相機貼圖名稱；Session 已建立且名稱有效時立即綁定。 */
    void setCameraTextureName(int textureName) {
        // A negative value is stored too, which makes cameraTextureReady false and blocks
        // resumeSession; it does not unbind a name already given to the session.
        this.cameraTextureName = textureName;
        if (session != null && textureName >= 0) {
            session.setCameraTextureName(textureName);
        }
    }

    /** Session 已建立且尺寸有效時轉交顯示幾何。 */
    void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        // Calls made before open, or with a zero or negative size, are dropped rather than stored;
        // unlike the texture name, the geometry is not applied later by open.
        if (session != null && widthPx > 0 && heightPx > 0) {
            session.setDisplayGeometry(displayRotation, widthPx, heightPx);
        }
    }

    /** 恢復 Session（開相機）。回傳 null 表示成功（或已在執行）；否則為未開啟的原因。 */
    String resumeSession() {
        if (session == null) {
            return "ARCore session（工作階段）尚未建立，未啟動相機。";
        }
        // An already resumed session returns null before the texture check, so the checks run in
        // the order session, resumed, texture.
        if (resumed) {
            return null;
        }
        if (cameraTextureName < 0) {
            return "ARCore 相機貼圖尚未建立，暫不啟動相機。";
        }
        try {
            // resumed becomes true only if resume returns normally; on any caught exception it
            // stays false, so a later call tries again.
            session.resume();
            resumed = true;
            return null;
        } catch (CameraNotAvailableException cameraError) {
            return "相機無法取得（可能被其他程式佔用或虛擬裝置無相機硬體層），"
                    + "AR 已保持停用。";
        } catch (RuntimeException failure) {
            return "ARCore session 啟動失敗："
                    + failure.getClass().getSimpleName() + " · " + failure.getMessage();
        }
    }

    /** 暫停 Session（關相機）；可安全重複呼叫。 */
    void pauseSession() {
        if (session != null && resumed) {
            try {
                // resumed is cleared even if pause throws, so a later resumeSession will call
                // resume again.
                session.pause();
            } catch (RuntimeException pauseError) {
                // Ignored; the session is treated as paused regardless.
            }
            resumed = false;
        }
    }

    /** 取得最新幀；未開啟或未恢復時回 null。 */
    Frame update() throws CameraNotAvailableException {
        // Unlike the other methods, update lets CameraNotAvailableException from session.update()
        // reach the caller.
        return (session != null && resumed) ? session.update() : null;
    }

    boolean sessionOpen() {
        return session != null;
    }

    boolean resumed() {
        return resumed;
    }

    /** 相機貼圖名稱已設定時為 true。 */
    boolean cameraTextureReady() {
        return cameraTextureName >= 0;
    }

    Config.DepthMode depthMode() {
        return depthMode;
    }

    boolean depthEnabled() {
        // The same rule as OpenResult.depthEnabled: true only for AUTOMATIC or RAW_DEPTH_ONLY.
        return depthMode != null && depthMode != Config.DepthMode.DISABLED;
    }

    boolean automaticDepthSupported() {
        return automaticDepthSupported;
    }

    boolean rawDepthSupported() {
        return rawDepthSupported;
    }

    /** Depth 模式的顯示標籤。 */
    String depthModeLabel() {
        // null before the first successful open and after close.
        if (depthMode == null) {
            return "未建立";
        }
        return switch (depthMode) {
            case AUTOMATIC -> "AUTOMATIC（自動深度）";
            case RAW_DEPTH_ONLY -> "RAW_DEPTH_ONLY（僅原始深度）";
            case DISABLED -> "DISABLED（無深度：只能平面／特徵點測距）";
        };
    }

    @Override
    public void close() {
        // The session is paused before it is closed. close then clears depthMode and the texture
        // name, so after a new open a texture must be set again before resumeSession can start the
        // camera. The two support flags keep their values from the last open.
        pauseSession();
        if (session != null) {
            try {
                session.close();
            } catch (RuntimeException closeError) {
                // Best-effort release; the session handle is dropped regardless.
            }
            session = null;
        }
        depthMode = null;
        cameraTextureName = -1;
    }
}
