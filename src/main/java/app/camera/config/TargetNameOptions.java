/*
 * Reads the target name option from a CameraX target configuration of any type and gives back the
 * supplied fallback when the option is absent.
 */
package app.camera.config;

import androidx.annotation.Nullable;
import androidx.camera.core.internal.TargetConfig;

/**
 * Wraps the options used with {@link TargetConfig}.
 */
public final class TargetNameOptions<T> {

    @Nullable
    public static String retrieveTargetName(TargetConfig<?> configuration,
                                            @Nullable String valueIfMissing) {
        return configuration.retrieveOption(TargetConfig.OPTION_TARGET_NAME, valueIfMissing);
    }
}
