package almighty.ai;

import androidx.annotation.NonNull;

/**
 * AI模型
 */
public interface AiModel {
    /**
     * 获取模型名称
     *
     * @return 模型名称
     */
    @NonNull
    String getName();

    /**
     * 判断是否支持该模型名称
     *
     * @param name 模型名称
     * @return 是否支持
     */
    boolean isSupported(@NonNull String name);
}
