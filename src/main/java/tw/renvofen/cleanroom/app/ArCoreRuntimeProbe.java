/*
 * Reports whether the ARCore runtime is present and usable without creating a session or
 * triggering an install. It reads the runtime package through PackageManager, checks the platform
 * depth feature flag, then calls ArCoreApk.getInstance().checkAvailability(context) through
 * reflection and maps the returned name to a State. Every step adds to one shared issues list,
 * which ends up copied into the Result. Because the SDK is reached only by class name, a build
 * without it still runs and returns SDK_NOT_LINKED instead of failing.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Safe ARCore runtime probe:平台 runtime／功能的存在性判定。
 *
 * <ul>
 *   <li><b>不建立 ARCore Session</b>，不呼叫 install／install prompt。
 *       Session 啟停由 {@link ArCoreSessionController} 負責。</li>
 *   <li>本層回報「平台功能宣告存在」（system feature <b>{@value #ARCORE_DEPTH_FEATURE}</b>）
 *       ＋ runtime 存在／版本／可用狀態。</li>
 *   <li>SDK 未連結等環境故障以狀態值回報，不拋例外。</li>
 * </ul>
 */
final class ArCoreRuntimeProbe {
    /** 平台 AR depth 功能宣告（存在 ≠ 真機跑通）。 */
    static final String ARCORE_DEPTH_FEATURE = "com.google.ar.core.depth";

    /** ARCore runtime 套件（Google Play Services for AR）。 */
    static final String ARCORE_PACKAGE = "com.google.ar.core";

    /**
     * The class is loaded by name, so this class has no compile-time link to the SDK; if the class
     * is missing, probe returns SDK_NOT_LINKED.
     */
    private static final String ARCORE_APK_CLASS = "com.google.ar.core.ArCoreApk";

    /**
     * Not instantiable; callers use only the static probe method.
     */
    private ArCoreRuntimeProbe() {}

    /**
     * 詳細判定：含 runtime 存在／版本／Depth 功能宣告／可用狀態讀回／issue codes。
     * 以反射查詢 ArCoreApk 可用性（不觸發安裝／不建立 Session），SDK 類不在時以狀態回報。
     */
    static Result probe(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        PackageManager pm = context.getPackageManager();
        boolean packagePresent = false;
        boolean runtimeEnabled = false;
        // Stays "NOT_PRESENT" when the package lookup throws NameNotFoundException.
        String runtimeVersion = "NOT_PRESENT";
        List<String> issues = new ArrayList<>();
        try {
            PackageInfo info = pm.getPackageInfo(ARCORE_PACKAGE, 0);
            packagePresent = true;
            // A missing applicationInfo counts as enabled, so ARCORE_RUNTIME_DISABLED is added
            // only when the flag is present and false.
            runtimeEnabled = info.applicationInfo == null || info.applicationInfo.enabled;
            if (info.versionName != null) {
                runtimeVersion = info.versionName;
            } else {
                // With no versionName, the numeric long version code is used; for example, 12345
                // becomes "12345".
                runtimeVersion = Long.toString(info.getLongVersionCode());
            }
            if (!runtimeEnabled) {
                issues.add("ARCORE_RUNTIME_DISABLED");
            }
        } catch (PackageManager.NameNotFoundException notFound) {
            issues.add("ARCORE_RUNTIME_PACKAGE_NOT_FOUND");
        }
        // Checked whether or not the package was found; the flag only shows that the platform
        // declares depth, not that depth works.
        boolean depthFeatureDeclared = pm.hasSystemFeature(ARCORE_DEPTH_FEATURE);
        try {
            Class<?> apkClass = Class.forName(ARCORE_APK_CLASS);
            Method getInstance = apkClass.getMethod("getInstance");
            // Invoked with a null receiver because getInstance is static.
            Object apk = getInstance.invoke(null);
            Method checkAvailability = apkClass.getMethod("checkAvailability", Context.class);
            Object result = checkAvailability.invoke(apk, context);
            // A null return becomes "NULL", which matches no prefix in mapState and so maps to
            // UNKNOWN.
            final String availability = result == null ? "NULL" : result.toString();
            State state = mapState(availability);
            if (state == State.SUPPORTED_NOT_INSTALLED) {
                // The probe never installs or prompts; the missing runtime is only reported.
                issues.add("ARCORE_RUNTIME_INSTALL_REQUIRED_NO_AUTO_INSTALL");
            } else if (state == State.UNKNOWN) {
                issues.add("ARCORE_AVAILABILITY_UNKNOWN");
            }
            return new Result(
                    state,
                    packagePresent,
                    runtimeEnabled,
                    depthFeatureDeclared,
                    runtimeVersion,
                    availability,
                    issues);
        } catch (ClassNotFoundException sdkMissing) {
            issues.add("ARCORE_SDK_NOT_LINKED");
            return new Result(State.SDK_NOT_LINKED, packagePresent, runtimeEnabled,
                    depthFeatureDeclared, runtimeVersion, "SDK_NOT_LINKED", issues);
        } catch (NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | SecurityException | LinkageError probeError) {
            // Reflection failures are reported as an unknown state, never a crash.
            issues.add("ARCORE_AVAILABILITY_PROBE_FAILED");
            return new Result(State.UNKNOWN, packagePresent, runtimeEnabled,
                    depthFeatureDeclared, runtimeVersion, "PROBE_ERROR", issues);
        }
    }

    /**
     * Matches by prefix on the enum name, and each prefix excludes the others. For example,
     * "UNSUPPORTED_DEVICE_NOT_CAPABLE" maps to UNSUPPORTED, while "SUPPORTED_APK_TOO_OLD" matches
     * none of the prefixes and maps to UNKNOWN.
     */
    private static State mapState(String availability) {
        if (availability.startsWith("SUPPORTED_INSTALLED")) {
            return State.SUPPORTED_INSTALLED;
        }
        if (availability.startsWith("SUPPORTED_NOT_INSTALLED")) {
            return State.SUPPORTED_NOT_INSTALLED;
        }
        if (availability.startsWith("UNSUPPORTED")) {
            return State.UNSUPPORTED;
        }
        return State.UNKNOWN;
    }

    /**
     * mapState never returns SDK_NOT_LINKED; only the ClassNotFoundException branch of probe sets
     * it.
     */
    enum State {
        SDK_NOT_LINKED,
        SUPPORTED_INSTALLED,
        SUPPORTED_NOT_INSTALLED,
        UNSUPPORTED,
        UNKNOWN
    }

    /** 詳細探測結果（欄位於建構時驗證；issues 複製為不可變清單）。 */
    record Result(
            State state,
            boolean runtimePackagePresent,
            boolean runtimeEnabled,
            boolean depthFeatureDeclared,
            String runtimeVersion,
            String availability,
            List<String> issues) {
        /**
         * Only the reference fields are checked. The issues list is copied, so later changes to
         * the caller's list do not reach the result.
         */
        Result {
            if (state == null
                    || runtimeVersion == null
                    || availability == null
                    || issues == null) {
                throw new IllegalArgumentException("ARCore probe result fields are required");
            }
            issues = Collections.unmodifiableList(new ArrayList<>(issues));
        }
    }
}
