// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel (the engine is not served).
// Calls from Dart reach the handler set here through the messenger; each call the native side makes to Dart
// (invokeMethod) is printed on System.out, one line: channel, method, arguments. With no Dart side here, such a
// call is answered as Flutter answers a channel that has no handler on the Dart side: notImplemented.
package io.flutter.plugin.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MethodChannel {
    private static final String TAG = "MethodChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this(messenger, name, codec, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Printing comes before encoding, so a call whose arguments the codec rejects is still
        // printed before the exception is thrown; the embedding's MethodChannel prints nothing.
        printToDart(name, method, arguments);
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : new IncomingResultHandler(callback));
    }

    /** A null handler removes the channel's handler; calls then get notImplemented. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (taskQueue != null) {
            messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler), taskQueue);
        } else {
            messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler));
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final class IncomingResultHandler implements BinaryMessenger.BinaryReply {
        private final Result callback;

        IncomingResultHandler(Result callback) {
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            try {
                if (reply == null) {
                    callback.notImplemented();
                } else {
                    try {
                        callback.success(codec.decodeEnvelope(reply));
                    } catch (FlutterException e) {
                        callback.error(e.code, e.getMessage(), e.details);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle method call result", e);
            }
        }
    }

    private final class IncomingMethodCallHandler implements BinaryMessenger.BinaryMessageHandler {
        private final MethodCallHandler handler;

        IncomingMethodCallHandler(MethodCallHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, final BinaryMessenger.BinaryReply reply) {
            final MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle method call", e);
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                reply.reply(codec.encodeErrorEnvelopeWithStacktrace("error", e.getMessage(), null, trace.toString()));
            }
        }
    }

    /** One line on System.out for each message the native side sends to Dart. */
    static void printToDart(String channel, String method, Object arguments) {
        System.out.println("[to dart] " + channel + " " + method + " " + describe(arguments));
    }

    /**
     * Escaping CR and LF keeps each printed message on one line, so a string of "a", a newline and
     * "b" shows as "a\nb" with a literal backslash.
     */
    static String describe(Object value) {
        StringBuilder sb = new StringBuilder();
        append(sb, value);
        return sb.toString().replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Strings are quoted and maps and lists are printed recursively, while byte arrays show only
     * their length; a map from "x" to a 3-byte array prints as {"x":<3 bytes>}. Any other value, a
     * JSONObject or null included, goes through StringBuilder.append and so prints its toString or
     * "null".
     */
    private static void append(StringBuilder sb, Object value) {
        if (value instanceof CharSequence) {
            sb.append('"').append(value).append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                append(sb, entry.getKey());
                sb.append(':');
                append(sb, entry.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            Iterator<?> it = ((List<?>) value).iterator();
            while (it.hasNext()) {
                append(sb, it.next());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append(']');
        } else if (value instanceof byte[]) {
            sb.append("<").append(((byte[]) value).length).append(" bytes>");
        } else if (value instanceof int[]) {
            sb.append(Arrays.toString((int[]) value));
        } else if (value instanceof long[]) {
            sb.append(Arrays.toString((long[]) value));
        } else if (value instanceof double[]) {
            sb.append(Arrays.toString((double[]) value));
        } else if (value instanceof float[]) {
            sb.append(Arrays.toString((float[]) value));
        } else {
            sb.append(value);
        }
    }
}
