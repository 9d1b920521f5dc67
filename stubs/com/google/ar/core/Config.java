// Stand-in for ARCore, the device's AR runtime, which no registry serves (see README).
package com.google.ar.core;

/** Stand-in for ARCore's session configuration (ARCore is not served by any registry here; see README). */
public class Config {
    public enum DepthMode {
        DISABLED,
        AUTOMATIC,
        RAW_DEPTH_ONLY
    }

    public enum FocusMode {
        AUTO
    }

    public enum LightEstimationMode {
        DISABLED
    }

    public enum PlaneFindingMode {
        HORIZONTAL_AND_VERTICAL
    }

    DepthMode depthMode = DepthMode.DISABLED;
    private FocusMode focusMode = FocusMode.AUTO;
    private LightEstimationMode lightEstimationMode = LightEstimationMode.DISABLED;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL_AND_VERTICAL;

    Config() {
    }

    /** A session hands out and takes in copies, so a config changes nothing until configure. */
    Config(Config other) {
        depthMode = other.depthMode;
        focusMode = other.focusMode;
        lightEstimationMode = other.lightEstimationMode;
        planeFindingMode = other.planeFindingMode;
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        lightEstimationMode = mode;
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }
}
