package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * JSON 转换器的抽象基类。
 *
 * 提供 JSON 与 Java 对象之间的转换能力。
 */
public abstract class JsonConverter {

    /** 单例实例 */
    @Nullable
    private static volatile JsonConverter instance;

    /**
     * 获取 JsonConverter 实例。
     *
     * 懒加载：首次调用时自动创建 GsonConverter。
     * 用户可通过 {@link #setInstance(JsonConverter)} 设置自定义实现。
     *
     * 线程安全：使用双重检查锁定模式。
     *
     * @return JSON 转换器
     */
    @NonNull
    public static JsonConverter getInstance() {
        if (instance == null) {
            synchronized (JsonConverter.class) {
                if (instance == null) {
                    // The Gson default is created only if setInstance has not run before the first
                    // call.
                    instance = new GsonConverter();
                }
            }
        }
        // The field is read again here. If setInstance ran in between, its converter is returned.
        // This never returns null.
        return instance;
    }

    /**
     * 设置自定义 JSON 转换器。
     *
     * 用户可通过此方法替换默认的 GsonConverter。
     *
     * @param converter 自定义转换器实例
     */
    public static void setInstance(@NonNull JsonConverter converter) {
        // Callers that kept the earlier instance keep using it after the replacement.
        synchronized (JsonConverter.class) {
            instance = converter;
        }
    }

    // ========== JSON 转换方法 ==========

    /**
     * 将 JSON 字符串反序列化为 Java 对象。
     *
     * @param json  JSON 字符串
     * @param clazz 目标类 Class 对象
     * @param <T>   目标类型
     * @return 反序列化后的对象，失败时返回 null
     */
    @Nullable
    public abstract <T> T fromJson(@Nullable String json, @NonNull Class<T> clazz);

    /**
     * 将 Java 对象序列化为 JSON 字符串。
     *
     * @param obj 待序列化的对象
     * @param <T> 对象类型
     * @return JSON 字符串，失败时返回 null
     */
    @Nullable
    public abstract <T> String toJson(@Nullable T obj);
}
