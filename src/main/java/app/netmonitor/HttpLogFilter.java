package app.netmonitor;

/**
 * HTTP日志过滤器
 */
public interface HttpLogFilter {
    /**
     * 是否跳过该HTTP调用日志
     */
    boolean shouldSkip(HttpCallLog callLog);

    /**
     * 获取请求的优先级
     */
    int getPriority(HttpCallLog callLog);

    /**
     * 判断URL是否被排除
     */
    boolean isExcluded(String url);
}
