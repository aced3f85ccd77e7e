package com.melvetor.bg.api.secret;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

@Api(isSingleton = true)
public interface TmsSecret {
    /**
     * Returns key material for the database; keep the value out of logs.
     */
    String tmsDbSecretKey();
}
