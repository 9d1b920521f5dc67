// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Stand-in for ARCore's availability and install API (ARCore is not served by any registry here;
 * see README). The simulated AR runtime comes with the app, so it is installed wherever the device
 * has a camera and unsupported elsewhere.
 */
public final class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNKNOWN_ERROR,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED;

        public boolean isSupported() {
            return name().startsWith("SUPPORTED_");
        }

        /** None of these values is a check still under way. */
        public boolean isTransient() {
            return false;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                ? Availability.SUPPORTED_INSTALLED
                : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }

    /** Nothing is downloaded, so the user is never asked and never declines. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        if (!checkAvailability(activity).isSupported()) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        return InstallStatus.INSTALLED;
    }
}
