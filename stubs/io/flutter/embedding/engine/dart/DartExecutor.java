// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (the engine is not served;
// no Dart VM runs here). It is the engine's messenger: it keeps each channel's handler (and the task queue it
// runs on) and lets a caller - the app's launcher or a test, in the place of Dart - deliver a message or a
// method call to that handler and get its answer. What the native side sends to Dart is answered as Flutter
// answers a channel with no Dart handler (a null reply, i.e. notImplemented), on the main thread.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

public class DartExecutor implements BinaryMessenger {

    private static final class HandlerInfo {
        final BinaryMessageHandler handler;
        final Queue queue;

        HandlerInfo(BinaryMessageHandler handler, Queue queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private static final class Queue implements TaskQueue {
        final ExecutorService executor;

        Queue(boolean serial) {
            executor = serial ? Executors.newSingleThreadExecutor() : Executors.newCachedThreadPool();
        }
    }

    private final Map<String, HandlerInfo> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new Queue(options.getIsSerial());
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, final BinaryReply callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.reply(null);
                }
            });
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new HandlerInfo(handler, (Queue) taskQueue));
        }
    }

    /** The channels that have a handler now, sorted. */
    public Set<String> getChannels() {
        return Collections.unmodifiableSet(new TreeSet<>(handlers.keySet()));
    }

    /**
     * Delivers a message to the handler of a channel, as the engine does for a message from Dart: on the
     * handler's task queue, or on the main thread (at once when the caller is on it). A channel with no
     * handler is answered null.
     */
    public void dispatchMessage(String channel, final ByteBuffer message, final BinaryReply reply) {
        final HandlerInfo info = handlers.get(channel);
        if (info == null) {
            reply.reply(null);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                info.handler.onMessage(message, reply);
            }
        };
        if (info.queue != null) {
            info.queue.executor.execute(task);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Delivers a method call to the handler of a channel, encoded and decoded with the standard method codec as
     * Dart's side would, and hands the answer to result: success with the value, error, or notImplemented.
     */
    public void dispatchMethodCall(String channel, String method, Object arguments, final MethodChannel.Result result) {
        ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        dispatchMessage(channel, message, new BinaryReply() {
            @Override
            public void reply(ByteBuffer reply) {
                if (reply == null) {
                    result.notImplemented();
                    return;
                }
                Object value;
                try {
                    value = StandardMethodCodec.INSTANCE.decodeEnvelope(reply);
                } catch (FlutterException e) {
                    result.error(e.code, e.getMessage(), e.details);
                    return;
                }
                result.success(value);
            }
        });
    }
}
