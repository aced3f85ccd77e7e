/*
 * Gives string get and put on KeyValueStore to the instance that AiStorageJni hands to native
 * code. When no store instance exists, reads return the default and writes return false. @Keep
 * stops code shrinking from removing or renaming these methods.
 */
package xmg.mobilebase.ai.pnn.storage;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import kvstore.KeyValueStore;

public class AiStorage {

    @Keep
    @NonNull
    public String getString(@NonNull String key, @NonNull String defValue) {
        KeyValueStore service = KeyValueStore.getInstance();
        if (service == null) {
            return defValue;
        } else {
            return service.getString(key, defValue);
        }
    }

    @Keep
    public boolean putString(@NonNull String key, @NonNull String value) {
        KeyValueStore service = KeyValueStore.getInstance();
        if (service == null) {
            return false;
        } else {
            return service.putString(key, value);
        }
    }
}
