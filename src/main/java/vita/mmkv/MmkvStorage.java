package vita.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.arch.vita.storage.IVitaMMKV;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * The component manager's records in one MMKV module of the app. MMKVCompat opens modules without
 * encryption, so the crypt key is not applied.
 */
public class MmkvStorage implements IVitaMMKV {

    private final MMKVPreferences mmkv;

    public MmkvStorage(@NonNull String id, boolean multiProcess, @Nullable String cryptKey) {
        this.mmkv = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, id, multiProcess);
    }

    @Nullable
    @Override
    public String getString(@NonNull String key, @Nullable String defaultValue) {
        // MMKV answers "" for a missing key; the store answers the default
        return mmkv.contains(key) ? mmkv.getString(key, defaultValue) : defaultValue;
    }

    @Override
    public void putString(@NonNull String key, @Nullable String value) {
        mmkv.putString(key, value);
    }

    @Override
    public void remove(@NonNull String key) {
        mmkv.remove(key);
    }
}
