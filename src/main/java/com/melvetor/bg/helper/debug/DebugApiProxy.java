/*
 * Answers DebugApi queries by passing each one straight to DebugHelper; @AutoService generates the
 * service registration so that ServiceLoader can find this class as a DebugApi.
 */
package com.melvetor.bg.helper.debug;

import app.debug.DebugHelper;

import com.melvetor.bg.api.DebugApi;
import com.google.auto.service.AutoService;

@AutoService(DebugApi.class)
public class DebugApiProxy implements DebugApi {

    @Override public boolean isDebugMode() {
        return DebugHelper.isTestEnvType();
    }

    @Override public boolean isStagingMode() {
        return DebugHelper.isPreReleaseEnv();
    }

    @Override
    public String getFeatureHeaderValue() {
        return DebugHelper.getFeatureHeaderValue();
    }

}
