package app.netmonitor;

/**
 * 网络连接变化监听器
 */
public interface ConnectionChangeListener {

    /**
     * 网络类型变化
     * @param newType  新类型
     */
    void onConnectionChanged(int newType);
}
