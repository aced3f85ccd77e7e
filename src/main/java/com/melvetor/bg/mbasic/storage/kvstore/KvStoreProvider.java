package com.melvetor.bg.mbasic.storage.kvstore;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import app.debug.KvStore;
import app.storage2.StoreStatus;

/**
 * sdk gives the shared SDK store. custom falls back to a no-op store when no name is given.
 */
@Api(isSingleton = true)
public interface KvStoreProvider {
    KvStore sdk();

    KvStore custom(StoreStatus storeStatus);
}
