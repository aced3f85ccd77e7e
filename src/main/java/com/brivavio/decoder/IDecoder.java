package com.brivavio.decoder;

/**
 * 该类用于连接到条码解码服务，并管理其生命周期。必须确保以下步骤满足条件
 * <p/>
 * <p/>
 * 本Use case用于连接条码解码服务。<br/>
 * precondition:0.后台存在条码解码服务<br/>
 * <p/>
 * step:1.获取本接口，调用方法{@link IDecoder#connectService(StatusCallback)}<br/>
 * step:2.调用方法, {@link IDecoder#initDecoder()}<br/>
 * step:3.调用方法, {@link IDecoder#setParam(int, int)}<br/>
 */
public interface IDecoder {
    /**
     * 建立条码服务连接。调用本方法前，必须确保以下条件满足，否者连接失败
     * <p/>
     * precondition: 0.条码解码器服务已经安装在此外围设备上，并且此服务提供了{@link IDecoderService}接口类以供调用
     *
     * @param callback 服务连接回调接口
     */
    void connectService(StatusCallback callback);

    /**
     * 初始化扫码引擎
     *
     * @return 返回服务的结果码，未连接或调用失败时返回-1
     */
    int initDecoder();

    /**
     * 获取解码引擎参数
     *
     * @param key 参数键
     * @return 返回整型参数值，未连接或调用失败时返回-1
     */
    int getParam(int key);

    /**
     * 设置解码引擎参数
     *
     * @param key   参数键
     * @param value 参数值
     * @return 返回服务的结果码，未连接或调用失败时返回-1
     */
    int setParam(int key, int value);

    /**
     * 从图片中解析条码内容
     *
     * @param imagePath 条码图片的绝对路径
     * @return 返回解码结果字符串，未连接或调用失败时返回空字符串
     */
    String decodeImage(String imagePath);

    /**
     * 断开条码解码服务连接。
     */
    void disconnectService();

    /**
     * 获取最后一次错误码
     *
     * @return 返回错误码，未连接或调用失败时返回-1
     */
    int getLastErrCode();

}
