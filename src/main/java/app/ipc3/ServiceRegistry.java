package app.ipc3;

/**
 * Implemented per module; AbstractIpcModule supplies registerModules with default type transfers.
 */
public interface ServiceRegistry {
    /**
     * 注册各类模块(序列化、解析等)
     *
     * @param registrar Module注册器
     */
    void registerModules(ServiceRegistrar registrar);

    /**
     * 初始化设置(进程类型、线程、存储、监控、日志)
     *
     * @param binder Service注册器
     */
    void initialize(ServiceBinder binder);

    /**
     * 注册服务
     *
     * @param binder Service注册器
     */
    void bindServices(ServiceBinder binder);
}
