package com.melvetor.bg.api.common;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

/**
 * Read-only queries about the device, server clock and current page.
 */
@Api(isSingleton = true)
public interface CommonApi {

    boolean isPdaCode();

    boolean isPdaDevice();

    boolean isCustomPdaRom();

    long getServerTime();

    String getCurrentPagePath();
}
