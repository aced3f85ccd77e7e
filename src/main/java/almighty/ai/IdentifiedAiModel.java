package almighty.ai;

import androidx.annotation.NonNull;

/**
 * AI模型
 */
public interface IdentifiedAiModel extends AiModel {

    /**
     * 获取模型ID
     *
     * @return 模型ID
     */
    @NonNull
    String getId();
}
