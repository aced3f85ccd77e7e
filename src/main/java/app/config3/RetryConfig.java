/*
 * Holds retry settings that Gson maps from JSON; if a key is absent, the counts stay at 0 and the
 * error-code list stays null.
 */
package app.config3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetryConfig {
    // 重试次数
    @SerializedName("retry_count")
    public int retryCount;

    // 错误码列表
    @SerializedName("send_failed_error_codes")
    public List<Integer> sendFailedErrorCodes;

    // 重试间隔时间
    @SerializedName("retry_interval")
    public int retryInterval;
}
