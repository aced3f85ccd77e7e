package com.melvetor.bg.api.apm;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import deviceinfo.DeviceInfo2;

/**
 * ApmApiImpl registers itself for this interface through AutoService.
 */
@Api(isSingleton = true)
public interface ApmApi {

    /**
     * A null provider is ignored and leaves every later call a no-op.
     */
    void initPapm(DeviceInfo2 apmInfoProvider);

    void logDartThrowable(Throwable throwable);

    void logHandlerThrowable(Throwable throwable);
}
