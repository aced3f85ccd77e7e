/*
 * Holds one shared KvStore for the "tms_flutter" channel, created once when the class is first
 * loaded.
 */
package com.melvetor.bg.utils;

import app.debug.KvStore;
import app.channel.TmsChannel;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

public class KvStoreHolder {
    public static final KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
}
