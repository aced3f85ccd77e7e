/*
 * Holds downgrade settings that Gson maps from JSON: a list of error codes and a protocol string,
 * each bound to a key by @SerializedName.
 */
package app.config3;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NetworkConfig {
    // 降级配置
    public static class DowngradeConfig {
        // 在这些错误码内进行降级
        @SerializedName("downgrade_error_codes")
        @Nullable
        public List<Integer> downgradeErrorCodes;

        // 降级后的 protocol
        @SerializedName("protocol")
        @Nullable
        public String protocol;

        /**
         * The no-argument constructor leaves both fields null, which is what they stay at when
         * their JSON keys are absent.
         */
        public DowngradeConfig() {}
    }
}
