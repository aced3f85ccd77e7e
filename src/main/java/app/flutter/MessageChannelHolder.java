/*
 * Builds one Flutter BasicMessageChannel on a given BinaryMessenger with StandardMessageCodec and
 * caches it. It also holds the field names ("key", "value") and the type tag that senders use to
 * build their payload maps.
 */
package app.flutter;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/**
 * FlutterMessageChannel 缓存类
 */
public class MessageChannelHolder {

    private static String channelName = "com.xunmeng.tms/flutter_message_channel";
    private BasicMessageChannel<Object> channel;
    private BinaryMessenger messenger;

    public MessageChannelHolder(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    /**
     * The channel is built on the first call and reused afterwards, so later calls get that same
     * channel whatever name they pass.
     */
    public BasicMessageChannel<Object> getChannel(String name) {
        if (channel == null) {
            channel = new BasicMessageChannel<>(messenger, name, StandardMessageCodec.INSTANCE);
        }
        return channel;
    }

    public BasicMessageChannel<Object> getDefaultChannel() {
        return getChannel(channelName);
    }

    /**
     * keyName 协议消息字段名称
     */
    public static String keyName = "key";
    /**
     * valueName 协议消息字段名称
     */
    public static String valueName = "value";

    /**
     * FlutterMessage 消息桥定时上报地址的类型
     */
    public static String timingLocationType = "timing_location";

}
