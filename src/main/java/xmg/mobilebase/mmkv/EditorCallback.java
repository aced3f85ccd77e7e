/*
 * Listener for store activity: it receives string and string-set writes, plus coded string encode
 * and decode results, each tagged with the ModuleInfo of the store involved. MMKVCompat hands it
 * to every new MMKVProxy.
 */
package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

/**
 * interface to receive MMKV data change notify;
 */
public interface EditorCallback {
    void onPutString(@NonNull ModuleInfo moduleInfo, @NonNull String key, @Nullable String value);

    void onPutStringSet(@NonNull ModuleInfo moduleInfo, @NonNull String key, @Nullable Set<String> values);

    void onEncodeString(@NonNull ModuleInfo moduleInfo, @NonNull MMKVDataWithCode data);

    void onDecodeString(@NonNull ModuleInfo moduleInfo, @NonNull MMKVDataWithCode data);
}
