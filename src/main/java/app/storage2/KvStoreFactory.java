package app.storage2;

import app.storage3.StorageFactory;

/**
 * The app's StorageFactory (set on DelegatingStorageFactory at start): each store is an MMKV
 * module named by key, shared across processes when spanProc is set.
 */
public class KvStoreFactory implements StorageFactory {

    @Override
    public Storage openStorage(String key, boolean spanProc) {
        return new MmkvStore(key, spanProc);
    }
}
