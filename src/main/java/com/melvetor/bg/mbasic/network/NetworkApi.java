package com.melvetor.bg.mbasic.network;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import app.netmonitor.AppInfoProvider;
import app.netmonitor.ByteMessageCallback;
import app.netmonitor.ConnectionChangeListener;
import app.netmonitor.NetworkChangeRegistry;
import app.netmonitor.NetworkConfig;
import app.netmonitor.StringMessageCallback;

import net.dorraro.NetStatusProvider;

/**
 * Network module external API
 *
 */
@Api(isSingleton = true)
public interface NetworkApi {

    /**
     * 初始化网络库
     *
     * @param networkConfig 网络配置数据
     */
    void init(NetworkConfig networkConfig,boolean isMainProcess);

    /**
     * 初始化长连接
     *
     * @param listener 应用级别信息变化通知
     */
    void initTitan(AppInfoProvider listener);

    /**
     * 显示或隐藏当前 App，将更改发送到 TitanAndroid
     *
     * @param foreground 是否前台展示
     */
    void onForeground(boolean foreground);

    /**
     * 用户登录/退出，将更改发送到 TitanAndroid
     */
    void onAuthInfoChanged(String tag, String message);


    /**
     * 设备属性变化，将更改发送到 TitanAndroid
     */
    void onDeviceInfoChanged(String source);

    /**
     * 注册用于接收特定cmd推送的处理类 (String).
     *
     * @param cmd     推送 cmd
     * @param handler 处理Titan推送的Titan处理器
     */
    void registerTitanPushHandle(int cmd, StringMessageCallback handler);

    /**
     * 注册用于接收特定cmd推送的处理类 (byte[]).
     *
     * @param cmd     推送 cmd
     * @param handler 处理Titan推送的Titan二进制处理回调
     */
    void registerTitanBinaryPushHandle(int cmd, ByteMessageCallback handler);

    /**
     * Titan 长连接状态变化监听
     *
     * @param listener 监听器
     */
    void setOnTitanConnectionChanged(ConnectionChangeListener listener);

    /**
     * Registry through which callers listen for network connectivity changes.
     */
    NetworkChangeRegistry connectivityService();

    /**
     * Provider of the current network status.
     */
    NetStatusProvider netStatus();

    /**
     * 确认 Push 消息
     *
     * @param type         Titan cmd
     * @param pushId       Titan 协议中的消息 Id
     * @param acceptOrigin 消息详情
     */
    void confirmPush(int type, String pushId, String acceptOrigin);

}
