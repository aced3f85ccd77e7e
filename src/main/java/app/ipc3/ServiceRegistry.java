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
     * 注册服务
     *
     * @param binder Service注册器
     */
    void registerService(ServiceBinder binder);

    /**
     * 注销服务
     *
     * @param binder Service注册器
     */
    void unregisterService(ServiceBinder binder);
}
