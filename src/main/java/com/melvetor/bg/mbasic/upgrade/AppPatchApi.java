package com.melvetor.bg.mbasic.upgrade;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

@Api(isSingleton = true)
public interface AppPatchApi {

    /**
     * Only a Volantis value is used; any other value is ignored.
     */
    void init(Object value);

    void installTinker(Object value, long patchVersion, InstallCallback callback);

    boolean checkIfNeedKill();

    void killSelfIfNeed();
}
