/*
 * A single instance is created when the class loads, and its size config is final, so every caller
 * of getSizeConfig shares one object.
 */
package camera;

import androidx.annotation.NonNull;

/**
 * Process-wide holder of the scan camera session's sizes.
 */
public final class CameraSessionHolder {
    private static final CameraSessionHolder INSTANCE = new CameraSessionHolder();

    private final CameraSizeConfig sizeConfig = new CameraSizeConfig();

    private CameraSessionHolder() {
    }

    @NonNull
    public static CameraSessionHolder getInstance() {
        return INSTANCE;
    }

    @NonNull
    public CameraSizeConfig getSizeConfig() {
        return sizeConfig;
    }
}
