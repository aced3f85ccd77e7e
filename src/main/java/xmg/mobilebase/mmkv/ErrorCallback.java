/*
 * Error sink; MMKVCompat reports numeric codes such as 100, 110, 290, 300 and 340, sometimes with
 * key-value details.
 */
package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface ErrorCallback {
    void onError(@NonNull ModuleInfo moduleInfo, @Nullable Throwable throwable, int errorCode, @Nullable Map<String, String> promotionInfo);
}
