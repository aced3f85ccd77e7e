// Stand-in for the Flutter embedding's io.flutter.plugin.common.BasicMessageChannel (the engine is not served).
// Each message the native side sends to Dart is printed on System.out, one line: channel, "-", message. With no
// Dart side here, a reply (if asked for) comes back null.
package io.flutter.plugin.common;

import android.util.Log;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    public void send(T message, final Reply<T> callback) {
        MethodChannel.printToDart(name, "-", message);
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : new BinaryMessenger.BinaryReply() {
            @Override
            public void reply(ByteBuffer reply) {
                try {
                    callback.reply(codec.decodeMessage(reply));
                } catch (RuntimeException e) {
                    Log.e("BasicMessageChannel#" + name, "Failed to handle message reply", e);
                }
            }
        });
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
