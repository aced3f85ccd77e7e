/*
 * One type that is both SharedPreferences and its Editor, so a store reads and writes through the
 * same object and edit() can return it, as NoOpSharedPreferences does. It narrows getString and
 * getStringSet to non-null results and adds getters without defaults, key listing, a size query,
 * and coded string encode and decode.
 */
package xmg.mobilebase.mmkv;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

public interface MMKVPreferences extends SharedPreferences, SharedPreferences.Editor {
    @NonNull
    @Override
    String getString(@NonNull String key, @Nullable String defValue);

    long getLong(@NonNull String key);

    @NonNull
    String getString(@NonNull String key);

    @NonNull
    @Override
    Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defValues);

    @Override
    int getInt(@NonNull String key, int defValue);

    @Override
    long getLong(@NonNull String key, long defValue);

    @Override
    boolean getBoolean(@NonNull String key, boolean defValue);

    @Override
    Editor putString(@NonNull String key, @Nullable String value);

    @Override
    Editor putStringSet(@NonNull String key, @Nullable Set<String> values);

    @Override
    Editor putInt(@NonNull String key, int value);

    @Override
    Editor putLong(@NonNull String key, long value);

    @Override
    Editor putBoolean(@NonNull String key, boolean value);

    @Override
    Editor remove(@NonNull String key);

    @Override
    Editor clear();

    /**
     * Size of the backing store; MMKVCompat puts it into the low-storage report as
     * mmkv_total_size, and the no-op store returns -1.
     */
    long totalSize();

    String[] getAllKeys();

    @NonNull
    MMKVDataWithCode decodeStringWithCode(@NonNull String key, @Nullable String newValueCipher);

    @NonNull
    MMKVDataWithCode encodeStringWithCode(@NonNull String key, @Nullable String value);
}
