package xmg.mobilebase.ai.interfaces.report;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * The two five-argument methods order their maps differently. reportKV takes string, string, Long,
 * Float maps. reportPMM takes a long event id and string, string, Long, Float maps. In reportPMM,
 * follow the parameter types, not the names.
 */
public interface AiReporter {
    /**
     * 埋点上报
     *
     * @param id         埋点id
     * @param extraId    附加id
     * @param extraValue 附加值
     */
    @Keep
    void reportCount(int id, int extraId, int extraValue);

    /**
     * 埋点上报
     *
     * @param id      埋点id
     * @param extraId 附加id
     */
    @Keep
    void reportCount(int id, int extraId);
    /**
     * 每日统计上报
     *
     * @param id 埋点id
     */
    @Keep
    void reportCountDaily(int id, int maxCount);

    /**
     * 性能上报
     *
     * @param id      ID，用于唯一区分性能监控点
     * @param fieldMa 数据指标
     */
    @Keep
    void reportKV(int id, @NonNull Map<String, Object> fieldMa);

    /**
     * @param eventId   事件Id
     * @param tagMap    维度指标
     * @param idxTagMap 索引指标
     * @param longMap   数值指标
     * @param fieldMap  浮点指标
     */
    @Keep
    void reportKV(int eventId, @Nullable Map<String, String> tagMap, @Nullable Map<String, String> idxTagMap, @Nullable Map<String, Long> longMap, @Nullable Map<String, Float> fieldMap);

    /**
     * @param eventId   事件Id
     * @param tagMap    维度指标
     * @param fieldMap  字符串指标
     * @param idxTagMap 数值指标
     * @param longMap   浮点指标
     */
    @Keep
    void reportPMM(long eventId, @Nullable Map<String, String> tagMap, @Nullable Map<String, String> fieldMap, @Nullable Map<String, Long> idxTagMap, @Nullable Map<String, Float> longMap);

    /**
     * 添加公共 tag
     * @param tags
     */
    @Keep
    void setTags(@NonNull Set<String> tags);
}
