package com.melvetor.bg.mbasic.storage.kvstore;

import android.text.TextUtils;

import com.google.auto.service.AutoService;

import app.config6.AppContext;
import app.debug.KvStore;
import app.storage2.MmkvStore;
import app.storage2.NoOpStore;
import app.storage2.StoreStatus;

@AutoService(KvStoreProvider.class)
public class KvStoreProviderImpl implements KvStoreProvider {
    @Override
    public KvStore sdk() {
        // A new MmkvStore is built on every call. Its name is "sdk_" plus the package name, e.g.
        // "sdk_com.example.app".
        return new MmkvStore("sdk_" + AppContext.getContext().getPackageName(), true);
    }

    @Override
    public KvStore custom(StoreStatus storeStatus) {
        // A null status or empty name returns a NoOpStore, so callers always get a non-null store.
        if (storeStatus == null || TextUtils.isEmpty(storeStatus.getName())) {
            return new NoOpStore("custom(KvStoreBiz biz),biz is null");
        }
        return new MmkvStore(storeStatus.getName(), storeStatus.isAvailable());
    }
}
