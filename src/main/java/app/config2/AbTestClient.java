/*
 * Declares lookups for experiment keys: boolean checks that take a default (one also takes an
 * AbTestSetting), a nullable string value with a default, a deprecated fetch that reports through
 * AbTestCallback, and AbTestListener registration.
 */
package app.config2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AbTestClient {
    boolean isFlowControlAsync(@NonNull String key, boolean defVal, @NonNull AbTestSetting setting);

    /**
     * @param key 配置参数
     * @param defVal 默认值
     * @return 返回结果
     */
    boolean isFlowControl(@NonNull String key, boolean defVal);

    @Nullable
    String getExpValue(@NonNull String key, @Nullable String defval);

    @Deprecated
    void fetchExpAsync(@NonNull String key, boolean enableOverbuy, @NonNull final AbTestCallback callback);

    boolean isFlowControlEnabled(@NonNull String key, boolean defVal);

    void addConfigListener(@NonNull AbTestListener listener);
}
