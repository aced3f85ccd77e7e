package com.melvetor.bg.api;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

/**
 * Service contract marked as a singleton for module lookup; its implementation is not part of
 * these files.
 */
@Api(isSingleton = true)
public interface DebugApi {
    boolean isDebugMode();

    boolean isStagingMode();

    String getFeatureHeaderValue();
}
