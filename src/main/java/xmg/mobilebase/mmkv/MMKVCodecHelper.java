/*
 * Coded-string helpers that store classes delegate to; each builds and returns a new default
 * MMKVDataWithCode without reading its arguments.
 */
package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKVDataWithCode;

public final class MMKVCodecHelper {

    @NonNull
    public static MMKVDataWithCode decodeStringWithCode(MMKVPreferences p, @NonNull String key, @Nullable String newValueCipher) {
        return new MMKVDataWithCode();
    }

    @NonNull
    public static MMKVDataWithCode encodeStringWithCode(MMKVPreferences p, @NonNull String key, @Nullable String value) {
        return new MMKVDataWithCode();
    }

}
