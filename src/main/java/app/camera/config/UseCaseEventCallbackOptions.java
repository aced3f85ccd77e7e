/*
 * Reads the use-case event callback option from a CameraX use-case event configuration and gives
 * back the supplied fallback, possibly null, when no callback is set.
 */
package app.camera.config;

import androidx.annotation.Nullable;
import androidx.camera.core.UseCase;
import androidx.camera.core.internal.UseCaseEventConfig;

public final class UseCaseEventCallbackOptions {

    @Nullable
    public static UseCase.EventCallback retrieveEventCallback(UseCaseEventConfig configuration,
                                                             @Nullable UseCase.EventCallback valueIfMissing) {
        return configuration.retrieveOption(UseCaseEventConfig.OPTION_USE_CASE_EVENT_CALLBACK, valueIfMissing);
    }
}
