/*
 * Pluggable source of Wi-Fi connection info that receives a non-null context and scene string and
 * may return null.
 */
package app.network5;

import android.content.Context;
import android.net.wifi.WifiInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @brief 获取wifi信息的接口
 */
public interface WifiInfoProvider {

    @Nullable
    WifiInfo getWifiInfo(@NonNull Context context, @NonNull String scene);
}
