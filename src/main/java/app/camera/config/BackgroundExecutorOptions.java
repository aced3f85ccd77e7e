/*
 * Reads the background executor option from a CameraX thread configuration and gives back the
 * caller's fallback executor, which may be null, when the option is absent.
 */
package app.camera.config;

import androidx.annotation.Nullable;
import androidx.camera.core.internal.ThreadConfig;

import java.util.concurrent.Executor;

/**
 * Wraps the options used with {@link ThreadConfig}.
 */
public final class BackgroundExecutorOptions {

    @Nullable
    public static Executor retrieveBackgroundExecutor(ThreadConfig configuration,
                                               @Nullable Executor valueIfMissing) {
        return configuration.retrieveOption(ThreadConfig.OPTION_BACKGROUND_EXECUTOR, valueIfMissing);
    }
}
